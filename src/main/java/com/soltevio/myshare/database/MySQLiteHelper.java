/*
 * Defines the upload database's four tables: PreUpload for files awaiting lookup, compression or
 * transcoding; uploadfiles for files being sent; tasks for groups of uploads with account data and
 * progress; and downloadicons keyed by link id. onCreate creates all four tables. Any version
 * change drops all four and recreates them, so queued uploads and tasks are lost. The services
 * query these tables by column name, so renaming a column here means changing those queries as
 * well.
 */
package com.soltevio.myshare.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper{
	/**
	 * Any change to this number runs onUpgrade on existing installs, which wipes all four tables.
	 */
	private static final int VERSION = 31;
	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, VERSION);
	}
	
	/**
	 * In SQLite only a column typed exactly INTEGER PRIMARY KEY becomes the rowid, so id here is a
	 * separate column and the services address rows through the implicit rowid.
	 * ImageCompressService selects rows with complete=0, mediatype=0, bUpDateExist=1 and bExist=0.
	 * MyShareService selects rows with bUpDateExist=0.
	 */
	private static final String  CREATE_TABLE_COMPRE = 
								"create table PreUpload("+
								"id int auto_increment primary key, "+
								"SRCURL varchar(255),"+
								"DSTURL varchar(255), "+
								"complete tinyint(1), "+
								"mediatype tinyint(1), "+ 
								"width int, "+ 
								"height int, "+ 
								"bitrate long,"+  
								"filelength int,"+   
								"TaskID varchar(255), "+
								"ExpandKey varchar(255),"+ 
								"assetID varchar(255), "+
								"ThumbExpandKey varchar(255) , "+
								"bExist vtinyint(1),"+
								"bIcon tinyint(1),"+
								"description varchar(255),"+
								"fillid varchar(255),"+
								"title varchar(255),"+
								"mobid text,"+
								"clouduri text , "+
								"cloudfilename text,"+
								"thumbassetid varchar(255),"+
								"thumbname text,"+
								"thumbClouduri text,"+
							    "thumbsize integer,"+	
							    "bUpDateExist vtinyint(1)"+	
								")";
	/**
	 * MyShareService reads this table only to count its rows; any row makes it start the upload
	 * service when the network check passes.
	 */
	private static final String CREATE_TABLE_UPLOADFILES = "create table uploadfiles("+
								"_id integer primary key,"+
								"path text not null,"+
							    "filelength integer,"+
							    "uploadedsize integer,"+
							    "uploadid varchar(255),"+
							    "assetid varchar(255),"+
							    "expandkey varchar(255),"+
							    "thumbexpandkey varchar(255),"+
							    "needdelfile tinyint(1),"+
							    "uploadpartsize integer,"+
							    "MD5s varchar(255),"+
							    "taskid varchar(255),"+
							    "bExist tinyint(1),"+
								"bIcon tinyint(1),"+
								"bCallbackFailed tinyint(1),"+
								"description varchar(255),"+
								"fillid varchar(255),"+
								"title varchar(255),"+
								"width integer,"+
								"height integer,"+
								"bitrate integer,"+
								"mobid text,"+
								"clouduri text,"+
								"cloudfilename text,"+
								"thumbassetid varchar(255),"+
								"thumbname text,"+
								"thumbClouduri text,"+
								"thumbsize integer"+
								")";
	
	/**
	 * taskid is the key, so inserting a second row with the same taskid violates the primary key
	 * and fails.
	 */
	private static final String CREATE_TABLE_TASKS = "create table tasks("+
								"taskid varchar(255) primary key not null,"+
								"filecount integer not null,"+
								"username  varchar(255) not null,"+
								"accesstoken text not null,"+
								"uploadedfilecount integer not null,"+
								"uploadprogress integer, "+
								"iconnpath text ,"+
								"bshare tinyint(1),"+
								"isuploading tinyint(1),"+
								"title varchar(255),"+
								"templateid varchar(255),"+
								"description varchar(255),"+
								"thumbassetid varchar(255),"+
								"assetsjson varchar(255),"+
								"isfinished tinyint(1)"+
								")";
	/**
	 * linkid is both UNIQUE and the primary key, so each link id holds at most one row.
	 */
	private static final String CREATE_TABLE_DOWNLOADICONS = "create table downloadicons("+
								"linkid varchar(255) UNIQUE primary key not null,"+
								"assetid varchar(255) ,"+
								"username  varchar(255) not null,"+
								"accesstoken text not null,"+
								"iconurl text ,"+
								"bIconCorrect tinyint(1)"+
								")";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_COMPRE);
		db.execSQL(CREATE_TABLE_UPLOADFILES);
		db.execSQL(CREATE_TABLE_TASKS);
		db.execSQL(CREATE_TABLE_DOWNLOADICONS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the upgrade succeed even when an older version lacked one of these
		// tables.
		db.execSQL("DROP TABLE IF EXISTS PreUpload");
		db.execSQL("DROP TABLE IF EXISTS uploadfiles");
		db.execSQL("DROP TABLE IF EXISTS tasks");
		db.execSQL("DROP TABLE IF EXISTS downloadicons");
		onCreate(db);
	}
}
