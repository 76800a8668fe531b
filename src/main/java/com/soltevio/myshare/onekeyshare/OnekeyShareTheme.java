/*
 * The two themes, tab or grid, for the one-key share dialog.
 */
package com.soltevio.myshare.onekeyshare;

public enum OnekeyShareTheme 
{
	/** tab标签页主题 */
    CLASSIC,
    /** 九宫格主题 */
    SKYBLUE;
}
