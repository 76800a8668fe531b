package com.soltevio.myshare.serviceforuploading.transfermodel;

import java.io.IOException;

/**
 * Called when a FileCopy run ends; FileCopy always passes a non-null IOException.
 */
public interface TransCodeCallback {
	abstract void fininishedNotify(IOException ex);
}
