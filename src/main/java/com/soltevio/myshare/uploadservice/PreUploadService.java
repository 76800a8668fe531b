/*
 * Moves newly added assets out of the NOTEXISTING state and runs their transcoding one at a time
 * on the service's worker thread. A start command asks the platform which assets already exist by
 * mobID. It then sets each asset to REGISTERING, UPLOADINGTHUMB, UPLOADING or TRANSCODING, writing
 * measured or target dimensions, bitrate, trim values and a proxy path. A continue command, queued
 * on mServiceHandler, transcodes the oldest TRANSCODING asset that has not failed; the TransCoder
 * or ImageCompress then calls fininishedNotify, which marks the asset UPLOADING or failed and
 * queues the next continue. stop sets mStop, after which continue commands and callbacks do
 * nothing, and mCurrentID ties the callback and isNeedStop to the asset in work.
 */
package com.soltevio.myshare.uploadservice;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Message;
import android.text.TextUtils;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.transcode.TransCodeCallback;
import com.soltevio.myshare.transcode.TransCoder;
import com.soltevio.myshare.utils.PlatformAPI;
import com.soltevio.myshare.utils.ResponseMsg;
import com.soltevio.myshare.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreUploadService extends TaskService implements TransCodeCallback {

    /**
     * Command value for the self-posted message that drives the transcode loop; onHandleIntent
     * routes it to continueTranscode.
     */
    final static String CONTINUE_TRANSCODE = "continue";

    static final String tag = "PreUploadService";
    /**
     * Asset ID of the item handed to the transcoder; set by transcode and read by fininishedNotify
     * and isNeedStop to look that asset up again.
     */
    String mCurrentID = null;
    /**
     * Set by stop and cleared by a start command; while true, continue commands and transcoder
     * callbacks do nothing, so no further continue is posted and the loop halts.
     */
    boolean mStop = false;
    /**
     * Single shared transcoder for video; transcode locks on it, and stop calls its stop().
     */
    TransCoder mTC = new TransCoder();
	private static void d(final String msg) {
		CDVLog.d(tag, msg);
	}
	private static void e(final String msg) {
		CDVLog.e(tag, msg);
	}
	public PreUploadService(String name) {
		super(name);
	}
    public PreUploadService() {
		super("PreUploadService");
	}

    /**
     * Per-asset values before they are written: attributes reported by the platform, values
     * measured from the local file, or, after judgeTranscoding, the transcode targets. exfi is
     * only filled for local pictures and feeds the orientation check in getScaleRect.
     */
    private class ModifiedInfo {
        public String name = null;
        public long bitRate = 0;
        public long duration = 0;
        public long width = 0;
        public long height =0;
        public long size = 0;
        public String url = "";
        public long msecTrimIn = 0;
        public long msecCutLength = 0;
        public ExifInterface exfi = null;
    }
    /**
     * Queues a continue command as a Handler message, so the next transcode step runs as a new
     * message instead of nesting inside the current callback.
     */
    private void continueIt() {
        Intent intent = new Intent();
        intent.putExtra("command", CONTINUE_TRANSCODE);
        Message msg = mServiceHandler.obtainMessage();
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cmd = intent.getStringExtra("command");
        d(tag+" wake , the cmd is " + cmd);
        // A missing command is treated as start.
        if (cmd == null || cmd.equals("start")) {
            commonCommand();
        } else if(cmd.equals("stop")) {
            stop();
        } else if (cmd.equals(CONTINUE_TRANSCODE)) {
            // Ignored after stop, so a continue still in the queue cannot restart the loop.
            if (!mStop) {
                continueTranscode();
            }
        }
    }

	@Override
	public void fininishedNotify(Exception ex) {
		d("fininishedNotify called");
		
		if (mCurrentID == null) {
			e("callback error mCurrentID is null");
			continueIt();
		}
		// After stop the result is not recorded and no continue is posted, which ends the loop.
		if (!mStop) {
	        Realm db = Realm.getInstance(this);
	        db.setAutoRefresh(false);
	        RealmResults<Asset> results = db.where(Asset.class)
								.equalTo("assetID", mCurrentID).findAll();
	        // The asset may have been deleted while it was transcoding; the loop still moves on to
	        // the next one.
	        if (results.size() != 1) {
	        	e("cant find id " + mCurrentID);
	        	db.close();
				continueIt();
	        } else {
	        	Asset ast0 = results.get(0);
	        	// Success needs both no exception and an existing proxy file; the stored size
	        	// becomes the proxy's length because modifyAsset pointed the upload file at the
	        	// proxy.
	        	if (ex == null && new File(ast0.getProxyFileFullName()).exists()) {
	        		db.beginTransaction();

	        		// An asset deleted since the query is no longer valid, so the transaction is
	        		// cancelled instead of writing to it.
	        		if (ast0.isValid()) {
	        			ast0.setSize(new File(ast0.getProxyFileFullName()).length());
	        			ast0.setState(Utilities.AssetState.UPLOADING);
	        			db.commitTransaction();
	        		} else {
	        			db.cancelTransaction();
	        		}
	        	} else {
	        		e("transcode failed, asset id is " + mCurrentID + ", source file is " + results.get(0).getFullName() +
	        				",the proxy file is " + results.get(0).getProxyFileFullName());
	        		if (ex != null) {
	        			ex.printStackTrace();
	        		}
	        		// Marking failure leaves the state at TRANSCODING but excludes the asset from
	        		// continueTranscode's query, so the next continue picks a different asset.
	        		db.beginTransaction();
	        		if (ast0.isValid()) {
		        		ast0.setFailure(true);
		        		db.commitTransaction();
	        		} else {
	        			db.cancelTransaction();
	        		}
	        			
	        	}
	        	db.close();
	        	d("transcode complete , send broadcast myshare.assettranscoded and then msg continue");
	        	// Posted on both outcomes so the loop advances; the broadcast makes the receiver
	        	// start the upload service for the asset now in UPLOADING.
	        	continueIt();
	            sendBroadcast(new Intent("myshare.assettranscoded"));
        	}
        }
		
	}

	private void continueTranscode() {
		d("continueTranscode called");
        Realm db = Realm.getInstance(this);
        db.setAutoRefresh(false);
        // Oldest first by timeStamp; failed assets are filtered out so one bad file cannot hold up
        // the queue.
        RealmResults<Asset> transcodingAssets = db.where(Asset.class)
				.equalTo("state", Utilities.AssetState.TRANSCODING)
				.equalTo("failure", false)
				.findAllSorted("timeStamp");

        // No asset left: nothing is posted, so the loop rests until the next start.
        if (transcodingAssets.size() == 0) {
        	d("have no TRANSCODING assets, return");
        	db.close();
        } else {
            Asset ast0 = transcodingAssets.get(0);
        	// When transcode returns normally the next continue comes from fininishedNotify, not
        	// from here.
        	try {
				transcode(ast0);
			} catch (Exception e) {
				e("fail to create transcoder");
				e.printStackTrace();
                db.beginTransaction();
                if (ast0.isValid()) {
	                transcodingAssets.get(0).setFailure(true);
	                db.commitTransaction();
                } else {
                	db.cancelTransaction();
                }
	            
	            Utilities.dumpAsset(tag, ast0);
	            continueIt();
	            sendBroadcast(new Intent("myshare.fail"));
			}
        	db.close();
        }
		
	}

	private void stop() {
        d("preupload loop stopping");
        // mStop is set before the transcoder is stopped, so any fininishedNotify that follows
        // posts no continue.
        mStop = true;
        mTC.stop();
	}

    private void commonCommand() {
        d("commonCommand called");
        // A start re-enables the loop after an earlier stop.
        mStop = false;
        
        Realm db = Realm.getInstance(this);
        db.setAutoRefresh(false);
        
        // Only new, non-failed assets are classified; assets in other states keep their state.
        RealmResults<Asset> assetResults = db.where(Asset.class)
						.equalTo("state", Utilities.AssetState.NOTEXISTING)
						.equalTo("failure", false)
						.findAllSorted("timeStamp");

        Map<String, ModifiedInfo> mobIDsExisted = new HashMap<String, ModifiedInfo>();
        
        if (assetResults.size() > 0) {
            // One platform request covers all candidate mobIDs; a non-200 answer leaves the map
            // empty, so every asset is judged from its local file.
            ResponseMsg response = getFilesBasedByMobids(assetResults);
        	if (response.getHttpStatus() == HttpStatus.SC_OK) {
        		JSONArray responseFiles = null;
        		try {
					// If the JSON lacks response.files, responseFiles stays null and
					// getAssetExisted returns an empty map, with the same effect as a failed
					// request.
					responseFiles = response.getJson().getJSONObject("response").
																		getJSONArray("files");
				} catch (JSONException ex) {
					e("response has no correct objcet ");
					ex.printStackTrace();
				}
        		mobIDsExisted = getAssetExisted(responseFiles);
        	} else {
        		e("getFilesBasedByMobids error");
	        	Utilities.dumpAllLinks(tag, db);
        	}
        } 
        
        // judge all assets 
        Map<Asset, ModifiedInfo> transcodingAssets = new HashMap<Asset, ModifiedInfo>();
        Map<Asset, ModifiedInfo> uploadingAssets = new HashMap<Asset, ModifiedInfo>();
        Map<Asset, ModifiedInfo> uploadingThumbAssets = new HashMap<Asset, ModifiedInfo>();
        Map<Asset, ModifiedInfo> registeringAssets = new HashMap<Asset, ModifiedInfo>();

        
        for (int i = 0; i < assetResults.size(); i++) {
            Asset ast = assetResults.get(i);
            // An asset counts as already on the platform only if its mobID came back with exist
            // set to true.
            ModifiedInfo mi = mobIDsExisted.get(ast.getMobID());
            // Existing pictures and audio go straight to REGISTERING; existing video still needs
            // its thumbnail uploaded first. Other asset types found on the platform fall through
            // to the local path.
            if (mi != null && ast.getAssetType().equals("PICTURE")) {
            	registeringAssets.put(ast, mi);
            	d("the asset " + ast.getAssetID() + " is exist in platform");
            } else if (mi != null && ast.getAssetType().equals("MEDIA")) {
            	uploadingThumbAssets.put(ast, mi);
            	d("the asset " + ast.getAssetID() + " is in uploadingThumbAssets");
            } else if (mi != null && ast.getAssetType().equals("AUDIO")) {
            	registeringAssets.put(ast, mi);
            	d("the asset " + ast.getAssetID() + " is exist in platform");
            } else {
	            // Not on the platform: measure the file, then judgeTranscoding decides and may
	            // overwrite mi with target values.
	            mi = getModifiedInfo(ast);
	            if (judgeTranscoding(ast, mi)) {
	                transcodingAssets.put(ast, mi);
	            } else {
	                uploadingAssets.put(ast, mi);
	            	d("the asset " + ast.getAssetID() + " need to uplaod");
	            } 
            }
        }

        boolean transcoded;
        // transcoded is true when any asset moved to a state past transcoding, so the broadcast
        // below wakes the upload stage.
        if (uploadingAssets.size() == 0 && uploadingThumbAssets.size() == 0 && registeringAssets.size() == 0) {
        	transcoded = false;
        } else {
			transcoded = true;
		}
        // Non-transcoded assets use their source file as proxy; only TRANSCODING assets get a
        // cache path for the transcoder output. Each write runs in its own transaction.
        for (Map.Entry<Asset, ModifiedInfo> entry : registeringAssets.entrySet()) {
        	final ModifiedInfo mediaInfo = entry.getValue();
        	final Asset ast = entry.getKey();
	        modifyAsset(db, ast, mediaInfo, Utilities.AssetState.REGISTERING, ast.getFullName());
        }
        for (Map.Entry<Asset, ModifiedInfo> entry : uploadingThumbAssets.entrySet()) {
        	final ModifiedInfo mediaInfo = entry.getValue();
        	final Asset ast = entry.getKey();
	        modifyAsset(db, ast, mediaInfo, Utilities.AssetState.UPLOADINGTHUMB, ast.getFullName());
        }
        for (Map.Entry<Asset, ModifiedInfo> entry : uploadingAssets.entrySet()) {
        	final ModifiedInfo mediaInfo = entry.getValue();
        	final Asset ast = entry.getKey();
	        modifyAsset(db, ast, mediaInfo, Utilities.AssetState.UPLOADING, ast.getFullName());
        }
        for (Map.Entry<Asset, ModifiedInfo> entry : transcodingAssets.entrySet()) {
        	final ModifiedInfo mediaInfo = entry.getValue();
        	final Asset ast = entry.getKey();
	        modifyAsset(db, ast, mediaInfo, Utilities.AssetState.TRANSCODING, getDefaultProxyName(ast));
        }
        
        db.close();
        
        if (transcoded) {
        	d("sendBroadcast myshare.assettranscoded");
        	sendBroadcast(new Intent("myshare.assettranscoded"));
        } 

        // Always posted, so TRANSCODING assets left from earlier runs are processed even when this
        // run found nothing new.
        continueIt();
    }

    private ResponseMsg getFilesBasedByMobids(RealmResults<Asset> assets) {
    	String userID = "";
    	ArrayList<String> mobIDs = new ArrayList<String>();
        for (int i = 0; i < assets.size(); i++) {
            Asset asset = assets.get(i);
            mobIDs.add(asset.getMobID());
            // userID is always taken from the first asset, so the whole batch is sent under that
            // user.
            userID = assets.get(0).getUserID();
            if (TextUtils.isEmpty(userID)) {
            	e("this asset is bad");
            	Utilities.dumpAsset(tag, asset);
            }
        }
        
    	ResponseMsg response = PlatformAPI.getfilesbasebymobids(userID, mobIDs);
    	// The response is returned either way; the caller checks the status itself, and this block
    	// only adds logging.
    	if (response.getHttpStatus() != HttpStatus.SC_OK) {
    		String log = "getFilesBasedByMobids failed , user id is " + userID + "HttpStatus is " + response.getHttpStatus();
    		if (response.getJson() != null) {
    			log +=" error info is " + response.getJson().toString();
    		}
    		e(log);
    	}

    	return response;
    }
    
    private String getDefaultProxyName(final Asset ast) {
		// Proxy sits in the cache directory, named by asset ID. Pictures get .jpg and video .mp4;
		// other types keep the source extension, or none if there is no dot. Example: AUDIO
		// /x/song.m4a with ID a1 gives cache dir + a1.m4a.
		int dot = ast.getFullName().lastIndexOf(".");
		String proxyExtension = dot < 0 ? "" : ast.getFullName().substring(dot);
		if (ast.getAssetType().equals("PICTURE")) {
			proxyExtension = ".jpg";
		} else if (ast.getAssetType().equals("MEDIA")) {
			proxyExtension = ".mp4";
		}
		
		return Utils.MYSHARE_CACHE_DIRECTORY + 
									ast.getAssetID() + proxyExtension;
	}

	private Map<String, ModifiedInfo> getAssetExisted(final JSONArray responseFiles) {
		Map<String, ModifiedInfo> mobIDExisted = new HashMap<String, ModifiedInfo>();
		if (responseFiles != null) {
    		// Entries whose exist value is not the string true are skipped, and so are entries
    		// missing mobid or a required attribute, through the JSONException handler.
    		for (int j = 0; j < responseFiles.length(); j++) {
                JSONObject file = null;
                String mobID = "";
                ModifiedInfo mi = new ModifiedInfo();
				try {
					file = responseFiles.getJSONObject(j);
					if (file.getString("exist").equals("true")) {
	                    mobID = file.getString("mobid");
	                    JSONObject attributes = file.getJSONObject("attributes");
	                    mi.url = attributes.getString("clouduri");
	                    // width, height and size share one try, so a bad value leaves that field
	                    // and the later ones at 0 while the entry is still kept.
	                    try {
	                    	mi.width = Long.parseLong(attributes.getString("width"));
	                    	mi.height =Long.parseLong(attributes.getString("height"));
	                    	mi.size = Long.parseLong(attributes.getString("size"));
	                    } catch (NumberFormatException e) {
	                    	e.printStackTrace();
	                    }
				        mi.name = attributes.getString("name");
				        // Duration and bitrate are only read for MEDIA; for other types they stay
				        // 0.
				        if (attributes.getString("assettype").equals("MEDIA")) {
				        	try {
				        		mi.duration = Long.parseLong(attributes.getString("duration"));
				        		mi.bitRate = Long.parseLong(attributes.getString("bitrate"));
		                    } catch (NumberFormatException e) {
		                    	e.printStackTrace();
		                    }
				        }
					} else {
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					e("file has no correct objcet");
					continue;
				}
				mobIDExisted.put(mobID, mi);
				d("have a existed asset , its assetid mobid is  " + mobID);
        	}
    	}
		return mobIDExisted;
	}

	/**
	 * Reads size, dimensions, duration and trim values from the local file. Bitrate uses whole
	 * seconds, at least one, e.g. 5,000,000 bytes over 10,500 ms gives 5,000,000 / 10 * 8 = 4,000,000.
	 */
	private ModifiedInfo getModifiedInfo(final Asset asset) {
		d("getMediaFileInfo asset id is " + asset.getAssetID() + " and file is " + asset.getFullName());
    	ModifiedInfo mi = new ModifiedInfo();
    	
        File file = new File(asset.getFullName());
        // File.length() returns 0 for a missing file.
        mi.size = file.length();
    	if (asset.getAssetType().equalsIgnoreCase("AUDIO")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(asset.getFullName());
            String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mi.duration = Long.parseLong(durStr);
            mi.bitRate = (mi.size/Math.max(1, mi.duration / 1000)) * 8;
            // Trim values are copied from the asset so judgeTranscoding can clamp them against the
            // measured duration.
            mi.msecTrimIn = asset.getMsecTrimIn();
            mi.msecCutLength = asset.getMsecCutLength();
		    d("asset " + asset.getAssetID() + "is a audio and bitrate is " + mi.bitRate +
            		" and duration is " + mi.duration);
			
    	} else if (asset.getAssetType().equalsIgnoreCase("MEDIA")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(asset.getFullName());
            String widStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heigStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);         
            mi.width = Long.parseLong(widStr);
            mi.height =Long.parseLong(heigStr);
            
            String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mi.duration = Long.parseLong(durStr);
            
            mi.bitRate = (mi.size/Math.max(1, mi.duration / 1000)) * 8;
            mi.msecTrimIn = asset.getMsecTrimIn();
            mi.msecCutLength = asset.getMsecCutLength();
		    d("asset " + asset.getAssetID() + "is a media and bitrate is " + mi.bitRate +
            		" and duration is " + mi.duration + "and width is " + mi.width + 
                    "and height is " + mi.height + " and size is " + mi.size );
    		
    	} else if (asset.getAssetType().equalsIgnoreCase("PICTURE")) {
    	    BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads width and height without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(asset.getFullName(),options);
            mi.width = options.outWidth;
            mi.height = options.outHeight;
            // EXIF is optional; on failure exfi stays null and getScaleRect treats the image as
            // unrotated.
            try {
            	mi.exfi = new ExifInterface(asset.getFullName());
            } catch (Exception e) {
            	
            }
            d("asset " + asset.getAssetID() + "is a media and width is " + mi.width + 
                    "and height is " + mi.height + " and size is " + mi.size );
    	}
    	
    	return mi;
	}

	/**
	 * Media go through the shared TransCoder under its lock. Every other type goes to an
	 * ImageCompress, also run on this worker thread, so the continue it posts keeps the service
	 * alive. Both report back through fininishedNotify. Width, height and
	 * bitrate come from the asset, so they are the targets judgeTranscoding stored.
	 */
	private void transcode(final Asset asset) throws Exception {
    	d("transcode asset id is " + asset.getAssetID() + " and file is " + asset.getFullName());
        // Set before either path, so the callback and isNeedStop refer to this asset.
        mCurrentID = asset.getAssetID();
        
    	if (asset.getAssetType().equalsIgnoreCase("MEDIA")) {

    		// The lock keeps setParam and run from overlapping with another use of the same
    		// transcoder; a busy transcoder makes the call return at once.
    		synchronized(mTC) {
    			if (mTC.isBusy()) {
                    return;
                }
    	        d("transcode video ,file is " + asset.getFullName());
    	        d("transcode video target file is  " + asset.getProxyFileFullName() + " width is " + 
    	                        asset.getWidth() + " height is " + asset.getHeight() + " bitrate is "
    	                        + asset.getBitRate());
    	        mTC.setParam(this, asset.getFullName(), asset.getProxyFileFullName(), 
    	        		(int)asset.getWidth(), (int)asset.getHeight(), 
    	        		(int)asset.getBitRate(), asset.getMsecTrimIn(),
    	        		asset.getMsecCutLength(),this);
    	        mTC.run();
    		}
		} else {
            d("transcode picture ,file is " + asset.getFullName() + " target is " + asset.getProxyFileFullName());
	        // For pictures the size argument is the 300 KiB target judgeTranscoding stored.
	        ImageCompress ic = new ImageCompress();
	        ic.setParam(asset.getFullName(), asset.getProxyFileFullName(), 
        			(int)asset.getWidth(), (int)asset.getHeight(), (int)asset.getSize(), this);
			ic.run();
		} 
	}
	
	private void modifyAsset(final Asset asset, final ModifiedInfo mediaInfo) {
        // A null name means the values came from the local file, so the asset keeps its own name.
        // cloudUri is written in every case, with the empty default for local values.
        if (mediaInfo.name != null) {
        	asset.setName(mediaInfo.name);
        }
        asset.setSize(mediaInfo.size);
        asset.setDuration(mediaInfo.duration);
        asset.setBitRate(mediaInfo.bitRate);
        asset.setWidth(mediaInfo.width);
        asset.setHeight(mediaInfo.height);
        asset.setCloudUri(mediaInfo.url);
        asset.setMsecCutLength(mediaInfo.msecCutLength);
        asset.setMsecTrimIn(mediaInfo.msecTrimIn);
	}
    private void modifyAsset(final Realm db,final Asset asset, final ModifiedInfo mediaInfo,final int state, final String proxy) {
        db.beginTransaction();
        if (!asset.isValid()) {
        	db.cancelTransaction();
        } else {
	        modifyAsset(asset, mediaInfo);
	        asset.setState(state);
		    asset.setProxyFileFullName(proxy);
		    
		    // The upload name keeps the asset's base name but takes the proxy's extension, e.g.
		    // clip.mov with proxy cache/a1.mp4 gives clip.mp4; a name with no dot, or only a
		    // leading dot, is used unchanged.
		    String proxyExtension = asset.getProxyFileFullName().substring(
		    				asset.getProxyFileFullName().lastIndexOf(".") + 1);
		    String uploadName = asset.getName();
		    int index = uploadName.lastIndexOf(".");
		    if (index > 0) {
		    	uploadName = uploadName.substring(0, index + 1).concat(proxyExtension);
		    }
		    // The upload file points at the proxy, which for non-transcoded assets is the source
		    // file itself.
		    asset.getMediaUploadFile().setPathName(asset.getProxyFileFullName());
		    asset.getMediaUploadFile().setFileName(uploadName);
		    db.commitTransaction();
	    }
    }

    @Override
	public boolean isNeedStop() {
        // Returns true, meaning work on the current asset should stop, when there is no current ID
        // or the asset no longer exists exactly once in the database.
        if (mCurrentID == null) {
        	e("isNeedStop(): callback error mCurrentID is null");
			return true;
		} else {
	        Realm db = Realm.getInstance(this);
	        db.setAutoRefresh(false);
	        RealmResults<Asset> results = db.where(Asset.class).
					            		equalTo("assetID", mCurrentID).findAll();
	        if (results.size() != 1) {
	        	e("isNeedStop(): cant find id " + mCurrentID);
	        	db.close();
				return true;
	        } else {
	        	db.close();
	        	return false;
	        }
        }
	}
    private Rect getScaleRect(ModifiedInfo mi, int scale) {
		// Example with scale 1600 on a 4000x3000 picture: dstWidth = ceil(2.5) = 3 and dstHeight =
		// ceil(1.875) = 2, so sampleSize = 3 and the result is 1333x1000, or 1000x1333 for a 90 or
		// 270 degree EXIF orientation.
		int dstWidth = (int) Math.ceil(mi.width / ((float)scale));
		int dstHeight = (int) Math.ceil(mi.height / ((float)scale));

		int sampleSize = 1;
		// If both sides fit within scale the divisor stays 1 and the size is unchanged.
		if(dstWidth > 1 || dstHeight > 1) {          
			sampleSize = dstWidth > dstHeight? dstWidth : dstHeight;
		}

		// Without EXIF the default 1 matches neither rotation, so the unrotated branch is used.
		int rotate = 1;
		if(mi.exfi != null) {
			rotate = mi.exfi.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		}
    	int bitmapWidth = 0;
    	int bitmapHeight = 0;
		// A 90 or 270 degree orientation swaps width and height so the target matches the upright
		// image.
		if(rotate == ExifInterface.ORIENTATION_ROTATE_90 || rotate == ExifInterface.ORIENTATION_ROTATE_270) {
			bitmapWidth = (int) Math.ceil(mi.height / sampleSize);
			bitmapHeight = (int) Math.ceil(mi.width / sampleSize);
		} else {
			bitmapWidth = (int) Math.ceil(mi.width / sampleSize);
			bitmapHeight = (int) Math.ceil(mi.height / sampleSize);
		}
		
		return new Rect(0, 0, bitmapWidth, bitmapHeight);
	}

    private boolean judgeTranscoding(final Asset asset, final ModifiedInfo mi) {

    	boolean ret = false;

        // The extension is the text after the last dot of the full path.
        String fileExtension = asset.getFullName().substring(asset.getFullName().lastIndexOf(".") + 1);
        if (asset.getAssetType().equalsIgnoreCase("MEDIA")) {
        	// Above 8,000,000 bit/s a video is scaled to 640 wide at 1,000,000 bit/s, with height
        	// kept in proportion and rounded up to a multiple of 16. Example: 1920x1080 gives
        	// 640*1080/1920 = 360; 360 % 16 = 8, so height becomes 352 + 16 = 368.
        	if (mi.bitRate > 8000*1000) {
        		int width = 640;
        		int height = (int) (width * mi.height / mi.width);
    			if (height%16 != 0) {
    				height = height/16 * 16 + 16;
                }
    			mi.bitRate = 1000 * 1000;
    			mi.height = height;
    			mi.width = width;
    			d("the asset " + asset.getAssetID() +
    					" is a media and need to transcode because big bitrate");
    			ret = true;
    		} else {
            	// Below that bitrate, transcoding keeps the source dimensions and bitrate; it is
            	// chosen when the extension is neither mp4 nor 3gp.
            	if (!fileExtension.equalsIgnoreCase("mp4") && !fileExtension.equalsIgnoreCase("3gp")) {
            		d("the asset " + asset.getAssetID() +
            				" is a media and need to transcode because different format");
            		ret = true;
        		} else {
        			// A trim alone also forces a transcode. A start at or past the end clears both
        			// values; otherwise the cut is clamped to what remains, e.g. duration 10,000
        			// ms, trim-in 4,000, cut 8,000 gives cut and duration 6,000.
        			if (mi.msecCutLength != 0) {
        				if (mi.msecTrimIn >= mi.duration) {
        					mi.msecTrimIn = 0;
        					mi.msecCutLength = 0;
        				} else {
        					long min = Math.min(mi.msecCutLength, mi.duration - mi.msecTrimIn);
        					mi.duration = min;
        					mi.msecCutLength = min;
        				}
        				
        				d("the asset " + asset.getAssetID() +
            					" is a media and need to transcode because cut");
        				ret = true;
        			}
        		}
    		}
    		
    	} else if (asset.getAssetType().equalsIgnoreCase("PICTURE")) {
    		// Pictures over 300 KiB (307,200 bytes), or with the lowercase extension webp, are
    		// scaled against 1600 and given a 300 KiB size target. Audio matches no branch, so
    		// audio judged here is uploaded as is.
    		if (mi.size > 300*1024 || fileExtension.equals("webp")) {
    			int scaleBase = 1600;
    			Rect rect = this.getScaleRect(mi, scaleBase);
                mi.height = rect.height() ;
                mi.width = rect.width();
                mi.size = 300 * 1024;
                d("the asset " + asset.getAssetID() +
    							" is a picture and need to transcode");
    			ret = true;
    		}
    	}
    	return ret;
    }
}
