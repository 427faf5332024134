/*
 * Describes the workout table, the widest of these schemas, as 74 column-name strings, a
 * zero-based position for each, and a CREATE TABLE statement concatenated from the names. Code
 * that writes or filters rows uses the name strings, while code reading a full-row cursor by
 * position uses the int constants. Both lists follow the column order of CREATE_TABLE exactly, _id
 * at 0 through hasautopause at 73, so reordering, inserting or removing a column means editing all
 * three places together or every later position reads the wrong column.
 */
package com.jalsarix.db;

public class MatDb_WorkoutFields {

    public final static String TABLE_NAME = "workout";

    /**
     * Name constants are declared in the same order as the columns of CREATE_TABLE, which lets
     * them be checked against the position list one entry at a time.
     */
    public final static String _ID = "_id";
    public final static String GPS = "gps";
    public final static String HR = "hr";
    public final static String SEGMENTS = "segments";
    public final static String HASWEBALTITUDE = "haswebaltitude";
    /**
     * THUMB is one of two BLOB columns, the other being GOAL; they hold raw bytes rather than text
     * or numbers.
     */
    public final static String THUMB = "thumb";
    public final static String FILENAME = "filename";
    public final static String STATUS = "status";
    /**
     * TITLE, NOTE, FILENAME and UUID are the TEXT columns; none is declared NOT NULL, so an absent
     * value reads back as SQL NULL.
     */
    public final static String TITLE = "title";
    public final static String NOTE = "note";
    public final static String TYPE = "type";
    public final static String SPORT = "sport";
    public final static String WEATHER = "weather";
    public final static String HASTEMPERATURE = "hastemperature";
    /**
     * TEMPERATURE, WIND and WINDDIRECTION are REAL; HUMIDITY and RATING after them go back to
     * INTEGER.
     */
    public final static String TEMPERATURE = "temperature";
    public final static String WIND = "wind";
    public final static String WINDDIRECTION = "winddirection";
    public final static String HUMIDITY = "humidity";
    public final static String RATING = "rating";
    /**
     * Bounding and start/end coordinates here are REAL, while the waypoint and marker tables
     * declare lat and lon INTEGER, so values moved between those tables do not share one declared
     * type.
     */
    public final static String MINLAT = "minlat";
    public final static String MAXLAT = "maxlat";
    public final static String MINLON = "minlon";
    public final static String MAXLON = "maxlon";
    public final static String STARTLAT = "startlat";
    public final static String STARTLON = "startlon";
    public final static String ENDLAT = "endlat";
    public final static String ENDLON = "endlon";
    public final static String TOTDIST = "totdist";
    public final static String TOTDISTFLAT = "totdistflat";
    public final static String DISTFLAT = "distflat";
    public final static String DISTCLIMBING = "distclimbing";
    public final static String DISTDESCENT = "distdescent";
    public final static String DISTSEGMENTS = "distsegments";
    /**
     * Time and duration columns from STARTTIME to SEGMENTSDURATION are INTEGER, while the distance
     * columns before them and the elevation columns after them are REAL.
     */
    public final static String STARTTIME = "starttime";
    public final static String ENDTIME = "endtime";
    public final static String OVERALLDURATION = "overallduration";
    public final static String DURATIONCLIMBING = "durationclimbing";
    public final static String DURATIONDESCENT = "durationdescent";
    public final static String DURATIONFLAT = "durationflat";
    public final static String SEGMENTSDURATION = "segmentsduration";
    /**
     * MINELE through MEANVDESCENT are all REAL, a run of eleven positions from 40 to 50.
     */
    public final static String MINELE = "minele";
    public final static String MAXELE = "maxele";
    public final static String TOTELECLIMBING = "toteleclimbing";
    public final static String TOTELEDESCENT = "toteledescent";
    public final static String STARTELE = "startele";
    public final static String ENDELE = "endele";
    public final static String MEANELE = "meanele";
    public final static String MAXV = "maxv";
    public final static String EVRV = "evrv";
    public final static String MEANVCLIMBING = "meanvclimbing";
    public final static String MEANVDESCENT = "meanvdescent";
    public final static String FITNESS = "fitness";
    /**
     * MINHR and MAXHR are INTEGER, while EVRHR next to them is REAL.
     */
    public final static String MINHR = "minhr";
    public final static String MAXHR = "maxhr";
    public final static String EVRHR = "evrhr";
    /**
     * SQLite has no boolean type, so any true/false value kept in this and the other has-prefixed
     * columns is stored as an INTEGER.
     */
    public final static String HASENERGY = "hasenergy";
    public final static String ENERGY = "energy";
    public final static String STEPS = "steps";
    public final static String GOAL = "goal";
    public final static String ELEVATIONSTATUS = "elevationstatus";
    public final static String WORKOUTVERSION = "workoutversion";
    public final static String DELETED = "deleted";
    /**
     * UUID has no UNIQUE constraint, so the schema itself does not stop two rows from holding the
     * same value.
     */
    public final static String UUID = "uuid";
    public final static String APPVERSIONCODE = "appversioncode";
    public final static String HASHRTIMEOUTDETECTION = "hashrtimeoutdetection";
    public final static String INSYNC = "insync";
    public final static String AKTSEGMENTSTARTTIME = "aktsegmentstarttime";
    public final static String LASTSEGMENTDURATION = "lastsegmentduration";
    public final static String DATEOFFSET = "dateoffset";
    public final static String TZO = "tzo";
    public final static String GPSRATEDISPLAYON = "gpsratedisplayon";
    public final static String GPSRATEDISPLAYOFF = "gpsratedisplayoff";
    public final static String HASTZO = "hastzo";
    public final static String HASAUTOPAUSE = "hasautopause";

