/*
 * Produces a sequence of 100×100 thumbnail frames sampled from a video file at fixed time steps.
 * setFile must be called first: it checks that the path is an existing regular file, opens a
 * MediaMetadataRetriever on it and reads the duration in milliseconds. hasNext and next then move
 * mCurrTime from 0 in steps of mTimeSpan until it reaches the duration, and release frees the
 * retriever. For a 3500 ms video with the default 1000 ms step, frames come from 0, 1000, 2000 and
 * 3000 ms, four in all.
 */
package com.soltevio.myshare.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;

public class BaseVideoIconSequenceGenerator implements VideoIconSequenceGenerator {

    private long mDuration = 0;
    private long mTimeSpan = 1000;
    private long mCurrTime = 0;
    private File mFile;
    private MediaMetadataRetriever mMediaMetadataRetriever;

    @Override
    public void setFile(String file) throws IllegalArgumentException  {
        mFile = new File(file);
        if (!mFile.exists()) {
            throw new IllegalArgumentException();
        }
        if(!mFile.isFile() ) {
            throw new IllegalArgumentException();
        }
        try {
            mMediaMetadataRetriever = new MediaMetadataRetriever();
            mMediaMetadataRetriever.setDataSource(mFile.getAbsolutePath());
            mDuration = Long.parseLong(mMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    @Override
    public void setTimeSpan(long timeSpan) {
        mTimeSpan = timeSpan;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public boolean hasNext() {
        return mCurrTime < mDuration;
    }

    @Override
    public Bitmap next() {
        // Returns null when the sequence is exhausted or setFile never succeeded.
        Bitmap bitmap = null;
        if(mMediaMetadataRetriever != null && mCurrTime < mDuration) {
            // getFrameAtTime takes microseconds, so the millisecond position is multiplied by
            // 1000. OPTIONS_RECYCLE_INPUT recycles the full-size frame once it has been scaled.
            bitmap = ThumbnailUtils.extractThumbnail(mMediaMetadataRetriever.getFrameAtTime(mCurrTime * 1000),
                    100, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            mCurrTime += mTimeSpan;
        }
        return bitmap;
    }

    @Override
    public void release() {
        try {
            if(mMediaMetadataRetriever != null) {
                mMediaMetadataRetriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
