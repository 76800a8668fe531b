/*
 * Shares a web link to the WX app through the WX open SDK and records the upload work behind a
 * share. One path takes a ready URL, title, description and icon and sends them to the scene
 * picked in a dialog. The other path registers a new link on a worker thread and sends the
 * returned share URL from a main-thread Handler. It then writes PreUpload and tasks rows to a
 * local SQLite database and starts MyShareService once the upload is registered. Fields such as
 * mShareUrl, mlinkId and index carry state from the dialog click to the thread and back to the
 * Handler, and regToWx must run before any send because it creates api; as a broadcast receiver,
 * onReceive settles the task still marked unshared when a WXRECEIVER result arrives.
 */
package com.soltevio.myshare.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.soltevio.myshare.database.MySQLiteHelper;
import com.soltevio.myshare.database.ResponseMsg;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.MD5Method;
import com.soltevio.myshare.service.MyShareService;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.utils.mekuHttpClient;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With the no-argument constructor every field keeps its default, so in that case only onReceive
 * works from its own arguments.
 */
public class ShareActivity extends BroadcastReceiver {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Null until regToWx runs; every send and the install check below go through it.
	 */
	private IWXAPI api;
	/**
	 * Created in showListDialog and used later by CreateTable's registration thread, so
	 * CreateTable depends on showListDialog having run first.
	 */
	mekuHttpClient mClient;
	/**
	 * Handler for the REGISTER message, assigned in CreateTable on the thread that runs it.
	 */
	private Handler mHandle;
	/**
	 * Local paths of the chosen media; only element 0 is read, as the thumbnail of the shared
	 * link.
	 */
	ArrayList<String> mListurl = new ArrayList<String>();
	/**
	 * Given by the constructor on the ready-link path, or replaced from the server's shareuri on
	 * the upload path.
	 */
	String mShareUrl = null;
	String mShareTitle = null;
	String mShareDescr = null;
	String mIconPath = null;
	/**
	 * Server-assigned link id from the registerlink reply; written as TaskID and taskid in the
	 * database rows.
	 */
	String mlinkId = null;
	String mUserName = null;
	ArrayList<String> mEditList = null;
	/**
	 * Receives the UPDATE or FAIL result of the link-registration thread; a new one is created on
	 * each share click.
	 */
	private Handler Myhandler;
	Context mContext;
	AlertDialog.Builder builder;
	/**
	 * Scene chosen in showListDialog (0 session, 1 timeline, 2 favorite), read later by Myhandler.
	 */
	int index = 0;
	/**
	 * When true, failures save a draft and a successful send deletes the edit directory.
	 */
	boolean bEditActivity = false;
	/**
	 * Starts true; set to false by the cancel item and back to true by any scene item.
	 */
	boolean bShare = true;
	/**
	 * Message codes for Myhandler; REGISTER below is used with mHandle instead.
	 */
	private final static int UPDATE = 0;
	private final static int FAIL = 1;
	private final static int RETRY = 2;
	/**
	 * Supplies the title, description, icon path and asset list on the upload path.
	 */
	UploadTask mUploadTask;
	/**
	 * Client-generated UUID sent with registerlink and again with registerlinkForUpload, separate
	 * from mlinkId, which comes back from the server.
	 */
	String mlinkid = null;
	private final static int REGISTER = 5;

	public ShareActivity() {

	}

	/**
	 * Sets up the upload path used by showListDialog; mShareUrl stays null until registration
	 * answers.
	 */
	public ShareActivity(Context context, UploadTask uploadtask,
			String UserName, ArrayList<String> Listurl, boolean bEditActivity) {

		mContext = context;
		builder = new AlertDialog.Builder(mContext);
		mUploadTask = uploadtask;
		mUserName = UserName;
		mListurl = Listurl;
		this.bEditActivity = bEditActivity;
	}
	/**
	 * Sets up the ready-link path used by showReTransDialog; there is no upload task, so
	 * showListDialog and CreateTable have nothing to read here.
	 */
	public ShareActivity(String shareurl, String sharetitle,
			String sharedesc, String iconpath, Context context) {
		mShareUrl = shareurl;
		mShareTitle = sharetitle;
		mShareDescr = sharedesc;
		mIconPath = iconpath;
		mContext = context;
		builder = new AlertDialog.Builder(mContext);
	}
	/**
	 * Creates the SDK handle and registers APP_ID; both dialog methods send through the api it
	 * sets.
	 */
	public void regToWx() {
		api = WXAPIFactory.createWXAPI(mContext, APP_ID);
		api.registerApp(APP_ID);
	}

