/*
 * Compresses queued images from PreUpload one at a time. When no compression is running, each
 * start command picks one row that has been looked up and not found on the server, and hands its
 * source and destination paths to an ImageCompress run on a new thread. The completion callback
 * marks that row complete, looks for the next row, and starts the upload service. The bIsworking
 * flag stops a start command from launching a second compression alongside the first.
 */
package com.soltevio.myshare.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.soltevio.myshare.database.MySQLiteHelper;
import com.soltevio.myshare.serviceforuploading.transfermodel.ImageCompress;
import com.soltevio.myshare.serviceforuploading.transfermodel.TransCodeCallback;

import java.io.IOException;

public class ImageCompressService extends Service{
	MySQLiteHelper mdbhelper ;
	/**
	 * Set just before the worker thread starts and cleared by the completion callback; while it is
	 * set, start commands skip the query.
	 */
	private boolean bIsworking = false;
	/**
	 * The rowid of the row being compressed; the callback marks exactly this row complete, so it
	 * must stay unchanged until the callback runs.
	 */
	private int CurrentItemID = 0;
	private String SRCURL = "";
	private String DSTURL ="" ;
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
		if (mdbhelper != null) {
			mdbhelper.close();
		}
		super.onDestroy();
	} 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mdbhelper = new MySQLiteHelper(getApplicationContext(), "arfei_ServiceUploading.db", null);
		if (!bIsworking) {
			GetItemtoProcess();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void GetItemtoProcess()
	{
		SQLiteDatabase db = mdbhelper.getWritableDatabase();
		//compress image
		String[] columns = {"rowid", "SRCURL", "DSTURL", "complete", "mediatype" ,"bUpDateExist"  };
		
		// Filter values in order are complete=0, mediatype=0, bUpDateExist=1 and bExist=0; the
		// limit "1" returns at most one matching row.
		Cursor cursor = db.query("PreUpload",columns, "complete=? and mediatype=? and bUpDateExist=? and bExist=?", new String[]{"0","0","1","0"}, null, null, null, "1");
		int count = cursor.getCount();
		System.out.println("fuck query query--->news" + count);
		// With no match nothing starts and bIsworking stays false, so the next start command
		// queries again.
		if (count != 0) {
			cursor.moveToNext();
			SRCURL = cursor.getString(cursor.getColumnIndex("SRCURL"));
			System.out.println("fuck query--->title" + SRCURL);
			DSTURL = cursor.getString(cursor.getColumnIndex("DSTURL"));
			System.out.println("fuck query--->time" + DSTURL);
			String complete = cursor.getString(cursor.getColumnIndex("complete"));
			System.out.println("fuck query--->ImgURI" + complete);
			CurrentItemID = cursor.getInt(cursor.getColumnIndex("rowid"));
			System.out.println("fuck query--->CurrentItemID " + CurrentItemID );
			
			ImageCompress compre = new ImageCompress();
			ImageCompressCallbackImp tccb = new ImageCompressCallbackImp();
			try {
				compre.setParam(SRCURL, DSTURL, tccb);
			} catch (IOException e) {
				e.printStackTrace();
			}

			bIsworking = true;
			new Thread(compre).start();
		}
}
	
	class ImageCompressCallbackImp implements TransCodeCallback
	{

		@Override
		public void fininishedNotify(IOException e) {
			MySQLiteHelper dbhelper = new MySQLiteHelper(getApplicationContext(), "arfei_ServiceUploading.db", null);
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("complete", 1);
			try {
				db.beginTransaction();
				// Setting complete=1 takes this row out of the query's matches, so the
				// GetItemtoProcess call below picks a different row.
				db.update("PreUpload", cv, "rowid=" + CurrentItemID, null);
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
			// The flag must be cleared before GetItemtoProcess, because that method does not check
			// it and later start commands rely on it.
			bIsworking = false;
			GetItemtoProcess();
			Intent intent = new Intent(ImageCompressService.this, myHttpUploadService.class);
			startService(intent);
		}
		
	}
}
