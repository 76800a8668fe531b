/*
 * Sends each handler message to its own WorkThread on a new thread. A table maps MessageDef
 * ordinals to WorkThread classes. For each message that has an entry, handleMessage uses
 * reflection to build an instance from a (MainService, Message) constructor and starts it. The
 * handler's thread does not wait for it to finish. Messages without an entry return false, so the
 * Handler falls back to its own handleMessage.
 */
package com.soltevio.myshare.service.mainservice;

import static com.soltevio.myshare.service.mainservice.MessageDef.*;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soltevio.myshare.service.mainservice.workthread.DoBroadcastLoginLogout;
import com.soltevio.myshare.service.mainservice.workthread.DoBroadcastUpdateDraft;
import com.soltevio.myshare.service.mainservice.workthread.DoBroadcastUpdateShareAsset;
import com.soltevio.myshare.service.mainservice.workthread.DoBroadcastUpdateTask;
import com.soltevio.myshare.service.mainservice.workthread.DoCompillingUpdateShareList;
import com.soltevio.myshare.service.mainservice.workthread.DoRequestDeleteShareList;
import com.soltevio.myshare.service.mainservice.workthread.DoRequestUpdateNetTemplateList;
import com.soltevio.myshare.service.mainservice.workthread.DoRequestUpdateShareList;
import com.soltevio.myshare.service.mainservice.workthread.DoRequestUpdateTemplateList;
import com.soltevio.myshare.service.mainservice.workthread.DoRequestUpdateThemeList;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class MainHandlerCallback implements Handler.Callback{
	private MainService mMainService = null;
	/**
	 * Keyed by MessageDef.getIndex(), which is the value MainBroadcastReceiver puts in msg.what.
	 */
	private HashMap<Integer, Class<? extends WorkThread>> mWorkThreadMap = null;
	
	@SuppressLint("UseSparseArrays")
	public MainHandlerCallback(MainService mainService){
		mMainService = mainService;
		mWorkThreadMap = new HashMap<Integer, Class<? extends WorkThread>>();
		registerWorkThread(mWorkThreadMap);
	}
	
	private void registerWorkThread(final HashMap<Integer, Class<? extends WorkThread>> workThreadMap){
		// Clearing first leaves the map holding exactly the ten pairs below.
		workThreadMap.clear();
		
		workThreadMap.put(BROADCAST_UPDATE_DRAFT.getIndex(), DoBroadcastUpdateDraft.class);
		workThreadMap.put(BROADCAST_UPDATE_TASK.getIndex(), DoBroadcastUpdateTask.class);
		workThreadMap.put(BROADCAST_UPDATE_SHAREASSET.getIndex(), DoBroadcastUpdateShareAsset.class);
		workThreadMap.put(REQUEST_UPDATE_SHARELIST.getIndex(), DoRequestUpdateShareList.class);
		workThreadMap.put(REQUEST_DELETE_SHARELIST.getIndex(), DoRequestDeleteShareList.class);
		workThreadMap.put(REQUEST_UPDATE_TEMPLATELIST.getIndex(), DoRequestUpdateTemplateList.class);
		workThreadMap.put(REQUEST_UPDATE_THEMELIST.getIndex(), DoRequestUpdateThemeList.class);
		workThreadMap.put(REQUEST_UPDATE_NETTEMPLATELIST.getIndex(), DoRequestUpdateNetTemplateList.class);
		workThreadMap.put(COMPILLING_UPDATE_SHARELIST.getIndex(), DoCompillingUpdateShareList.class);
		workThreadMap.put(BROADCAST_LOGIN_LOGOUT.getIndex(), DoBroadcastLoginLogout.class);
		
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		
		if(mWorkThreadMap.containsKey(msg.what)){
			try{
				Class<? extends WorkThread> workThreadClass = mWorkThreadMap.get(msg.what);
				// Each WorkThread class needs a public constructor that takes exactly
				// (MainService, Message). Without one, the exception is caught and logged, and the
				// method still returns true.
				Constructor<? extends WorkThread> constructor = 
						workThreadClass.getConstructor(MainService.class, Message.class);
				WorkThread workThread = constructor.newInstance(mMainService, msg);
				// values()[msg.what] finds the constant because what holds that constant's
				// ordinal.
				Log.d("MainHandlerCallback.handleMessage", MessageDef.values()[msg.what].getName());
				// Every message runs on its own new thread, so handlers for successive messages
				// can run at once in no fixed order.
				new Thread(workThread).start();
			}catch(Exception ex){
				ex.printStackTrace();
				Log.d("MainHandlerCallback.handleMessage:Exception", MessageDef.values()[msg.what].getName());
			}
		} else{
			ret = false;
		}
		
		return ret;
	}
}