    /**
     * Positions assume a projection of all 74 columns in table order, as SELECT * gives; for
     * example TITLE then sits at cursor column 8, the ninth column of CREATE_TABLE. A query naming
     * only some columns gets different positions, and looking the position up by the name string
     * avoids that dependence.
     */
    public final static int _id = 0;
    public final static int gps = 1;
    public final static int hr = 2;
    public final static int segments = 3;
    public final static int haswebaltitude = 4;
    public final static int thumb = 5;
    public final static int filename = 6;
    public final static int status = 7;
    public final static int title = 8;
    public final static int note = 9;
    public final static int type = 10;
    public final static int sport = 11;
    public final static int weather = 12;
    public final static int hastemperature = 13;
    public final static int temperature = 14;
    public final static int wind = 15;
    public final static int winddirection = 16;
    public final static int humidity = 17;
    public final static int rating = 18;
    public final static int minlat = 19;
    public final static int maxlat = 20;
    public final static int minlon = 21;
    public final static int maxlon = 22;
    public final static int startlat = 23;
    public final static int startlon = 24;
    public final static int endlat = 25;
    public final static int endlon = 26;
    public final static int totdist = 27;
    public final static int totdistflat = 28;
    public final static int distflat = 29;
    public final static int distclimbing = 30;
    public final static int distdescent = 31;
    public final static int distsegments = 32;
    public final static int starttime = 33;
    public final static int endtime = 34;
    public final static int overallduration = 35;
    public final static int durationclimbing = 36;
    public final static int durationdescent = 37;
    public final static int durationflat = 38;
    public final static int segmentsduration = 39;
    public final static int minele = 40;
    public final static int maxele = 41;
    public final static int toteleclimbing = 42;
    public final static int toteledescent = 43;
    public final static int startele = 44;
    public final static int endele = 45;
    public final static int meanele = 46;
    public final static int maxv = 47;
    public final static int evrv = 48;
    public final static int meanvclimbing = 49;
    public final static int meanvdescent = 50;
    public final static int fitness = 51;
    public final static int minhr = 52;
    public final static int maxhr = 53;
    public final static int evrhr = 54;
    public final static int hasenergy = 55;
    public final static int energy = 56;
    public final static int steps = 57;
    public final static int goal = 58;
    public final static int elevationstatus = 59;
    public final static int workoutversion = 60;
    public final static int deleted = 61;
    public final static int uuid = 62;
    public final static int appversioncode = 63;
    public final static int hashrtimeoutdetection = 64;
    public final static int insync = 65;
    public final static int aktsegmentstarttime = 66;
    public final static int lastsegmentduration = 67;
    public final static int dateoffset = 68;
    public final static int tzo = 69;
    public final static int gpsratedisplayon = 70;
    public final static int gpsratedisplayoff = 71;
    public final static int hastzo = 72;
    /**
     * hasautopause at 73 is the last position; a column appended to CREATE_TABLE takes 74, and the
     * comma must move as well, since the last column definition ends without one before the
     * closing parenthesis.
     */
    public final static int hasautopause = 73;

