/*
 * Package-private contract for a transcoder: setParam, which may throw, gives the paths, target
 * size, bitrate and callback, and the other methods control the job and report progress.
 */
package com.soltevio.myshare.transcode;

import android.content.Context;

interface TransCoderInstance {

    void setParam(Context context, String fileInputPath, String fileOutputPath, int targetWidth,int targetHeight,
                  int targetBitrate, TransCodeCallback transCodeCallback) throws Exception;

    void pause();

    void resume();

    void stop();

    int getProgress();
}
