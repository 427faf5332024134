/*
 * Names the columns of the goal table, builds its CREATE TABLE statement, and gives each column's
 * zero-based cursor index. storeDefaultGoals uses these names to make sure one blank goal row
 * exists, inserting it only when no row carries its fixed uuid.
 */
package com.jalsarix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.jalsarix.global.R;
import com.mivatec.global_utils.Swatch;

// Table Goal
public class MatDb_GoalFields {
	public static final String TABLE_NAME = "goal";
	public static final String _ID = BaseColumns._ID;
	public static final String UUID = "uuid";
	public static final String XML = "xml";
	public static final String TITLE = "title";
	public static final String TYPE = "type";
	public static final String IMAGE = "image";
	public static final String INSTDATE = "instdate";
	public static final String GOAL = "goal";
	public static final String VERSION = "version";
	public static final String DELETED = "deleted";
	public static final String SYNCUUID = "syncuuid";
	public static final String APPVERSIONCODE = "appversioncode";
	public static final String INSYNC = "insync";

	/**
	 * UUID is declared INTEGER while SYNCUUID is TEXT. IMAGE and GOAL hold raw bytes as BLOBs.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " " +
			"(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			UUID + " INTEGER," +
			XML + " TEXT," +
			TITLE + " TEXT," +
			IMAGE + " BLOB," +
			TYPE + " INTEGER," +
			INSTDATE + " INTEGER," +
			GOAL + " BLOB," +
			VERSION + " INTEGER," +
			DELETED + " INTEGER," +
			SYNCUUID + " TEXT," +
			APPVERSIONCODE + " INTEGER," +
			INSYNC + " INTEGER" +
			");";

	/**
	 * Positions follow the CREATE_TABLE column order, which is also the order of the name
	 * constants.
	 */
	public static final int _id = 0;
	public static final int uuid = 1;
	public static final int xml = 2;
	public static final int title = 3;
	public static final int image = 4;
	public static final int type = 5;
	public static final int instdate = 6;
	public static final int goal = 7;
	public static final int version = 8;
	public static final int deleted = 9;
	public static final int syncuuid = 10;
	public static final int appversioncode = 11;
	public static final int insync = 12;

	/**
	 * Checks for the blank goal before inserting, so repeated calls add no duplicate row. The
	 * caller supplies an open, writable database.
	 */
	public static void storeDefaultGoals(Context mContext, SQLiteDatabase db) {
		final long BLANKGOALUUID = 139920098100000000L;

		long localgoaluuid = BLANKGOALUUID;

		// Insert (blank) goal if not available
		ContentValues initialValues;
		// The uuid is a long concatenated straight into the SQL, so no selection arguments are
		// needed.
		final String dbquery1 = "Select * FROM " + MatDb_GoalFields.TABLE_NAME + " WHERE " + MatDb_GoalFields.UUID + "=" + localgoaluuid;
		Cursor cgoal = db.rawQuery(dbquery1, new String[0]);
		if (cgoal.getCount() == 0) {
			initialValues = new ContentValues();
			// Columns not set here (image, goal, version, deleted, syncuuid, appversioncode,
			// insync) are left NULL by the insert.
			initialValues.put(MatDb_GoalFields.UUID, localgoaluuid);
			initialValues.put(MatDb_GoalFields.XML, "");
			// The title comes from the None string resource.
			initialValues.put(MatDb_GoalFields.TITLE, mContext.getString(R.string.None));
			initialValues.put(MatDb_GoalFields.TYPE, 0);
			// The install date is taken from Swatch.getInstance().currentTimeMillis().
			initialValues.put(MatDb_GoalFields.INSTDATE, Swatch.getInstance().currentTimeMillis());
			db.insert(MatDb_GoalFields.TABLE_NAME, null, initialValues);
		}
		// Closed whether or not a row was inserted.
		cgoal.close();
	}
}
