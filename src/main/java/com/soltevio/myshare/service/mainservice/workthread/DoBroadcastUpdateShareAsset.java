/*
 * Refreshes tasks and then the share asset list, and sends two broadcasts: first
 * COMPILLING_UPDATE_SHARELIST, then RESPONSE_UPDATE_SHARELIST. Everything is skipped, apart from a
 * log line, when canHandle fails.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Utils;

public class DoBroadcastUpdateShareAsset  extends WorkThread {

	public DoBroadcastUpdateShareAsset(	MainService mainService, android.os.Message message){
		super( mainService, message);
	}

	@Override
	public void run() {
		if(!canHandle()) {
			Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
					" can't Handle " +MessageDef.BROADCAST_UPDATE_SHAREASSET.getName()
					);
			return ;
		}
		mDataProvider.updateTasks();
		// Passes the provider's asset list, 0, and the user id to Utils.updateShareAssetList after
		// the tasks are refreshed.
		Utils.updateShareAssetList(mMainService, 
				mDataProvider.getShareAssets(), 0,
				"YOUR_ACCESS_TOKEN",
				mUser.getUserID());
		
		Intent intentC = new Intent(MessageDef.COMPILLING_UPDATE_SHARELIST.getName());
		mMainService.sendBroadcast(intentC);

		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		Intent responseIntent = new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		mMainService.sendBroadcast(responseIntent);
	}

}
