package com.soltevio.myshare.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * IntentService-like base of the upload services: each start intent is handed to onHandleIntent
 * on one worker thread. Subclasses post their next step to mServiceHandler themselves
 * (obtainMessage(), msg.obj = intent), so the service stops only when no message is queued.
 */
public abstract class TaskService extends Service {

	private final String mName;
	private volatile Looper mServiceLooper;
	protected volatile Handler mServiceHandler;
	/**
	 * Start id of the last start intent handled. Self-posted messages carry arg1 0.
	 */
	private int mLastStartId = 0;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != 0) {
				mLastStartId = msg.arg1;
			}
			onHandleIntent((Intent) msg.obj);
			// stopSelf(id) does nothing when a newer start has arrived meanwhile.
			if (!hasMessages(0)) {
				stopSelf(mLastStartId);
			}
		}
	}

	public TaskService(String name) {
		super();
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("TaskService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs on the worker thread, one intent at a time.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
