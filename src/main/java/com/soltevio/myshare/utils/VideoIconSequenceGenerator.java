/*
 * Declares a frame source over a local video file: callers set the path (which may throw
 * IllegalArgumentException) and frame interval, read the duration, pull Bitmaps with hasNext/next,
 * then release.
 */
package com.soltevio.myshare.utils;

import android.graphics.Bitmap;

public interface VideoIconSequenceGenerator {

	/**
	 * 判断是否有下一帧
	 */
	public boolean hasNext();
	
	/**
	 * 获取下一帧
	 */
	public Bitmap next();
	
	/**
	 * 释放资源
	 */
	public void release();

	/**
	 * 设置本地视频文件路径
	 */
	public void setFile(String path) throws IllegalArgumentException;

	/**
	 * 获取时长
	 */
	public long getDuration();

	/**
	 * 设置生成帧的时间间隔
	 */
	public void setTimeSpan(long timeSpan);
	
}
