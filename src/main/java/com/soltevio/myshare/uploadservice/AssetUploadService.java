/*
 * Uploads pending assets one step at a time. A start command fetches an upload URL and a
 * server-time flag, then doUpload takes the oldest asset in the uploading, thumbnail-uploading or
 * registering state whose failure flag is false, and advances it one step. Each step ends by
 * posting a continue command through mServiceHandler, so the loop repeats until no such asset is
 * left or a stop command sets mStop. The upload URL, time flag and mBestSize live in fields that
 * later steps share, and every asset change goes through modifyAsset, which also sends the fail
 * and uploaded broadcasts.
 */
package com.soltevio.myshare.uploadservice;

import android.content.Intent;
import android.os.Message;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

//---------------------------------------------------------------------------
// AssetUploadService
//
// Uploads pending assets and registers them with the platform.
//---------------------------------------------------------------------------

public class AssetUploadService extends TaskService {

	private final static String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";

	/**
	 * Command value that doUpload posts back to the service to run the next step.
	 */
	static final String CONTINUE_UPLOAD = "upload";

	/**
	 * Set by a stop command and cleared by the next start; while it is true, continue commands and
	 * doUpload do nothing.
	 */
	boolean mStop = false;
	/**
	 * Filled by execute from the reply's uploadurl and passed to every UploadAction.
	 */
	private String mOssLocation = null;
	private boolean mIsNeedServerTime = false;

	/**
	 * Starts at 1048576 and is replaced by UploadAction.getBestSize after each completed file, so
	 * each upload starts from the value the previous one ended with.
	 */
	int mBestSize = 1048576;

	public AssetUploadService() {
		super("AssetUploadService");
	}

	public AssetUploadService(String name) {
		super(name);
	}
	
	/*-------------------------------------------------------------------
	Function: onHandleIntent(Intent intent)
	Description:
	    start, stop or continue the upload depending on the command
	-------------------------------------------------------------------*/
	@Override
	protected void onHandleIntent(Intent intent) {
		
		String cmd = intent.getStringExtra("command");

		// When this check fails, every command is dropped, stop included.
		if (!Conf.getInstance(this.getApplicationContext())
				.IsPhySicalStateSupportJob(getApplicationContext(),
						100)) {
			CDVLog.w("AssetUploadService:onHandleIntent",
					" can not access the net");
			return;
		}
		
		if (cmd == null || cmd.equals("start")) {
			mStop = false;
			try {
				execute();
			} catch (Exception e) {
				CDVLog.e("AssetUploadService:Execute", e.toString());
			}

		} else if (cmd.equals("stop")) {
			mStop = true;
			CDVLog.i("AssetUploadService", "Utilities.ServiceCommonCommand.STOP");
		} else if (cmd.equals(AssetUploadService.CONTINUE_UPLOAD) && mStop == false) {
			// A continue command that arrives after stop is ignored, which ends the posting loop.
			doUpload();
		}

	}

	/*-------------------------------------------------------------------
	Function: execute()
	Description:
	    call PlatformAPI / getOssUploadUrl
	-------------------------------------------------------------------*/
	private void execute() throws Exception {

		// Each start asks for a fresh upload URL before any upload. On a non-200 reply or a
		// missing uploadurl, all pending assets are marked failed and the exception reaches
		// onHandleIntent, which logs it.
		ResponseMsg responMessage = PlatformAPI.getOssUploadUrl(ACCESS_TOKEN, "",
				"", "android new", "");

		int httpStatus = responMessage.getHttpStatus();
		JSONObject jsnObj = responMessage.getJson();

		if (httpStatus != HttpStatus.SC_OK) {
			CDVLog.e("AssetUploadService", "getOssUploadUrl state=" + httpStatus);
			setAllAssetFailed();
			throw new Exception("getOssUploadUrl failed");
		}

		try {
			mOssLocation = jsnObj.getString("uploadurl");
		} catch (JSONException e1) {
			CDVLog.e("AssetUploadService",
					"jsnObj.getString Exceptiond+" + e1.toString());
			setAllAssetFailed();
			throw e1;
		}

		String dateString = responMessage.getDate();
		mIsNeedServerTime = calcuTimeDiff(dateString);

		if (mIsNeedServerTime) {
			CDVLog.i("AssetUploadService", "NeedServerTime");
		}
		
		doUpload();
	}

//--------------------------------------------------------------------------
//doUpload
//
// States: 2 = uploading media, 3 = uploading thumb, 4 = only register,
// 5 = uploaded
//--------------------------------------------------------------------------	
	
