/*
 * Builds a Work entry for a shared item in the unshared state, with a zero-sized thumbnail holding
 * only the icon path.
 */
package com.soltevio.myshare.database;

public class ShareAsset extends Work{
	public ShareAsset (long indateCreateTime, String instrID,  String instrTitle, String instrIconPath,  LinkInfo insLinkInfo,  String inWorkPresentType)
	{
		mThumbInfo = new ThumbInfo("", 0 ,0) ;
		
		mCreateTime =  indateCreateTime ;
		mThumbInfo.mThumbURL= instrIconPath ;
		mstrTitle = instrTitle ;
		mID = instrID ;
		msLinkInfo = insLinkInfo ;
		mEWorkState =  EWorkState.EWorkStateUnShare ;
		mWorkPresentType = inWorkPresentType ;
		// 非私有分享时设置进度
		if ( mWorkPresentType.equals("useronly"))
		{
			
		}
		else
		{
			// Any present type other than "useronly" starts progress at ICOMPILEVIDEOPROGRESS;
			// "useronly" leaves the inherited value.
			miProgress = ICOMPILEVIDEOPROGRESS ;
		}
				
	}

}
