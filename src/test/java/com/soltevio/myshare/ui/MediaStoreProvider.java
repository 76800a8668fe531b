/*
 * A ContentProvider backed by an in-memory SQLite database, standing in for the media provider in
 * tests. Every uri maps to the single "files" table and is otherwise ignored; insert widens the
 * table whenever a row brings a key it has not seen.
 */
package com.soltevio.myshare.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Test stand-in for the device's MediaStore ("media" authority): every Files/Images/Video/Audio
 * uri reads and writes one SQLite table "files"; a column is added the first time a row carries it.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase mDb;
	/**
	 * Keys already added as columns; Set.add returns true only for a new key, which triggers the
	 * ALTER.
	 */
	private Set<String> mColumns = new HashSet<String>();

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("create table files (_id integer primary key autoincrement)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		for (String key : values.keySet())
			if (mColumns.add(key))
				mDb.execSQL("alter table files add column " + key);
		// The new row id is appended to the uri the caller gave, e.g. id 3 on a files uri gives
		// that uri with /3 added.
		return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is not used: Files, Images, Video and Audio queries all read the same rows.
		return mDb.query("files", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("files", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("files", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
