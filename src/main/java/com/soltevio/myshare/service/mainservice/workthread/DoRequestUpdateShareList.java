/*
 * Runs one share-list refresh request for the main service: the Message's obj is an Intent whose
 * int "type" extra is passed to Utils.updateShareAssetList as the order type. Checks and work run
 * inside a do-while(false), so any failed check breaks out with an error message in result. Every
 * path ends by broadcasting RESPONSE_UPDATE_SHARELIST carrying result.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Conf;
import com.soltevio.myshare.utils.Utils;

public class DoRequestUpdateShareList extends WorkThread {

	public DoRequestUpdateShareList(MainService _service, Message _msg) {
		super(_service, _msg);
	}

	@Override
	public void run() {
		String result = null;
		Intent outintent = null;

		Intent intent = (Intent) mMessage.obj;
		Bundle bundle = intent.getExtras();

		// Bundle.getInt returns 0 when the "type" extra is absent.
		final int orderType = bundle.getInt("type");

		do {
			if (!canHandle()) {
				result = "请登录";
				break;
			}
			
			// A failed check leaves result holding this message, and the update below is skipped.
			if (!mConf.IsPhySicalStateSupportJob(mMainService, Conf.JOB_TYPE_PREVIEW_ONLINE)) {
				result = "请检查网络连接！";
				break;
			}
			
			mDataProvider.updateDrafts();
			mDataProvider.updateTasks();
			
			result = Utils.updateShareAssetList(mMainService, mDataProvider.getShareAssets(), orderType, "YOUR_ACCESS_TOKEN",
					mUser.getUserID());
			
			// Sent only when both checks passed, and always before the response broadcast.
			outintent = new Intent(MessageDef.COMPILLING_UPDATE_SHARELIST.getName());
			mMainService.sendBroadcast(outintent);
			
		} while (false);
		
		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		
		// Sent on every path; result holds either a check's message or whatever
		// updateShareAssetList returned.
		outintent = new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		outintent.putExtra("result", result);
		
		mMainService.sendBroadcast(outintent);
	}

}
