/*
 * Any broadcast received here schedules MessageService to start every Utils.notifyInterval ms with
 * RTC_WAKEUP. The first trigger time is 0, which is already past, so it fires right away.
 */
package com.soltevio.myshare.service.mainservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltevio.myshare.utils.Utils;

public class MessageReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intentService = new Intent(context, MessageService.class);
		// The request code and intent are always the same, so each later broadcast replaces the
		// existing alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentService, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, 0, Utils.notifyInterval, pendingIntent);
		
	}
	
	
}
