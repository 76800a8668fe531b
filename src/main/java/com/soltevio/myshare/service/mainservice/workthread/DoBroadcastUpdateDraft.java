/*
 * Reloads drafts through the data provider and then broadcasts RESPONSE_UPDATE_SHARELIST with no
 * extras. When canHandle fails, it only logs and sends nothing.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;

public class DoBroadcastUpdateDraft extends WorkThread {

	public DoBroadcastUpdateDraft(	MainService mainService, android.os.Message message){
		super( mainService, message);
	}

	@Override
	public void run() {
		if(!canHandle()) {
			Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
					" can't Handle " +MessageDef.RESPONSE_UPDATE_SHARELIST.getName()
					);
			return ;
		}
		// The response is broadcast only after updateDrafts has returned on this same thread.
		mDataProvider.updateDrafts();
		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		Intent responseIntent = new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		mMainService.sendBroadcast(responseIntent);
		
	}

}
