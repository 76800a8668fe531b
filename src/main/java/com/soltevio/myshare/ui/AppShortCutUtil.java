package com.soltevio.myshare.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the message count on the launcher icon. The badge is the launcher's, so this only sends
 * the badge broadcast that launchers supporting it listen to; others ignore it.
 */
public class AppShortCutUtil {

	/**
	 * isShowNum false clears the badge. isStroke (an outlined badge) is left to the launcher.
	 * Returns true once the broadcast is sent.
	 */
	public static boolean addNumShortCut(Context context, Class<? extends Activity> clazz, boolean isShowNum,
			String num, boolean isStroke) {
		int count = isShowNum ? Integer.parseInt(num) : 0;
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", clazz.getName());
		context.sendBroadcast(intent);
		return true;
	}
}
