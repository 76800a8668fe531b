package com.soltevio.myshare.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Shares the link of an existing work or page through Android's share chooser. The image URL is
 * not attached, since a plain text share carries no remote image.
 */
public class OneKeyShare {

	/**
	 * FLAG_ACTIVITY_NEW_TASK, because WebActivity passes the application context.
	 */
	public void ShareExistentURL(String url, String title, String text, String imageUrl, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? url : text + "\n" + url);
		Intent chooser = Intent.createChooser(intent, title);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
