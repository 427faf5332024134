/*
 * Names the columns of the table called "weight", builds its CREATE TABLE statement, and gives
 * each column's zero-based cursor index.
 */
package com.jalsarix.db;

import android.provider.BaseColumns;

// Table Health
public class MatDb_HealthFields {
	public static final String TABLE_NAME = "weight";
	public static final String _ID = BaseColumns._ID;
	public static final String DATE = "date";
	public static final String WEIGHT = "weight";
	public static final String DIASTOLIC = "diastolic";
	public static final String SYSTOLIC = "systolic";
	public static final String HEARTRATE = "heartrate";

	/**
	 * All value columns are INTEGER, so any fractional weight written here is stored by SQLite's
	 * INTEGER affinity rules.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " " +
			"(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			DATE + " INTEGER," +
			WEIGHT + " INTEGER," +
			DIASTOLIC + " INTEGER," +
			SYSTOLIC + " INTEGER," +
			HEARTRATE + " INTEGER" +
			");";

	/**
	 * Positions follow the CREATE_TABLE column order and hold for SELECT * cursors.
	 */
	public static final int _id = 0;
	public static final int date = 1;
	public static final int weight = 2;
	public static final int diastolic = 3;
	public static final int systolic = 4;
	public static final int heartrate = 5;
}
