package com.jalsarix.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalsarix.global.interfaces.Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's content provider over one SQLite database. The tables are the MatDb_*Fields
 * schemas plus the few the newer code reads and writes (equipment, plans, notices, ...).
 * Every URI is "content://com.sport2track.db/" + a path; a path ending in a number addresses
 * that row. A query whose selection is a whole SELECT statement runs as that statement.
 */
public class MatDbProvider extends ContentProvider {

    public static final String AUTHORITY = "com.sport2track.db";
    public static final String DATABASE_NAME = "matdb";
    public static final int DATABASE_VERSION = 1;

    /** path -> table, in the order of declaration */
    private static final HashMap<String, String> TABLES = new HashMap<>();
    /** path -> the selection used when the caller passes only selection arguments */
    private static final HashMap<String, String> ARG_SELECTIONS = new HashMap<>();

    private static Uri uri(String path, String table) {
        TABLES.put(path, table);
        return Uri.parse("content://" + AUTHORITY + (path.isEmpty() ? "" : "/" + path));
    }

    private static Uri uri(String path, String table, String argSelection) {
        ARG_SELECTIONS.put(path, argSelection);
        return uri(path, table);
    }

    public static final Uri BASE_URI = uri("", null);

    // workout headers
    public static final Uri WORKOUTS_URI = uri("workout", "workout");
    public static final Uri CONTENT_URI = WORKOUTS_URI;
    public static final Uri CONTENT_URI_WORKOUTS = WORKOUTS_URI;
    public static final Uri WORKOUT_URI = WORKOUTS_URI;
    public static final Uri WORKOUT_ITEM_URI = WORKOUTS_URI;
    public static final Uri WORKOUT_ID_URI = WORKOUTS_URI;
    public static final Uri ACTIVITIES_URI = WORKOUTS_URI;
    public static final Uri LAPS_BASE_URI = WORKOUTS_URI;
    public static final Uri WORKOUTHEADER_DIR_URI = uri("workout/header", "workout");
    public static final Uri WORKOUTHEADER_ITEM_URI = WORKOUTHEADER_DIR_URI;
    public static final Uri WORKOUT_HEADER_URI = WORKOUTHEADER_DIR_URI;
    public static final Uri RECORDING_URI = uri("workout/recording", "workout");
    public static final Uri WORKOUT_INSERT_URI = uri("workout/insert", "workout");
    public static final Uri COMPLETEWORKOUT_ITEM_URI = uri("workout/complete", "workout");
    public static final Uri WORKOUT_UPDATE_URI = uri("workout/update", "workout");
    public static final Uri WORKOUT_QUERY_URI = uri("workout/query", "workout");
    public static final Uri WORKOUT_BATCH_URI = uri("workout/batch", "workout");
    public static final Uri WORKOUT_BATCH_UPDATE_URI = uri("workout/batchupdate", "workout");
    // the editor's equipment preselection for a new workout of the sport ?: the equipment in use for that sport
    public static final Uri WORKOUT_SELECTION_URI = uri("workout/selection", "equipmentitems",
            "status = 0 AND uuid IN (SELECT uuid_equipment FROM equipmentsports WHERE sport = ?)");
    public static final Uri WORKOUTLIST_URI = uri("workout/list", "workout");
    public static final Uri WORKOUTHEADERLIST_URI = uri("workout/headerlist", "workout");
    public static final Uri LISTPOSITION_URI = uri("workout/listposition", "workout");
    public static final Uri REPAIR_UUIDS_URI = uri("workout/repairuuids", "workout");
    public static final Uri STATISTICS_URI = uri("workout/statistics", "workout");
    public static final Uri WORKOUTSTATISTICS_URI = uri("workout/workoutstatistics", "workout");
    public static final Uri SUMMARY_EXTENDED = uri("workout/summary", "workout");
    public static final Uri contentUri = WORKOUTS_URI;

