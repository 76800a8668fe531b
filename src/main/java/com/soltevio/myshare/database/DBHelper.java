/*
 * Keeps an image catalogue in SQLite: an images table holding each file's path, capture time and
 * coordinates, a tags table holding names, and an image_tag table that pairs image ids with tag
 * ids. A new database gets all three tables; on any version change all three are dropped and
 * rebuilt empty.
 */
package com.soltevio.myshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper{
	/**
	 * Raising this number makes the open helper call onUpgrade on existing databases, which
	 * discards every stored row.
	 */
	private static final int DATABASE_VERSION = 6;

	public DBHelper(Context context, String name) {
		super(context, name,null,DATABASE_VERSION);
	}

	private static final String CREATE_TABLE_IMAGES="create table images("+
														"_id integer primary key,"+
														"_data text not null,"+
														"datetaken integer,"+
														"latitude double,"+
														"longitude double"+
														")";
	private static final String CREATE_TABLE_TAGS = "create table tags("+
														"_id integer primary key,"+
														"name text not null"+
														")";
	/**
	 * No foreign keys or uniqueness are declared, so the same image and tag pair can be stored
	 * more than once.
	 */
	private static final String CREATE_TABLE_IMAGE_TAG="create table image_tag("+
														"_id integer primary key,"+
														"image_id integer not null,"+
														"tag_id integer not null"+
														")";
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(CREATE_TABLE_IMAGES);
		db.execSQL(CREATE_TABLE_TAGS);
		db.execSQL(CREATE_TABLE_IMAGE_TAG);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS images");
		db.execSQL("DROP TABLE IF EXISTS tags");
		db.execSQL("DROP TABLE IF EXISTS image_tag");
		onCreate(db);
	}
}
