package com.mivatec.services.export.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import com.jalsarix.db.MatDbZalretec;
import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbThumbFactory;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that apply backup zip entries to the local database. Each entry name carries a
 * remote version, and an entry is only read when that version is newer than the local one or the
 * local copy needs restoring.
 */
public class BackupZipUtilities {

    private static final String TAG;

    //==========================================================================================
    // RESTORE

    private static class DataBuffer {
        /**
         * Both buffers hold 1024 entries and the insert methods flush once the count reaches 1024,
         * so the write index stays within 0..1023.
         */
        MatDbWaypoint[] waypointbuffer = new MatDbWaypoint[1024];
        int numberBufferedWaypoints = 0;
        MatDbDatapoint[] datapointbuffer = new MatDbDatapoint[1024];
        int numberBufferedDatapoints = 0;
    }

    /**
     * Buffers one waypoint and writes a full batch of 1024 with a single bulk insert. A
     * SQLiteException from that flush is caught here so the calling loop keeps going.
     */
    private static void insertWaypoint(MatDbProviderUtils providerHelper, DataBuffer dataBuffer, MatDbWaypoint waypoint) {
        try {
            dataBuffer.waypointbuffer[dataBuffer.numberBufferedWaypoints] = waypoint;
            dataBuffer.numberBufferedWaypoints++;

            if (dataBuffer.numberBufferedWaypoints >= 1024) {
                flushWaypoints(providerHelper, dataBuffer);
            }
        } catch (SQLiteException x) {
        }
    }

    //--------------------------------------------------------------------------------------------------

    private static void insertDatapoint(MatDbProviderUtils providerHelper, DataBuffer dataBuffer, MatDbDatapoint datapoint) {
        // Buffers one datapoint and writes a full batch of 1024 with a single bulk insert. A
        // SQLiteException from that flush is caught here so the calling loop keeps going.
        try {
            dataBuffer.datapointbuffer[dataBuffer.numberBufferedDatapoints] = datapoint;
            dataBuffer.numberBufferedDatapoints++;

            if (dataBuffer.numberBufferedDatapoints >= 1024) {
                flushDatapoints(providerHelper, dataBuffer);
            }
        } catch (SQLiteException x) {
        }
    }

    //--------------------------------------------------------------------------------------------------

    private static void flushWaypoints(MatDbProviderUtils providerHelper, DataBuffer dataBuffer) {
        // An empty buffer is skipped, so the final flush after a loop can be called even when
        // nothing was buffered.
        if (dataBuffer.numberBufferedWaypoints <= 0) {
            return;
        }
        // Slots past the count may still hold objects from an earlier batch, so the count has to
        // be passed along with the array.
        providerHelper.bulkInsertWaypoint(dataBuffer.waypointbuffer, dataBuffer.numberBufferedWaypoints);
        dataBuffer.numberBufferedWaypoints = 0;
    }

    //--------------------------------------------------------------------------------------------------

    private static void flushDatapoints(MatDbProviderUtils providerHelper, DataBuffer dataBuffer) {
        // An empty buffer is skipped, so the final flush after a loop can be called even when
        // nothing was buffered.
        if (dataBuffer.numberBufferedDatapoints <= 0) {
            return;
        }
        // Slots past the count may still hold objects from an earlier batch, so the count has to
        // be passed along with the array.
        providerHelper.bulkInsertDatapoint(dataBuffer.datapointbuffer, dataBuffer.numberBufferedDatapoints);
        dataBuffer.numberBufferedDatapoints = 0;
    }

    //--------------------------------------------------------------------------------------------------

