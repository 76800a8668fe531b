/*
 * Builds a Work entry for an item being uploaded, set to the uploading state with the given
 * progress, and keeps a failure flag callers can read and change.
 */
package com.soltevio.myshare.database;

// 正在上传中
public class Task extends Work {
	
	public Task(long indateCreateTime, String instrID, String instrTitle,
			String instrIconPath, int iniProgress, boolean failure, String inWorkPresentType) {	
		// The thumbnail starts with zero width and height; only its URL is set from the icon path.
		mThumbInfo = new ThumbInfo("", 0, 0);

		mCreateTime = indateCreateTime;
		mThumbInfo.mThumbURL = instrIconPath;
		mstrTitle = instrTitle;
		mID = instrID;
		miProgress = iniProgress;
		mEWorkState = EWorkState.EWorkStateUpLoading;
		mWorkPresentType = inWorkPresentType;
		mFailure = failure;
	}
	
	/**
	 * 标记该任务是否失败
	 */
	private boolean mFailure;
	
	public boolean ismFailure() {
		return mFailure;
	}

	public void setmFailure(boolean mFailure) {
		this.mFailure = mFailure;
	}

}
