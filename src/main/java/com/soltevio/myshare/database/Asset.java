/*
 * Holds one media item's columns plus a trim window, as public fields with setters. The object
 * moves between components as a Parcelable, whose write and read orders must match field by field,
 * and it is also stored through Java serialization. compareTo orders a list newest first by
 * datetaken. The trim fields are private and reached only through their getters and setters.
 */
package com.soltevio.myshare.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One MediaStore Files row (picture, audio or video) plus the trim chosen for it.
 * The fields carry the names of the MediaStore columns they are read from.
 * Sorts newest datetaken first; serialized inside saved projects, so serialVersionUID stays fixed.
 */
public class Asset implements Parcelable, Serializable, Comparable<Asset> {
	private static final long serialVersionUID = 6178534402313764327L;

	public int id;
	public String data;
	public int mediatype;			// 1 image, 2 audio, 3 video
	public String title;
	public String displayname;
	public long datetaken;
	public double latitude;
	public double longitude;
	public int duration;			// ms
	public long size;
	public int orientation;
	public String bucketid;
	public String bucketdisplayname;
	public int width;
	public int height;

	/**
	 * Both trim values start at 0 and travel with the Asset in the parcel and in the serialized
	 * form.
	 */
	private long mTrimIn = 0;		// ms
	private long mTrimLength = 0;	// ms

	/**
	 * Rebuilds an Asset through the Parcel constructor; newArray gives an array of nulls of the
	 * requested size.
	 */
	public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
		@Override
		public Asset createFromParcel(Parcel in) {
			return new Asset(in);
		}

		@Override
		public Asset[] newArray(int size) {
			return new Asset[size];
		}
	};

	/**
	 * The no-argument constructor leaves every field at its Java default until the setters or
	 * direct assignments fill it.
	 */
	public Asset() {}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	Asset(Parcel in) {
		id = in.readInt();
		data = in.readString();
		mediatype = in.readInt();
		title = in.readString();
		displayname = in.readString();
		datetaken = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		duration = in.readInt();
		size = in.readLong();
		orientation = in.readInt();
		bucketid = in.readString();
		bucketdisplayname = in.readString();
		width = in.readInt();
		height = in.readInt();
		mTrimIn = in.readLong();
		mTrimLength = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Any field added here must be written and read at the same place in the Asset(Parcel)
		// constructor, or every later value is read into the wrong field.
		out.writeInt(id);
		out.writeString(data);
		out.writeInt(mediatype);
		out.writeString(title);
		out.writeString(displayname);
		out.writeLong(datetaken);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeInt(duration);
		out.writeLong(size);
		out.writeInt(orientation);
		out.writeString(bucketid);
		out.writeString(bucketdisplayname);
		out.writeInt(width);
		out.writeInt(height);
		out.writeLong(mTrimIn);
		out.writeLong(mTrimLength);
	}

	// 按拍摄时间降序排序, as SortComparator
	@Override
	public int compareTo(Asset another) {
		// With this.datetaken 200 and another.datetaken 100 the difference is -100, giving -1, so
		// the newer item sorts first; equal times give 0.
		return another.datetaken - datetaken < 0 ? -1 : (another.datetaken - datetaken > 0 ? 1 : 0);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getMediaType() {
		return mediatype;
	}

	public void setMediaType(int mediatype) {
		this.mediatype = mediatype;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisplayName() {
		return displayname;
	}

	public void setDisplayName(String displayname) {
		this.displayname = displayname;
	}

	public long getDatetaken() {
		return datetaken;
	}

	public void setDatetaken(long datetaken) {
		this.datetaken = datetaken;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setBucketID(String bucketid) {
		this.bucketid = bucketid;
	}

	public void setBucketDisplayName(String bucketdisplayname) {
		this.bucketdisplayname = bucketdisplayname;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Returns the trim start in ms exactly as last set; no check against duration is made here.
	 */
	public long GetTrimIn() {
		return mTrimIn;
	}

	public void setTrimIn(long trimIn) {
		mTrimIn = trimIn;
	}

	public long GetTrimLength() {
		return mTrimLength;
	}

	public void setTrimLength(long trimLength) {
		mTrimLength = trimLength;
	}
}