    private static boolean restoreWorkoutHeader(Context context, Map<String, Long> hashMapWorkout, String fileNameXXsUUIDXX, ZipInputStream zis,
                                                MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {

        // Entry name format is "<version>__<uuid>", e.g. "7__abc" gives version 7 and uuid "abc".
        // A name without "__" or with a non-numeric version throws here uncaught. Unlike
        // importWorkoutHeader, a locally deleted workout is also brought back. Returns false only
        // on JSON or stream errors; a skipped entry counts as success.
        String[] vAndUuidArray = fileNameXXsUUIDXX.split("__");
        long version = Long.parseLong(vAndUuidArray[0]);
        String uuid = vAndUuidArray[1];
        // -1 stands for no local copy and later selects insert instead of update.
        long localVersion = -1;

        MatDbWorkoutHeader localWorkoutHeader = null;
        boolean needToReImport = false;

        if (hashMapWorkout.containsKey(uuid)) {
            localVersion = hashMapWorkout.get(uuid);
            MatDbWorkout localWorkout = providerHelper.getWorkout(uuid);
            if (localWorkout != null) {
                localWorkoutHeader = localWorkout.getMatDbWorkoutHeader();
                boolean deleted = localWorkoutHeader.getDeleted();
                // Type 5 is written before the points are imported and only cleared after they are
                // all written, so a header still at 5 means an earlier import stopped midway; it
                // is imported again whatever its version.
                if (localWorkoutHeader.getType() == 5) {
                    needToReImport = true;
                    Log.v(TAG, "importWorkout: need to ReImport  " + fileNameXXsUUIDXX);
                }
                // During a restore, a workout deleted locally is imported again.
                needToReImport = needToReImport || deleted;
            }
        } else {
            Log.v(TAG, "importWorkout: need to Import  " + fileNameXXsUUIDXX);
        }

        // Returns without reading the stream, so the current entry and any following points entry
        // are left for the caller to step past.
        if (localVersion >= version && !needToReImport) {
            return true;
        }

        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            return false;
        }

        if (localWorkoutHeader == null) {
            localWorkoutHeader = new MatDbWorkoutHeader();
        }

        long newWorkoutId = -1;
        int originalWorkoutType = -1;
        // If the header JSON does not parse, nothing is written here, but the next entry is still
        // read below.
        if (localWorkoutHeader.initJson(json)) {
            // A new workout is inserted first so that its row id exists before the points that
            // refer to it.
            if (localVersion == -1) {
                newWorkoutId = providerHelper.insertImportedWorkout(localWorkoutHeader);
                localWorkoutHeader.setId(newWorkoutId);
                originalWorkoutType = localWorkoutHeader.getType();
                /*
                  * Set type temporarily to 5 until the datapoints and waypoints
                  * have been imported
                  */
                localWorkoutHeader.setType(5);
            }
            if (needToReImport) {
                newWorkoutId = localWorkoutHeader.getId();
                originalWorkoutType = localWorkoutHeader.getType();
                /*
                  * Set type temporarily to 5 until the datapoints and waypoints
                  * have been imported
                  */
                localWorkoutHeader.setType(5);
            }
            // Persisting type 5 before any points are written means an interrupted restore leaves
            // the marker in the database.
            providerHelper.updateImportedWorkout(localWorkoutHeader);
        }

        try {
            // getNextEntry moves the stream past the header entry to the points entry. When an
            // existing, unmarked workout has a newer remote version, only the header values are
            // updated and the points entry is not read.
            if ((zis.getNextEntry() != null) && (needToReImport || (localVersion == -1))) {
                //Workout is to be imported (and not only the header values)

                if (needToReImport) {
                    // Old points are removed first so a reimport does not add a second copy of
                    // them.
                    providerHelper.deletAllWorkoutDatapoints(localWorkoutHeader.getId());
                    providerHelper.deletAllWorkoutWaypoints(localWorkoutHeader.getId());
                }
                JSONObject datapointsOrWaypointsJson = loadJsonFile(context, zis, errorValues);

                DataBuffer dataBuffer = new DataBuffer();
                try {
                    // getJSONArray throws when the key is missing, so the points file must hold
                    // both "waypoints" and "datapoints" arrays, even if empty. A missing array
                    // ends the import with error 80 and leaves the header at type 5.
                    JSONArray jsonDataArray = datapointsOrWaypointsJson.getJSONArray("waypoints");
                    int size = jsonDataArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonDataObject = (JSONObject) jsonDataArray.get(i);

                        MatDbWaypoint workoutDataObject = new MatDbWaypoint();
                        // An element that fails initJson is logged and skipped; it does not fail
                        // the import.
                        if (workoutDataObject.initJson(jsonDataObject)) {
                            workoutDataObject.setId(newWorkoutId);
                            insertWaypoint(providerHelper, dataBuffer, workoutDataObject);
                        } else {
                            Log.v(TAG, "importWorkout: initJson Error: " + jsonDataObject.toString());
                        }
                    }
                    //Flush all waypoints stored in buffer to db
                    flushWaypoints(providerHelper, dataBuffer);


                    jsonDataArray = datapointsOrWaypointsJson.getJSONArray("datapoints");
                    size = jsonDataArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonDataObject = (JSONObject) jsonDataArray.get(i);

                        MatDbDatapoint workoutDataObject = new MatDbDatapoint();
                        if (workoutDataObject.initJson(jsonDataObject)) {
                            workoutDataObject.setWorkoutId(newWorkoutId);
                            insertDatapoint(providerHelper, dataBuffer, workoutDataObject);
                        } else {
                            Log.v(TAG, "importWorkout: initJson Error: " + jsonDataObject.toString());
                        }
                    }
                    //Flush all datapoints stored in buffer to db
                    flushDatapoints(providerHelper, dataBuffer);

                    // Runs only after both flushes.
                    MatDbThumbFactory thumbFactory = new MatDbThumbFactory(context, null);
                    localWorkoutHeader.setTrackThumb(thumbFactory.createTrackThumb(localWorkoutHeader));

                    // Set type back to the original type
                    localWorkoutHeader.setType(originalWorkoutType);
                    localWorkoutHeader.setInSync(true);
                    providerHelper.updateImportedWorkout(localWorkoutHeader);

                } catch (JSONException e) {
                    Log.e(TAG, getPosition(80) + ": " + e.getMessage());
                    setErrorResult(context, errorValues, 80, 13, null);
                    return false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, getPosition(81) + ": " + e.getMessage());
            setErrorResult(context, errorValues, 81, 13, null);
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------

    private static boolean importWorkoutHeader(Context context, Map<String, Long> hashMapWorkout, String fileNameXXsUUIDXX, ZipInputStream zis,
                                               MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {

        // Same steps as restoreWorkoutHeader, but a locally deleted workout is not brought back;
        // only a new workout or one still at type 5 gets its points imported.
        String[] vAndUuidArray = fileNameXXsUUIDXX.split("__");
        long version = Long.parseLong(vAndUuidArray[0]);
        String uuid = vAndUuidArray[1];
        long localVersion = -1;

        MatDbWorkoutHeader localWorkoutHeader = null;
        boolean needToReImport = false;

        if (hashMapWorkout.containsKey(uuid)) {
            localVersion = hashMapWorkout.get(uuid);
            MatDbWorkout localWorkout = providerHelper.getWorkout(uuid);
            if (localWorkout != null) {
                localWorkoutHeader = localWorkout.getMatDbWorkoutHeader();
                if (localWorkoutHeader.getType() == 5) {
                    needToReImport = true;
                    Log.v(TAG, "importWorkout: need to ReImport  " + fileNameXXsUUIDXX);
                }
            }
        } else {
            Log.v(TAG, "importWorkout: need to Import  " + fileNameXXsUUIDXX);
        }

        if (localVersion >= version && !needToReImport) {
            return true;
        }

        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            return false;
        }

        if (localWorkoutHeader == null) {
            localWorkoutHeader = new MatDbWorkoutHeader();
        }

        long newWorkoutId = -1;
        int originalWorkoutType = -1;
        if (localWorkoutHeader.initJson(json)) {
            if (localVersion == -1) {
                newWorkoutId = providerHelper.insertImportedWorkout(localWorkoutHeader);
                localWorkoutHeader.setId(newWorkoutId);
                originalWorkoutType = localWorkoutHeader.getType();
                /*
                  * Set type temporarily to 5 until the datapoints and waypoints
                  * have been imported
                  */
                localWorkoutHeader.setType(5);
            }
            if (needToReImport) {
                newWorkoutId = localWorkoutHeader.getId();
                originalWorkoutType = localWorkoutHeader.getType();
                /*
                  * Set type temporarily to 5 until the datapoints and waypoints
                  * have been imported
                  */
                localWorkoutHeader.setType(5);
            }
            providerHelper.updateImportedWorkout(localWorkoutHeader);
        }

        try {
            if (needToReImport || (localVersion == -1)) {
                // A backup with no entry after the header ends here, before any local points are
                // deleted.
                if ((zis.getNextEntry() == null)) {
                    return true;
                }
                if (needToReImport) {
                    providerHelper.deletAllWorkoutDatapoints(localWorkoutHeader.getId());
                    providerHelper.deletAllWorkoutWaypoints(localWorkoutHeader.getId());
                }

                JSONObject datapointsOrWaypointsJson = loadJsonFile(context, zis, errorValues);

                DataBuffer dataBuffer = new DataBuffer();
                try {
                    JSONArray jsonDataArray = datapointsOrWaypointsJson.getJSONArray("waypoints");
                    int size = jsonDataArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonDataObject = (JSONObject) jsonDataArray.get(i);

                        MatDbWaypoint workoutDataObject = new MatDbWaypoint();
                        if (workoutDataObject.initJson(jsonDataObject)) {
                            workoutDataObject.setId(newWorkoutId);
                            insertWaypoint(providerHelper, dataBuffer, workoutDataObject);
                        } else {
                            Log.v(TAG, "importWorkout: initJson Error: " + jsonDataObject.toString());
                        }
                    }
                    //Flush all waypoints stored in buffer to db
                    flushWaypoints(providerHelper, dataBuffer);


                    jsonDataArray = datapointsOrWaypointsJson.getJSONArray("datapoints");
                    size = jsonDataArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonDataObject = (JSONObject) jsonDataArray.get(i);

                        MatDbDatapoint workoutDataObject = new MatDbDatapoint();
                        if (workoutDataObject.initJson(jsonDataObject)) {
                            workoutDataObject.setWorkoutId(newWorkoutId);
                            insertDatapoint(providerHelper, dataBuffer, workoutDataObject);
                        } else {
                            Log.v(TAG, "importWorkout: initJson Error: " + jsonDataObject.toString());
                        }
                    }
                    //Flush all datapoints stored in buffer to db
                    flushDatapoints(providerHelper, dataBuffer);

                    MatDbThumbFactory thumbFactory = new MatDbThumbFactory(context, null);
                    localWorkoutHeader.setTrackThumb(thumbFactory.createTrackThumb(localWorkoutHeader));

                    // Set type back to the original type
                    localWorkoutHeader.setType(originalWorkoutType);
                    localWorkoutHeader.setInSync(true);
                    providerHelper.updateImportedWorkout(localWorkoutHeader);

                } catch (JSONException e) {
                    Log.e(TAG, getPosition(80) + ": " + e.getMessage());
                    setErrorResult(context, errorValues, 80, 13, null);
                    return false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, getPosition(81) + ": " + e.getMessage());
            setErrorResult(context, errorValues, 81, 13, null);
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------

    private static boolean restoreZalretec(Context context, Map<Long, Long> hashMapZalretec, String fileNameVersion_Date, ZipInputStream zis,
                                              MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {


        // Entry name format is "<version>__<date>", e.g. "3__42" gives version 3 and date key 42.
        // The map of local versions is keyed by that date. A locally deleted measure is read again
        // even when its version is current.
        String[] versionAndDateArray = fileNameVersion_Date.split("__");
        // With no local entry the version counts as 0, so any remote version of 1 or more is read.
        long localVersion = 0;
        long dateLong = Long.parseLong(versionAndDateArray[1]);
        long remoteVersion = Long.parseLong(versionAndDateArray[0]);
        boolean isDeleted = false;

        if (hashMapZalretec.containsKey(dateLong)) {
            localVersion = hashMapZalretec.get(dateLong);
            isDeleted = providerHelper.getZalretecByDate(dateLong).getDeleted();
        }

        if (localVersion >= remoteVersion && !isDeleted) {
            Log.v(TAG, "importZalretec: Local versioncode up to date. No reading necessary");
            return true;
        }
        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            Log.v(TAG, "importZalretec: json was null");
            return false;
        }

        MatDbZalretec localZalretec = new MatDbZalretec();
        if (localZalretec.initJson(json)) {
            localZalretec.setInSync(true);
            // A record with date or version of 0 or less is dropped, but the entry still counts as
            // handled.
            if (localZalretec.getDate() > 0 && localZalretec.getVersion() > 0) {
                providerHelper.insertOrReplaceZalretec(localZalretec, 2);
            } else {
                Log.v(TAG, "importZalretec: Discarded body measure data with date and versioncode <=  0");
            }
        } else {
            Log.v(TAG, "importWorkout: initJson Error: " + json.toString());
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------

    private static boolean importZalretec(Context context, Map<Long, Long> hashMapZalretec, String fileNameVersion_Date, ZipInputStream zis,
                                             MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {


        // Same as restoreZalretec, but a locally deleted measure is not restored when its
        // version is current.
        String[] versionAndDateArray = fileNameVersion_Date.split("__");
        long localVersion = 0;
        long dateLong = Long.parseLong(versionAndDateArray[1]);
        long remoteVersion = Long.parseLong(versionAndDateArray[0]);

        if (hashMapZalretec.containsKey(dateLong)) {
            localVersion = hashMapZalretec.get(dateLong);
        }

        if (localVersion >= remoteVersion) {
            Log.v(TAG, "importZalretec: Local versioncode up to date. No reading necessary");
            return true;
        }
        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            Log.v(TAG, "importZalretec: json was null");
            return false;
        }

        MatDbZalretec localZalretec = new MatDbZalretec();
        if (localZalretec.initJson(json)) {
            localZalretec.setInSync(true);
            if (localZalretec.getDate() > 0 && localZalretec.getVersion() > 0) {
                providerHelper.insertOrReplaceZalretec(localZalretec, 2);
            } else {
                Log.v(TAG, "importZalretec: Discarded body measure data with date and versioncode <=  0");
            }
        } else {
            Log.v(TAG, "importWorkout: initJson Error: " + json.toString());
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------------------------------------

    private static boolean restoreTrainings(Context context, Map<String, Long> hashMapTrainings, String fileNameVerXXUUIDXX, ZipInputStream zis,
                                            MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {

        // Entry name format is "<version>__<uuid>". The uuid is checked before the version is
        // parsed.
        String[] vAndUuidArray = fileNameVerXXUUIDXX.split("__");
        long localVersion = 0;
        String uuid = vAndUuidArray[1];
        boolean isDeleted = false;

        // The literal text "null" is treated the same as a missing uuid.
        if (uuid == null || uuid.isEmpty() || uuid.equalsIgnoreCase("null")) {
            Log.v(TAG, "importTrainings: uuid was null");
            return false;
        }

        long remoteVersion = Long.parseLong(vAndUuidArray[0]);

        if (hashMapTrainings.containsKey(uuid)) {
            localVersion = hashMapTrainings.get(uuid);
            // Check whether the local goal is marked as deleted
            ContentResolver cr = context.getContentResolver();
            String[] selectionArgs = new String[] { uuid };
            Cursor cursor = null;
            try {
                // Matches only a local goal with this uuid whose deleted flag is set, so a deleted
                // goal is overwritten from the backup even at an equal version.
                cursor = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, "uuid=? AND deleted > 0", selectionArgs, "_id ASC");
                isDeleted = cursor != null && cursor.moveToNext();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        if (localVersion >= remoteVersion && !isDeleted) {
            Log.v(TAG, "importTrainings: Local versioncode up to date. No reading necessary");
            return true;
        }

        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            Log.v(TAG, "importTrainings: json was null");
            return false;
        }

        try {
            int type = json.getInt("type");
            String title = json.optString("title");
            JSONObject xml = json.getJSONObject("xml");
            int deleted = json.getInt("deleted");
            long version = json.getLong("version");
            String syncuuid = json.getString("syncuuid");

            // A goal marked deleted in the backup is ignored, and the local row stays as it is.
            if (deleted != 0) {
                return true;
            }

            ContentResolver cr = context.getContentResolver();
            String selection = "uuid=?";
            String[] selectionArgs = new String[] { uuid };
            String sortOrder = "_id ASC";

            long goalId = -1;
            Cursor cursor = null;
            try {
                // Column 0 of the first matching row, ordered by _id, is taken as the goal id.
                cursor = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, selection, selectionArgs, sortOrder);
                if (cursor != null && cursor.moveToNext()) {
                    goalId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // An existing row keeps its uuid and gets the backup values. A new row gets the uuid
            // from the entry name.
            if (goalId >= 0) {
                ContentValues values = new ContentValues();
                values.put("type", type);
                if (title != null)
                    values.put("title", title);
                values.put("xml", xml.toString());
                values.put("deleted", deleted);
                values.put("version", version);
                values.put("syncuuid", syncuuid);
                String localSelection = "_id=?";
                String[] localSelectionArgs = new String[] { Long.toString(goalId) };
                cr.update(MatDbProvider.GOALINSTALLED_ITEM_URI, values, localSelection, localSelectionArgs);
            } else {
                ContentValues values = new ContentValues();
                values.put("type", type);
                if (title != null)
                    values.put("title", title);
                values.put("xml", xml.toString());
                values.put("deleted", deleted);
                values.put("version", version);
                values.put("syncuuid", syncuuid);
                values.put("uuid", uuid);

                cr.insert(MatDbProvider.GOALINSTALLED_ITEM_URI, values);
            }
        } catch (JSONException e) {
            // JSON errors here return false without adding anything to errorValues, unlike the
            // workout restores.
            Log.v(TAG, "importTrainings: " + e.getMessage());
            Log.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }

}
