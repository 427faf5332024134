/*
 * Names the columns of the badges SQLite table, assembles its CREATE TABLE statement from those
 * names, and gives each column's zero-based position in that statement.
 */
package com.jalsarix.db;

import android.provider.BaseColumns;

public class MatDb_BadgesFields {

	// Badges
	public static final String TABLE_NAME = "badges";
	/**
	 * Reuses the platform's standard row id column name, which Android cursor adapters require.
	 */
	public static final String _ID = BaseColumns._ID;
	public static final String DATE = "date";
	public static final String DATEOFFSET = "dateoffset";
	public static final String JSON = "json";
	public static final String VERSION = "version";
	public static final String TYPE = "type";
	public static final String DELETED = "deleted";
	public static final String GOALHASH = "goalhash";
	public static final String PERIODHASH = "periodhash";
	public static final String UUID = "uuid";
	
	public static final String CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
					_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
					DATE + " INTEGER," +
					DATEOFFSET + " INTEGER," +
					JSON + " TEXT," +
					VERSION + " INTEGER," +
					TYPE + " INTEGER," +
					DELETED + " INTEGER," +
					GOALHASH + " TEXT," +
					PERIODHASH + " TEXT," +
					UUID + " TEXT" +
					" );";

	/**
	 * These indexes follow the column order of CREATE_TABLE, so they match only cursors over
	 * SELECT * on this table. Reordering either side means changing the other.
	 */
	public static final int _id = 0;
	public static final int date = 1;
	public static final int dateoffset = 2;
	public static final int json = 3;
	public static final int version = 4;
	public static final int type = 5;
	public static final int deleted = 6;
	public static final int goalhash = 7;
	public static final int periodhash = 8;
	public static final int uuid = 9;
}
