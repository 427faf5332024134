/*
 * Names the columns of the datapoints table, builds its CREATE TABLE statement, and gives each
 * column's zero-based cursor index.
 */
package com.jalsarix.db;

import android.provider.BaseColumns;

// Table DataPoints
public class MatDb_DatapointFields {
	public static final String TABLE_NAME = "datapoints";
	public static final String WORKOUTID = "workoutid";
	public static final String _ID = BaseColumns._ID;
	public static final String HEARTRATE = "heartrate";
	public static final String DURATION = "duration";
	public static final String DISTANCE = "distance";
	public static final String SEGMENT = "segment";

	/**
	 * DISTANCE is the only FLOAT column, and all the others are INTEGER.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + WORKOUTID + " INTEGER," + HEARTRATE + " INTEGER," + DURATION + " INTEGER," + DISTANCE + " FLOAT," + SEGMENT + " INTEGER" + ");";

	/**
	 * Positions follow the CREATE_TABLE column order, which holds for SELECT * cursors.
	 */
	public static final int _id = 0;
	public static final int workoutid = 1;
	public static final int heartrate = 2;
	public static final int duration = 3;
	public static final int distance = 4;
	public static final int segment = 5;

}
