/*
 * Copies one file to another path as a Runnable and reports the outcome through a
 * TransCodeCallback. setParam stores the paths and the callback and must come before run, which
 * calls copyFile. Equal paths, a missing source and any exception during the copy each reach the
 * callback as an IOException.
 */
package com.soltevio.myshare.serviceforuploading.transfermodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileCopy implements Runnable {
	/**
	 * Null until setParam is called; every outcome of copyFile goes through it.
	 */
	private TransCodeCallback mCallback = null;
	private String mInputFile = "";
	private String mOutputFile = ""; 
	private int mWidth = 1920;
	private int mHeight = 1080;
	private int mBitRate = 800000;
	@Override
	public void run() {
		copyFile(mInputFile, mOutputFile);
	}
	
	public void setParam(String inputFile,String outputFile,int outputWidth, int outputHeight, int bitRate, TransCodeCallback callback) {
        mInputFile = inputFile;
        mOutputFile = outputFile;
        mWidth = outputWidth;
        mHeight = outputHeight;
        mBitRate = bitRate;
        mCallback = callback;
	}
	
	
    public void copyFile(String oldPath, String newPath) {
    	System.out.println("xyz test copyFile1="+newPath);
    	System.out.println("xyz test copyFile2"+oldPath);
    	
    	// Opening a FileOutputStream on the source path would empty the file before it is read, so
    	// equal paths are refused up front.
    	if(newPath.equals(oldPath))
        {
    		mCallback.fininishedNotify(new IOException());
    	} 
        else
        {
            InputStream inStream = null;
            FileOutputStream fs = null;
            try {
                int bytesum = 0, byteread = 0;
                File oldfile = new File(oldPath);
                // A missing source copies nothing; the callback below gets a FileNotFoundException.
                if (oldfile.exists()) {
                	System.out.println("oldfile.exists");
                    inStream = new FileInputStream(oldPath);
                    fs = new FileOutputStream(newPath);
                    byte[] buffer = new byte[1444];

                    // read returns -1 only at end of file, and each chunk is written with its own
                    // byte count, so a short last read of 300 bytes writes only those 300.
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        fs.write(buffer, 0, byteread);
                    }
                    inStream.close();
                    fs.close();
                }
                // null on success, as TransCoder passes it.
                mCallback.fininishedNotify(oldfile.exists() ? null : new FileNotFoundException(oldPath));
                
            } catch (Exception e) {
                System.out.println("复制单个文件操作出错");
                e.printStackTrace();
                try {
                    if (inStream != null) inStream.close();
                    if (fs != null) fs.close();
                } catch (IOException e1) {
                }
                // Exceptions that are not IOExceptions are wrapped, because the callback only
                // takes an IOException.
                mCallback.fininishedNotify((e instanceof IOException) ? (IOException) e : new IOException(e));
            }
        }
    }

}
