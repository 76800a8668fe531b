/*
 * Base for the jobs that MainService runs for handled messages. The constructor takes the
 * service's current user, configuration and data provider, and copies the incoming message into a
 * Message of its own.
 */
package com.soltevio.myshare.service.mainservice;

import android.os.Message;

import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.utils.Conf;

abstract public class WorkThread implements Runnable  {
	protected User mUser = null;
	protected Conf mConf = null;	
	protected DataProvider mDataProvider = null;
	protected MainService mMainService;
	protected Message mMessage;

	public WorkThread(	MainService mainService, android.os.Message message)
	{
		mMainService = mainService;
		mUser = mainService.getCurrentUser();
		mConf = mainService.getConf();
		mDataProvider = mainService.getDataProvider();
		mMessage = new Message();
		mMessage.copyFrom(message);
	}
	public boolean canHandle() {
		// A job may proceed only while the service accepts messages and the user is logged in;
		// subclasses test this before doing their work.
		return mMainService.canHandleMsg() && mUser.isLogin();
	}

}
