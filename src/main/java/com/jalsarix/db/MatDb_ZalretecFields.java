/*
 * Names the columns of the zalretec table, builds its CREATE TABLE statement, and gives each
 * column's zero-based cursor index. The order of the name constants differs from the order of the
 * table's columns, and the cursor indexes follow the table.
 */
package com.jalsarix.db;

import android.provider.BaseColumns;

// Table Zalretec
public class MatDb_ZalretecFields {
	public static final String TABLE_NAME = "zalretec";
	public static final String _ID = BaseColumns._ID;
	public static final String DATE = "date";
	public static final String CATEGORY = "category";
	public static final String WEIGHT = "weight";
	public static final String WAIST = "waist";
	public static final String NECK = "neck";
	public static final String HIP = "hip";
	public static final String HEIGHT = "height";
	public static final String THIGH = "thigh";
	public static final String BICEPS = "biceps";
	public static final String ADIPOSE = "adipose";
	public static final String AGE = "age";
	public static final String BMI = "bmi";
	public static final String GENDER = "gender";
	public static final String DIASTOLIC = "diastolic";
	public static final String SYSTOLIC = "systolic";
	public static final String HEARTRATE = "heartrate";
	public static final String SO2 = "so2";
	public static final String PROVIDER = "provider";
	public static final String PROVIDERID = "providerid";
	public static final String LASTUPDATEDATE = "lastupdatedate";
	public static final String VERSION = "version";
	public static final String DELETED = "deleted";
	public static final String APPVERSIONCODE = "appversioncode";
	public static final String INSYNC = "insync";

	/**
	 * Column order here is the order that counts for cursors. WEIGHT sits after HEIGHT at position
	 * 7, even though it is declared right after CATEGORY among the names. Most measurements are
	 * REAL, while AGE, GENDER, HEARTRATE and the bookkeeping columns are INTEGER, and PROVIDER is
	 * TEXT.
	 */
	public static final String CREATE_TABLE = 
				"CREATE TABLE " + TABLE_NAME + " (" +
						_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
						DATE + " INTEGER," +
						CATEGORY + " INTEGER," +
						WAIST + " REAL," +
						NECK + " REAL,"+
						HIP + " REAL,"+
						HEIGHT + " REAL," +
						WEIGHT + " REAL," +
						THIGH + " REAL," +
						BICEPS + " REAL," +
						ADIPOSE + " REAL," +
						AGE + " INTEGER," +
						BMI + " REAL," +
						GENDER + " INTEGER," +
						DIASTOLIC + " REAL," +
						SYSTOLIC + " REAL," +
						HEARTRATE + " INTEGER," +
			            SO2 + " REAL," +
						PROVIDER + " TEXT," +
						PROVIDERID + " INTEGER," +
						LASTUPDATEDATE + " INTEGER," +
						VERSION + " INTEGER," +
						DELETED + " INTEGER," +
						APPVERSIONCODE + " INTEGER," +
						INSYNC + " INTEGER" +	
							");";

	/**
	 * Each index equals the column's position in CREATE_TABLE. For example, waist is 3 because it
	 * follows _id, date and category. Adding or moving a column there means renumbering every
	 * index after it.
	 */
	public static final int _id = 0;
	public static final int date = 1;
	public static final int category = 2;
	public static final int waist = 3;
	public static final int neck = 4;
	public static final int hip = 5;
	public static final int height = 6;
	/**
	 * 7, not 2, because the table puts weight after height.
	 */
	public static final int weight = 7;
	public static final int thigh = 8;
	public static final int biceps = 9;
	public static final int adipose = 10;
	public static final int age = 11;
	public static final int bmi = 12;
	public static final int gender = 13;
	public static final int diastolic = 14;
	public static final int systolic = 15;
	public static final int heartrate = 16;
	public static final int so2 = 17;
	/**
	 * PROVIDER is read as text and PROVIDERID as an integer.
	 */
	public static final int provider = 18;
	public static final int providerid = 19;
	public static final int lastupdatedate = 20;
	/**
	 * The last four columns close the row, at positions 21 to 24.
	 */
	public static final int version = 21;
	public static final int deleted = 22;
	public static final int appversioncode = 23;
	public static final int insync = 24;
}
