package com.soltevio.myshare.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The old upload service of the SQLite queue (PreUpload rows), which the old services and
 * receivers start and stop. Its uploading is not here: uploads go through uploadservice
 * (AssetUploadService), so a start only stops it again.
 */
public class myHttpUploadService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
