package com.mivatec.services.export.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupZipUtilities {

    private final static String TAG;

    /**
     * Imports one training entry whose name is "<version>__<uuid>", e.g. "12__abc" gives version
     * 12 and uuid "abc". A name without "__" or with a non-numeric version throws out of this
     * method instead of returning false. Returns true when the row was written or the local copy
     * is already current. Returns false for a missing uuid, an unreadable entry or missing JSON
     * keys.
     */
    private static boolean importTrainings(Context context, final Map<String, Long> HM_TRAININGS, String name,
                                           ZipInputStream zin, final MatDbProviderUtils matDbProviderUtils, ArrayList<Integer[]> errorResult) {
        boolean result = false;
        //######################################################################
        // Extract metadata
        String[] metadata = name.split("__");
        String versionString = metadata[0];
        String uuid = metadata[1];
        //######################################################################
        if (uuid != null && !uuid.isEmpty() && !uuid.equalsIgnoreCase("null")) {
            //######################################################################
            // Extract data
            long versionzipfile = Long.parseLong(versionString);
            // An uuid not in the map counts as version 0, so any zip version above 0 is imported.
            long versioncodedb = 0L;
            if (HM_TRAININGS.containsKey(uuid)) {
                versioncodedb = HM_TRAININGS.get(uuid);
            }
            // Only a strictly newer zip version is read. Local 3 and zip 5 imports; local 5 and
            // zip 5 skips. On a skip the entry's bytes are left unread here.
            if (versioncodedb < versionzipfile) {
                //######################################################################
                // Read the trainings file
                JSONObject json = loadJsonFile(context, zin, errorResult);
                if (json != null) {
                    //######################################################################
                    // Extract json
                    try {
                        // Every key except title is required. A missing one throws JSONException
                        // before the database is touched, so nothing is half written.
                        int type = json.getInt("type");
                        String title = json.optString("title");
                        // The "xml" value is a nested JSON object and is stored as its JSON text.
                        JSONObject xml = json.getJSONObject("xml");
                        int deleted = json.getInt("deleted");
                        long version = json.getLong("version");
                        String syncuuid = json.getString("syncuuid");
                        //######################################################################
                        // Check, insert, update db
                        ContentResolver contentResolver = context.getContentResolver();
                        Cursor c = null;
                        long id = -1;
                        try {
                            c = contentResolver.query(
                                    MatDbProvider.GOALINSTALLED_ITEM_URI,
                                    null,
                                    "uuid=?", new String[]{uuid},
                                    "_id ASC");
                            // When several rows share the uuid, the one with the lowest _id is
                            // updated.
                            if (c != null && c.moveToNext()) {
                                id = c.getLong(0);
                            }
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                        // An update keeps the existing uuid. Only the insert branch writes the
                        // uuid column.
                        if (id >= 0L) {
                            //#############################
                            // Update database
                            final ContentValues cv = new ContentValues();
                            cv.put("type", type);
                            if (title != null) {
                                cv.put("title", title);
                            }
                            cv.put("xml", xml.toString());
                            cv.put("deleted", deleted);
                            cv.put("version", version);
                            cv.put("syncuuid", syncuuid);
                            final String selectionUpdate = "_id=?";
                            final String[] args = new String[]{Long.toString(id)};
                            contentResolver.update(MatDbProvider.GOALINSTALLED_ITEM_URI, cv, selectionUpdate, args);
                            //#############################
                        } else {
                            //#############################
                            // Insert database
                            final ContentValues cv = new ContentValues();
                            cv.put("type", type);
                            if (title != null) {
                                cv.put("title", title);
                            }
                            cv.put("xml", xml.toString());
                            cv.put("deleted", deleted);
                            cv.put("version", version);
                            cv.put("syncuuid", syncuuid);
                            cv.put("uuid", uuid);
                            contentResolver.insert(MatDbProvider.GOALINSTALLED_ITEM_URI, cv);
                            //#############################
                        }
                        //######################################################################
                        result = true;
                    } catch (JSONException e) {
                        Log.v(TAG, "importTrainings: " + e.getMessage());
                        Log.e(TAG, e.getMessage());
                    }
                    //######################################################################
                } else {
                    Log.v(TAG, "importTrainings: json was null");
                }
            } else {
                //######################################################################
                // Skip
                Log.v(TAG, "importTrainings: Local versioncode up to date. No reading necessary");
                // An up-to-date local row counts as success, although nothing was read.
                result = true;
            }
        } else {
            Log.v(TAG, "importTrainings: uuid was null");
        }
        return result;
    }

    /**
     * The entry name is "<version>__<goalhash>_<periodhash>". For "7__ab_cd" that gives goalhash
     * "ab" and periodhash "cd". A goalhash containing "_" would split wrongly, and a name without
     * both separators throws. The version part is not compared, so the JSON is always read.
     */
    private static boolean restoreBadges(Context context, String name, ZipInputStream zin,
                                         MatDbProviderUtils matDbProviderUtils, ArrayList<Integer[]> errorResult) {
        boolean result = false;
        //######################################################################
        // Extract metadata
        String[] metadata = name.split("__");
        String versionString = metadata[0];
        String hashes = metadata[1];
        String[] md2 = hashes.split("_");
        String goalhash = md2[0];
        String periodhash = md2[1];
        //######################################################################
        // Read the badge file
        JSONObject json = loadJsonFile(context, zin, errorResult);
        //######################################################################
        if (json != null) {
            long id = -1;
            //######################################################################
            // Check, insert, update db
            ContentResolver contentResolver = context.getContentResolver();
            Cursor c = null;
            try {
                c = contentResolver.query(
                        MatDbProvider.BADGES_ITEM_URI,
                        null,
                        "goalhash=? AND periodhash=?", new String[]{goalhash, periodhash},
                        "_id DESC");
                if (c != null) {
                    // Rows come in descending _id order and each one overwrites id, so the row
                    // with the smallest _id is the one kept.
                    while (c.moveToNext()) {
                        id = c.getLong(0);
                    }
                }
                if (id >= 0L) {
                    // Update
                    try {
                        // An existing badge is only ever un-deleted here. When the backup has
                        // deleted 0 the local flag is set to 0, otherwise the local row is left as
                        // it is. No other column of an existing row changes.
                        if (json.getInt("deleted") == 0) {
                            final String selectionUpdate = "_id=?";
                            final String[] args = new String[]{Long.toString(id)};
                            //deleted
                            final ContentValues cv = new ContentValues();
                            cv.put("deleted", 0);
                            contentResolver.update(MatDbProvider.BADGES_ITEM_URI, cv, selectionUpdate, args);
                        }
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        //#############################
                        // Insert database
                        long date = json.getLong("date");
                        long dateoffset = json.getLong("dateoffset");
                        String mjsonstring = json.getString("json");
                        long version = json.getLong("version");
                        int type = json.getInt("type");
                        int deleted = json.getInt("deleted");
                        // The inserted hashes and uuid come from the JSON body, not from the entry
                        // name used for the lookup.
                        String mgoalhash = json.getString("goalhash");
                        String mperiodhash = json.getString("periodhash");
                        String muuid = json.getString("uuid");
                        //#############################
                        final ContentValues cv = new ContentValues();
                        cv.put("date", date);
                        cv.put("dateoffset", dateoffset);
                        cv.put("json", mjsonstring);
                        cv.put("version", version);
                        cv.put("type", type);
                        cv.put("deleted", deleted);
                        cv.put("goalhash", mgoalhash);
                        cv.put("periodhash", mperiodhash);
                        cv.put("uuid", muuid);
                        //#############################
                        contentResolver.insert(MatDbProvider.BADGES_ITEM_URI, cv);
                        //#############################
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            //######################################################################
        } else {
            Log.v(TAG, "importBadges: json was null");
        }
        return result;
    }

    /**
     * Same entry name layout and lookup as restoreBadges, but with the opposite update rule.
     */
    private static boolean importBadges(Context context, String name, ZipInputStream zin,
                                        MatDbProviderUtils matDbProviderUtils, ArrayList<Integer[]> errorResult) {
        boolean result = false;
        //######################################################################
        // Extract metadata
        String[] metadata = name.split("__");
        String versionString = metadata[0];
        String hashes = metadata[1];
        String[] md2 = hashes.split("_");
        String goalhash = md2[0];
        String periodhash = md2[1];
        //######################################################################
        // Read the badge file
        JSONObject json = loadJsonFile(context, zin, errorResult);
        //######################################################################
        if (json != null) {
            long id = -1;
            //######################################################################
            // Check, insert, update db
            ContentResolver contentResolver = context.getContentResolver();
            Cursor c = null;
            try {
                c = contentResolver.query(
                        MatDbProvider.BADGES_ITEM_URI,
                        null,
                        "goalhash=? AND periodhash=?", new String[]{goalhash, periodhash},
                        "_id DESC");
                if (c != null) {
                    while (c.moveToNext()) {
                        id = c.getLong(0);
                    }
                }
                if (id >= 0L) {
                    // Update
                    try {
                        // An existing badge is only ever marked deleted here. A backup value of 0
                        // never restores a locally deleted badge.
                        if (json.getInt("deleted") > 0) {
                            final String selectionUpdate = "_id=?";
                            final String[] args = new String[]{Long.toString(id)};
                            //deleted
                            final ContentValues cv = new ContentValues();
                            cv.put("deleted", 1);
                            contentResolver.update(MatDbProvider.BADGES_ITEM_URI, cv, selectionUpdate, args);
                        }
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        //#############################
                        // Insert database
                        long date = json.getLong("date");
                        long dateoffset = json.getLong("dateoffset");
                        String mjsonstring = json.getString("json");
                        long version = json.getLong("version");
                        int type = json.getInt("type");
                        int deleted = json.getInt("deleted");
                        String mgoalhash = json.getString("goalhash");
                        String mperiodhash = json.getString("periodhash");
                        String muuid = json.getString("uuid");
                        //#############################
                        final ContentValues cv = new ContentValues();
                        cv.put("date", date);
                        cv.put("dateoffset", dateoffset);
                        cv.put("json", mjsonstring);
                        cv.put("version", version);
                        cv.put("type", type);
                        cv.put("deleted", deleted);
                        cv.put("goalhash", mgoalhash);
                        cv.put("periodhash", mperiodhash);
                        cv.put("uuid", muuid);
                        //#############################
                        contentResolver.insert(MatDbProvider.BADGES_ITEM_URI, cv);
                        //#############################
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            //######################################################################
        } else {
            Log.v(TAG, "importBadges: json was null");
        }
        return result;
    }


    /**
     * Fills HM_WORKOUTS with uuid to workout version for rows whose status is 1. The map is
     * cleared first, so a failed query leaves it empty or partly filled and records error 82.
     */
    private static void readLocalWorkouts(Context context, Map<String, Long> HM_WORKOUTS, ArrayList<Integer[]> errorResult) {
        HM_WORKOUTS.clear();
        Cursor cursor = null;
        try {
            final String[] PROJECTION = new String[]{
                    "uuid",
                    "workoutversion",
                    "title",
                    "starttime"};
            final String selection = "status=?";
            final ContentResolver contentResolver = context.getContentResolver();
            try {
                cursor = contentResolver.query(MatDbProvider.WORKOUTHEADER_DIR_URI,
                        PROJECTION,
                        selection,
                        new String[]{"1"},
                        "starttime DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final String uuid = cursor.getString(0);
                        final Long versioncode = cursor.getLong(1);
                        final String title = cursor.getString(2);
                        final Long date = cursor.getLong(3);
                        Log.v(TAG, "readLocalWorkouts: Load local workout: date Date= " + date
                                + " Title=" + title + " uuid=" + uuid + " versioncode=" + versioncode);
                        // Rows with a null or empty uuid are skipped. With a duplicate uuid the
                        // later row wins, which is the older one under "starttime DESC".
                        if (uuid != null && !uuid.isEmpty()) {
                            HM_WORKOUTS.put(uuid, versioncode);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, getPosition(82) + ": "+ e.getMessage());
                setErrorResult(context, errorResult, 82, 13, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Fills HM_ZALRETEC keyed by date, so two measures with the same date keep only the version
     * of the last row read. The map is cleared first, and a failure records error 83.
     */
    private static void readLocalZalretec(Context context, Map<Long, Long> HM_ZALRETEC, ArrayList<Integer[]> errorResult) {
        HM_ZALRETEC.clear();
        Cursor cursor = null;
        try {
            final Uri uri = ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), 0L)
                    .build();
            final String[] PROJECTION = new String[]{
                    "date",
                    "version",
                    "_id"};
            final String selection = null;
            final ContentResolver contentResolver = context.getContentResolver();
            ArrayList<Long> idList = new ArrayList<Long>();
            try {
                cursor = contentResolver.query(uri,
                        PROJECTION,
                        selection,
                        null,
                        null
                );
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final Long date = cursor.getLong(0);
                        final Long versioncode = cursor.getLong(1);
                        final Long id = cursor.getLong(2);
                        Log.v(TAG, "readLocalZalretec: Load local body measure: data=" + date + " versioncode=" + versioncode);
                        // Only rows with a positive date and a positive version are kept. Other
                        // rows are logged and their ids collected.
                        if (date > 0 && versioncode > 0) {
                            HM_ZALRETEC.put(date, versioncode);
                        } else {
                            Log.v(TAG, "Inconsitent local body measure data");
                            idList.add(id);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, getPosition(83) + ": "+ e.getMessage());
                setErrorResult(context, errorResult, 83, 13, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Fills HM_TRAININGS with uuid to version for rows of type 8 or 9 only. Rows of other types
     * never reach the map, so importTrainings treats their uuids as version 0. A failure records
     * error 88.
     */
    private static void readLocalTrainings(Context context, Map<String, Long> HM_TRAININGS, ArrayList<Integer[]> errorResult) {
        HM_TRAININGS.clear();
        Cursor cursor = null;
        try {
            final String[] PROJECTION = new String[]{
                    "uuid",
                    "version"};
            final String selection = "(type=? OR type=?)";
            final ContentResolver contentResolver = context.getContentResolver();
            try {
                cursor = contentResolver.query(MatDbProvider.GOALINSTALLED_ITEM_URI,
                        PROJECTION,
                        selection,
                        new String[]{"8", "9"},
                        "starttime DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final String uuid = cursor.getString(0);
                        final Long versioncode = cursor.getLong(1);
                        Log.v(TAG, "readLocalTrainings: Load local workout: date uuid=" + uuid + " versioncode=" + versioncode);
                        // With a duplicate uuid the later row wins, which is the one with the
                        // older starttime.
                        if (uuid != null && !uuid.isEmpty()) {
                            HM_TRAININGS.put(uuid, versioncode);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, getPosition(88) + ": "+ e.getMessage());
                setErrorResult(context, errorResult, 88, 13, null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Reads the current zip entry as UTF-8 JSON. Returns null when the entry cannot be read
     * (errors 84 or 85) or does not parse. A parse failure is only logged and adds no error entry.
     */
    private static JSONObject loadJsonFile(Context context, ZipInputStream zin, ArrayList<Integer[]> errorResult) {
        Log.v(TAG, "-------------------------------------------------");
        //######################################################################
        // Read json string
        String entryString = null;
        try {
            // The reader wraps zin and is deliberately not closed, because closing it would close
            // the zip stream and end reading of all later entries. Its read-ahead stays inside the
            // entry, because ZipInputStream reports end of data at the entry boundary.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zin, StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    Log.v(TAG, "................");
                    Log.v(TAG, "line=" + line);
                    Log.v(TAG, "................");
                    // Lines are joined without a separator. This keeps valid JSON intact, since
                    // raw line breaks may only appear between tokens.
                    stringBuilder.append(line);
                }
                entryString = stringBuilder.toString();
                Log.v(TAG, "Lenght=" + entryString.length());
                Log.v(TAG, "entryString=" + entryString);
                // Close the entry.
                zin.closeEntry();
            } catch (Exception e) {
                // An entry that could not be read completely is not parsed
                entryString = null;
                Log.e(TAG, getPosition(84) + ": "+ e.getMessage());
                setErrorResult(context, errorResult, 84, 13, null);
            }
        } catch (Exception e) {
            Log.e(TAG, getPosition(85) + ": "+ e.getMessage());
            setErrorResult(context, errorResult, 85, 13, null);
        }
        //######################################################################
        // Extract values
        JSONObject json = null;
        if (entryString != null) {
            try {
                json = new JSONObject(entryString);
            } catch (Exception e) {
                Log.e(TAG, getPosition(84) + ", new JSONObject: "+ e.getMessage());
            }
        }
        //######################################################################
        if (json != null) {
            Log.v(TAG, "Lenght=" + json.toString().length());
            Log.v(TAG, json.toString());
        } else {
            Log.v(TAG, "NULL");
        }
        //######################################################################
        return json;
    }

    /**
     * Builds {"waypoints":[...], "datapoints":[...]} from the iterators for the given id. A failed
     * put records error 86 or 87 and still returns the object, without that key.
     */
    private static JSONObject makeData(final Context context, final MatDbProviderUtils matDbProviderUtils,
                                       final long id, final ArrayList<Integer[]> errorResult) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonWaypointArray = new JSONArray();
        JSONArray jsonDatapointArray = new JSONArray();
        //####################################################################################################
        // Waypoints
        IMatDbProviderUtils.MatDbWaypointIterator iterator = matDbProviderUtils.getMatDbWaypointIterator(id, -1L, false);
        while (iterator.hasNext()) {
            JSONObject jsonObj = iterator.next().getJsonObject();
            jsonWaypointArray.put(jsonObj);
        }
        // Each iterator is closed only after the loop completes.
        iterator.close();
        //####################################################################################################
        // Datapoints
        IMatDbProviderUtils.MatDbDatapointIterator iteratorGen = matDbProviderUtils.getMatDbDatapointIterator(id, -1L, false);
        while (iteratorGen.hasNext()) {
            JSONObject object = iteratorGen.next().getJsonObject();
            jsonDatapointArray.put(object);
        }
        iteratorGen.close();
        //####################################################################################################
        // Add to json
        try {
            jsonObject.put("waypoints", jsonWaypointArray);
        } catch (JSONException e) {
            Log.e(TAG, getPosition(86) + ": "+ e.getMessage());
            setErrorResult(context, errorResult, 86, 13, null);
        }
        try {
            jsonObject.put("datapoints", jsonDatapointArray);
        } catch (JSONException e) {
            Log.e(TAG, getPosition(87) + ": "+ e.getMessage());
            setErrorResult(context, errorResult, 87, 13, null);
        }
        //####################################################################################################
        return jsonObject;
    }

    public static void resetErrorResult(ArrayList<Integer[]> arrayList) {
        arrayList.clear();
    }

}
