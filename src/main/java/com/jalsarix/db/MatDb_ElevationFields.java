/*
 * Names the columns of the elevation table, builds its CREATE TABLE statement, and gives each
 * column's zero-based cursor index.
 */
package com.jalsarix.db;

import android.provider.BaseColumns;

public class MatDb_ElevationFields {
    // Elevation
    public static final String TABLE_NAME = "elevation";
    public static final String _ID = BaseColumns._ID;
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String DATE = "date";
    public static final String VERSION = "version";
    public static final String TILE = "tile";

    /**
     * TILE is stored as a BLOB in the last column, so raw bytes are read at index 5.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            NAME + " TEXT," +
            STATUS + " INTEGER," +
            DATE + " INTEGER," +
            VERSION + " INTEGER," +
            TILE + " BLOB);";


    /**
     * Positions follow the CREATE_TABLE column order and hold only for SELECT * cursors.
     */
    public static final int _id = 0;
    public static final int name = 1;
    public static final int status = 2;
    public static final int date = 3;
    public static final int version = 4;
    public static final int tile = 5;

}
