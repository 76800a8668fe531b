/*
 * Stops the upload service whenever a broadcast reaches it; the intent's action is never checked,
 * so what triggers it depends only on how it is registered.
 */
package com.soltevio.myshare.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//收到关机广播时停止上传服务。
public class MyReciever  extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i("qyj::MyReciever", "ACTION_SHUTDOWN,stopService..........");
		Intent intentService = new Intent(context, myHttpUploadService.class);
		context.stopService(intentService);
		
	}

}
