/*
 * Holds one theme's ID, name, icon asset ID, icon URL and creation time, as read from the platform
 * or a saved file.
 */
package com.soltevio.myshare.database;

public class Theme {
	private String	mID;					  //主题ID
	private String	mName;				//主题名
	private String	mIconID;	//Icon ID
	private String	mIconUrl;				
	private String	mCreateTime;	

	public String getID()			{	return mID;		}
	public String getName()			{	return mName;		}
	public String getIconID()		{	return mIconID;		}
	public String getIconUrl()		{	return mIconUrl;		}
	public void setIconUrl(String _url)	{	mIconUrl = _url;		}
	public String getCreateTime()	{	return mCreateTime;		}
	
	public Theme(String _id, String _name, String _iconID, String _createTime) 
	{
		mID = _id;
		mName = _name;
		mIconID = _iconID;
		mCreateTime = _createTime;
	}	
	
	/**
	 * Delegates to the four-argument constructor, then sets the icon URL, which that constructor
	 * leaves null.
	 */
	public Theme(String _id, String _name, String _iconID, String _iconUrl, String _createTime) 
	{
		this(_id, _name, _iconID, _createTime);
		mIconUrl = _iconUrl;
	}
}
