/*
 * Holds one media asset as a Realm-persisted record: its identifiers, file paths, media
 * measurements, the upload records for the media file and its video thumbnail, and the progress
 * fields state, failure and timeStamp. The checking constructor builds a new record from a file on
 * disk. The upload service then advances state, sets failure and fills cloudUri and thumbUri
 * through the setters inside Realm transactions. register reports the asset to the platform and
 * turns the HTTP reply into a single success flag.
 */
package com.soltevio.myshare.uploadservice;

import android.provider.MediaStore;
import android.text.TextUtils;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONException;

//--------------------------------------------------------------------------;
//
// Class: Asset, implements asset data
//
//-------------------------------------------------------------------------;
@RealmClass
public class Asset extends  RealmObject  {

	private static final String tag = "asset";
	
	private String assetID;
	private String mobID;
	private String userID;
	private String assetType;
	/**
	 * Defaults to empty rather than null, and the checking constructor never sets it.
	 */
	private String folderID = "";
	
	private String description;
	private String title;
	private String name;
	private String fullName;
	private String proxyFileFullName = "";
	/**
	 * The upload service reads an empty value as no media URL stored yet, and copies the uploaded
	 * URL in only while it is empty.
	 */
	private String cloudUri = "";
	private long bitRate = 0L;
	private long duration = 0L;
	private long width = 0L;
	private long height = 0L;
	private long size = 0L;
	/**
	 * thumbName and thumbFullName have no default and the checking constructor sets them only for
	 * video, so for other media they stay null until a setter fills them.
	 */
	private String thumbName;
	private String thumbFullName;
	/**
	 * Stays empty until the thumbnail's upload URL is stored; the service copies the URL in only
	 * while this is empty.
	 */
	private String thumbUri = "";
	
	private long thumbSize = 0L;
	
	/**
	 * Upload records for the media file and, for video only, its thumbnail; the service reads
	 * their URL, path and file ID to decide the next step.
	 */
	private UploadFile mediaUploadFile;
	private UploadFile thumbUploadFile;

	private long msecTrimIn = 0L;
	private long msecCutLength = 0L;
	
	/**
	 * Starts at 0 and is moved through the upload states by the service, whose pending query
	 * matches on it.
	 */
	private int state = 0;
	/**
	 * When true, the asset drops out of the service's pending query whatever its state.
	 */
	private boolean failure = false;
	/**
	 * Creation time in milliseconds; the service sorts on this field so it works on the oldest
	 * pending asset first.
	 */
	private long timeStamp = System.currentTimeMillis();
	
	/**
	 * No-argument constructor used by Realm to create instances; it sets no identifiers, so
	 * assetID, mobID and userID stay null.
	 */
	public Asset() {
		
	}
	
	/**
	 * Throws IOException before setting any field if an identifier is empty, the media type is not
	 * video, image or audio, the media file is missing, or, for video, the thumbnail file is
	 * missing.
	 */
	public Asset(String assetID, String mobID, String userID, 
			int mediaType, String description, String title, String fullName, String thumbFullName, long trimIn, long cutLength) throws Exception {
		
		if (TextUtils.isEmpty(assetID) || TextUtils.isEmpty(mobID) || TextUtils.isEmpty(userID))
			throw new IOException("invalid value");
		
		// media type: 3 = media, 1 = picture, 2 = audio
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
			this.assetType = "MEDIA";
		else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
			this.assetType = "PICTURE";
		else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO)
			this.assetType = "AUDIO";
		else
			throw new IOException("invalid MEDIA_TYPE");
		
		File file = new File(fullName);
		if (file.exists() == false) {
			CDVLog.e(tag, fullName + " does not exist");
			throw new IOException(fullName + " does not exist");
		}
		
