/*
 * Turns a fixed set of broadcast actions into messages on MainService's handler. The constructor
 * builds the intent filter, and the service registers the receiver with it. Each broadcast becomes
 * a message whose what is the MessageDef ordinal and whose obj is the Intent.
 */
package com.soltevio.myshare.service.mainservice;

import static com.soltevio.myshare.service.mainservice.MessageDef.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

public class MainBroadcastReceiver extends BroadcastReceiver {
	private MainService mMainService = null;
	private Handler mHandler = null;
	private IntentFilter mIntentFilter = null;
	
	public MainBroadcastReceiver(MainService mainService){
		mMainService = mainService;
		// The handler is read once at construction, so the service must create its handler before
		// it creates this receiver.
		mHandler = mMainService.getHandler();
		mIntentFilter = new IntentFilter();
		registerMessage(mIntentFilter);
	}
	
	public IntentFilter getIntentFilter(){
		return mIntentFilter;
	}
	
	private void registerMessage(IntentFilter intentFilter){
		intentFilter.addAction(BROADCAST_UPDATE_DRAFT.getName());
		intentFilter.addAction(BROADCAST_UPDATE_TASK.getName());
		intentFilter.addAction(BROADCAST_UPDATE_SHAREASSET.getName());
		intentFilter.addAction(REQUEST_UPDATE_SHARELIST.getName());
		intentFilter.addAction(REQUEST_DELETE_SHARELIST.getName());
		intentFilter.addAction(REQUEST_UPDATE_TEMPLATELIST.getName());
		intentFilter.addAction(REQUEST_UPDATE_THEMELIST.getName());
		intentFilter.addAction(REQUEST_UPDATE_NETTEMPLATELIST.getName());
		intentFilter.addAction(COMPILLING_UPDATE_SHARELIST.getName());
		intentFilter.addAction(BROADCAST_LOGIN_LOGOUT.getName());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The filter lets through only the actions added in registerMessage, and each of them maps
		// back to its own constant.
		MessageDef messageDef = MessageDef.getMessage(intent.getAction());
		Log.d("MainBroadcastReceiver.onReceive", messageDef.getName());
		// The ordinal is used as what so that it matches the keys MainHandlerCallback registers.
		mHandler.sendMessage(mHandler.obtainMessage(messageDef.getIndex(), intent));
		Log.d("MainBroadcastReceiver.onReceive:sendMessage", messageDef.getName());
	}

}
