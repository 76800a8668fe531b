package com.soltevio.myshare.transcode;

import java.util.HashMap;
import java.util.Map;

/**
 * Video stream facts of a media file under ffprobe's key names: "width", "height", "TAG:rotate".
 */
public class MediaInfo {
	private Map<String, String> mVideoStreamInfo = new HashMap<String, String>();

	void putVideoStreamInfo(String key, String value) {
		mVideoStreamInfo.put(key, value);
	}

	/**
	 * null when the file has no such value.
	 */
	public String getVideoStreamInfo(String key) {
		return mVideoStreamInfo.get(key);
	}
}
