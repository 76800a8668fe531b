package com.soltevio.myshare.transcode;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Video transcoder of the upload pipeline. It drives the MediaCodec engine of
 * serviceforuploading.transfermodel and adds the trim range, isBusy, stop/pause and the
 * callback's isNeedStop, which the engine polls once per sample. run() is synchronous and ends in
 * fininishedNotify: null on success, else the exception.
 */
public class TransCoder extends com.soltevio.myshare.serviceforuploading.transfermodel.TransCoder
		implements TransCoderInstance {

	private TransCodeCallback mTransCodeCallback = null;
	private volatile boolean mBusy = false;
	private volatile boolean mStop = false;
	private volatile boolean mPause = false;

	@Override
	public void setParam(Context context, String fileInputPath, String fileOutputPath, int targetWidth,
			int targetHeight, int targetBitrate, TransCodeCallback transCodeCallback) throws Exception {
		setParam(context, fileInputPath, fileOutputPath, targetWidth, targetHeight, targetBitrate, 0, 0,
				transCodeCallback);
	}

	/**
	 * Keeps msecCutLength ms from msecTrimIn on; a cut length of 0 keeps the rest of the file.
	 */
	public void setParam(Context context, String fileInputPath, String fileOutputPath, int targetWidth,
			int targetHeight, int targetBitrate, long msecTrimIn, long msecCutLength,
			final TransCodeCallback transCodeCallback) throws Exception {
		mTransCodeCallback = transCodeCallback;
		mStop = false;
		mPause = false;
		mTrimInUs = msecTrimIn * 1000;
		mTrimEndUs = msecCutLength > 0 ? (msecTrimIn + msecCutLength) * 1000 : 0;
		setParam(fileInputPath, fileOutputPath, targetWidth, targetHeight, targetBitrate,
				new com.soltevio.myshare.serviceforuploading.transfermodel.TransCodeCallback() {
					@Override
					public void fininishedNotify(IOException ex) {
						transCodeCallback.fininishedNotify(ex);
					}
				});
	}

	public boolean isBusy() {
		return mBusy;
	}

	@Override
	public void run() {
		mBusy = true;
		try {
			super.run();
		} finally {
			mBusy = false;
		}
	}

	@Override
	public void stop() {
		mStop = true;
	}

	@Override
	public void pause() {
		mPause = true;
	}

	@Override
	public void resume() {
		mPause = false;
	}

	@Override
	public int getProgress() {
		return (int) (GetProgress() * 100);
	}

	/**
	 * A paused run waits here, between two samples.
	 */
	@Override
	protected boolean isNeedStop() {
		while (mPause && !mStop) {
			SystemClock.sleep(100);
		}
		return mStop || mTransCodeCallback.isNeedStop();
	}
}