    /**
     * Only _id carries a constraint, so every other column may be NULL and an insert that leaves
     * one out stores NULL there. REAL columns keep floating values, INTEGER columns take integer
     * affinity, under which a fractional value that cannot convert without loss stays REAL, and
     * the two BLOB columns keep whatever bytes are written.
     */
    public final static String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    GPS + " INTEGER," +
                    HR + " INTEGER," +
                    SEGMENTS + " INTEGER," +
                    HASWEBALTITUDE + " INTEGER," +
                    THUMB + " BLOB," +
                    FILENAME + " TEXT," +
                    STATUS + " INTEGER," +
                    TITLE + " TEXT," +
                    NOTE + " TEXT," +
                    TYPE + " INTEGER," +
                    SPORT + " INTEGER," +
                    WEATHER + " INTEGER," +
                    HASTEMPERATURE + " INTEGER," +
                    TEMPERATURE + " REAL," +
                    WIND + " REAL," +
                    WINDDIRECTION + " REAL," +
                    HUMIDITY + " INTEGER," +
                    RATING + " INTEGER," +
                    MINLAT + " REAL," +
                    MAXLAT + " REAL," +
                    MINLON + " REAL," +
                    MAXLON + " REAL," +
                    STARTLAT + " REAL," +
                    STARTLON + " REAL," +
                    ENDLAT + " REAL," +
                    ENDLON + " REAL," +
                    TOTDIST + " REAL," +
                    TOTDISTFLAT + " REAL," +
                    DISTFLAT + " REAL," +
                    DISTCLIMBING + " REAL," +
                    DISTDESCENT + " REAL," +
                    DISTSEGMENTS + " REAL," +
                    STARTTIME + " INTEGER," +
                    ENDTIME + " INTEGER," +
                    OVERALLDURATION + " INTEGER," +
                    DURATIONCLIMBING + " INTEGER," +
                    DURATIONDESCENT + " INTEGER," +
                    DURATIONFLAT + " INTEGER," +
                    SEGMENTSDURATION + " INTEGER," +
                    MINELE + " REAL," +
                    MAXELE + " REAL," +
                    TOTELECLIMBING + " REAL," +
                    TOTELEDESCENT + " REAL," +
                    STARTELE + " REAL," +
                    ENDELE + " REAL," +
                    MEANELE + " REAL," +
                    MAXV + " REAL," +
                    EVRV + " REAL," +
                    MEANVCLIMBING + " REAL," +
                    MEANVDESCENT + " REAL," +
                    FITNESS + " INTEGER," +
                    MINHR + " INTEGER," +
                    MAXHR + " INTEGER," +
                    EVRHR + " REAL," +
                    HASENERGY + " INTEGER," +
                    ENERGY + " INTEGER," +
                    STEPS + " INTEGER," +
                    GOAL + " BLOB," +
                    ELEVATIONSTATUS + " INTEGER," +
                    WORKOUTVERSION + " INTEGER," +
                    DELETED + " INTEGER," +
                    UUID + " TEXT," +
                    APPVERSIONCODE + " INTEGER," +
                    HASHRTIMEOUTDETECTION + " INTEGER," +
                    INSYNC + " INTEGER," +
                    AKTSEGMENTSTARTTIME + " INTEGER," +
                    LASTSEGMENTDURATION + " INTEGER," +
                    DATEOFFSET + " INTEGER," +
                    TZO + " INTEGER," +
                    GPSRATEDISPLAYON + " INTEGER," +
                    GPSRATEDISPLAYOFF + " INTEGER," +
                    HASTZO + " INTEGER," +
                    HASAUTOPAUSE + " INTEGER" +
                    ");";

}
