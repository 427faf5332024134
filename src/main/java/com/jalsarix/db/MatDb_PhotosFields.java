/*
 * Holds the schema of the photos table: its column names, their zero-based positions from _id at 0
 * to timestamp at 10, and the CREATE TABLE text built from those names. A new column must go at
 * the same place in the name list, the position list and the statement, since inserting one
 * mid-list shifts every later position.
 */
package com.jalsarix.db;

public class MatDb_PhotosFields {

    public final static String TABLE_NAME = "photos";

    public final static String _ID = "_id";
    public final static String WORKOUTID = "workoutid";
    public final static String LAT = "lat";
    public final static String LON = "lon";
    public final static String ALTITUDE = "altitude";
    public final static String DURATION = "duration";
    public final static String DISTANCE = "distance";
    public final static String SEGMENT = "segment";
    public final static String FILENAME = "filename";
    public final static String VALID = "valid";
    public final static String TIMESTAMP = "timestamp";

    public final static int _id = 0;
    public final static int workoutid = 1;
    public final static int lat = 2;
    public final static int lon = 3;
    public final static int altitude = 4;
    public final static int duration = 5;
    public final static int distance = 6;
    public final static int segment = 7;
    public final static int filename = 8;
    public final static int valid = 9;
    public final static int timestamp = 10;

    /**
     * Unlike the marker and waypoint tables, LAT and LON are FLOAT here; FILENAME is the only TEXT
     * column, and _id comes from AUTOINCREMENT.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    WORKOUTID + " INTEGER," +
                    LAT + " FLOAT," +
                    LON + " FLOAT," +
                    ALTITUDE + " FLOAT," +
                    DURATION + " INTEGER," +
                    DISTANCE + " FLOAT," +
                    SEGMENT + " INTEGER," +
                    FILENAME + " TEXT," +
                    VALID + " INTEGER," +
                    TIMESTAMP + " INTEGER" +
                    ");";

}
