/*
 * On each broadcast, asks Conf whether the current network allows each job type. The upload check
 * starts the upload service when uploading is allowed and stops it otherwise. The download check
 * can only stop the download service, when downloading is not allowed. After both checks the
 * ACTION_CHANGE_UPLOADSERVICE broadcast is sent on every call.
 */
package com.soltevio.myshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.Conf;

public class PhysicalNetStateChangedReceiver extends BroadcastReceiver {

	public PhysicalNetStateChangedReceiver() {
		super();
		Log.i("PhysicalNetStateChangedReceiver:", "contstruction!!!");

	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Intent intentService;
		
		Conf config = Conf.getInstance(context);
		/*更改状态为连接上传wiif，手机网速*/
		if(config.IsPhySicalStateSupportJob( context, Conf.JOB_TYPE_UPLOAD)){
				CDVLog.i("PhysicalNetStateChangedReceiver:onReceive","state==State.CONNECTED, startService");
				//start upload
				intentService = new Intent(context, myHttpUploadService.class);
				context.startService(intentService);
		}else{
			CDVLog.i("PhysicalNetStateChangedReceiver:onReceive","state==State.DISCONNECTED ,stopService");
			intentService = new Intent(context, myHttpUploadService.class);
			context.stopService(intentService);
		}
		// The JOB_TYPE_DOWNLOAD check only ever stops the download service. Nothing here starts it.
		if(!config.IsPhySicalStateSupportJob(context, Conf.JOB_TYPE_DOWNLOAD)){
			//stop download
			CDVLog.i("PhysicalNetStateChangedReceiver:onReceive","state==State.DISCONNECTED ,stopService");
			intentService = new Intent(context, Download.class);
			context.stopService(intentService);
		}
		//发出物理状态改变的广播
		context.sendBroadcast(new Intent("com.soltevio_myshare.ACTION_CHANGE_UPLOADSERVICE"));
	}
}
