/*
 * Carries an upload task with the user, share icon and the IDs needed to share it as a new link,
 * and can pass through a Parcel. The field order written in writeToParcel is the order the private
 * Parcel constructor reads, so both must change together.
 */
package com.soltevio.myshare.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltevio.myshare.utils.Utils;

import java.util.ArrayList;

public class NewLinkContent implements Parcelable {
	// 任务实体
	public UploadTask mUploadTask;
	// 用户ID
	public String mUserId;
	// 分享图标
	public String mstrShareIcon;
	// Linkid
	public String mstrNewLinkId = null;
	// Link Asset id
	public String mNewLinkIdIconAssertId = null;
	// 每个asset的Id
	public ArrayList<String> mAssetIDList;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(mUploadTask, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		out.writeString(mUserId);
		out.writeString(mstrShareIcon);
		out.writeString(mstrNewLinkId);
		out.writeString(mNewLinkIdIconAssertId);
		out.writeList(mAssetIDList);
	}

	public static final Parcelable.Creator<NewLinkContent> CREATOR = new Parcelable.Creator<NewLinkContent>() {
		public NewLinkContent createFromParcel(Parcel in) {
			return new NewLinkContent(in);
		}

		public NewLinkContent[] newArray(int size) {
			return new NewLinkContent[size];
		}
	};

	private NewLinkContent(Parcel in) {
		mUploadTask = in.readParcelable(UploadTask.class.getClassLoader());
		mUserId = in.readString();
		mstrShareIcon = in.readString();
		mstrNewLinkId = in.readString();
		mNewLinkIdIconAssertId = in.readString();
		mAssetIDList = in.readArrayList(UploadTask.class.getClassLoader());
	}
	
	/**
	 * Leaves every field at its default, null for the references, for callers to fill directly.
	 */
	public NewLinkContent ()
	{
		
	}
	
	/**
	 * Needs a non-null upload task: it makes fresh UUIDs for the link and its icon asset, plus one
	 * per entry in the task's upload asset list, so three assets give three IDs in mAssetIDList.
	 */
	public NewLinkContent(UploadTask uploadtask, String UserName, String in_strShareIcon)
	{
		mUploadTask = uploadtask ;
		mUserId = UserName;
		mstrShareIcon = in_strShareIcon ;
		mstrNewLinkId = Utils.getUUID();
		mNewLinkIdIconAssertId= Utils.getUUID() ;
		mAssetIDList =  new ArrayList<String>();
		for(int i = 0; i<  mUploadTask.mUploadAssetList.size() ; i++)
		{
			mAssetIDList.add(Utils.getUUID()) ;
		}
		
	}
	 
}
