/*
 * Holds a thumbnail's URL with its width and height, all set by the constructor.
 */
package com.soltevio.myshare.database;

public class ThumbInfo {
	public String	mThumbURL;		//缩略图URL
	public int		mThumbWidth;	//缩略图宽度
	public int		mThumbHeight;	//缩略图高度
	
	public ThumbInfo(String _thumbURL, int _width, int _height)
	{
		mThumbURL = _thumbURL;
		mThumbWidth = _width;
		mThumbHeight = _height;
	}
}