	private void doUpload() {
		
		if (mStop == true) {
			return;
		}
		
		Realm realm = Realm.getInstance(this);
		realm.setAutoRefresh(false);

		// Uses the same pending filter as setAllAssetFailed, sorted by timeStamp so index 0 is the
		// oldest; failed assets are never picked, whatever their state.
		RealmResults<Asset> assetResults = realm.where(Asset.class)
				.beginGroup().equalTo("state", Utilities.AssetState.UPLOADING)
				.or().equalTo("state", Utilities.AssetState.UPLOADINGTHUMB)
				.or().equalTo("state", Utilities.AssetState.REGISTERING)
				.endGroup()
				.equalTo("failure", false)
				.findAllSorted("timeStamp");

		// With nothing pending, no continue command is posted, which ends the loop.
		if (assetResults.size() == 0) {
			realm.close();
			CDVLog.i("AssetUploadService", "assetResults.size() == 0,no work to do");
			return;
		}

		Asset assetThis = assetResults.get(0);
	
		// Uploading media: once the media record has a URL, it is copied into cloudUri if that is
		// empty, then the asset moves to thumbnail upload when a thumbnail path is set, or is
		// registered at once. Without a URL, a non-empty path resumes the upload via uploadAFile,
		// and a missing record or path marks the asset failed.
		if (assetThis.getState() == Utilities.AssetState.UPLOADING) {
			UploadFile media = assetThis.getMediaUploadFile();
			if (media != null) {
				if (!media.getFileUrl().equals("")) {
					
					CDVLog.i("AssetUploadService", "!media.getFileUrl().equals(null)");
					
					if (assetThis.getCloudUri().equals("")) {
						modifyAsset(realm, assetThis, media.getFileUrl(), null, null, null);
					}
					
					if (!assetThis.getThumbFullName().equals("")) {
						modifyAsset(realm, assetThis, null, null,
								Utilities.AssetState.UPLOADINGTHUMB, null);
						CDVLog.i("AssetUploadService", "setState(Utilities.AssetState.UPLOADINGTHUMB)");
					} else {
						if (Asset.register(assetThis)) {
							CDVLog.i("AssetUploadService", "Asset.register(assetThis) ok");
							modifyAsset(realm, assetThis, null, null, Utilities.AssetState.FINISHED, null);
						}
						else {
							CDVLog.i("AssetUploadService", "Asset.register(assetThis) failed");
							// A failed registration moves the asset to the registering state but
							// sets failure, so it leaves the pending query until failure is
							// cleared.
							modifyAsset(realm, assetThis, null, null, Utilities.AssetState.REGISTERING, true);
						}
					}
				} else {
					if (!media.getPathName().equals("")) {
						CDVLog.i("AssetUploadService", "continue upload" );
						uploadAFile(assetThis.getAssetID(), media.getFileID());
					} else {
						// Nothing to upload: failure takes the asset out of the pending query.
						modifyAsset(realm, assetThis, null, null, null, true);
					}
				}

			} else {
				modifyAsset(realm, assetThis, null, null, null, true);
			}

		} else if (assetThis.getState() == Utilities.AssetState.UPLOADINGTHUMB) {
			// Uploading thumbnail: follows the media branch, except that a stored URL goes to
			// thumbUri and the asset is always registered next.
			UploadFile thumbMedia = assetThis.getThumbUploadFile();
			if (thumbMedia != null) {
				if (!thumbMedia.getFileUrl().equals("")) {
					CDVLog.i("AssetUploadService", "!thumbmedia.getFileUrl().equals(null)");

					if (assetThis.getThumbUri().equals("")) {
						modifyAsset(realm, assetThis, null,
								thumbMedia.getFileUrl(), null, null);
					}
					
					if (Asset.register(assetThis)) {
						CDVLog.i("AssetUploadService", "Asset.thumb register(assetThis) ok");						
						modifyAsset(realm, assetThis, null, null, Utilities.AssetState.FINISHED, null);
					}
					else {
						
						CDVLog.i("AssetUploadService", "Asset.thumb register(assetThis) failed");		
						modifyAsset(realm, assetThis, null, null, Utilities.AssetState.REGISTERING, true);
					}
					
				} else {
					if (!thumbMedia.getPathName().equals("")) {
						CDVLog.i("AssetUploadService", "thumb continue upload");
						uploadAFile(assetThis.getAssetID(), thumbMedia.getFileID());
					} else {
						modifyAsset(realm, assetThis, null, null, null, true);
					}
				}
			} else {
				modifyAsset(realm, assetThis, null, null, null, true);
			}
		} else if (assetThis.getState() == Utilities.AssetState.REGISTERING) {
			// Registering only: success finishes the asset; failure leaves the state as it is and
			// sets failure.
			if (Asset.register(assetThis)) {
				CDVLog.i("AssetUploadService", "Asset.only register(assetThis) ok");						
				modifyAsset(realm, assetThis, null, null, Utilities.AssetState.FINISHED, null);
			}
			else {
				CDVLog.i("AssetUploadService", "Asset.only register(assetThis) failed");		
				modifyAsset(realm, assetThis, null, null, null, true);
			}
		}
		
		CDVLog.i("AssetUploadService", "broadcast self");

		// Posts an intent carrying the continue command to mServiceHandler; in onHandleIntent that
		// command runs doUpload again only while mStop is false.
		Intent intent = new Intent();
		intent.putExtra("command", AssetUploadService.CONTINUE_UPLOAD);
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);