    // track points and heart rate segments
    public static final Uri WAYPOINTS_URI = uri("waypoints", "waypoints");
    public static final Uri WAYPOINTS_BATCH_URI = uri("waypoints/batch", "waypoints");
    public static final Uri TRACKPOINTS_URI = WAYPOINTS_URI;
    public static final Uri ROUTES_URI = WAYPOINTS_URI;
    public static final Uri SPEED_TRACK_URI = WAYPOINTS_URI;
    // a workout's points, each with the heart rate sampled within half a second of it, as the GPX export pairs them
    public static final Uri WORKOUTPOINTS_URI = uri("waypoints/workout", "(SELECT w.*, (SELECT d.heartrate FROM datapoints d"
            + " WHERE d.workoutid = w.workoutid AND ABS(d.duration - w.duration) < 500 ORDER BY d._id LIMIT 1) AS heartrate"
            + " FROM waypoints w)", "workoutid=?");
    public static final Uri DATAPOINTS_URI = uri("datapoints", "datapoints");
    public static final Uri SEGMENTS_URI = DATAPOINTS_URI;
    public static final Uri HEARTRATE_TRACK_URI = DATAPOINTS_URI;
    public static final Uri SEGMENTS_BATCH_URI = uri("datapoints/batch", "datapoints");
    public static final Uri MARKER_URI = uri("marker", "marker");
    public static final Uri CONTENT_URI_PHOTOS = uri("photos", "photos");
    public static final Uri PHOTOS_DIR_URI = CONTENT_URI_PHOTOS;

    // body measures
    public static final Uri ZALRETEC_DIR_URI = uri("zalretec", "zalretec");
    public static final Uri ZALRETEC_URI = ZALRETEC_DIR_URI;
    public static final Uri ZALRETEC_ITEM_URI = uri("zalretec/item", "zalretec");
    public static final Uri ZALRETEC_ID_URI = ZALRETEC_ITEM_URI;
    public static final Uri BODY_MEASURE_URI = ZALRETEC_ITEM_URI;
    public static final Uri RAW_QUERY_URI = uri("raw", null);

    // goals, trainings, plans
    public static final Uri GOALS_URI = uri("goal", "goal");
    public static final Uri GOALINSTALLED_DIR_URI = GOALS_URI;
    public static final Uri GOALINSTALLED_ITEM_URI = GOALS_URI;
    public static final Uri TRAININGS_URI = GOALS_URI;
    public static final Uri LOCALDIR_URI = GOALS_URI;
    public static final Uri GOALS_UPDATE_URI = GOALS_URI;
    public static final Uri GLOBALGOALS_DIR_URI = uri("globalgoal", "globalgoal");
    public static final Uri GLOBALGOALS_ITEM_URI = GLOBALGOALS_DIR_URI;
    public static final Uri GLOBAL_GOALS_URI = GLOBALGOALS_DIR_URI;
    public static final Uri BADGES_URI = uri("badges", "badges");
    public static final Uri BADGES_ITEM_URI = BADGES_URI;
    public static final Uri BADGES_UPDATE_URI = BADGES_URI;
    public static final Uri ACHIEVEMENT_URI = BADGES_URI;
    public static final Uri PLANS_URI = uri("plans", "plans");
    public static final Uri PLAN_URI = PLANS_URI;
    public static final Uri EDIT_LISTS_CONTENT_URI = PLANS_URI;
    public static final Uri PLAN_ITEM_URI = GOALS_URI;
    // plan templates are the notices of type 1, their plan JSON in data
    public static final Uri PLAN_TEMPLATES_URI = uri("plantemplates", "notices");
    // the active plan's figures, answered by PLAN_STATS
    public static final Uri PLAN_STATS_URI = uri("plans/statistics", "plans");

    // equipment
    public static final Uri EQUIPMENT_URI = uri("equipment", "equipment");
    public static final Uri EQUIPMENT_LIST_URI = EQUIPMENT_URI;
    public static final Uri EQUIPMENT_NOTIFICATION_URI = uri("equipment/notification", "equipment");
    public static final Uri EQUIPMENT_ITEM_URI = uri("equipment/item", "equipment", "_id=?");
    public static final Uri ITEMS_URI = EQUIPMENT_URI;
    public static final Uri EQUIPMENT_SPORTS_URI = uri("equipmentsports", "equipmentsports");
    public static final Uri WORKOUT_EQUIPMENT_URI = uri("workoutequipment", "workoutequipment");
    public static final Uri WORKOUT_LINKS_URI = WORKOUT_EQUIPMENT_URI;
    // the equipment the workout of row id ? uses, for its details' thumbnails (name, image)
    public static final Uri WORKOUT_ITEMS_URI = uri("workoutequipment/items", "equipmentitems",
            "uuid IN (SELECT uuid_equipment FROM workoutequipment we JOIN workout w ON w.uuid = we.uuid_workout AND w._id = ?)");

