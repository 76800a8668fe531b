/*
 * Stores one share link in Realm together with the assets it uploads: an ordered asset list, a
 * required thumbnail asset and an optional background-music asset, plus credentials, text fields,
 * a view type, a numeric state and a failure flag. The static helpers work on a whole link and its
 * assets. isFailure checks the failure flags, getProgress turns asset states into a display
 * number, and delete removes local files before erasing the link and its asset records in one
 * transaction. delete opens its own transaction, so callers must not already be inside one.
 */
package com.soltevio.myshare.uploadservice;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.io.File;

@RealmClass
public class Link extends RealmObject {

	private String linkID;
	private String userID;
	private String accessToken;
	private String title;
	private String templateID;
	private String description;
	private String activityID;
	/**
	 * Upload assets of the link; their states drive progress and decide when the link can be
	 * finished.
	 */
	private RealmList<Asset> assetList;
	/**
	 * Dereferenced without a null check by isFailure and getProgress, so a link must have a
	 * thumbnail asset.
	 */
	private Asset thumbAsset;
	/**
	 * Optional: progress and deletion test it for null before using it.
	 */
	private Asset bgm;
	//能否看见分享的view权限，如果是templateid为null则为用户自己看的,即为useronly,或者packageonly，只允许模板所包含的用户使用
	private String viewType;

	// 此link的状态，0 -- 等待register ，4 -- 等待join， 1 -- 等待mod
	private int state;
	/**
	 * While true, the link is skipped by the register, join and finish queries in LinkService
	 * until a fix clears it.
	 */
	private boolean failure;
	/**
	 * Set at construction; LinkService sorts pending links by it, so older links are processed
	 * first.
	 */
	private long timeStamp = System.currentTimeMillis();

	public Link()
	{

	}

	public Link(String linkID, String userID, String accessToken,
				String title, String templateID, String description, String activityID)
	{
		this.linkID = linkID;
		this.userID = userID;
		this.accessToken = accessToken;
		this.title = title;
		this.templateID = templateID;
		this.description = description;
		this.activityID = activityID;
		// templateID must be non-null because trim is called on it; a blank or all-space value
		// such as "  " trims to "" and yields "useronly".
		if(TextUtils.isEmpty(this.templateID.trim()))
		{
			viewType = "useronly";
		}
		else
		{
			viewType = "packageonly";
		}
	}

	/**
	 * True as soon as the link's own flag, any listed asset or the thumbnail asset is marked
	 * failed.
	 */
	public static boolean isFailure(Link link) {
		if (link.isFailure()) return true;
		for (Asset asset : link.getAssetList()) {
			if (asset.isFailure()) return true;
		}
		if  (link.getThumbAsset().isFailure()) return true;
		return false;
	}

	/**
	 * Returns a fixed 4 while the link is still registering; otherwise it counts finished assets
	 * against the total of listed assets plus the thumbnail, plus the background music when
	 * present.
	 */
	public static int getProgress(Link link) {
		RealmList<Asset> assetList = link.getAssetList();
		int devider = assetList.size() + 1;
		if  (link.getState() != Utilities.LinkState.REGESTING) {
			int numerator = 0;
			for (Asset asset : assetList) {
				if (asset.getState() == Utilities.AssetState.FINISHED) {
					++numerator;
				}
			}
			if (link.getThumbAsset().getState() == Utilities.AssetState.FINISHED) {
				++numerator;
			}
			if (link.getBgm() != null) {
				++devider;
				if (link.getBgm().getState() == Utilities.AssetState.FINISHED) {
					++numerator;
				}
			}

			// Integer arithmetic maps the finished share onto 8..98; for 3 assets, a thumbnail and
			// no music, devider is 4, and 2 finished gives 2*90/4 + 8 = 53.
			int result = numerator * 90 / devider + 8;
			// Any view type other than "useronly" is halved, so 53 becomes 26 and the maximum
			// becomes 49.
			if (!link.getViewType().equalsIgnoreCase("useronly")) {
				result /= 2;
			}

			return result;
		}
		else {
			return 4;
		}
	}

	/**
	 * Files are cleared first, outside the transaction; the database removals then happen in one
	 * transaction, so they commit together.
	 */
	public static void delete(Realm db, Link link) {
		for (Asset asset : link.getAssetList()) {
			clearAsset(asset);
		}
		clearAsset(link.getThumbAsset());
		db.beginTransaction();
		// Removing an asset from Realm also drops it from the list, so index 0 moves to the next
		// asset and the list shrinks to empty.
		while (link.getAssetList().size() > 0) {
			Asset asset = link.getAssetList().get(0);
			if (asset.isValid()) {
				// Upload-file records are removed before their asset, because a removed asset's
				// getters can no longer be read.
				if (asset.getMediaUploadFile() != null) {
					asset.getMediaUploadFile().removeFromRealm();
				}
				if (asset.getThumbUploadFile() != null) {
					asset.getThumbUploadFile().removeFromRealm();
				}
				asset.removeFromRealm();
			}
		}
		if (link.getThumbAsset() != null && link.getThumbAsset().isValid()) {
			Asset asset = link.getThumbAsset();
			if (asset.getMediaUploadFile() != null) {
				asset.getMediaUploadFile().removeFromRealm();
			}
			if (asset.getThumbUploadFile() != null) {
				asset.getThumbUploadFile().removeFromRealm();
			}
			asset.removeFromRealm();
		}
		if (link.getBgm() != null && link.getBgm().isValid()) {
			Asset asset = link.getBgm();
			if (asset.getMediaUploadFile() != null) {
				asset.getMediaUploadFile().removeFromRealm();
			}
			if (asset.getThumbUploadFile() != null) {
				asset.getThumbUploadFile().removeFromRealm();
			}
			asset.removeFromRealm();
		}
		// The link goes last, after everything it references.
		link.removeFromRealm();
		db.commitTransaction();
	}

	/**
	 * The proxy file is deleted only when its path differs from the media path, so media used
	 * directly as its own proxy is kept. Every exception, including one from a null asset or null
	 * path, is swallowed so that the database removal still runs.
	 */
	private static void clearAsset(Asset asset) {
		try {
			if (!asset.getFullName().equals(asset.getProxyFileFullName())) {
				new File(asset.getProxyFileFullName()).delete();
			}
			new File(asset.getThumbFullName()).delete();
		}
		catch (Exception e) {
		}
	}

	public String getLinkID() {
		return linkID;
	}

    public void setLinkID(String linkID) {
        this.linkID = linkID;
    }

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public RealmList<Asset> getAssetList() {
		return assetList;
	}

	public void setAssetList(RealmList<Asset> assetList) {
		this.assetList = assetList;
	}

	public Asset getThumbAsset() {
		return thumbAsset;
	}

	public void setThumbAsset(Asset thumbAsset) {
		this.thumbAsset = thumbAsset;
	}

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean isFailure() {
		return failure;
	}

	public void setFailure(boolean failure) {
		this.failure = failure;
	}

	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}

	public Asset getBgm() {
		return bgm;
	}

	public void setBgm(Asset bgm) {
		this.bgm = bgm;
	}
}
