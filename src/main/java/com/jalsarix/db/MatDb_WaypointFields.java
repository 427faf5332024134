/*
 * Schema constants for the waypoints table: sixteen column names, their zero-based positions in
 * declaration order from _id at 0 to gpsaltitude at 15, and the CREATE TABLE statement built from
 * the names. Reading by position depends on the cursor projecting all columns in that order, so a
 * column added mid-list shifts every later index, for example moving gpstime off 13.
 */
package com.jalsarix.db;

public class MatDb_WaypointFields {

    public final static String TABLE_NAME = "waypoints";

    public final static String _ID = "_id";
    public final static String WORKOUTID = "workoutid";
    public final static String LAT = "lat";
    public final static String LON = "lon";
    public final static String ALTITUDE = "altitude";
    public final static String WEBALTITUDE = "webaltitude";
    public final static String DURATION = "duration";
    public final static String DISTANCE = "distance";
    public final static String SEGMENT = "segment";
    public final static String SPEED = "speed";
    public final static String TYPENUMBER = "typenumber";
    public final static String ACCURACY = "accuracy";
    public final static String BEARING = "bearing";
    public final static String GPSTIME = "gpstime";
    public final static String HASWEBALTITUDE = "haswebaltitude";
    public final static String GPSALTITUDE = "gpsaltitude";

    public final static int _id = 0;
    public final static int workoutid = 1;
    public final static int lat = 2;
    public final static int lon = 3;
    public final static int altitude = 4;
    public final static int webaltitude = 5;
    public final static int duration = 6;
    public final static int distance = 7;
    public final static int segment = 8;
    public final static int speed = 9;
    public final static int typenumber = 10;
    public final static int accuracy = 11;
    public final static int bearing = 12;
    public final static int gpstime = 13;
    public final static int haswebaltitude = 14;
    public final static int gpsaltitude = 15;

    /**
     * LAT, LON, TYPENUMBER, GPSTIME and HASWEBALTITUDE are INTEGER, while ALTITUDE, WEBALTITUDE,
     * GPSALTITUDE, DISTANCE, SPEED, ACCURACY and BEARING are FLOAT. SQLite gives INTEGER-declared
     * columns numeric handling, so a fractional value written to one of them is kept as REAL
     * rather than truncated.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    WORKOUTID + " INTEGER," +
                    LAT + " INTEGER," +
                    LON + " INTEGER," +
                    ALTITUDE + " FLOAT," +
                    WEBALTITUDE + " FLOAT," +
                    DURATION + " INTEGER," +
                    DISTANCE + " FLOAT," +
                    SEGMENT + " INTEGER," +
                    SPEED + " FLOAT," +
                    TYPENUMBER + " INTEGER," +
                    ACCURACY + " FLOAT," +
                    BEARING + " FLOAT," +
                    GPSTIME + " INTEGER," +
                    HASWEBALTITUDE +  " INTEGER," +
                    GPSALTITUDE + " FLOAT" +
                    ");";

}
