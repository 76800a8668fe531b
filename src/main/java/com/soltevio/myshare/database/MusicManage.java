package com.soltevio.myshare.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.workflow.AssetBean;

import java.util.ArrayList;

/**
 * Keeps the caller-supplied list and refills it in place from the MediaStore files table, so
 * holders of the list see each refresh.
 */
public class MusicManage {

	private static final String TAG = "MusicProvider";

	private ArrayList<Asset> mAssets = null;

	private Context mContext = null;

	public static MusicManage musicManager = null;

	/**
	 * The list is required. The context may be null, in which case refreshes do nothing and the
	 * list keeps its contents.
	 */
	public MusicManage(ArrayList<Asset> mMusicList, Context context) {
		if (mMusicList == null) {
			throw new NullPointerException();
		}
		this.mContext = context;
		this.mAssets = mMusicList;
	}

	/**
	 * Re-queries on every call and returns the same list object the constructor received, cleared
	 * and rebuilt.
	 */
	public synchronized ArrayList<Asset> getAssetList() {
		updateMusicAssets();
		return mAssets;
	}
	/**
	 * Holds the object lock for the whole refresh so two refreshes cannot interleave clear() and
	 * add() on the shared list.
	 */
	private synchronized void updateMusicAssets() {

		CDVLog.d(TAG, "updateAssets");

		if (mContext == null || mAssets == null)
			return;

		// define the projection, this makes the query more efficient
		String[] projection = new String[] { MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.DATE_TAKEN,
				MediaStore.Video.Media.LATITUDE,
				MediaStore.Video.Media.LONGITUDE,
				MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.ORIENTATION,
				MediaStore.Video.Media.BUCKET_ID,
				MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT };

		// folder spec: store the default folder list on first use
		SharedPreferences mPref = mContext.getSharedPreferences("folderSpec",
				Context.MODE_PRIVATE);
		String mFolderList = mPref.getString("folderList", "");
		// An empty stored value counts as unset: the default list is written back with commit(),
		// so only the first use stores it.
		if ("".equals(mFolderList)) {
			mFolderList = "'DCIM', 'dcim', 'Camera', 'camera', 'Screenshots', 'screenshots'";
			mPref.edit().putString("folderList", mFolderList).commit();
		}

		// query the table for the audio assets
		Cursor cursor = mContext.getContentResolver().query(
				MediaStore.Files.getContentUri("external"), projection,
				MediaStore.Files.FileColumns.MEDIA_TYPE + " in ("
						+ MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + ")",
				null, MediaStore.Files.FileColumns.DATE_TAKEN + " DESC");

		// check whether we received any records
		if (cursor != null) {
			// read the record count
			int nCount = cursor.getCount();

			// now let's clear the asset list
			mAssets.clear();

			// Reached only when the query returned a cursor. A null cursor leaves the previous
			// list untouched; otherwise the list starts empty and is rebuilt.
			for (int i = 0; i < nCount; i++) {
				// move to the next position in the cursor
				cursor.moveToPosition(i);
				Asset assetOld = new Asset();
				// get the audio id
				assetOld.id = cursor.getInt(cursor
						.getColumnIndex(projection[0]));

				// get the audio path
				assetOld.data = cursor.getString(cursor
						.getColumnIndex(projection[1]));
				// The suffix is the text after the last dot, e.g. "a/b/song.MP3" gives "MP3",
				// which passes the case-insensitive check. With no dot, lastIndexOf gives -1 and
				// the whole path is tested.
				String suffix = assetOld.data.substring(assetOld.data
						.lastIndexOf(".") + 1);
				// only mp3 and m4a files are kept
				if (!(suffix.equalsIgnoreCase("mp3") || suffix
						.equalsIgnoreCase("m4a"))) {
					// Rows with other suffixes are skipped before any more columns are read, so
					// they never reach the list.
					continue;
				}

				// get the audio media type
				assetOld.mediatype = cursor.getInt(cursor
						.getColumnIndex(projection[2]));

				// get the audio title
				assetOld.title = cursor.getString(cursor
						.getColumnIndex(projection[3]));

				// get the audio display name
				assetOld.displayname = cursor.getString(cursor
						.getColumnIndex(projection[4]));

				// get the audio date taken
				assetOld.datetaken = cursor.getLong(cursor
						.getColumnIndex(projection[5]));

				// get the audio latitude
				assetOld.latitude = cursor.getDouble(cursor
						.getColumnIndex(projection[6]));

				// get the audio longitude
				assetOld.longitude = cursor.getDouble(cursor
						.getColumnIndex(projection[7]));

				// get the audio duration
				assetOld.duration = cursor.getInt(cursor
						.getColumnIndex(projection[8]));

				// get the audio size
				assetOld.size = cursor.getLong(cursor
						.getColumnIndex(projection[9]));

				// get the audio orientation
				assetOld.orientation = cursor.getInt(cursor
						.getColumnIndex(projection[10]));

				// get the audio bucket id
				assetOld.bucketid = cursor.getString(cursor
						.getColumnIndex(projection[11]));

				// get the audio bucket display name
				assetOld.bucketdisplayname = cursor.getString(cursor
						.getColumnIndex(projection[12]));

				assetOld.width = cursor.getInt(cursor
						.getColumnIndex(projection[13]));

				assetOld.height = cursor.getInt(cursor
						.getColumnIndex(projection[14]));

				AssetBean asset = new AssetBean();
				// get the asset id
				asset.setId(cursor.getInt(cursor.getColumnIndex(projection[0])));

				// get the asset path
				asset.setData(cursor.getString(cursor
						.getColumnIndex(projection[1])));

				// get the asset media type
				asset.setMediaType(cursor.getInt(cursor
						.getColumnIndex(projection[2])));

				// get the asset title
				asset.setTitle(cursor.getString(cursor
						.getColumnIndex(projection[3])));

				// get the asset display name
				asset.setDisplayName(cursor.getString(cursor
						.getColumnIndex(projection[4])));

				// get the asset date taken
				asset.setDatetaken(cursor.getLong(cursor
						.getColumnIndex(projection[5])));

				// get the asset latitude
				asset.setLatitude(cursor.getDouble(cursor
						.getColumnIndex(projection[6])));

				// get the asset longitude
				asset.setLongitude(cursor.getDouble(cursor
						.getColumnIndex(projection[7])));

				// get the asset duration
				asset.setDuration(cursor.getInt(cursor
						.getColumnIndex(projection[8])));

				// get the asset size
				asset.setSize(cursor.getLong(cursor
						.getColumnIndex(projection[9])));

				// get the asset orientation
				asset.setOrientation(cursor.getInt(cursor
						.getColumnIndex(projection[10])));

				// get the asset bucket id
				asset.setBucketID(cursor.getString(cursor
						.getColumnIndex(projection[11])));

				// get the asset bucket display name
				asset.setBucketDisplayName(cursor.getString(cursor
						.getColumnIndex(projection[12])));

				asset.setWidth(cursor.getInt(cursor
						.getColumnIndex(projection[13])));

				asset.setHeight(cursor.getInt(cursor
						.getColumnIndex(projection[14])));

				// Only the Asset record is added to the list.
				mAssets.add(assetOld);
			}
			// close the cursor
			cursor.close();
		}
	}

}
