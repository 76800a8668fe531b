/*
 * Fills the data provider's TemplateManager for a request whose Intent "type" extra is "local" or
 * "server", using template.json in the template directory as an on-disk cache. "local" acts only
 * when the in-memory list is empty: it opens the cache file if present, otherwise downloads and
 * saves. "server" always downloads and then saves. A null result from a step lets the next step
 * run; the final result is broadcast as RESPONSE_UPDATE_TEMPLATELIST.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.database.TemplateManager;
import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Utils;

import java.io.File;

public class DoRequestUpdateTemplateList extends WorkThread {

	public DoRequestUpdateTemplateList(MainService _service, Message _msg) {
		super(_service, _msg);
	}

	@Override
	public void run() {
		String result = null;
		Intent outintent = null;

		Intent intent = (Intent) mMessage.obj;
		Bundle bundle = intent.getExtras();

		final String listType = bundle.getString("type");
		
		TemplateManager templateManager = mDataProvider.getTemplateManager();
		
		// The directory is created before any save so SaveTemplateList has a place to write; the
		// mkdirs result is not checked.
		File templateDir = new File(Utils.MYSHARE_TEMPLATE_DIRECTORY);
		if(!templateDir.exists()){
			templateDir.mkdirs();
		}
		
		// The directory constant is joined with the file name without a separator, so it must end
		// with one for the file to sit inside that directory.
		File file = new File(
				Utils.MYSHARE_TEMPLATE_DIRECTORY
						+ "template.json");
		
		// A "local" request with a non-empty list, or any other type value, loads nothing and
		// leaves result null.
		if (listType.equals("local")) {
			if (templateManager.getTemplateList().size() == 0) {
				// 列表为空时，优先读取本地模板列表文件，没有则从服务器下载并保存
				if (file.exists()) {
					result = templateManager
							.openTemplateList(file.getAbsolutePath());
				} else {
					result = templateManager.updateTemplateList();
					// The list is saved only when the download returned null; a non-null download
					// result is broadcast instead of a save result.
					if (result == null) {
						result = templateManager
								.SaveTemplateList(file.getAbsolutePath());
					}
				}

			}
		} else if (listType.equals("server")) {
			result = templateManager.updateTemplateList();
			if (result == null) {
				result = templateManager
						.SaveTemplateList(file.getAbsolutePath());
			}
		}
		
		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_TEMPLATELIST.getName());
		
		// Broadcast on every path, including when result is still null.
		outintent = new Intent(MessageDef.RESPONSE_UPDATE_TEMPLATELIST.getName());
		outintent.putExtra("result", result);
		
		mMainService.sendBroadcast(outintent);
	}

}
