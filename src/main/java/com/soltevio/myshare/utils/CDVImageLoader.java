/*
 * Loads thumbnail bitmaps for assets at a given time offset into image views and caches each
 * generated thumbnail as a file. getInstance lazily creates the singleton and stores the
 * application context, which getCacheFile needs to find Universal Image Loader's cache directory.
 * displayImage checks the cache file first and decodes it directly. On a miss it shows a
 * placeholder and runs BitmapWorkerTask, which builds the bitmap with Utils.createIconFile off the
 * main thread, writes it to the same cache file, and sets it on the view if the view still exists.
 */
package com.soltevio.myshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class CDVImageLoader {

    private volatile static Context mContext = null;
    private volatile static CDVImageLoader mInstance = null;

    public static CDVImageLoader getInstance(Context context) {
        if(mInstance == null) {
            synchronized (BigImageLoader.class) {
                if(mInstance == null) {
                    mInstance = new CDVImageLoader();
                    mContext = context.getApplicationContext();

                }
            }
        }
        return mInstance;
    }

    public void displayImage(Asset asset, ImageView imageView, long msec) {
        // The cache key is the asset's data string with the offset appended. For example, "/v.mp4"
        // and 2000 give "/v.mp42000", which getCacheFile hashes into a file name.
        File file = getCacheFile(asset.getData() + msec);
        if(file.exists()) {
            // A cache hit is decoded on the calling thread through Utils.getBitmap with 300 and
            // 300 as its size arguments.
            imageView.setImageBitmap(Utils.getBitmap(file.getAbsolutePath(), 300, 300));
            return;
        }
        BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView, msec);
        bitmapWorkerTask.execute(asset);
    }

    public File getCacheFile(String videoUri) {
        // HashCodeFileNameGenerator turns the key into a file name, and the file sits in the
        // library's cache directory for mContext.
        String name = new HashCodeFileNameGenerator().generate(videoUri);
        File file = StorageUtils.getCacheDirectory(mContext);
        return new File(file, name);
    }

    private class BitmapWorkerTask extends AsyncTask<Asset, Void, Bitmap> {

        /**
         * A weak reference, so a running task does not keep a discarded ImageView alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Asset data = null;
        private long msec = 0;

        public BitmapWorkerTask(ImageView imageView, long msec) {
            imageView.setImageResource(R.drawable.ic_cdv_empty);
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.msec = msec;
        }

        @Override
        protected Bitmap doInBackground(Asset... params) {
            data = params[0];
            Bitmap tempBitmap = Utils.createIconFile(data, mContext, msec);
            if(tempBitmap != null) {
                // Saved under the same key displayImage checks, so the next request for this asset
                // and offset is a cache hit.
                File file = getCacheFile(data.getData() + msec);
                Utils.saveBitmap(file.getAbsolutePath(), tempBitmap);
            }
            return tempBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the placeholder set in the constructor in place.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
