/*
 * Describes one network template: ID, name, size, icon and video asset IDs, theme and creator,
 * plus icon and video URLs that may be filled in later. It can pass through a Parcel, so
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.soltevio.myshare.database;

import android.os.Parcel;
import android.os.Parcelable;

public class Template implements Parcelable {
	private String mID;
	private String mTempletName;
	private int mWidth;
	private int mHeight;
	private String mIconID;
	private String mVideoID;
	
	private String mIconUrl;
	private String mVideoUrl;
	
	private String mTheme;
	private String mCreator;
	
	public String getID(){
		return mID;
	}
	public String getTempletName(){
		return mTempletName;
	}
	public int getWidth(){
		return mWidth;
	}
	public int getHeight(){
		return mHeight;
	}
	public String getIconID(){
		return mIconID;
	}							
	public String getVideoID(){
		return mVideoID;
	}
	public String getIconUrl(){
		return mIconUrl;
	}
	public void setIconUrl(String iconUrl){
		mIconUrl = iconUrl;
	}

	public String getVideoUrl(){
		return mVideoUrl;
	}
	public void setVideoUrl(String videoUrl){
		mVideoUrl = videoUrl;
	}
	
	public String getTheme(){
		return mTheme;
	}
	public String getCreator(){
		return mCreator;
	}
	
	/**
	 * Leaves both URLs null; NetTemplateManager fills them with setIconUrl and setVideoUrl once
	 * its asset lookups return.
	 */
	public Template(
			String id, 
			String templetName,
			int width, 
			int height, 
			String iconID, 
			String videoID,
			String theme, 
			String creator){	
		mID = id;
		mTempletName = templetName;
		mWidth = width;
		mHeight = height;
		mIconID = iconID;
		mVideoID = videoID;
		mTheme = theme;
		mCreator = creator;
	}
	
	/**
	 * Used when the URLs are already known, as when reloading a saved list; it sets the other
	 * fields through the eight-argument constructor first.
	 */
	public Template(
			String id, 
			String templetName,
			int width, 
			int height, 
			String iconID, 
			String videoID,
			String iconUrl, 
			String videoUrl, 
			String theme, 
			String creator
			){
		this(id, templetName, width, height, iconID, videoID, theme, creator);
		mIconUrl = iconUrl;
		mVideoUrl = videoUrl;
	}
			
	/**
	 * Writes ten values in a fixed order; the private constructor reads them back in that order,
	 * so changing one side alone scrambles the fields.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mID);
		out.writeString(mTempletName);
		out.writeInt(mWidth);
		out.writeInt(mHeight);
		out.writeString(mIconID);
		out.writeString(mVideoID);
		out.writeString(mIconUrl);
		out.writeString(mVideoUrl);
		out.writeString(mTheme);
		out.writeString(mCreator);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {
		public Template createFromParcel(Parcel in) {
			return new Template(in);
		}

		public Template[] newArray(int size) {
			return new Template[size];
		}
	};

	/**
	 * Reached only through CREATOR when a Template is rebuilt from a Parcel.
	 */
	private Template (Parcel in) {
		mID = in.readString();
		mTempletName = in.readString();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mIconID = in.readString();
		mVideoID = in.readString();
		mIconUrl = in.readString();
		mVideoUrl = in.readString();
		mTheme = in.readString();
		mCreator = in.readString();
	}
}
