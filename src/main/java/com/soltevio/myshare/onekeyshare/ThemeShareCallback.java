/*
 * Callback that receives the share data, keyed by platform, for a theme.
 */
package com.soltevio.myshare.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback
{
	/** <div class="zh">回调方法</div> */
	void doShare(HashMap<Platform, HashMap<String, Object>> shareData);
}
