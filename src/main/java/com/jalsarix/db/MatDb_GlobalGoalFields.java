/*
 * Names the columns of the globalgoal table, builds its CREATE TABLE statement, and gives each
 * column's zero-based cursor index.
 */
package com.jalsarix.db;

import android.provider.BaseColumns;

public class MatDb_GlobalGoalFields {
	public static final String TABLE_NAME = "globalgoal";
	public static final String _ID = BaseColumns._ID;
	public static final String POSITION = "position";
	public static final String JSON = "json";
	public static final String VERSION = "version";
	public static final String TYPE = "type";
	public static final String DELETED = "deleted";
	public static final String REACHED = "reached";

	/**
	 * JSON holds text, and the other non-key columns are INTEGER.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " " +
			"(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			POSITION + " INTEGER," +
			JSON + " TEXT," +
			VERSION + " INTEGER," +
			TYPE + " INTEGER," +
			DELETED + " INTEGER," +
			REACHED + " INTEGER" +
			");";

	/**
	 * Positions follow the CREATE_TABLE column order, so they match SELECT * cursors on this
	 * table.
	 */
	public static final int _id = 0;
	public static final int position = 1;
	public static final int json = 2;
	public static final int version = 3;
	public static final int type = 4;
	public static final int deleted = 5;
	public static final int reached = 6;
}