	public void SetEditList(ArrayList<String> Editlist) {
		mEditList = Editlist;
	}

	/**
	 * Sends the stored link, title, description and icon directly, with no server round trip.
	 */
	public void showReTransDialog() {
		String[] ShareSelect = { "好友", "朋友圈", "收藏", "取消" };
		builder.setTitle("分享至微信");
		builder.setItems(ShareSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = mShareUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = mShareTitle;
				msg.description = mShareDescr;
				// decodeFile returns null when the file can't be decoded, and that null is passed
				// on as is.
				Bitmap bitmap = BitmapFactory.decodeFile(mIconPath);

				msg.setThumbImage(bitmap);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the request's transaction tag.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// Positions match the array: 0 session chat, 1 timeline, 2 favorites, and 3 only
				// closes the dialog.
				switch (which) {
				case 0:
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
					break;
				case 1:
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					api.sendReq(req);
					break;
				case 2:
					req.scene = SendMessageToWX.Req.WXSceneFavorite;
					api.sendReq(req);
					break;
				case 3:
					dialog.dismiss();
					break;
				}

				// Runs for every item, so the scene items close the dialog after sending.
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The share URL only exists once the worker thread's registerlink call answers through
	 * Myhandler, so sending happens there rather than in onClick.
	 */
	public void showListDialog() {

		final String[] ShareSelect = { "好友", "朋友圈", "收藏", "取消" };
		mClient = new mekuHttpClient(mContext);
		builder.setTitle("分享至微信");
		builder.setItems(ShareSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only records the scene here; the send happens later in Myhandler.
				switch (which) {
				case 0:
					index = 0;
					break;
				case 1:
					index = 1;
					break;
				case 2:
					index = 2;
					break;
				// Returns before the progress dialog and network thread are created, so cancelling
				// sends nothing and makes getShareState false.
				case 3:
					bShare = false;
					return;
				}

				dialog.dismiss();
				bShare = true;
				// Indeterminate and not cancelable, so it stays up until one of the Handler
				// branches dismisses it.
				final ProgressDialog mydialog = ProgressDialog.show(mContext,
						"加载中", "请稍后..", true);
				// Created inside onClick on the main thread, so Handler() binds to the main looper
				// and the dialog and toast work below runs there, not on the worker thread.
				Myhandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == UPDATE) {

							WXWebpageObject webpage = new WXWebpageObject();
							webpage.webpageUrl = mShareUrl;
							WXMediaMessage wxMessage = new WXMediaMessage(webpage);
							wxMessage.title = mUploadTask.mTitle;
							wxMessage.description = mUploadTask.mDescription;
							// Uses the first media path as the thumbnail; an empty mListurl throws
							// here.
							Bitmap bitmap = BitmapFactory
									.decodeFile(mListurl.get(0));

							wxMessage.setThumbImage(bitmap);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System
									.currentTimeMillis());
							req.message = wxMessage;
							if (index == 0) {
								req.scene = SendMessageToWX.Req.WXSceneSession;

							} else if (index == 1) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;

							} else if (index == 2) {
								req.scene = SendMessageToWX.Req.WXSceneFavorite;

							}

							// The same SDK-support threshold guards all three scenes; when it
							// fails nothing is sent and no tables are written.
							boolean bValid = api.isWXAppInstalled()
									&& api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT;

							if (!bValid) {
								CDVLog.i("ShareActivity", "没有安装微信");
								Toast.makeText(mContext, "请安装微信...",
										Toast.LENGTH_LONG).show();
								mydialog.dismiss();
							} else {

								// After sending, CreateTable records the upload on the main
								// thread, and an IOException from it is only printed.
								api.sendReq(req);
								mydialog.dismiss();
								try {
									CreateTable();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// File.delete removes a directory only when it is empty.
								if (bEditActivity) {
									File file = new File(
											Utils.EDIT_DIRECTORY);
									if (file.exists()) {
										file.delete();

									}

								}
							}
						} else if (msg.what == RETRY) {
							CDVLog.e("ShareActivity", "网络不稳定");
							Toast.makeText(mContext, "网络不稳定，请重试",
									Toast.LENGTH_LONG).show();
							// In edit mode a failure keeps the task as a draft through
							// saveUpLoadInfo before the dialog closes; the FAIL branch below does
							// the same.
							try {
								if (bEditActivity)
									mUploadTask.saveUpLoadInfo(Utils.drafname);
							} catch (IOException e) {
								e.printStackTrace();
							}
							mydialog.dismiss();
						} else if (msg.what == FAIL) {

							try {
								if (bEditActivity)
									mUploadTask.saveUpLoadInfo(Utils.drafname);
							} catch (IOException e) {
								e.printStackTrace();
							}
							CDVLog.e("ShareActivity", "网络错误");
							Toast.makeText(mContext, "网络错误", Toast.LENGTH_LONG)
									.show();
							mydialog.dismiss();

						} else {

							// Any other message code also saves the draft and closes the dialog.
							try {
								if (bEditActivity)
									mUploadTask.saveUpLoadInfo(Utils.drafname);
							} catch (IOException e) {
								e.printStackTrace();
							}
							mydialog.dismiss();

						}
					}
				};
				Thread th = new Thread() {
					@Override
					public void run() {
						// Kept in mlinkid so CreateTable's later upload registration sends the
						// same id.
						mlinkid = Utils.getUUID();
						ResponseMsg responMessage = mekuHttpClient
								.registerlink(mContext, mUserName, mlinkid,
										mUploadTask.mTitle,
										mUploadTask.mDescription);
						CDVLog.i("ShareActivity", "registerlink"
								+ responMessage.getStatus().toString());
						// Only an OK status leads to UPDATE; any other status sends FAIL.
						if (responMessage.getStatus().equals(
								ResponseMsg.Status.OK)) {
							if (responMessage != null) {// 正确返回
								try {
									JSONObject jsnObj = new JSONObject(
											responMessage.getJsonMsg());
									// getString throws JSONException for an absent key, so a reply
									// without request_id, shareuri or linkid stops parsing there,
									// and UPDATE is still sent with the earlier mShareUrl and
									// mlinkId.
									jsnObj.getString("request_id");

									mShareUrl = jsnObj.getString("shareuri");
									mlinkId = jsnObj.getString("linkid");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Posting to Myhandler moves the result back to the main thread, where
							// dialogs and toasts may be shown.
							Message msg = new Message();
							msg.what = UPDATE;
							Myhandler.sendMessage(msg);

						} else {
							CDVLog.e("ShareActivity", "registerlink failed "
									+ responMessage.getStatus().toString());
							Message msg = new Message();
							msg.what = FAIL;
							Myhandler.sendMessage(msg);
						}
					}
				};

				th.start();

			}
		});
		builder.create().show();
	}

	/**
	 * Reflects the most recent item click, or true if there has been none.
	 */
	public boolean getShareState() {
		return bShare;
	}

	/**
	 * Writes the upload plan into arfei_ServiceUploading.db: an icon row, one row per asset and a
	 * thumbnail row per video in PreUpload, then one tasks row keyed by mlinkId, and finally
	 * registers the upload on a worker thread. It needs mlinkId, mClient and mUploadTask already
	 * set through showListDialog.
	 */
	public void CreateTable() throws IOException {
		MySQLiteHelper dbhelper = new MySQLiteHelper(mContext,
				"arfei_ServiceUploading.db", null);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Ids of the per-asset rows in list order, sent with registerlinkForUpload; the icon and
		// thumbnail ids are not added.
		ArrayList<String> assertIDList = new ArrayList<String>();
		// 把icon也当作一幅图片添加
		String iconAssertid = Utils.getUUID();
		ContentValues values = new ContentValues();
		try {
			// The task icon is stored as an already-complete image row with bIcon 1, and its
			// source and destination are the same path.
			values.put("SRCURL", mUploadTask.mIconPath);
			values.put("DSTURL", mUploadTask.mIconPath);
			// mtype: 0 为图片，1为视频
			values.put("mediatype", 0);
			// 完成度：0-未开始，1-完成
			values.put("complete", 1);
			values.put("assetID ", iconAssertid);
			values.put("TaskID", mlinkId);
			values.put("ExpandKey", "");
			values.put("ThumbExpandKey", "");
			values.put("bExist", 0);
			values.put("width",
					Utils.getWidth(mUploadTask.mIconPath, 960));
			values.put("height",
					Utils.getHeight(mUploadTask.mIconPath, 960));
			values.put("filelength", 0);
			values.put("bitrate", 0);
			values.put("bIcon", 1);
			// The icon mobid joins the user name, the current time in ms and the suffix 150 with
			// dashes.
			String iconMobid = mUserName + "-" + System.currentTimeMillis()
					+ "-" + 150;
			values.put("mobid", iconMobid);
			values.put("clouduri", "");
			values.put("cloudfilename", "");
			values.put("bUpDateExist", 0);
			values.put("thumbassetid", "");
			values.put("thumbname", "");
			values.put("thumbClouduri", "");
			values.put("thumbsize", "");
			db.insert("PreUpload", null, values);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// One mobid per asset, in the same order as the asset list, read back by index in the
		// insert loop.
		ArrayList<String> mobIdList = new ArrayList<String>();
		for (int index = 0; index < mUploadTask.mUploadAssetList.size(); index++) {

			File assetFile = new File(mUploadTask.mUploadAssetList.get(index).mAsset.data);
			String md5 = null;
			// 大文件只取前1000字节计算MD5
			if (assetFile.length() <= 1000L) {
				// Files of up to 1000 bytes are hashed whole.
				md5 = MD5Method.getFileMD5String(assetFile);
			} else {
				byte[] bytes = new byte[1000];
				BufferedInputStream bufferedInputStream = new BufferedInputStream(
						new FileInputStream(assetFile));
				// A short read throws IOException out of CreateTable; by then the icon row is
				// inserted but no asset row is.
				int bytesRead = bufferedInputStream.read(bytes);
				if (bytesRead != 1000)
					throw new IOException("读取文件不正确");
				bufferedInputStream.close();
				md5 = MD5Method.getMD5String(bytes);

			}
			String mobid = "";
			// Images end in 500 and other media in 600000, as in name-datetaken-md5-500 for a
			// photo.
			if (mUploadTask.mUploadAssetList.get(index).mAsset.mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
				mobid = mUserName
						+ "-"
						+ mUploadTask.mUploadAssetList.get(index).mAsset.datetaken
						+ "-" + md5 + "-" + 500;
			else
				mobid = mUserName
						+ "-"
						+ mUploadTask.mUploadAssetList.get(index).mAsset.datetaken
						+ "-" + md5 + "-" + 600000;
			mobIdList.add(mobid);
		}
		// These locals carry over between iterations, so an asset of neither media type reuses the
		// previous asset's values in its row.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		int mediatype = 0;
		int complete = 0;
		String CopyName = null;
		int width = 0;
		int height = 0;
		long bitrate = 0;
		// Counts video rows, each of which adds a thumbnail row; the count goes into the task's
		// filecount.
		int videocount = 0;
		CDVLog.i("ShareActivity",
				"registerlink" + mUploadTask.mUploadAssetList.size());
		for (int i = 0; i < mUploadTask.mUploadAssetList.size(); i++) {
			boolean bExist = false;
			String videoIconid = null;
			String videoiconPath = null;
			Bitmap videobitmap = null;
			if (mUploadTask.mUploadAssetList.get(i).mAsset.mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {

				// Because && binds tighter than ||, an image is complete when it is under 307200
				// bytes with orientation 0. A 200000-byte unrotated photo keeps its own path as
				// DSTURL, while a 400000-byte one gets a name from Utils.getFileName and complete
				// 0.
				if (new File(mUploadTask.mUploadAssetList.get(i).mAsset.data).length() < 307200L
						&& mUploadTask.mUploadAssetList.get(i).mAsset.orientation == 0
						|| bExist) {
					complete = 1;
					CopyName = mUploadTask.mUploadAssetList.get(i).mAsset.data;
				} else {
					complete = 0;
					CopyName = Utils
							.getFileName(mUploadTask.mUploadAssetList.get(i).mAsset.data);

				}
				mediatype = 0;
				width = Utils.getWidth(mUploadTask.mUploadAssetList.get(i).mAsset.data,
						960);
				height = Utils.getHeight(mUploadTask.mUploadAssetList.get(i).mAsset.data,
						960);
				bitrate = 0;
			} else if (mUploadTask.mUploadAssetList.get(i).mAsset.mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
				// The single retriever is pointed at each video in turn; the duration string is in
				// milliseconds.
				retriever.setDataSource(mUploadTask.mUploadAssetList.get(i).mAsset.data);
				String time = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// Bits per second, with the duration taken in whole seconds, at least one. For
				// example 5000000 bytes over 10000 ms give 5000000 / 10 * 8 = 4000000, which is at
				// least 1048576, so the video is marked not complete.
				bitrate = (new File(mUploadTask.mUploadAssetList.get(i).mAsset.data)
						.length() / Math.max(1, Long.parseLong(time) / 1000)) * 8;

				// 1048576 bits per second is the cut-off: lower-rate videos are complete and keep
				// their source path.
				if (bitrate < 1048576L) {
					complete = 1;
					CopyName = mUploadTask.mUploadAssetList.get(i).mAsset.data;

				} else {
					complete = 0;
					CopyName = Utils
							.getFileName(mUploadTask.mUploadAssetList.get(i).mAsset.data);

				}
				mediatype = 1;
				width = 0;
				height = 0;
				videocount++;
			} else {
				CDVLog.e("ShareActivity", "CreateTable Error Media Type");
			}

			// A fresh ContentValues for each row, so keys from the previous asset or from the icon
			// row don't carry over.
			values = new ContentValues();

			try {

				values.put("SRCURL",
						mUploadTask.mUploadAssetList.get(i).mAsset.data);
				values.put("DSTURL", CopyName);
				// mtype: 0 为图片，1为视频
				values.put("mediatype", mediatype);
				// 完成度：0-未开始，1-完成
				values.put("complete", complete);
				// Each asset row gets a new UUID, kept in assertIDList in row order.
				String assetid = Utils.getUUID();
				assertIDList.add(assetid);
				values.put("assetID ", assetid);
				values.put("TaskID", mlinkId);
				values.put("ExpandKey", "");
				values.put("ThumbExpandKey", "");
				values.put("bExist", 0);
				values.put("bIcon", 0);
				values.put("description ",
						mUploadTask.mUploadAssetList.get(i).mDescription);
				values.put("fillid", "");
				values.put("title",
						mUploadTask.mUploadAssetList.get(i).mDescription);
				values.put("width", width);
				values.put("height", height);
				values.put("bitrate", bitrate);
				// mobIdList was filled in the same order, so index i matches this asset.
				values.put("mobid", mobIdList.get(i));
				values.put("filelength", 0);
				values.put("clouduri", "");
				values.put("cloudfilename", "");
				// mediatype here holds the row code 0 or 1, and MediaStore's MEDIA_TYPE_IMAGE
				// equals 1, so this branch runs for video rows and builds their thumbnail from
				// Utils.getVideoBitmap.
				if (mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
					videoIconid = Utils.getUUID();
					Date dt = new Date();
					SimpleDateFormat ft = new SimpleDateFormat(
							"'xq_'yyyyMMddhhmmssSS'.jpg'");
					// The quoted parts are literals, so the name is xq_, then the formatted time
					// with milliseconds, then .jpg; hh is the 12-hour field.
					videoiconPath = ft.format(dt);
					videobitmap = Utils.getVideoBitmap(mUploadTask.mUploadAssetList
							.get(i).mAsset.data);
					File VideoIcon = Utils.saveBitmapfortemp(videoiconPath,
							videobitmap);

					values.put("thumbassetid", videoIconid);
					values.put("thumbname", videoiconPath);
					values.put("thumbClouduri", "");
					values.put("thumbsize",
							VideoIcon.length());
				} else {
					values.put("thumbassetid", "");
					values.put("thumbname", "");
					values.put("thumbClouduri", "");
					values.put("thumbsize", "");
				}
				values.put("bUpDateExist", 0);
				db.insert("PreUpload", null, values);
				// The thumbnail becomes its own complete image row, linked from the video row
				// through thumbassetid and sized from the bitmap; any exception here is ignored.
				if (mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
					ContentValues iconvalues = new ContentValues();
					try {

						iconvalues
								.put("SRCURL",
										Utils.MYSHARE_CACHE_DIRECTORY
												+ videoiconPath);
						iconvalues
								.put("DSTURL",
										Utils.MYSHARE_CACHE_DIRECTORY
												+ videoiconPath);

						// mtype: 0 为图片，1为视频
						iconvalues.put("mediatype", 0);
						// 完成度：0-未开始，1-完成
						iconvalues.put("complete", 1);
						iconvalues.put("assetID ",
								videoIconid);
						iconvalues.put("TaskID", mlinkId);
						iconvalues.put("ExpandKey", "");
						iconvalues
								.put("ThumbExpandKey", "");
						iconvalues.put("bExist", 0);

						iconvalues.put("width",
								videobitmap.getWidth());
						iconvalues.put("height",
								videobitmap.getHeight());
						iconvalues.put("bitrate", 0);
						iconvalues.put("filelength", 0);
						iconvalues.put("bIcon", 0);

						String iconMobid = mUserName + "-"
								+ System.currentTimeMillis() + "-" + 150;
						iconvalues.put("mobid", iconMobid);
						iconvalues.put("clouduri", "");
						iconvalues.put("cloudfilename", "");
						iconvalues.put("thumbassetid", "");
						iconvalues.put("thumbname", "");
						iconvalues
								.put("thumbClouduri", "");
						iconvalues.put("thumbsize", "");
						iconvalues.put("bUpDateExist", 0);
						db.insert("PreUpload", null, iconvalues);

					} catch (Exception e1) {

					}

				}

			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
		// Marks every task still at bshare 0 as shared before inserting the new one, so afterwards
		// the new task is the only row at 0 and onReceive picks it.
		try {
			Cursor cursor = db.query("tasks",
					new String[] { "taskid",
							"bshare" },
					"bshare" + " = ?",
					new String[] { String.valueOf(0) }, null, null, null);
			CDVLog.e("ShareActivity",
					"tasks sharecount is" + cursor.getCount());
			int shareCount = cursor.getCount();
			String linkId = null;
			for (int i = 0; i < shareCount; i++) {
				cursor.moveToPosition(i);
				ContentValues cv = new ContentValues();
				linkId = cursor.getString(cursor
						.getColumnIndex("taskid"));
				cv.put("bshare", 1);
				db.update("tasks", cv,
						"taskid" + "=?",
						new String[] { linkId });
			}
			ContentValues taskvalues = new ContentValues();
			taskvalues.put("taskid", mlinkId);
			// Counts one icon row, one per asset and one thumbnail per video: 3 assets including 1
			// video give 3 + 1 + 1 = 5, matching the PreUpload rows above.
			taskvalues.put("filecount ",
					mUploadTask.mUploadAssetList.size() + 1 + videocount);
			taskvalues.put("username", mUserName);
			taskvalues
					.put("accesstoken",
							"YOUR_ACCESS_TOKEN");
			taskvalues.put("uploadedfilecount", 0);

			taskvalues.put("iconnpath",
					mUploadTask.mIconPath);
			taskvalues.put("title ", mUploadTask.mTitle);
			taskvalues.put("templateid ", "");
			taskvalues.put("description",
					mUploadTask.mDescription);
			taskvalues.put("thumbassetid", iconAssertid);
			taskvalues.put("assetsjson", "");
			taskvalues.put("bshare", 0);
			taskvalues.put("isfinished", 0);
			// Only this insert runs in a transaction; the PreUpload inserts above were committed
			// one by one.
			try {
				db.beginTransaction();
				db.insert("tasks", null, taskvalues);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Sends the client UUID mlinkid, not the server's mlinkId, with the asset ids. REGISTER is
		// posted whatever the status, so the service starts even when registration fails.
		Thread registerThread = new Thread() {
			public void run() {
				ResponseMsg respong = mClient.registerlinkForUpload(
						mUserName, mlinkid, assertIDList, iconAssertid,
						mUploadTask);
				Message msg = new Message();
				msg.what = REGISTER;
				mHandle.sendMessage(msg);
				CDVLog.i("ShareActivity",
						"registerlinkForUpload " + respong.getStatus().toString());

			};
		};
		// Assigned before registerThread.start below, so the thread finds mHandle set; created on
		// the calling thread, which is the main thread when reached from Myhandler.
		mHandle = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == REGISTER) {
					CDVLog.i("ShareActivity", "Start MyShareService");
					Intent intent = new Intent(mContext, MyShareService.class);
					mContext.startService(intent);

				}

			}

		};
		registerThread.start();

	}
	/**
	 * Only the WXRECEIVER action is handled; the msg extra selects SHAREOK, SHARECANCEL or
	 * SHAREDENIED, and any other value changes nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("WXRECEIVER")) {
			String shareState = intent.getStringExtra("msg");
			MySQLiteHelper dbhelper = new MySQLiteHelper(context,
					"arfei_ServiceUploading.db", null);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			String linkId;
			String userID;
			String[] projection = { "taskid",
					"username",
					"filecount",
					"uploadedfilecount",
					"bshare" };
			// Only the first row at bshare 0 is used; CreateTable leaves its latest task as the
			// only such row.
			Cursor cursor = db
					.query("tasks", projection,
							"bshare" + " =?",
							new String[] { String.valueOf(0) }, null, null,
							null);
			int shareCount = 0;
			shareCount = cursor.getCount();
			if (shareCount == 0) {
				CDVLog.e("ShareActivity", "OnReceive sharecount is 0");
			} else {
				cursor.moveToNext();
				linkId = cursor.getString(cursor
						.getColumnIndex("taskid"));
				userID = cursor.getString(cursor
						.getColumnIndex("username"));

				ContentValues cv = new ContentValues();
				// Success sets bshare to 1, so a later broadcast won't pick this task again.
				if (shareState.equals("SHAREOK")) {
					CDVLog.i("ShareActivity", "OnReceive wei xin share success");
					cv.put("bshare", 1);
					db.update("tasks", cv,
							"taskid" + "=?",
							new String[] { linkId });
				} else if (shareState.equals("SHARECANCEL")) {
					CDVLog.i("ShareActivity", "OnReceive wei xin share cancel");
					// 取消本次分享
					mekuHttpClient
							.cancelTask(
									userID,
									"YOUR_ACCESS_TOKEN",
									linkId);
					// cancelTask runs on the receiver's thread while DeleteLink runs on a new one;
					// bshare stays 0, so a later broadcast would still select this task.
					Thread th = new Thread() {
						@Override
						public void run() {
							String respons = mekuHttpClient
									.DeleteLink(mContext,
											userID,
											"YOUR_ACCESS_TOKEN",
											linkId);
							CDVLog.i("ShareActivity",
									"OnReceive-DeleteLink " + respons);

						}
					};
					th.start();
				} else if (shareState.equals("SHAREDENIED")) {
					// 取消本次分享
					mekuHttpClient
							.cancelTask(
									userID,
									"YOUR_ACCESS_TOKEN",
									linkId);
					// A denied share is handled the same way as a cancelled one.
					Thread th = new Thread() {
						@Override
						public void run() {
							String respons = mekuHttpClient
									.DeleteLink(mContext,
											userID,
											"YOUR_ACCESS_TOKEN",
											linkId);
							CDVLog.i("ShareActivity",
									"OnReceive-DeleteLink " + respons);

						}
					};
					th.start();
				}

			}
		}
	}

}
