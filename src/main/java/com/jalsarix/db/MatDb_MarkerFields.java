/*
 * Defines the SQLite schema of the marker table as constants: one column-name string per column,
 * one zero-based position per column, and the CREATE TABLE statement assembled from those names.
 * The name strings serve both the DDL and any query or insert that names a column, while the int
 * positions let a cursor be read by index. Each position equals the column's place in
 * CREATE_TABLE, from _id at 0 to steps at 19, so the names, the positions and the statement must
 * change together.
 */
package com.jalsarix.db;

public class MatDb_MarkerFields {

    public final static String TABLE_NAME = "marker";

    public final static String _ID = "_id";
    public final static String WORKOUTID = "workoutid";
    public final static String MARKERTYPE= "markertype";
    public final static String LAT = "lat";
    public final static String LON = "lon";
    public final static String ALTITUDE = "altitude";
    public final static String UNIT = "unit";
    public final static String DURATIONWITHPAUSE = "durationwithpause";
    public final static String DISTANCEWITHPAUSE = "distancewithpause";
    public final static String DURATION = "duration";
    public final static String DISTANCE = "distance";
    public final static String SEGMENT = "segment";
    public final static String DURATIONTOPREV = "durationtoprev";
    public final static String DISTANCETOPREV = "distancetoprev";
    public final static String IDPREVIOUS = "idprevious";
    public final static String SPEED = "speed";
    public final static String PACE = "pace";
    public final static String CLIMBING = "climbing";
    public final static String DESCENT = "descent";
    public final static String STEPS = "steps";

    /**
     * Positions hold only for a projection of all 20 columns in table order, as SELECT * returns
     * them; a cursor over fewer or reordered columns needs its positions looked up by name
     * instead.
     */
    public final static int _id = 0;
    public final static int workoutid = 1;
    public final static int markertype = 2;
    public final static int lat = 3;
    public final static int lon = 4;
    public final static int altitude = 5;
    public final static int unit = 6;
    public final static int durationwithpause = 7;
    public final static int distancewithpause = 8;
    public final static int duration = 9;
    public final static int distance = 10;
    public final static int segment = 11;
    public final static int durationtoprev = 12;
    public final static int distancetoprev = 13;
    public final static int idprevious = 14;
    public final static int speed = 15;
    public final static int pace = 16;
    public final static int climbing = 17;
    public final static int descent = 18;
    public final static int steps = 19;

    /**
     * LAT and LON are declared INTEGER here while ALTITUDE and the distance, speed, pace,
     * climbing, descent and step columns are FLOAT, which SQLite treats as REAL affinity.
     * AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    WORKOUTID + " INTEGER," +
                    MARKERTYPE + " INTEGER," +
                    LAT + " INTEGER," +
                    LON + " INTEGER," +
                    ALTITUDE + " FLOAT," +
                    UNIT + " INTEGER," +
                    DURATIONWITHPAUSE + " INTEGER," +
                    DISTANCEWITHPAUSE + " FLOAT," +
                    DURATION + " INTEGER," +
                    DISTANCE + " FLOAT," +
                    SEGMENT + " INTEGER," +
                    DURATIONTOPREV + " INTEGER," +
                    DISTANCETOPREV + " FLOAT," +
                    IDPREVIOUS + " INTEGER," +
                    SPEED + " FLOAT," +
                    PACE + " FLOAT," +
                    CLIMBING + " FLOAT," +
                    DESCENT + " FLOAT," +
                    STEPS + " FLOAT" +
                    ");";

}
