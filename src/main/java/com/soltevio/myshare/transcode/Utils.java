package com.soltevio.myshare.transcode;

import android.content.Context;
import android.media.MediaMetadataRetriever;

public class Utils {

	/**
	 * Reads width, height and rotation of the video stream with MediaMetadataRetriever. Throws
	 * when the file cannot be read.
	 */
	public static MediaInfo getMediaInfo(String path, Context context) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			MediaInfo mi = new MediaInfo();
			mi.putVideoStreamInfo("width",
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			mi.putVideoStreamInfo("height",
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			mi.putVideoStreamInfo("TAG:rotate",
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			return mi;
		} finally {
			retriever.release();
		}
	}
}
