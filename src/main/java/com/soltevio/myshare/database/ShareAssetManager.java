/*
 * Hands out one list of shared assets, which must be non-null at construction.
 */
package com.soltevio.myshare.database;

import java.util.List;

// 已分享管理
public class ShareAssetManager {
	private List<ShareAsset> mShareAssetList;
	
	public ShareAssetManager(List<ShareAsset> shareAssetList) throws NullPointerException {
		if (shareAssetList == null) {
			throw new NullPointerException();
		}
		mShareAssetList = shareAssetList;
	}
	
	/**
	 * Returns the list passed in, so callers share and can change it.
	 */
	public synchronized List<ShareAsset> getShareAssetList(){

		return mShareAssetList;
	}
}
