package com.soltevio.myshare.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * 快捷分享的初始化回调 即一键分享的分享对话框展示之前的回调
 *
 */
public interface ShareContentCustomizeCallback
{
	/**
	 * This callback method will be invoked just before sharing action.
	 */
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
