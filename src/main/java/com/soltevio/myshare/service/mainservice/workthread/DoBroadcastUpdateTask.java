/*
 * Reloads tasks through the data provider and then broadcasts RESPONSE_UPDATE_SHARELIST with no
 * extras. When canHandle fails, it only logs and sends nothing.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;

public class DoBroadcastUpdateTask extends WorkThread {

	public DoBroadcastUpdateTask(MainService mainService, android.os.Message message) {
		super(mainService, message);
	}

	@Override
	public void run() {
		if (!canHandle()) {
			Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
					" can't Handle " + MessageDef.BROADCAST_UPDATE_TASK.getName());
			return;
		}
		// The response goes out only after updateTasks has returned on this thread.
		mDataProvider.updateTasks();

		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		Intent responseIntent = new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		mMainService.sendBroadcast(responseIntent);
	}

}