		// Only video gets a thumbnail record; thumbSize is the thumbnail's length in bytes at
		// construction time.
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			File thumb = new File(thumbFullName);
			if (thumb.exists() == false) {
				CDVLog.e(tag, thumbFullName + " does not exist");
				throw new IOException(thumbFullName + " does not exist");
			}
			this.thumbName = thumb.getName();
			this.thumbSize = thumb.length();
			this.thumbFullName = thumbFullName;
			this.thumbUploadFile = new UploadFile("", this.thumbName, 
					thumbFullName, "", 0, 1, "", "");
		}
		
		this.assetID = assetID;
		this.mobID = mobID;
		this.userID = userID;
		this.description = description;
		this.title = title;
		this.name = file.getName();
		this.fullName = fullName;
		// The upload record starts with only the file name and full path; the other arguments are
		// fixed values.
		this.mediaUploadFile = new UploadFile("", this.name, 
				      fullName, "", 0, 1, "", "");
		this.msecTrimIn = trimIn;
		this.msecCutLength = cutLength;
	}
	
	/**
	 * Registers one asset under its own userID and returns true on HTTP 200, or on HTTP 500 whose
	 * error_code is 10005. Every other reply returns false: a 500 with another code returns
	 * without logging, a JSON error in the reply is logged, and any other status is logged
	 * together with the reply body when there is one.
	 */
	public static boolean register(Asset asset) {
		ResponseMsg rmg = PlatformAPI.registerAssets(asset.getUserID(), new Asset[] {asset});
		if (rmg.getHttpStatus() == HttpStatus.SC_OK ) 
			return true;
		else if (rmg.getHttpStatus() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			try {
				// error code 10005 is treated as already registered
				if (rmg.getJson().getString("error_code").equals("10005"))
					return true;
			} catch (JSONException e) {
				CDVLog.e("Asset register ","register asset Exception, "+e.toString());
				return false;
			}
		}
		else {
			String error = "register asset failed , HttpStatus is "+ rmg.getHttpStatus();
			if (rmg.getJson() != null)
				error += " error info is "+(rmg.getJson()).toString();
			
			CDVLog.e("Asset register ", error);
		}
		
		// Reached by the non-200 statuses and by a 500 that carries a different error code.
		return false;
	}
	
	public String getAssetID() {
		return assetID;
	}
	public void setAssetID(String assetID) {
		this.assetID = assetID;
	}
	public String getMobID() {
		return mobID;
	}
	public void setMobID(String mobID) {
		this.mobID = mobID;
	}
	
	public String getFolderID() {
		return folderID;
	}

	public void setFolderID(String folderID) {
		this.folderID = folderID;
	}
	
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public String getAssetType() {
		return assetType;
	}
	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getProxyFileFullName() {
		return proxyFileFullName;
	}
	public void setProxyFileFullName(String proxyFileFullName) {
		this.proxyFileFullName = proxyFileFullName;
	}
	public String getCloudUri() {
		return cloudUri;
	}
	public void setCloudUri(String cloudUri) {
		this.cloudUri = cloudUri;
	}
	public long getBitRate() {
		return bitRate;
	}
	public void setBitRate(long bitRate) {
		this.bitRate = bitRate;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getWidth() {
		return width;
	}
	public void setWidth(long width) {
		this.width = width;
	}
	public long getHeight() {
		return height;
	}
	public void setHeight(long height) {
		this.height = height;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public String getThumbName() {
		return thumbName;
	}
	public void setThumbName(String thumbName) {
		this.thumbName = thumbName;
	}
	public String getThumbFullName() {
		return thumbFullName;
	}
	public void setThumbFullName(String thumbFullName) {
		this.thumbFullName = thumbFullName;
	}
	public String getThumbUri() {
		return thumbUri;
	}
	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isFailure() {
		return failure;
	}

	public void setFailure(boolean failure) {			
		this.failure = failure;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getThumbSize() {
		return thumbSize;
	}

	public void setThumbSize(long thumbSize) {
		this.thumbSize = thumbSize;
	}

	public UploadFile getMediaUploadFile() {
		return mediaUploadFile;
	}

	public void setMediaUploadFile(UploadFile mediaUploadFile) {
		this.mediaUploadFile = mediaUploadFile;
	}

	public UploadFile getThumbUploadFile() {
		return thumbUploadFile;
	}

	public void setThumbUploadFile(UploadFile thumbUploadFile) {
		this.thumbUploadFile = thumbUploadFile;
	}

	public long getMsecTrimIn() {
		return msecTrimIn;
	}

	public void setMsecTrimIn(long msecTrimIn) {
		this.msecTrimIn = msecTrimIn;
	}

	public long getMsecCutLength() {
		return msecCutLength;
	}

	public void setMsecCutLength(long msecCutLength) {
		this.msecCutLength = msecCutLength;
	}
	
	
}
