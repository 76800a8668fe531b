/*
 * Per-bucket summary filled by DataProvider.updateFolders, with image and video counts and a
 * checked flag that start at zero and false.
 */
package com.soltevio.myshare.database;

public class Folder {
    public String mFolderId;
    public String mFolderName;
    public int mImageCount = 0;
    public int mVideoCount = 0;
    public boolean mIsChecked = false;
}
