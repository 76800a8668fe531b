/*
 * Handles a login or logout broadcast whose Intent sits in the message's obj, reading its "login"
 * extra, which defaults to false. On logout it drops every queued message and callback on the
 * service handler, clears the work sources and replies with a login prompt. On login it refreshes
 * drafts, tasks and share assets, and announces COMPILLING_UPDATE_SHARELIST. Both paths end with a
 * RESPONSE_UPDATE_SHARELIST broadcast carrying "result", unless the login path stops at canHandle.
 */
package com.soltevio.myshare.service.mainservice.workthread;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.service.mainservice.MainService;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.service.mainservice.WorkThread;
import com.soltevio.myshare.utils.Utils;

public class DoBroadcastLoginLogout   extends WorkThread 
{
	public DoBroadcastLoginLogout(	MainService mainService, android.os.Message message){
		super( mainService, message);
	}
	

	@Override
	public void run() {
		String result = null;
		boolean bLogin = ((Intent) mMessage.obj).getBooleanExtra("login", false);
		// This must run before the canHandle check below, which reads the same flag.
		mMainService.setCanHandleMsg( bLogin);
		
		if (!bLogin) {
			
			Log.d("MainBroadcastReceiver.onReceive:sendMessage", 
					MessageDef.BROADCAST_LOGIN_LOGOUT.getName() + 
					"Remove all works form ui");
			// remove all messages, runnable
			mMainService.getHandler().removeCallbacksAndMessages(null);
		}

		if (!bLogin) {
			mDataProvider.clearAllWorkSource();	// clear task/draft source data
			result = "请登录";
		} else {
			// If the User object still reports logged out, nothing is refreshed and no response is
			// broadcast.
			if(!canHandle()) {
				Log.d("MainHandlerCallback.handleMessage:sendBroadcast",
						" can't Handle " +MessageDef.BROADCAST_LOGIN_LOGOUT.getName() + " Log in"
								);
				
				return ;
			}
			mDataProvider.updateDrafts();
			mDataProvider.updateTasks();
			Utils.updateShareAssetList(mMainService, 
					mDataProvider.getShareAssets(), 0,
					"YOUR_ACCESS_TOKEN",
					mUser.getUserID());

			Intent intentC = new Intent(MessageDef.COMPILLING_UPDATE_SHARELIST.getName());
			mMainService.sendBroadcast(intentC);
		}
		Log.d("MainHandlerCallback.handleMessage:sendBroadcast", MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		Intent responseIntent = new Intent(MessageDef.RESPONSE_UPDATE_SHARELIST.getName());
		// The result is null after a login and the login prompt after a logout.
		responseIntent.putExtra("result", result);
		mMainService.sendBroadcast(responseIntent);
		
		return ;
	}
}
