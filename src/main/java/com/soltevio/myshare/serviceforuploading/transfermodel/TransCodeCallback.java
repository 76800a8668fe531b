package com.soltevio.myshare.serviceforuploading.transfermodel;

import java.io.IOException;

/**
 * Called when a FileCopy or TransCoder run ends: null on success, else the IOException.
 */
public interface TransCodeCallback {
	abstract void fininishedNotify(IOException ex);
}
