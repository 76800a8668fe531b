/*
 * Looks up PreUpload rows with the server and then starts the processing services. Each start
 * command opens the upload database and may start the upload service early. When no lookup is
 * running, it collects the mobid of every PreUpload row not yet looked up. A background thread
 * sends these mobids with the user id to the server and updates the matching rows from the reply.
 * For files the server already has, it also fills in size, dimensions, cloud location and
 * thumbnail data and marks the row complete. A Handler then starts the upload, transcoding and
 * compression services and repeats the lookup on success, or only repeats the lookup on failure.
 */
package com.soltevio.myshare.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.soltevio.myshare.database.MySQLiteHelper;
import com.soltevio.myshare.database.ResponseMsg;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.mekuHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShareService extends Service{
	MySQLiteHelper dbhelper ;
	private Handler MyHandler;
	
	/**
	 * Set by the lookup thread and cleared after a successful reply or a JSON error. While it is
	 * set, start commands begin no new lookup, but the Handler still calls GetItemtoProcess
	 * directly.
	 */
	private boolean bIsworking = false;
	private User mUser;
	private String mUserid;
	/**
	 * Filled before the lookup thread starts and read by that thread; it is cleared at the start
	 * of each round that finds rows.
	 */
	ArrayList<String> mobIdList = new ArrayList<String>();
	/**
	 * What codes the lookup thread sends to MyHandler: UPNEW after a processed reply, UPFAIL after
	 * a non-OK status.
	 */
	private int UPNEW = 0;
	private int UPFAIL = 1;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		if (dbhelper != null) {
			dbhelper.close();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CDVLog.i("MyShareService","onstartcommand");
		dbhelper = new MySQLiteHelper(getApplicationContext(), "arfei_ServiceUploading.db", null);
		SQLiteDatabase dbfile = dbhelper.getWritableDatabase();
		//添加当网络好时立即启动上传服务
		Conf config = Conf.getInstance(getApplicationContext());
		// When the JOB_TYPE_UPLOAD check passes and uploadfiles has any row, the upload service starts at
		// once. This does not wait for the PreUpload lookup below.
		if(config.IsPhySicalStateSupportJob(this.getApplicationContext(), Conf.JOB_TYPE_UPLOAD)){
			 String[] projection = {"path","assetid"};
			 Cursor cursor = dbfile.query("uploadfiles", projection, null, null, null, null, null, null);
			
			 int count = cursor.getCount();
			 if(count > 0){
				 Intent intentupload = new Intent(this, myHttpUploadService.class);
		  		 startService(intentupload);
			 }
		}
		if (!bIsworking) {
			mUser = User.getInstance(getApplicationContext());
			mUserid = mUser.getUserID();
			GetItemtoProcess();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private void GetItemtoProcess() {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// A new Handler is made on each call and bound to the calling thread's Looper; the lookup
		// thread sends to whichever Handler the field holds when it finishes.
		MyHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == UPNEW){
					CDVLog.i("MyShareService ", "start all service");
					Intent intent = new Intent(MyShareService.this, myHttpUploadService.class);
					startService(intent);
					Intent transcodeIntent = new Intent(MyShareService.this, TransferCodecService.class);
					startService(transcodeIntent);
					Intent compressIntent = new Intent(MyShareService.this, ImageCompressService.class);
					startService(compressIntent);
					bIsworking = false;
					// Rows from the reply now have bUpDateExist=1, so this query returns only rows
					// that were missing from the reply or were added since. When none remain, no
					// thread starts and the cycle ends.
					GetItemtoProcess();
				}else if(msg.what == UPFAIL){
					CDVLog.e("MyShareService", "getfilesbasebymobids failed");
					// The same pending rows are queried and sent again at once, and bIsworking
					// stays set from the failed round.
					GetItemtoProcess();
				}
			}
		};
		String[] columns = {"rowid", "SRCURL", "DSTURL", "complete", "ExpandKey ","assetID","TaskID","ThumbExpandKey", "bExist" , "bIcon", "description", "fillid", "title","width", "height", "bitrate", "mobid","clouduri"};
		// bUpDateExist=0 marks rows whose state on the server has not been looked up yet.
		Cursor cursor = db.query("PreUpload", columns, " bUpDateExist=?", new String[]{"0"}, null, null, null, null);
		int count = cursor.getCount();
		if (count != 0) 
		{
			CDVLog.i("MyShareService update count=", count+"");
			mobIdList.clear();
			// The cursor starts before the first row, so each pass moves before reading; three
			// pending rows give a list of three mobids.
			for (int i = 0; i < count; i++) 
			{
				cursor.moveToNext();
				String mobid = cursor.getString(cursor.getColumnIndex("mobid"));
				mobIdList.add(mobid);
			}
			CDVLog.i("MyShareService mUserid=", mUserid);
			Thread thread = new Thread(){
				@Override
				public void run() {
					bIsworking = true;
					ResponseMsg respong = mekuHttpClient.getfilesbasebymobids(mUserid,mobIdList);
					if(respong.getStatus() == ResponseMsg.Status.OK)
					{
						if(respong != null)
						{
							try {
								JSONObject jsnObj = new JSONObject(respong.getJsonMsg());
								JSONObject jsnObjresponse = jsnObj.getJSONObject("response");
								JSONArray jsonArray = jsnObjresponse.getJSONArray("files");
								for(int i=0;i<jsonArray.length();i++)
								{
									ContentValues cv=new ContentValues();
									JSONObject jsonObjectItem=jsonArray.getJSONObject(i);
                                    String exist = jsonObjectItem.getString("exist");
                                    String mobid = jsonObjectItem.getString("mobid");
                                    // Every returned entry is marked as looked up whether or not
                                    // the server has the file. Rows are matched by mobid alone, so
                                    // rows sharing a mobid all receive the same values.
                                    cv.put("bUpDateExist", 1);
                                    // Only the exact string "true" takes this branch; any other
                                    // value updates bUpDateExist alone.
                                    if(exist.equals("true"))
                                    {                                        
                                    	JSONObject json=jsonObjectItem.getJSONObject("attributes");
            							CDVLog.i("MyShareService ", "json="+json.toString());
            							String Clouduri = json.getString("clouduri");
           								String FileName = json.getString("name");
		                                String videoThumbName = json.getString("thumbname");
		                                String width = json.getString("width");
		                                String height = json.getString("height");
                                    	String bitrate = json.getString("bitrate");
                                    	String size = json.getString("size");     	
		                                cv.put("width", width);
		                                cv.put("height", height );
		                                cv.put("bitrate", bitrate);
		                                cv.put("filelength", size);     
		                                cv.put("bExist", 1);
		                                cv.put("clouduri", Clouduri);
		                                cv.put("cloudfilename", FileName);
		                                cv.put("complete ", 1);
		                                // An empty thumbname skips thumburi and thumbsize;
		                                // otherwise thumbsize must be a decimal integer string for
		                                // Integer.valueOf.
		                                if(!videoThumbName.isEmpty())
		                                {
		                                	String mThumuri = json.getString("thumburi");
		                                	int mThumbsize =Integer.valueOf(json.getString("thumbsize"));
		                                	cv.put("thumbname", videoThumbName);
											cv.put("thumbClouduri", mThumuri);
											cv.put("thumbsize", mThumbsize );
		                                }
                                    }
									// Each entry is written as soon as it is read, so rows updated
									// before a later JSON error keep their changes.
									db.update("PreUpload", cv, "mobid=?", new String[]{mobid});
								}
							} catch (JSONException e) {
								// A JSON error stops the rest of the array from being processed
								// and ends this lookup without UPNEW: asking again at once would
								// get the same reply. The next start command looks again.
								e.printStackTrace();
								bIsworking = false;
								return;
							}
						}
						Message msg = new Message();
						msg.what = UPNEW;
						MyHandler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.what = UPFAIL;
						MyHandler.sendMessage(msg);
					}
				}
			};
			thread.start();	
		}
  }
}
