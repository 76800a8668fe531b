/*
 * Pairs an Asset with a user description, which defaults to an empty string, and lets the pair
 * travel in an Android Parcel.
 */
package com.soltevio.myshare.database;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadAsset implements Parcelable {
	public Asset		mAsset;
	public String	mDescription	= "";
	
	public static final Parcelable.Creator<UploadAsset> CREATOR = new Parcelable.Creator<UploadAsset>() {
		@Override
		public UploadAsset createFromParcel(Parcel in) {
			return new UploadAsset(in); 
		}

		@Override
		public UploadAsset[] newArray(int size) {
			return new UploadAsset[size]; 
		}
	};
	
	public UploadAsset()	{}
	
	/**
	 * Reads the description first, then the asset, in the order writeToParcel writes them;
	 * changing one order without the other breaks unparcelling.
	 */
	UploadAsset(Parcel in) { 
		mDescription = in.readString();
		mAsset = (Asset) in.readValue(UploadAsset.class.getClassLoader());
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mDescription);
		out.writeValue(mAsset);
	}
}