		realm.close();
	}

//--------------------------------------------------------------------------
//uploadAFile
//--------------------------------------------------------------------------	
	
	private void uploadAFile(String assetID, String fileID) {
		
		// Looks the asset up again by assetID in a fresh Realm instance; if it no longer exists,
		// nothing is changed.
		Realm realm = Realm.getInstance(this);
		realm.setAutoRefresh(false);
		
		RealmResults<Asset> assetResults = realm.where(Asset.class)
				.equalTo("assetID", assetID)
				.findAll();
		
		if (assetResults.size() == 0) {
			realm.close();
			CDVLog.e("service:uploadAFile", "assetResults.size() == 0");
			return;
		}
		
		Asset assetThis = assetResults.get(0);
		
		UploadAction aUpload = null;
		
		try {
			aUpload = new UploadAction(fileID, this.getApplicationContext(), mOssLocation,
					mIsNeedServerTime, mBestSize);
		} catch (Exception e) {
			// Only these two constructor messages mark the asset with state -1 and failed; any
			// other failure keeps the state and only sets failure.
			if ("open File failed".equals(e.getMessage()) || "asset count wrong".equals(e.getMessage())) {
				
				CDVLog.e("service:uploadAFile", "new UploadAction exception");
				modifyAsset(realm, assetThis, null, null, Utilities.AssetState.HOLDON, true);
				realm.close();
				Intent intent = new Intent(
						"myshare.fail");
				sendBroadcast(intent);
				return;
			}
			modifyAsset(realm, assetThis, null, null, null, true);
			realm.close();
			return;
		}
		
		int status ;
		
		// first attempt plus up to 5 retries
		for(int i = 0; ; i++) {
			
			status = aUpload.advance();
			if (status >= 0 || i >= 5) 
				break;
			else {
				CDVLog.i("service:uploadAFile", "retry ="+i);
			}
				
		}
		
		// If the status is still negative after the sixth call, the asset is marked failed. A
		// status from 0 to 100 changes nothing and leaves the asset as it was for the next
		// doUpload pass.
		if (status < 0) {
			modifyAsset(realm, assetThis, null, null, null, true);
			CDVLog.e("service:uploadAFile", "uploadfile failed, assetId = " + 
						assetThis.getAssetID() + "path=" + assetThis.getFullName());
		} else if (status > 100) {
			// Above 100 the upload is complete: endUpload returns the file URL, which is stored as
			// cloudUri while uploading media or as thumbUri while uploading the thumbnail.
			String fileUrl = aUpload.endUpload();
			mBestSize = aUpload.getBestSize();
			
			CDVLog.i("service:uploadAFile", "status > 100 :" + fileUrl);
			
			String url = null;
			String thumbUrl = null;
			
			if (assetThis.getState() == Utilities.AssetState.UPLOADING) {
				url = fileUrl;
			} else if (assetThis.getState() == Utilities.AssetState.UPLOADINGTHUMB) {
				thumbUrl = fileUrl;
			}
			
			// The next state depends only on whether a thumbnail path is set, and failure is
			// cleared; for example, a picture with an empty thumbFullName goes to registering.
			Integer state;
			if(!assetThis.getThumbFullName().equals("")) {
				state = Utilities.AssetState.UPLOADINGTHUMB;
			} else {
				state = Utilities.AssetState.REGISTERING;
			}

			modifyAsset(realm, assetThis, url, thumbUrl, state, false);
			
		}
		
		realm.close();
	}

