/*
 * Loads image and video entries from the device media store into a caller-supplied list of Asset
 * objects. The constructor binds the list and a Context. updateAssetList then reads a folder
 * filter from shared preferences, queries external files through the content resolver and rebuilds
 * the list in place. Because the list is the caller's own object, anyone holding it sees each
 * refresh. Both public methods synchronize on the manager, so getAssetList cannot return while a
 * refresh is running.
 */
package com.soltevio.myshare.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.List;

public class AssetManager {
    private List<Asset> mAssetList;
    private Context mContext;

    /**
     * A null for either argument fails here, so later methods use both fields without checks.
     */
    public AssetManager(List<Asset> assetList,Context context) throws NullPointerException {
        if ((assetList == null) || (context == null)) {
            throw new NullPointerException();
        }

        mAssetList = assetList;
        mContext = context;
    }

    public synchronized List<Asset> getAssetList() {
        return mAssetList;
    }

    /**
     * Returns null on success and an error message string when the query yields no cursor, so
     * callers must test for null rather than for an empty string.
     */
    public synchronized String updateAssetList() {
        final String[] assetsproject = new String[] { "_id",
                "_data",
                "media_type",
                "title",
                "_display_name",
                "datetaken",
                "latitude",
                "longitude",
                "duration",
                "_size",
                "orientation",
                "bucket_id",
                "bucket_display_name",
                "width",
                "height" };
        // The selection below is built from this stored text, so the preference must hold a
        // comma-separated list of single-quoted bucket names.
        SharedPreferences sp = mContext.getSharedPreferences("folderSpec", Context.MODE_PRIVATE);
        String strFolderList = sp.getString("folderList", "");
        // An empty or absent value is replaced with the default camera, DCIM and screenshot
        // folders in both letter cases. It is written back with commit, which blocks until saved,
        // so later calls read the stored list.
        if ("".equals(strFolderList)) {
            strFolderList = "'DCIM', 'dcim', 'Camera', 'camera', 'Screenshots', 'screenshots'";
            sp.edit().putString("folderList", strFolderList).commit();
        }
        // media_type 1 and 3 select images and videos. Ordering by date taken descending puts the
        // newest capture at index 0 of the list.
        Cursor cursor = mContext.getContentResolver()
                .query(MediaStore.Files.getContentUri("external"),
                        assetsproject,
                        "media_type in (1, 3) and bucket_display_name in (" + strFolderList + ")",
                        null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor != null) {
            final int nTotalCount = cursor.getCount();
            // The list is cleared only after a cursor exists, so a failed query leaves the
            // previous contents in place.
            mAssetList.clear();
            for (int i = 0; i < nTotalCount; i++) {
                cursor.moveToPosition(i);
                final Asset asset = new Asset();
                // Column indexes follow the projection order; for example, index 5 is datetaken,
                // read as a long. getColumnIndex is looked up again for every row.
                asset.id = cursor.getInt(cursor.getColumnIndex(assetsproject[0]));
                asset.data = cursor.getString(cursor.getColumnIndex(assetsproject[1]));
                asset.mediatype = cursor.getInt(cursor.getColumnIndex(assetsproject[2]));
                asset.title = cursor.getString(cursor.getColumnIndex(assetsproject[3]));
                asset.displayname = cursor.getString(cursor.getColumnIndex(assetsproject[4]));
                asset.datetaken = cursor.getLong(cursor.getColumnIndex(assetsproject[5]));
                asset.latitude = cursor.getDouble(cursor.getColumnIndex(assetsproject[6]));
                asset.longitude = cursor.getDouble(cursor.getColumnIndex(assetsproject[7]));
                asset.duration= cursor.getInt(cursor.getColumnIndex(assetsproject[8]));
                asset.size = cursor.getLong(cursor.getColumnIndex(assetsproject[9]));
                asset.orientation = cursor.getInt(cursor.getColumnIndex(assetsproject[10]));
                asset.bucketid = cursor.getString(cursor.getColumnIndex(assetsproject[11]));
                asset.bucketdisplayname = cursor.getString(cursor.getColumnIndex(assetsproject[12]));
                asset.width = cursor.getInt(cursor.getColumnIndex(assetsproject[13]));
                asset.height = cursor.getInt(cursor.getColumnIndex(assetsproject[14]));
                mAssetList.add(asset);
            }
            cursor.close();
        } else {
            return  "访问数据错误！";
        }
        return null;
    }
}
