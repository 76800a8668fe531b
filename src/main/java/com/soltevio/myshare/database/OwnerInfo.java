/*
 * Holds a user's ID, head image URL and nickname exactly as passed in.
 */
package com.soltevio.myshare.database;

public class OwnerInfo {
	public String mUserID;
	public String mHeadImgUrl;
	public String mNickName;
	
	public OwnerInfo(String userID, String headerImgURL, String nickName)
	{
		mUserID = userID;
		mHeadImgUrl = headerImgURL;
		mNickName = nickName;
	}
}
