/*
 * Provides one shared ImageLoader subclass instance configured for small thumbnails. It is built
 * lazily under double-checked locking. The context, options and configuration are kept in static
 * volatile fields alongside it.
 */
package com.soltevio.myshare.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.soltevio.myshare.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SmallImageLoader extends ImageLoader {
	private static volatile SmallImageLoader mInstance = null;
	private static volatile Context mContext;
	private static volatile ImageLoaderConfiguration mImageLoaderConfiguration;
	private static volatile DisplayImageOptions mDisplayImageOptions;


	/**
	 * 获取实例
	 * 
	 * @return
	 */
	public static SmallImageLoader getInstance(Context context) {
		// The unlocked check avoids synchronizing once the instance exists. The second check
		// inside the lock stops two racing threads from both building one.
		if (mInstance == null) {
			synchronized (SmallImageLoader.class) {
				if (mInstance == null) {
					SmallImageLoader instance = new SmallImageLoader();
					mContext = context.getApplicationContext();
					
					// Every state shows ic_cdv_empty. Images are cached in memory and on disk, and
					// EXIF orientation is honored. RGB_565 uses 2 bytes per pixel instead of 4.
					mDisplayImageOptions = new DisplayImageOptions.Builder()
					        .showImageOnLoading(R.drawable.ic_cdv_empty)
							.showImageForEmptyUri(R.drawable.ic_cdv_empty)
							.showImageOnFail(R.drawable.ic_cdv_empty)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.considerExifParams(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.build();
					
				    // Memory-cached decodes are limited to 150x150 and only one size per image is
				    // kept in memory. Disk copies are also resized to 150x150, with no
				    // post-processor.
				    mImageLoaderConfiguration = new ImageLoaderConfiguration
							.Builder(mContext)
							.denyCacheImageMultipleSizesInMemory()
							.memoryCacheExtraOptions(150, 150)
							.diskCacheExtraOptions(150, 150, null)
							.defaultDisplayImageOptions(mDisplayImageOptions)
							.build();
					
					instance.init(mImageLoaderConfiguration);
					// published only once configured, so the unlocked first check never sees a bare loader
					mInstance = instance;
				}
			}
		}

		return mInstance;
	}
}