    // settings, purchases, notices, sports
    public static final Uri PREFERENCES_URI = uri("preferences", "preferences");
    public static final Uri KEY_VALUE_URI = PREFERENCES_URI;
    public static final Uri PURCHASES_URI = uri("purchases", "purchases");
    public static final Uri C = PURCHASES_URI;
    public static final Uri ADS_URI = uri("notices", "notices");
    // the history's cancel of a notice writes its canceled column
    public static final Uri QUEUE_URI = uri("queue", "notices");
    public static final Uri SPORTS_URI = uri("sports", "sports");
    public static final Uri INSTIDLIST_URI = uri("workout/instids", "workout");

    /** Tables the newer code uses that have no MatDb_*Fields class. */
    static final String[] EXTRA_TABLES = {
            "CREATE TABLE equipment (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, brand TEXT,"
                    + " model TEXT, type INTEGER, status INTEGER, image BLOB, inuse INTEGER, additional TEXT,"
                    + " notify INTEGER, notificationdate INTEGER, retireddate INTEGER, version INTEGER,"
                    + " deleted INTEGER DEFAULT 0)",
            "CREATE TABLE equipmentsports (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid_equipment TEXT, sport INTEGER)",
            "CREATE TABLE workoutequipment (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid_workout TEXT, uuid_equipment TEXT)",
            // the plan rows as PlanConfiguratorActivity and PlansSync write them and the plan screens read
            // them by position (1 uuid, 3 premium, 6 status); its trainings are goal rows with its plan_uuid
            "CREATE TABLE plans (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, add_uuid TEXT, premium INTEGER,"
                    + " start_date INTEGER, last_change_date INTEGER, status INTEGER, bitmap BLOB, result TEXT)",
            // notices as NoticeSync writes them; read by position: 0-8 up to button_link, 11 data, 13 canceled
            "CREATE TABLE notices (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, type INTEGER, initial_date INTEGER,"
                    + " last_change_date INTEGER, active INTEGER, bitmap BLOB, button_text TEXT, button_link TEXT,"
                    + " language TEXT, position INTEGER, data TEXT, from_date INTEGER, canceled INTEGER DEFAULT 0,"
                    + " to_date INTEGER, sport_category INTEGER,"
                    + " gps_errors INTEGER, kill_errors INTEGER, bt_sensor INTEGER, nr_outd_workouts INTEGER,"
                    + " nr_indo_workouts INTEGER, active_subscription INTEGER, cancelable INTEGER)",
            // the sports of the stored workouts, one row each with the sport number in column 0, as
            // the sport filters read it
            "CREATE VIEW sports AS SELECT DISTINCT sport FROM workout WHERE deleted = 0 AND status = 1",
            // equipment as its screens read it by position: the stored columns, then the last use and
            // the distance, time and ascent of the workouts it was used in
            "CREATE VIEW equipmentitems AS SELECT e._id AS _id, e.name AS name, e.image AS image, e.type AS type,"
                    + " e.brand AS brand, e.model AS model, e.inuse AS inuse, e.additional AS additional,"
                    + " e.notify AS notify, e.status AS status, e.version AS version, e.uuid AS uuid,"
                    + " e.retireddate AS retireddate, e.notificationdate AS notificationdate,"
                    + " MAX(w.starttime) AS lastused, TOTAL(w.totdist) AS carrieddistance,"
                    + " TOTAL(w.segmentsduration) AS carriedduration, TOTAL(w.toteleclimbing) AS carriedascent,"
                    + " e.deleted AS deleted FROM equipment e"
                    + " LEFT JOIN workoutequipment we ON we.uuid_equipment = e.uuid"
                    + " LEFT JOIN workout w ON w.uuid = we.uuid_workout AND w.deleted = 0 GROUP BY e._id",
    };

