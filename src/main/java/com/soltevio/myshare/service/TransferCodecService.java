/*
 * Works through the PreUpload table one row at a time. On a start command with no coding under
 * way, it takes one unfinished row (complete 0, mediatype 1, bUpDateExist 1, bExist 0), sizes the
 * output from the source video and runs a TransCoder on it. The callback then marks that row
 * complete, takes the next row and starts myHttpUploadService, so rows are chained until the query
 * finds none. bIsworking, CurrentItemID, SRCURL and DSTURL carry state from the query to the
 * callback.
 */
package com.soltevio.myshare.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;

import com.soltevio.myshare.database.MySQLiteHelper;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.transcode.TransCodeCallback;
import com.soltevio.myshare.transcode.TransCoder;

public class TransferCodecService extends Service{
	MySQLiteHelper mdbhelper; 
	private boolean bIsworking = false;
    private int CurrentItemID = 0;
    private String SRCURL = "";
    private String DSTURL = ""; 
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
		if(mdbhelper != null)
			mdbhelper.close();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(mdbhelper == null)
			mdbhelper = new MySQLiteHelper(getApplicationContext(), "arfei_ServiceUploading.db", null);
		// Start commands that arrive while a coding runs do nothing here; the callback takes the
		// next row itself.
		if(!bIsworking)
			GetItemtoProcess();
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	//select item to process from uploading file list
	private void GetItemtoProcess(){
		SQLiteDatabase db = mdbhelper.getWritableDatabase();
		
		// The limit "1" returns at most one row, and rowid is read so the callback can update that
		// same row.
		Cursor cursor = db.query( "PreUpload", 
				new String[]{"rowid", "SRCURL","DSTURL", "complete", "mediatype", "bUpDateExist"
						},
			    "complete=? and mediatype=? and bUpDateExist=? and bExist=?",
			    new String[]{"0", "1", "1", "0"},
			    null,
			    null,
			    null,
			    "1"
				);
		int count = cursor.getCount();
		CDVLog.i("TransferCodecService count=", String.valueOf(count));
		if(count != 0){
			cursor.moveToNext();
			SRCURL = cursor.getString(cursor.getColumnIndex("SRCURL"));
			DSTURL = cursor.getString(cursor.getColumnIndex("DSTURL"));
			cursor.getString(cursor.getColumnIndex("complete"));
			CurrentItemID = cursor.getInt(cursor.getColumnIndex("rowid"));
			cursor.close();
			//process
			TransCoder coder = new TransCoder();
			TransCodecCallbackImp tccb = new TransCodecCallbackImp();
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			int width = 480;
			try {
				mmr.setDataSource(SRCURL);
				int sw = Integer.valueOf(mmr.extractMetadata(  
			            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));//视频宽
			    int sh = Integer.valueOf(mmr.extractMetadata(  
			    		MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));//视频高 
			    // Keeps the source aspect ratio at a width of 480, then rounds up to a multiple of
			    // 16: a 1920x1080 source gives 480*1080/1920 = 270, which becomes 270/16*16 + 16 =
			    // 272.
			    int height = width * sh / sw;
				if(height % 16 !=0 ){
					height = height / 16 * 16 + 16;
				}
    			coder.setParam(getApplicationContext(), SRCURL, DSTURL, width, height, 600000, tccb);//设置参数
		    }
			catch (Exception e1) {
				e1.printStackTrace();	
				// A source that can't be read or has no size cannot be coded: the row ends as a
				// failed coding does, in fininishedNotify, and the next row is taken.
				tccb.fininishedNotify(e1);
				return;
		    }
			// Set only after setParam succeeded, so the failure path above never marks the service
			// busy.
			bIsworking = true;
			coder.run();
			
		}else
			cursor.close();
	}
	
	class TransCodecCallbackImp implements TransCodeCallback{
		public void fininishedNotify(Exception ex){
			MySQLiteHelper dbhelper = new MySQLiteHelper(getApplicationContext(), "arfei_ServiceUploading.db", null);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			// The row is marked complete whether ex is null or not, so a failed coding is not
			// picked up again.
			cv.put("complete", 1);
			try {
				db.beginTransaction();
				db.update("PreUpload", cv, "rowid="+CurrentItemID, null);
				db.setTransactionSuccessful();//事务处理成功
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				db.endTransaction();//结束事务
			}
			// Cleared before the next query so that later start commands are no longer ignored
			// once the table is exhausted.
			bIsworking = false;
			GetItemtoProcess();
			//start upload service
			Intent intent = new Intent(TransferCodecService.this,myHttpUploadService.class);
			startService(intent);
		}
	}

}
