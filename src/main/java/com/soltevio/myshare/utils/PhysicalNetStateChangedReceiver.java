/*
 * Reacts to each delivered broadcast by asking Conf whether the current network allows upload
 * jobs, then relays the outcome to the rest of the app as broadcasts.
 */
package com.soltevio.myshare.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.service.mainservice.MessageDef;

/**
 * 监测物理网络状态的广播接收者：网络可用于上传时广播重试全部作业，否则广播停止全部作业，
 * 之后广播网络状态变化。
 */
public class PhysicalNetStateChangedReceiver extends BroadcastReceiver {
	public PhysicalNetStateChangedReceiver() {
		Log.i("PhysicalNetStateChangedReceiver:","contstruction!!!");
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Checks the upload job type, so the wifi-only setting applies: with it on, mobile data
		// alone leads to the stop-all branch.
		if(Conf.getInstance(context).IsPhySicalStateSupportJob(context, Conf.JOB_TYPE_UPLOAD)) {
			CDVLog.i("PhysicalNetStateChangedReceiver:onReceive", "state==State.CONNECTED, startService");
			Intent intentUpLoad = new Intent("myshare.retryall");
			context.sendBroadcast(intentUpLoad);
		} 
		else {  
			CDVLog.i("PhysicalNetStateChangedReceiver:onReceive", "state==State.DISCONNECTED ,stopService");
			Intent intentUpLoad = new Intent("myshare.stopall");
			context.sendBroadcast(intentUpLoad);
		}
		// Sent in both branches, after the retry or stop broadcast, so listeners see the change
		// notice last.
		Intent netStateIntent = new Intent(MessageDef.BROADCAST_CHANGE_NETSTATE.getName());
		context.sendBroadcast(netStateIntent);
	}
}
