package com.soltevio.myshare.utils;

import android.content.Context;

import com.soltevio.myshare.database.NewLinkContent;
import com.soltevio.myshare.database.ResponseMsg.Status;
import com.soltevio.myshare.database.UploadTask;

import java.util.ArrayList;

import org.apache.commons.httpclient.HttpStatus;

/**
 * The old HTTP client of the SQLite share flow (ShareActivity, MyShareService, ClusterFragment),
 * sending its requests through PlatformAPI. Answers come back as database.ResponseMsg: 200 gives
 * Status.OK, anything else SERVER_ERROR, and the JSON body as text.
 */
public class mekuHttpClient {

	public mekuHttpClient(Context context) {
	}

	/**
	 * Registers the link before its assets are known.
	 */
	public static com.soltevio.myshare.database.ResponseMsg registerlink(Context context, String userName,
			String linkId, String title, String description) {
		UploadTask task = new UploadTask();
		task.mTitle = title;
		task.mDescription = description;
		task.mUploadAssetList = new ArrayList<com.soltevio.myshare.database.UploadAsset>();
		return registerlink(task, userName, linkId, "", new ArrayList<String>());
	}

	/**
	 * Registers the link again with its assets; assetIds line up with the task's asset list.
	 */
	public com.soltevio.myshare.database.ResponseMsg registerlinkForUpload(String userName, String linkId,
			ArrayList<String> assetIds, String iconAssetId, UploadTask uploadTask) {
		UploadTask task = new UploadTask();
		task.mTitle = uploadTask.mTitle;
		task.mDescription = uploadTask.mDescription;
		task.mTemplateID = uploadTask.mTemplateID;
		task.mOutputOption = uploadTask.mOutputOption;
		task.mUploadAssetList = uploadTask.mUploadAssetList;
		return registerlink(task, userName, linkId, iconAssetId, assetIds);
	}

	public static com.soltevio.myshare.database.ResponseMsg getfilesbasebymobids(String userId,
			ArrayList<String> mobIds) {
		return toOld(PlatformAPI.getfilesbasebymobids(userId, mobIds));
	}

	/**
	 * The platform has no call to cancel a task; the DeleteLink that follows removes the link.
	 */
	public static void cancelTask(String userId, String token, String linkId) {
	}

	public static String DeleteLink(Context context, String userId, String token, String linkId) {
		return jsonText(PlatformAPI.DeleteLink(token, linkId));
	}

	/**
	 * The user's share list as JSON text ("total" is the number of shares), "" on failure.
	 */
	public String ShareVideoList(Context context, String userName, String token) {
		return jsonText(PlatformAPI.ShareVideoList(token, userName));
	}

	// the request sends every value, so unset template and view type go as ""
	private static com.soltevio.myshare.database.ResponseMsg registerlink(UploadTask task, String userName,
			String linkId, String iconAssetId, ArrayList<String> assetIds) {
		if (task.mTemplateID == null) task.mTemplateID = "";
		if (task.mOutputOption == null) task.mOutputOption = "";
		NewLinkContent content = new NewLinkContent();
		content.mUploadTask = task;
		content.mUserId = userName;
		content.mstrNewLinkId = linkId;
		content.mNewLinkIdIconAssertId = iconAssetId;
		content.mAssetIDList = assetIds;
		return toOld(PlatformAPI.registerlink(content));
	}

	private static com.soltevio.myshare.database.ResponseMsg toOld(ResponseMsg respMsg) {
		Status status = respMsg.getHttpStatus() == HttpStatus.SC_OK ? Status.OK : Status.SERVER_ERROR;
		return new com.soltevio.myshare.database.ResponseMsg(status, jsonText(respMsg));
	}

	private static String jsonText(ResponseMsg respMsg) {
		return respMsg.getJson() == null ? "" : respMsg.getJson().toString();
	}
}
