/*
 * Fills the data provider's ThemeManager for a request whose Intent "type" extra is "local" or
 * "server", caching it as theme.json in the same directory used for templates. "local" acts only
 * when the in-memory list is empty: it opens the cache file if present, otherwise downloads and
 * saves. "server" always downloads and saves. A null result from a step lets the next one run, and
 * the final result is broadcast as RESPONSE_UPDATE_THEMELIST.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.database.ThemeManager;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Utils;

import java.io.File;

public class DoRequestUpdateThemeList extends WorkThread {

	public DoRequestUpdateThemeList(MainService _service, Message _msg) {
		super(_service, _msg);
	}

	@Override
	public void run() {
		String result = null;
		Intent outintent = null;

		Intent intent = (Intent) mMessage.obj;
		Bundle bundle = intent.getExtras();

		final String listType = bundle.getString("type");
		
		ThemeManager themeManager = mDataProvider.getThemeManager();
		
		// Created before any save so SaveThemeList can write the file; mkdirs failure is not
		// checked.
		File templateDir = new File(Utils.MYSHARE_TEMPLATE_DIRECTORY);
		if(!templateDir.exists()){
			templateDir.mkdirs();
		}
		
		// Joined without a separator, so the directory constant must end with one.
		File file = new File(
				Utils.MYSHARE_TEMPLATE_DIRECTORY
						+ "theme.json");
		
		// A "local" request with themes already loaded, or any other type value, does nothing and
		// leaves result null.
		if (listType.equals("local")) {
			if (themeManager.getThemeList().size() == 0) {
				// 列表为空时，优先读取本地主题列表文件，没有则从服务器下载并保存
				if (file.exists()) {
					result = themeManager
							.openThemeList(file.getAbsolutePath());
				} else {
					result = themeManager.updateThemeList();
					// Saved only after a null (successful) download; otherwise the download's
					// returned string is what gets broadcast.
					if (result == null) {
						result = themeManager
								.SaveThemeList(file.getAbsolutePath());
					}
				}

			}
		} else if (listType.equals("server")) {
			result = themeManager.updateThemeList();
			if (result == null) {
				result = themeManager
						.SaveThemeList(file.getAbsolutePath());
			}
		}
		
		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_THEMELIST.getName());
		
		// Broadcast on every path, even when result is null.
		outintent = new Intent(MessageDef.RESPONSE_UPDATE_THEMELIST.getName());
		outintent.putExtra("result", result);
		
		mMainService.sendBroadcast(outintent);
	}

}