    /**
     * Columns the newer code reads beside those of the MatDb_*Fields tables; the workout ones
     * follow hasautopause in the order MatDbProviderUtils.readWorkout reads them (74 to 80).
     */
    static final String[] EXTRA_COLUMNS = {
            "ALTER TABLE workout ADD COLUMN goal_uuid TEXT",
            "ALTER TABLE workout ADD COLUMN goal_data TEXT",
            "ALTER TABLE workout ADD COLUMN goal_type INTEGER",
            "ALTER TABLE workout ADD COLUMN ele_threshold INTEGER",
            "ALTER TABLE workout ADD COLUMN ele_threshold_lasttaken REAL",
            "ALTER TABLE workout ADD COLUMN ele_threshold_climbing REAL",
            "ALTER TABLE workout ADD COLUMN ele_threshold_descent REAL",
            // a plan's trainings: read by position as 13 plan_uuid, 14 begin and 15 end date
            "ALTER TABLE goal ADD COLUMN plan_uuid TEXT",
            "ALTER TABLE goal ADD COLUMN exebegindatestring TEXT",
            "ALTER TABLE goal ADD COLUMN exeenddatestring TEXT",
    };

    static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(MatDb_WorkoutFields.CREATE_TABLE);
            db.execSQL(MatDb_WaypointFields.CREATE_TABLE);
            db.execSQL(MatDb_DatapointFields.CREATE_TABLE);
            db.execSQL(MatDb_MarkerFields.CREATE_TABLE);
            db.execSQL(MatDb_PhotosFields.CREATE_TABLE);
            db.execSQL(MatDb_ZalretecFields.CREATE_TABLE);
            db.execSQL(MatDb_GoalFields.CREATE_TABLE);
            db.execSQL(MatDb_GlobalGoalFields.CREATE_TABLE);
            db.execSQL(MatDb_BadgesFields.CREATE_TABLE);
            db.execSQL(MatDb_HealthFields.CREATE_TABLE);
            db.execSQL(MatDb_ElevationFields.CREATE_TABLE);
            db.execSQL(MatDb_PreferencesFields.CREATE_TABLE);
            db.execSQL(MatDb_PurchasesFields.CREATE_TABLE);
            db.execSQL(MatDb_ViewFields.CREATE_TABLE);
            for (String sql : EXTRA_TABLES) {
                db.execSQL(sql);
            }
            for (String sql : EXTRA_COLUMNS) {
                db.execSQL(sql);
            }
            MatDb_GoalFields.storeDefaultGoals(mContext, db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mHelper;

    /** Creates the app's folders on external storage. */
    public static void makeDirectoryStructure(Context context) {
        File[] dirs = {Global.ROOT_DIRECTORY, Global.WORKOUT_DIRECTORY, Global.RAWDATA_DIRECTORY,
                Global.GPXIMPORT_DIRECTORY, Global.GPXEXPORT_DIRECTORY, Global.THUMBS_DIRECTORY,
                Global.TEMPFILE_DIRECTORY, Global.BACKUP_DIRECTORY, Global.PHOTO_DIRECTORY};
        for (File dir : dirs) {
            dir.mkdirs();
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** The path without its trailing row id. */
    static String basePath(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int n = segments.size();
        if (n > 0 && isNumber(segments.get(n - 1))) {
            n--;
        }
        return String.join("/", segments.subList(0, n));
    }

    /** The row id at the end of the path, or -1. */
    static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && isNumber(last) ? Long.parseLong(last) : -1;
    }

    private static boolean isNumber(String s) {
        if (s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static String table(Uri uri) {
        String path = basePath(uri);
        if (!AUTHORITY.equals(uri.getAuthority()) || !TABLES.containsKey(path)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES.get(path);
    }

    /**
     * The where clause of a request: the caller's selection; without one, the path's own clause
     * for its arguments, or the row addressed by a positive id at the end of the path.
     */
    static String where(Uri uri, String selection, String[] selectionArgs) {
        if (selection != null && !selection.trim().isEmpty()) {
            return selection;
        }
        String argSelection = ARG_SELECTIONS.get(basePath(uri));
        if (argSelection != null && selectionArgs != null && selectionArgs.length > 0) {
            return argSelection;
        }
        long id = rowId(uri);
        return id > 0 ? "_id=" + id : null;
    }

    private static String[] args(String where, String[] selectionArgs) {
        return where == null || selectionArgs == null || selectionArgs.length == 0 ? null : selectionArgs;
    }

    private static boolean isStatement(String selection) {
        return selection != null && selection.trim().toLowerCase(Locale.ROOT).startsWith("select");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String table = table(uri);
        Cursor cursor;
        if (isStatement(selection)) {
            cursor = db.rawQuery(selection, selectionArgs);
        } else if (uri.equals(EQUIPMENT_NOTIFICATION_URI)) {
            // EquipmentNotifier's columns, in its order: active equipment whose total distance has
            // reached its notice distance and that was not noticed since its last save
            cursor = db.rawQuery("SELECT carrieddistance, _id, name, image, type, brand, model, inuse, additional,"
                    + " notify, status, version, uuid, retireddate, notificationdate FROM equipmentitems"
                    + " WHERE deleted = 0 AND status = 0 AND notify > 0 AND carrieddistance + IFNULL(additional, 0) >= notify"
                    + " AND IFNULL(notificationdate, 0) = 0", null);
        } else if (uri.equals(WORKOUT_EQUIPMENT_URI) && selection == null && selectionArgs != null) {
            // the editor's equipment picker, for the workout of row id ?: the equipment in use and the
            // retired equipment that workout uses
            cursor = db.rawQuery("SELECT * FROM equipmentitems WHERE status = 0 OR status = 1 AND uuid IN (SELECT"
                    + " uuid_equipment FROM workoutequipment we JOIN workout w ON w.uuid = we.uuid_workout AND w._id = ?)",
                    selectionArgs);
        } else if (uri.equals(SUMMARY_EXTENDED)) {
            cursor = summary(db, selectionArgs);
        } else if (uri.equals(PLAN_STATS_URI)) {
            cursor = db.rawQuery(PLAN_STATS, selectionArgs);
        } else {
            String where = where(uri, selection, selectionArgs);
            cursor = db.query("equipment".equals(table) ? "equipmentitems" : table, projection, where, args(where, selectionArgs), null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The active plan's figures as PlanFragment reads them, for the arguments ?1 the plan uuid and
     * ?2 today at midnight: the count of its trainings (goal rows of type 10 with that plan_uuid),
     * those with a stored workout (done), those without one whose end day has come (missed), the
     * first begin and the last end date, and the list position (trainings newest first) of the
     * first training not over yet; no row for a plan without trainings.
     */
    static final String PLAN_STATS = "SELECT COUNT(*), SUM(done), SUM(NOT done AND date(exeenddatestring) <= date(?2)),"
            + " MIN(exebegindatestring), MAX(exeenddatestring), (SELECT COUNT(*) FROM goal WHERE type = 10"
            + " AND plan_uuid = ?1 AND _id > IFNULL((SELECT MIN(_id) FROM goal WHERE type = 10 AND plan_uuid = ?1"
            + " AND date(exeenddatestring) > date(?2)), _id)) FROM (SELECT exebegindatestring, exeenddatestring,"
            + " EXISTS (SELECT 1 FROM workout WHERE workout.goal_uuid = goal.uuid AND workout.deleted = 0) AS done"
            + " FROM goal WHERE type = 10 AND plan_uuid = ?1) HAVING COUNT(*) > 0";

    /**
     * The workout list: the finished workouts, newest first, each with the totals of its period
     * (count, distance, moving time, and the period's first start time as its key). args[0] is
     * the period as an SQLite strftime format of the local start time ("%Y", "%Y %m", "%Y %W"),
     * args[1] the sport filter clause of SportSelection (" AND ( sport = 1 OR sport = 4)"), whose
     * sport numbers are bound as parameters, args[2] a text the titles contain. The columns after
     * hr are the list's notice columns, empty for workouts.
     */
    static Cursor summary(SQLiteDatabase db, String[] args) {
        String format = args != null && args.length > 0 && args[0] != null ? args[0] : "%Y %m";
        List<String> params = new ArrayList<>();
        StringBuilder where = new StringBuilder("deleted=0 AND status=1");
        String filter = args != null && args.length > 1 && args[1] != null ? args[1] : "";
        if (!filter.trim().isEmpty()) {
            Matcher m = Pattern.compile("sport\\s*=\\s*(-?\\d+)").matcher(filter);
            StringBuilder in = new StringBuilder();
            while (m.find()) {
                in.append(in.length() == 0 ? "?" : ",?");
                params.add(m.group(1));
            }
            where.append(" AND sport IN (").append(in.length() == 0 ? "NULL" : in).append(")");
        }
        if (args != null && args.length > 2 && args[2] != null && !args[2].isEmpty()) {
            where.append(" AND title LIKE ?");
            params.add("%" + args[2] + "%");
        }
        String period = "strftime(?, starttime / 1000, 'unixepoch', 'localtime')";
        String sql = "SELECT g.period AS period, g.ts AS timestamp, g.cnt AS count, g.dist AS statDist,"
                + " g.dur AS statDur, _id, type, thumb, starttime, sport, distsegments, segmentsduration, title, hr,"
                + " NULL AS buttontext, NULL AS buttonlink, NULL AS adbitmap, 0 AS addId, 0 AS cancelable,"
                + " 0 AS canceled FROM workout INNER JOIN (SELECT " + period + " AS period, MIN(starttime) AS ts,"
                + " COUNT(*) AS cnt, SUM(distsegments) AS dist, SUM(segmentsduration) AS dur FROM workout WHERE "
                + where + " GROUP BY 1) g ON g.period = " + period + " WHERE " + where + " ORDER BY starttime DESC";
        List<String> all = new ArrayList<>();
        all.add(format);
        all.addAll(params);
        all.add(format);
        all.addAll(params);
        return db.rawQuery(sql, all.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return (rowId(uri) >= 0 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = mHelper.getWritableDatabase().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return Uri.withAppendedPath(BASE_URI, table).buildUpon().appendPath(Long.toString(id)).build();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (db.insert(table, null, v) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, selection, selectionArgs);
        int count = db.update(table, values, where, args(where, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, selection, selectionArgs);
        int count;
        db.beginTransaction();
        try {
            if ("workout".equals(table) && rowId(uri) > 0 && where != null && where.startsWith("_id=")) {
                // A workout row takes its points, heart rate segments, laps and photos with it.
                String[] id = {Long.toString(rowId(uri))};
                for (String child : new String[]{"waypoints", "datapoints", "marker", "photos"}) {
                    db.delete(child, "workoutid=?", id);
                }
            }
            count = db.delete(table, where, args(where, selectionArgs));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** Opens the file named in the filename column of the workout row at the end of the uri. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = null;
        try (Cursor c = mHelper.getReadableDatabase().query("workout", new String[]{"filename"}, "_id=?",
                new String[]{Long.toString(rowId(uri))}, null, null, null)) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        if (name == null || name.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        Global.WORKOUT_DIRECTORY.mkdirs();
        return ParcelFileDescriptor.open(new File(Global.WORKOUT_DIRECTORY, name), ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        String table = TABLES.get(basePath(uri));
        if (table != null) {
            getContext().getContentResolver().notifyChange(Uri.withAppendedPath(BASE_URI, table), null);
            // paths of another name that read the table, as the plan templates read the notices
            for (Map.Entry<String, String> path : TABLES.entrySet()) {
                if (table.equals(path.getValue()) && !path.getKey().startsWith(table)) {
                    getContext().getContentResolver().notifyChange(Uri.withAppendedPath(BASE_URI, path.getKey()), null);
                }
            }
        }
        // a raw statement's cursor may read any table
        getContext().getContentResolver().notifyChange(RAW_QUERY_URI, null);
    }
}
