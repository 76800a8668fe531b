package com.soltevio.myshare.transcode;

/**
 * Told when a transcode or picture compress ends: null on success, else the exception. A
 * transcode polls isNeedStop while it runs; true aborts it.
 */
public interface TransCodeCallback {
	void fininishedNotify(Exception ex);

	default boolean isNeedStop() {
		return false;
	}
}
