/*
 * Background service that owns the shared User, Conf and DataProvider instances and the message
 * handler. onCreate sets the handling flag from the login state, builds the handler around
 * MainHandlerCallback, then registers MainBroadcastReceiver. The receiver is created last because
 * its constructor reads the handler. onBind returns null, so the service is used only as a started
 * service.
 */
package com.soltevio.myshare.service.mainservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.utils.Conf;

public class MainService extends Service {
	private User mUser = null;
	private Conf mConf = null;
	private DataProvider mDataProvider = null;
	private Handler mHandler = null;
	private MainBroadcastReceiver mBroadcastReceiver = null;
	
	/**
	 * Set from the login state in onCreate and changed later through setCanHandleMsg.
	 */
	private boolean mbCanHandleMsg = false;
	
	public User getCurrentUser(){
		return mUser;
	}
	
	public Conf getConf(){
		return mConf;
	}
	
	public DataProvider getDataProvider(){
		return mDataProvider;
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	public void setCanHandleMsg(boolean inbCanHandle){
		mbCanHandleMsg = inbCanHandle;
	}
	public boolean canHandleMsg(){
		return mbCanHandleMsg;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mUser = User.getInstance(this);
		mbCanHandleMsg = mUser != null && mUser.isLogin();
		mConf = Conf.getInstance(this);
		mDataProvider = DataProvider.getInstance(this);
		
		// 设置消息委托，每条消息交给独立的线程处理
		mHandler = new Handler(new MainHandlerCallback(this));
		
		// 设置广播消息接收
		mBroadcastReceiver = new MainBroadcastReceiver(this);
		this.registerReceiver(mBroadcastReceiver, mBroadcastReceiver.getIntentFilter());
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(mBroadcastReceiver);
		// A null token removes every pending message and callback, so queued broadcasts start no
		// work after destroy.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