//--------------------------------------------------------------------------
//calcuTimeDiff
//
// Returns true when the server time differs from local time by more than
// 15 minutes or cannot be parsed.
//--------------------------------------------------------------------------	
	private boolean calcuTimeDiff(String dateString) {

		SimpleDateFormat formatter = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		// The GMT zone and English locale tie parsing to the HTTP date form, whatever the device
		// settings.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		Date serverDate;
		try {
			serverDate = formatter.parse(dateString);
		} catch (ParseException e) {
			CDVLog.e("upload:calcuTimeDiff",
					"formatter.parse exception=" + e.toString());
			return true;
		}

		Date date = new Date();
		// 15 minutes is 900000 ms; a server time of 10:00:00 against a local 10:16:00 differs by
		// 960000 ms and returns true.
		if (Math.abs(date.getTime() - serverDate.getTime()) > (15 * 60 * 1000))
			return true;

		return false;
	}
	
//--------------------------------------------------------------------------
//setAllAssetFailed
//--------------------------------------------------------------------------	
	private void setAllAssetFailed() {
		
		Realm realm = Realm.getInstance(this);
		realm.setAutoRefresh(false);

		RealmResults<Asset> assetResults = realm.where(Asset.class)
				.beginGroup().equalTo("state", Utilities.AssetState.UPLOADING)
				.or().equalTo("state", Utilities.AssetState.UPLOADINGTHUMB)
				.or().equalTo("state", Utilities.AssetState.REGISTERING)
				.endGroup()
				.equalTo("failure", false)
				.findAll();
		
		// The matches are copied into a list first because each modifyAsset call sets failure to
		// true, which takes that asset out of the query the loop would otherwise be walking.
		List<Asset> assets = new ArrayList<Asset>();
		for (int i = 0; i < assetResults.size(); i++)
			assets.add(assetResults.get(i));
		
		// Each call sends its own fail broadcast and one more follows after the loop, so listeners
		// get one per asset plus one.
		for (Asset asset: assets)
			modifyAsset(realm, asset, null, null, null, true);
		
		realm.close();
		
		Intent intent = new Intent(
				"myshare.fail");
		sendBroadcast(intent);

	}

//--------------------------------------------------------------------------
//modifyAsset
//--------------------------------------------------------------------------	

	private void modifyAsset(Realm realm, Asset asset, String url, String thumbUrl, Integer state, Boolean failure) {
		
		// Null arguments leave the matching field untouched, so callers pass only what changes;
		// all given values are written in one transaction.
		if (asset != null) {
			
			boolean finish = false;
			boolean fail = false;
			realm.beginTransaction();
			// An asset deleted since it was read is no longer valid; the transaction is cancelled
			// and nothing is written or broadcast.
			if (asset.isValid() == false) {
				realm.cancelTransaction();
				return;
			}
								
			if (url != null ) 
				asset.setCloudUri(url);
			if (thumbUrl != null )
				asset.setThumbUri(thumbUrl);
			if (state != null) {
				asset.setState(state);
				if (state == Utilities.AssetState.FINISHED)
					finish = true;
			}
			if (failure != null) {
				asset.setFailure(failure);
				fail = failure;
			}
			
			
			realm.commitTransaction();
			
			// Broadcasts go out only after commit: fail when failure was set to true, and uploaded
			// when the state was set to FINISHED. Setting failure to false sends nothing.
			if (fail) {
				Intent intent = new Intent(
						"myshare.fail");
				sendBroadcast(intent);
			}
			
			if (finish) {
				Intent intentFinish = new Intent(
						"myshare.assetuploaded");
				sendBroadcast(intentFinish);
			}
		}
	}

	
}
