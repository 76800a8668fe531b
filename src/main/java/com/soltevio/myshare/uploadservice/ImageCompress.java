/*
 * Shrinks an image file to a JPEG of exactly the configured width and height, applying the
 * orientation read from the file, and lowers the JPEG quality until the bytes fit the size limit.
 * setParam must succeed before run. run calls compress and then always hands the callback the
 * thrown exception, or null.
 */
package com.soltevio.myshare.uploadservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.soltevio.myshare.transcode.TransCodeCallback;
import com.soltevio.myshare.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//--------------------------------------------------------------------------;
//
// Class: ImageCompress
//
//-------------------------------------------------------------------------;

public class ImageCompress implements Runnable {
	
	private String mInputFile = "";
	private String mOutputFile = "";
	private TransCodeCallback mCallback = null;
	
	/**
	 * Target width and height in pixels, and the byte limit for the output; set only through
	 * setParam.
	 */
	private int width, height, size;
			
//--------------------------------------------------------------------
	@Override
	public void run() {
		
		Exception exception = null;
		
		try {
			compress();
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
		} finally {
			if (mCallback != null)
				mCallback.fininishedNotify(exception);
		}

	}
	
//--------------------------------------------------------------------
	private void compress() throws IOException {
		
		// Rotation in degrees; at 90 or 270 the target sides are swapped when they are compared
		// with the stored image.
		int rotate = Utils.getOrientation(mInputFile);
		 // 判断待转换图片宽高  
        BitmapFactory.Options opts = new BitmapFactory.Options();  
        // The first decode reads only the image bounds, so a sample size can be chosen without
        // loading the pixels.
        opts.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(mInputFile, opts);
        
        Matrix matrix = new Matrix();
        
        
        int widthSize, heightSize;
        
        if (rotate == 90 || rotate == 270) {
            widthSize = (int)Math.ceil((float)opts.outWidth / (float)height);  
            heightSize = (int)Math.ceil((float)opts.outHeight / (float)width);
        } else {
            widthSize = (int)Math.ceil((float)opts.outWidth / (float)width);  
            heightSize = (int)Math.ceil((float)opts.outHeight / (float)height);
        }
        
        // The larger of the two ratios becomes inSampleSize; for example, a 4000x3000 source with
        // target 800x600 gives ceil(5.0) and ceil(5.0), so 5. When both ratios are 1 or less, the
        // image is decoded at full size.
        if (widthSize > 1 || heightSize > 1) {  
            if (widthSize > heightSize) {  
            	opts.inSampleSize = widthSize;
            } else {  
            	opts.inSampleSize = heightSize;
            }  
        }
      
        opts.inJustDecodeBounds = false;  
      
        Bitmap bm = BitmapFactory.decodeFile(mInputFile, opts);  
      
        // scale to fit
        
        float scaleHeight = (float)height / bm.getHeight();
	    // The decoded bitmap is then scaled to exactly width by height, ignoring its aspect ratio.
	    // Rotation is applied before scaling, so at 90 or 270 the factors are measured against the
	    // swapped sides.
	    float scaleWidth = (float)width/ bm.getWidth();
	    
	    if (rotate == 90 || rotate == 270) {
	        scaleHeight = (float)height / bm.getWidth();
	        scaleWidth = (float)width / bm.getHeight();
	    }
	    
	    matrix.postRotate(rotate);
	    matrix.postScale(scaleWidth,scaleHeight);

	    Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	    
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		newbm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality drops in steps of 10 from 100 until the output is no larger than size; for
		// example, with size 200000, 260000 bytes at 90 and 190000 at 80 stops at 80.
		while ( baos.toByteArray().length > size) {
			baos.reset();
			quality -= 10;
			newbm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}

		// Write errors are printed and not rethrown, so run still reports a null exception to the
		// callback.
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(mOutputFile);
			fileOutputStream.write(baos.toByteArray());
			fileOutputStream.flush();
			fileOutputStream.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (bm != null && !bm.isRecycled())
			bm.recycle();
		
		if (newbm != null && !newbm.isRecycled())
			newbm.recycle();
		
	}
	
//--------------------------------------------------------------------
	public void setParam(String inputFile, String outputFile,  
			 int width, int height, int size, TransCodeCallback callback) throws Exception {
		
		if (new File(inputFile).exists() == false)
			throw new IOException("input file does not exist");
		
		// A zero width or height, or a limit under 100 bytes, is rejected before any field is set.
		if (width == 0 || height == 0 || size < 100 )
			throw new IOException("bad params !");
		
        mInputFile = inputFile;
        mOutputFile = outputFile;

        mCallback = callback;
        
        this.width = width;
        this.height = height;
        this.size = size;
	}

}
