/*
 * Adapter that hands a picture to uploadservice.ImageCompress and turns its callback and errors
 * into this package's IOException-based ones; run() only runs the wrapped compressor.
 */
package com.soltevio.myshare.serviceforuploading.transfermodel;

import com.soltevio.myshare.utils.Utils;

import java.io.IOException;

/**
 * The picture compression of ImageCompressService: the 960-scaled size ShareActivity stores for
 * the row and a 300 KiB budget, done by uploadservice.ImageCompress.
 */
public class ImageCompress implements Runnable {
	private com.soltevio.myshare.uploadservice.ImageCompress mCompress = new com.soltevio.myshare.uploadservice.ImageCompress();

	@Override
	public void run() {
		mCompress.run();
	}

	public void setParam(String inputFile, String outputFile, final TransCodeCallback callback) throws IOException {
		try {
			// The target size is the input scaled to 960 by Utils, and 307200 bytes is 300 × 1024.
			mCompress.setParam(inputFile, outputFile, Utils.getWidth(inputFile, 960),
					Utils.getHeight(inputFile, 960), 307200,
					new com.soltevio.myshare.transcode.TransCodeCallback() {
						@Override
						public void fininishedNotify(Exception ex) {
							// null stays null, so success is passed on unchanged.
							callback.fininishedNotify(ex == null ? null : new IOException(ex));
						}
					});
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
