/*
 * Lazily created, process-wide ImageLoader from Universal Image Loader, configured once for large
 * images. getInstance uses double-checked locking on the class. The first caller builds the
 * display options and the loader configuration from the application context, initializes a new
 * instance, and then publishes it to the volatile field. Later calls return that same instance and
 * ignore their context argument.
 */
package com.soltevio.myshare.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.soltevio.myshare.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BigImageLoader extends ImageLoader{

    private volatile static Context mContext = null;
    private volatile static BigImageLoader mInstance = null;

    private volatile static ImageLoaderConfiguration mImageLoaderConfiguration = null;
    private volatile static DisplayImageOptions mDisplayImageOptions = null;

    public static BigImageLoader getInstance(Context context) {
        if(mInstance == null) {
            synchronized (BigImageLoader.class) {
                if(mInstance == null) {
                    BigImageLoader instance = new BigImageLoader();
                    mContext = context.getApplicationContext();

                    // The same placeholder drawable is shown while loading, for an empty URI and
                    // on failure. Images are cached in memory and on disk and turned according to
                    // EXIF data. RGB_565 uses 2 bytes per pixel instead of 4.
                    mDisplayImageOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ic_cdv_empty)
                            .showImageForEmptyUri(R.drawable.ic_cdv_empty)
                            .showImageOnFail(R.drawable.ic_cdv_empty)
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();

                    // Memory keeps one size per image, and images are decoded to at most 640×640
                    // for the memory cache. Disk-cached copies are also reduced to 640×640, with
                    // no extra processor (the null). Disk file names are MD5 hashes of the image
                    // URI.
                    mImageLoaderConfiguration = new ImageLoaderConfiguration.Builder(mContext)
                            .denyCacheImageMultipleSizesInMemory()
                            .memoryCacheExtraOptions(640, 640)
                            .diskCacheExtraOptions(640, 640, null)
                            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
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
