/*
 * Backs up local workouts, Zalretec records, installed goal and training rows of type 8 or 9, and
 * badges into one zip on Drive, and merges the newest zips of other ids back into the local
 * database through the content provider. writeBackupZipV2 streams an index entry and one JSON
 * entry per row into a ZipOutputStream over fresh Drive contents, then saves it as
 * <version>__<uuid>__backup.zip. readBackupZipV2 groups the folder's backup zips by the id in
 * their title, reads the newest zip of each id other than accountName, and then deletes the older
 * zips. While reading, entries are sent by name suffix to the import methods, which compare the
 * version in the entry name with maps of local versions rebuilt before each zip; badges are
 * matched by hash instead. Failures are appended to a caller-owned list as [position, status]
 * pairs, which getPriorisizedMessage reduces to one message through getPrio.
 */
package com.mivatec.services.export.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbThumbFactory;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.MatDbZalretec;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;
import com.mivatec.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds no mutable static fields: each call works on its own cursors, maps and buffers, and shared
 * state lives only in the content provider, the Drive folder and the default SharedPreferences.
 * The nested code classes and the lookup methods at the end turn the [position, status] pairs
 * collected during a run into log text and one message for the user.
 */
public class BackupZipUtilities {

    private static final byte[] KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static final String ALGORITHM = "DES";
    private static final String TRANSFORMATION = "DES";
    /**
     * Preference key under which readBackupZipV2 stores the Drive modification time, in
     * milliseconds, of the newest zip it imported without failure or stop. That method writes the
     * same text as a literal rather than through this constant, so the two must stay equal.
     */
    public static final String LAST_SNC_KEY = "LAST_SNC_KEY";

    /**
     * When true, the badge, workout and Zalretec loops log each entry name before writing it; the
     * training loop logs its names whether or not this is set.
     */
    private final static boolean DEBUG_1 = true;
    private final static boolean DEBUG_2 = true;

    private static final String TAG = BackupZipUtilities.class.getCanonicalName();

    /**
     * Suffix of the Drive file title, which is built as <version>__<uuid>__backup.zip.
     * readBackupZipV2 finds backups with a literal "__backup.zip" title filter and splits titles
     * on "__", so the double underscores here and in the title are part of the format.
     */
    private static final String POSTFIX_ZIP = "__backup.zip";
    /**
     * Name of the first entry, a small JSON object of per-kind counts that the reader only uses as
     * progress totals. readBackupZipV2 recognises it as any entry name containing "index".
     */
    private static final String POSTFIX_INDEX = "index";

    /**
     * The writer puts a workout's header entry directly before its recording data entry, both with
     * the same <version>__<uuid> prefix. importWorkoutHeader relies on that order, because it
     * fetches the data with a single getNextEntry call right after reading the header.
     */
    private static final String POSTFIX_WORKOUT_HEADER = "__header";
    private static final String POSTFIX_WORKOUT_DATA = "__recordingdata";

    /**
     * Goal and training entries are named <version>__<uuid> plus this suffix; importTrainings
     * takes the uuid from the text between the two double underscores.
     */
    private static final String POSTFIX_TRAINING_DATA = "__trainingdata";

    /**
     * Zalretec entries are named <version>__<date> plus this suffix, so the reader matches them to
     * local records by date rather than by row id.
     */
    private static final String POSTFIX_ZALRETEC_DATA = "__bodymeasuerdata";

    /**
     * Badge entries are named <version>__<goalhash>_<periodhash> plus this suffix; the single
     * underscore is what importBadges splits on to get the two hashes back.
     */
    private static final String POSTFIX_BADGE_DATA = "__badgedata";

    /**
     * Milliseconds each awaited Drive task may take, so 100 seconds; readBackupZipV2 uses the same
     * value as the literal 100000L.
     */
    private static final int TIMEOUT = 100000;

    /**
     * Same value as the two DataBuffer array sizes; insertWaypoint and insertDatapoint compare
     * against the literal 1024, so a change here alone does not change the batch size.
     */
    private static final int MAX_BUFFERED_ITEMS = 1024;

    /**
     * Polled before each section and each row or entry. Once it returns true, the writer discards
     * the unsaved zip, and the reader stops between entries, leaves LAST_SNC_KEY alone and skips
     * deleting obsolete zips.
     */
    public interface StopSyncInterface {
        boolean getStop();
    }

    /**
     * Builds the whole backup in one pass: awaits new Drive contents, runs four queries, writes
     * the index, then badges, trainings, workouts and Zalretec rows as separate entries, closes
     * the zip and saves it into parents. Errors go into errorIntegerArray and are never thrown.
     * backupZipCallback may be null, while stopSyncInterface is dereferenced without a null check.
     */
    public static void writeBackupZipV2(final Context context, DriveResourceClient driveResourceClient, BackupZipCallback backupZipCallback, DriveFolder parents, String uuid, long version, StopSyncInterface stopSyncInterface, ArrayList<Integer[]> errorIntegerArray) {

        ContentResolver cr = context.getContentResolver();
        MatDbProviderUtils utils = new MatDbProviderUtils(context);
        // Declared before the try so the catch and finally blocks can close or discard whatever
        // was opened before a failure; any of them may still be null there.
        Cursor cursorWorkouts = null;
        Cursor cursorBodymeasures = null;
        Cursor cursorTrainings = null;
        Cursor cursorBadges = null;
        DriveContents contents = null;
        ZipOutputStream zos = null;

        try {
            // Create new contents resource.
            Task<DriveContents> createContentsTask = driveResourceClient.createContents();
            // Tasks.await blocks the calling thread and throws IllegalStateException on the main
            // thread, which would end in the catch for position 73. A failed or timed-out
            // createContents lands in the catches for position 72 before any query runs.
            contents = Tasks.await(createContentsTask, TIMEOUT, TimeUnit.MILLISECONDS);
            OutputStream outputStream = contents.getOutputStream();
            // Entries are compressed straight into the contents' output stream one after another;
            // only the JSON of the entry being written is held as bytes at a time.
            zos = new ZipOutputStream(outputStream);

            // Selects workouts with status 1 whose type is not 5. The import methods set type 5 on
            // a workout while its points are still being written, so a half-imported workout never
            // goes into a backup.
            String[] selectionArgs = {"1", "5"};
            cursorWorkouts = cr.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "status=? AND type!=?", selectionArgs, "starttime DESC");
            // readLocalZalretec builds the same item URI with id 0, so the writer and the local
            // version map see the same set of rows; the newest date comes first.
            cursorBodymeasures = cr.query(ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), 0).build(), null, null, null, "date DESC");
            // Types 8 and 9 match the filter readLocalTrainings uses, so the version map on the
            // reading side covers the same kinds of rows.
            cursorTrainings = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, "(type=? OR type=?)", new String[]{"8", "9"}, null);
            // Badges are not filtered, so deleted badges are written too and carry their deleted
            // flag to the reader.
            cursorBadges = cr.query(MatDbProvider.BADGES_ITEM_URI, null, null, null, null);

            // With a stop already requested the index is skipped; the later sections are skipped
            // as well and the zip is discarded after closing.
            if (!stopSyncInterface.getStop()) {
                // A null cursor counts as 0, so the index always holds all four keys even when a
                // query fails.
                int countWorkouts = 0, countBodymeasures = 0, countTrainings = 0, countBadges = 0;

                if (cursorWorkouts != null) {
                    countWorkouts = cursorWorkouts.getCount();
                }
                if (cursorBodymeasures != null) {
                    countBodymeasures = cursorBodymeasures.getCount();
                }
                if (cursorTrainings != null) {
                    countTrainings = cursorTrainings.getCount();
                }
                if (cursorBadges != null) {
                    countBadges = cursorBadges.getCount();
                }

                // The reader takes workouts and bodymeasures with getInt and the other two with
                // optInt, so those two keys must stay; if workouts were missing, getInt would
                // throw and all four totals would stay 0. The version key is not read back.
                JSONObject index = new JSONObject();
                index.put("version", 1);
                index.put("workouts", countWorkouts);
                index.put("bodymeasures", countBodymeasures);
                index.put("trainings", countTrainings);
                index.put("badges", countBadges);
                zos.putNextEntry(new ZipEntry(POSTFIX_INDEX));
                // Encoded as UTF-8, the charset loadJsonFile decodes with.
                zos.write(index.toString().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }

            // Each section closes its cursor as soon as it finishes; the finally block only closes
            // cursors an exception left open.
            if (cursorBadges != null) {
                if (!stopSyncInterface.getStop()) {
                    int count = 0;
                    // The total in the progress text comes from the cursor, the same figure
                    // written into the index.
                    int countAll = cursorBadges.getCount();

                    // Stop is checked again for each row so a long table stops quickly; the
                    // partial zip is then discarded after closing.
                    while (cursorBadges.moveToNext()) {
                        if (stopSyncInterface.getStop()) break;

                        ++count;
                        if (backupZipCallback != null)
                            backupZipCallback.onStateMassage(context.getString(R.string.Write_Badge) + " " + count + "/" + countAll);
                        // Any exception for one row, such as text in column 3 that is not valid
                        // JSON, is logged and that row is left out while the rest of the zip goes
                        // on.
                        try {
                            // Columns are read by position, so this section depends on the column
                            // order of the badges table as returned by the provider.
                            long time = cursorBadges.getLong(0);
                            long date = cursorBadges.getLong(1);
                            int dateoffset = cursorBadges.getInt(2);
                            // Stored as a nested JSON object; importBadges reads this key back
                            // with getString when it inserts a new badge.
                            JSONObject json = new JSONObject(cursorBadges.getString(3));
                            long versionBadge = cursorBadges.getLong(4);
                            int type = cursorBadges.getInt(5);
                            int deleted = cursorBadges.getInt(6);
                            String goalUUID = cursorBadges.getString(7);
                            String periodUUID = cursorBadges.getString(8);
                            String uuidBadge = cursorBadges.getString(9);

                            JSONObject dataObject = new JSONObject();
                            dataObject.put("date", date);
                            dataObject.put("dateoffset", dateoffset);
                            dataObject.put("json", json);
                            dataObject.put("version", versionBadge);
                            dataObject.put("type", type);
                            dataObject.put("deleted", deleted);
                            dataObject.put("goalhash", goalUUID);
                            dataObject.put("periodhash", periodUUID);
                            dataObject.put("uuid", uuidBadge);

                            // Example: version 7, goal hash g1 and period hash p2 give
                            // 7__g1_p2__badgedata; importBadges splits that on "__" and then "_"
                            // to get g1 and p2, so the goal hash must not contain an underscore to
                            // come back whole.
                            String fileName = versionBadge + "__" + goalUUID + "_" + periodUUID + POSTFIX_BADGE_DATA;
                            if (DEBUG_1)
                                Log.v(TAG, "Write Zip Entry:" + fileName);
                            // ZipOutputStream refuses a second entry with the same name by
                            // throwing ZipException, so of two badges with the same version, goal
                            // hash and period hash only the first is stored; the catch below logs
                            // the second.
                            zos.putNextEntry(new ZipEntry(fileName));
                            zos.write(dataObject.toString().getBytes(StandardCharsets.UTF_8));
                            zos.closeEntry();
                        } catch (Exception e) {
                            Log.e(TAG, "Write badge to zip: " + e.getMessage());
                        }
                    }
                }
                cursorBadges.close();
            }

            if (cursorTrainings != null) {
                if (!stopSyncInterface.getStop()) {
                    int count = 0;
                    int countAll = cursorTrainings.getCount();

                    // Same stop, progress and per-row rules as the badge loop above.
                    while (cursorTrainings.moveToNext()) {
                        if (stopSyncInterface.getStop()) break;

                        ++count;
                        if (backupZipCallback != null)
                            backupZipCallback.onStateMassage(context.getString(R.string.Write_goal_and_training) + " " + count + "/" + countAll);
                        try {
                            long time = cursorTrainings.getLong(0);

                            int type = cursorTrainings.getInt(5);
                            // Column 2 must hold JSON text; it is stored under the key xml, which
                            // importTrainings reads with getJSONObject, and a row whose text does
                            // not parse is skipped by the catch.
                            JSONObject xml = new JSONObject(cursorTrainings.getString(2));
                            String title = cursorTrainings.getString(3);
                            int deleted = cursorTrainings.getInt(9);
                            long versionTraining = cursorTrainings.getLong(8);
                            String syncUUID = cursorTrainings.getString(10);
                            // Column 1 is the uuid that names the entry and that the reader
                            // matches against local rows.
                            String uuidTraining = cursorTrainings.getString(1);

                            JSONObject dataObject = new JSONObject();
                            dataObject.put("type", type);
                            dataObject.put("title", title);
                            dataObject.put("xml", xml);
                            dataObject.put("deleted", deleted);
                            dataObject.put("version", versionTraining);
                            dataObject.put("syncuuid", syncUUID);
                            dataObject.put("uuid", uuidTraining);

                            // Example: version 5 and uuid abc give 5__abc__trainingdata. A null
                            // uuid turns into the text "null" through string concatenation, giving
                            // 5__null__trainingdata, which importTrainings refuses.
                            String fileName = versionTraining + "__" + uuidTraining + POSTFIX_TRAINING_DATA;
                            Log.v(TAG, "Write Zip Entry:" + fileName);
                            zos.putNextEntry(new ZipEntry(fileName));
                            zos.write(dataObject.toString().getBytes(StandardCharsets.UTF_8));
                            zos.closeEntry();
                        } catch (Exception e) {
                            Log.e(TAG, "Write goal/training to zip: " + e.getMessage());
                        }
                    }
                }
                cursorTrainings.close();
            }

            if (cursorWorkouts != null) {
                if (!stopSyncInterface.getStop()) {
                    int count = 0;
                    int countAll = cursorWorkouts.getCount();

                    while (cursorWorkouts.moveToNext()) {
                        if (stopSyncInterface.getStop()) break;

                        ++count;
                        if (backupZipCallback != null)
                            backupZipCallback.onStateMassage(context.getString(R.string.Write_workout) + " " + count + "/" + countAll);

                        try {
                            // Builds the header object from the current cursor row, so it must be
                            // called before moveToNext.
                            MatDbWorkoutHeader workout = MatDbProviderUtils.createMatDbWorkoutHeader(cursorWorkouts);

                            // Example: version 42 and uuid abc give 42__abc__header, and the data
                            // entry below becomes 42__abc__recordingdata; importWorkoutHeader
                            // reads 42 and abc back from this name.
                            String headerFileName = (workout.getWorkoutVersion() + "__" + workout.getUUID() + POSTFIX_WORKOUT_HEADER);
                            zos.putNextEntry(new ZipEntry(headerFileName));
                            // The header JSON is read back with MatDbWorkoutHeader.initJson on
                            // import.
                            zos.write(workout.getJsonObject().toString().getBytes(StandardCharsets.UTF_8));
                            zos.closeEntry();

                            // makeData loads every waypoint and datapoint of this workout into one
                            // JSONObject before anything is written, so memory use grows with the
                            // length of the recording.
                            JSONObject jsonData = makeData(context, utils, workout.getId(), errorIntegerArray);
                            // The reader never sends this suffix to a branch of its own; the entry
                            // is only read by importWorkoutHeader right after the header with the
                            // same prefix.
                            String fileName = workout.getWorkoutVersion() + "__" + workout.getUUID() + POSTFIX_WORKOUT_DATA;
                            if (DEBUG_1)
                                Log.v(TAG, "Write Zip Entry:" + fileName);
                            zos.putNextEntry(new ZipEntry(fileName));
                            zos.write(jsonData.toString().getBytes(StandardCharsets.UTF_8));
                            zos.closeEntry();
                        } catch (IOException e) {
                            Log.e(TAG, "Write header to zip: " + e.getMessage());
                        }
                    }
                }
                cursorWorkouts.close();
            }

            if (cursorBodymeasures != null) {
                if (!stopSyncInterface.getStop()) {
                    int count = 0;
                    int countAll = cursorBodymeasures.getCount();

                    while (cursorBodymeasures.moveToNext()) {
                        if (stopSyncInterface.getStop()) break;

                        ++count;
                        if (backupZipCallback != null)
                            backupZipCallback.onStateMassage(context.getString(R.string.Write_body_measure) + " " + count + "/" + countAll);

                        try {
                            MatDbZalretec measure = MatDbProviderUtils.createMatDbZalretec(cursorBodymeasures);
                            // Example: version 3 and date 123456 give 3__123456__bodymeasuerdata.
                            // Two rows with the same version and date produce the same name, so
                            // the second throws ZipException and is logged and skipped.
                            String fileName = measure.getVersion() + "__" + measure.getDate() + POSTFIX_ZALRETEC_DATA;
                            if (DEBUG_1)
                                Log.v(TAG, "Write Zip Entry:" + fileName);
                            zos.putNextEntry(new ZipEntry(fileName));
                            zos.write(measure.getJsonObject().toString().getBytes(StandardCharsets.UTF_8));
                            zos.closeEntry();
                        } catch (IOException e) {
                            Log.e(TAG, "Write zalretec to zip: " + e.getMessage());
                        }
                    }
                }
                cursorBodymeasures.close();
            }

            try {
                // Closing writes the zip's central directory and closes the contents' output
                // stream, so it has to happen before createFile for the saved file to be a
                // complete zip.
                zos.close();

                // A stop seen after closing throws the whole zip away; the return still runs the
                // finally block, which has nothing left to close.
                if (stopSyncInterface.getStop()) {
                    driveResourceClient.discardContents(contents);
                    return;
                }

                // Example: version 42 and uuid abc give the title 42__abc__backup.zip, which
                // readBackupZipV2 splits into timestamp 42 and id abc. The file is starred and
                // saved as a plain byte stream.
                MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                        .setTitle(version + "__" + uuid + POSTFIX_ZIP)
                        .setMimeType("application/octet-stream")
                        .setStarred(true).build();

                if (DEBUG_1)
                    Log.v(TAG, parents.toString());
                Task<DriveFile> createFileTask = driveResourceClient.createFile(parents, metadataChangeSet, contents);
                try {
                    // Upload failures are only recorded, not thrown: an ExecutionException keeps
                    // the ApiException status when there is one, interruption stores 14 and a
                    // timeout 15, all under position 70, and the method then returns normally.
                    Tasks.await(createFileTask, TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (ExecutionException e) {
                    Log.e(TAG, BackupZipUtilities.getPosition(70) + ": " + e.getMessage());
                    BackupZipUtilities.setErrorResultForExecutionException(e, context, errorIntegerArray, 70);
                } catch (InterruptedException e) {
                    Log.e(TAG, BackupZipUtilities.getPosition(70) + ": " + e.getMessage());
                    BackupZipUtilities.setErrorResult(context, errorIntegerArray, 70, 14, null);
                } catch (TimeoutException e) {
                    Log.e(TAG, BackupZipUtilities.getPosition(70) + ": " + e.getMessage());
                    BackupZipUtilities.setErrorResult(context, errorIntegerArray, 70, 15, null);
                }
            } catch (IOException e) {
                // IOException from closing the zip is recorded as position 71 with status 13, and
                // createFile is not called.
                Log.e(TAG, BackupZipUtilities.getPosition(71) + ": " + e.getMessage());
                BackupZipUtilities.setErrorResult(context, errorIntegerArray, 71, 13, null);
            }

        } catch (ExecutionException e) {
            // Reached by failures of the createContents await, recorded as position 72 before any
            // cursor was opened.
            Log.e(TAG, BackupZipUtilities.getPosition(72) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResultForExecutionException(e, context, errorIntegerArray, 72);
        } catch (InterruptedException e) {
            Log.e(TAG, BackupZipUtilities.getPosition(72) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResult(context, errorIntegerArray, 72, 14, null);
        } catch (TimeoutException e) {
            Log.e(TAG, BackupZipUtilities.getPosition(72) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResult(context, errorIntegerArray, 72, 15, null);
        } catch (Exception e) {
            // Any other exception, such as a JSONException from building the index or a provider
            // failure outside the per-row catches, is recorded as position 73 with status 13; the
            // zip is closed and its contents discarded so nothing is uploaded.
            Log.e(TAG, BackupZipUtilities.getPosition(73) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResult(context, errorIntegerArray, 73, 13, null);
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
            }
            if (contents != null) driveResourceClient.discardContents(contents);

        } finally {
            // Closes only cursors still open, since each section already closed its own on the
            // normal path.
            if (cursorWorkouts != null && !cursorWorkouts.isClosed()) cursorWorkouts.close();
            if (cursorBodymeasures != null && !cursorBodymeasures.isClosed())
                cursorBodymeasures.close();
            if (cursorTrainings != null && !cursorTrainings.isClosed()) cursorTrainings.close();
            if (cursorBadges != null && !cursorBadges.isClosed()) cursorBadges.close();
        }
    }



	/**
	 * reads the latest backup zip of every other device and deletes older backup zips
	 *
	 * @param sif stop sync Interface
	 */
	public static void readBackupZipV2(Context c, DriveResourceClient mDriveClient, BackupZipCallback zca, DriveFolder pMatFolder, String accountName, StopSyncInterface sif, ArrayList<Integer[]> pResultErrors){
		// Get the files
		MatDbProviderUtils tDbProviderUtils = new MatDbProviderUtils(c);
		// Maps each id found in a backup title to the highest timestamp seen for it; this decides
		// which zip of each id is read.
		Map<String, Long> tLatestBackups = new HashMap<String, Long>();
		// Drive ids of zips superseded by a newer one of the same id, deleted after all imports.
		ArrayList<DriveId> tObsoleteZips = new ArrayList<DriveId>();

		//each table stores local ids and the timestamps of these entries
		//-> to get the right local ids while changing the ids in the entries of the related tables
		HashMap<Long, Long> tLocalIdAndTimeStampBodyMeasurements = new HashMap<Long, Long>();
		// Despite the names, the values in these maps are the local version codes filled in by
		// readLocalWorkouts and readLocalTrainings, keyed by uuid.
		HashMap<String, Long> tLocalIdAndTimeStampWorkouts = new HashMap<String, Long>();
		HashMap<String, Long> tLocalIdAndTimeStampTrainings = new HashMap<String, Long>();

		Task<MetadataBuffer> tMdbTask_order;

		// Newest-created files come first, so the first title seen for an id is normally the one
		// kept and the rest are queued for deletion.
		SortOrder sortOrder = new SortOrder.Builder()
				.addSortDescending(SortableField.CREATED_DATE).build();

		// Only untrashed files whose title contains the backup suffix are listed, and only direct
		// children of pMatFolder.
		Query query_order = new Query.Builder()
				.addFilter(Filters.contains(SearchableField.TITLE, "__backup.zip"))
				.addFilter(Filters.eq(SearchableField.TRASHED, false))
				.setSortOrder(sortOrder)
				.build();

		tMdbTask_order = mDriveClient.queryChildren(pMatFolder, query_order);

		try {
			// On a failed or timed-out query the error is recorded as position 74 and
			// tLatestBackups stays empty, so nothing is imported or deleted in this run.
			MetadataBuffer mdb = Tasks.await(tMdbTask_order, 100000L, TimeUnit.MILLISECONDS);
			int tBufferC = mdb.getCount();
			Log.v(TAG,"readBackupZip: parse " + tBufferC + " zip files");

			Long tTimeStamp, tLatest;

			for (Metadata data : mdb) {
				String entryName = data.getTitle();
				String tTargetUniqueDeviceId;

				// title format: <timestamp>__<device id>__backup.zip
				String[] tArrEntryName = entryName.split("__");
				// Titles look like 42__abc__backup.zip, which splits into 42, abc and backup.zip.
				// A first part that is not a number throws NumberFormatException, which none of
				// the catches below handle, so it leaves readBackupZipV2.
				tTimeStamp = Long.parseLong(tArrEntryName[0]);
				tTargetUniqueDeviceId = tArrEntryName[1];

				// Example, listed newest first: 42__abc then 17__abc give abc → 42 and queue the
				// Drive id of 17__abc. If a later-listed title carried a higher number, the map
				// moves to that number without queuing either file.
				if (tLatestBackups.containsKey(tTargetUniqueDeviceId)) {
					tLatest = tLatestBackups.get(tTargetUniqueDeviceId);
					if (tLatest < tTimeStamp) {
						//setTimestamp
						tLatestBackups.put(tTargetUniqueDeviceId, tTimeStamp);
					} else {
						// Queued ids are deleted at the end only when no stop was requested. This
						// includes older zips whose id equals accountName, because that id is only
						// skipped when reading.
						tObsoleteZips.add(data.getDriveId());
					}
				} else {
					tLatestBackups.put(tTargetUniqueDeviceId, tTimeStamp);
				}
			}

			// Releases the metadata buffer once the titles have been parsed; the Drive ids kept in
			// tObsoleteZips remain usable afterwards.
			mdb.release();
		} catch (ExecutionException e) {
			Log.e(TAG, getPosition(74) + ": " + e.getMessage());
			BackupZipUtilities.setErrorResultForExecutionException(e, c, pResultErrors, 74);
		} catch (InterruptedException e) {
			Log.e(TAG, getPosition(74) + ": " + e.getMessage());
			BackupZipUtilities.setErrorResult(c, pResultErrors, 74, 14, null);
		} catch (TimeoutException e) {
			Log.e(TAG, getPosition(74) + ": " + e.getMessage());
			BackupZipUtilities.setErrorResult(c, pResultErrors,74, 15, null);
		}

		Task<MetadataBuffer> tMDBTaskZips;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);

		//read the latest zip of every other device
		Long tBackupTimeStamp;
		for (String s : tLatestBackups.keySet()) {
			// Zips whose title id equals accountName are not read, so the caller's own backups are
			// not imported back into the same database.
			if(s.equals(accountName)){
				continue;
			}
			// A stop before this id is read ends the whole read loop; deletion below is then
			// skipped as well.
			if(sif.getStop()){
				break;
			}
			tBackupTimeStamp = tLatestBackups.get(s);

			// Searches for titles containing the <timestamp>__<id> text kept above and reads every
			// match, oldest creation first.
			SortOrder sortOrderBackups = new SortOrder.Builder().addSortAscending(SortableField.CREATED_DATE).build();
			Query queryBackups = new Query.Builder()
					.addFilter(Filters.contains(SearchableField.TITLE, tBackupTimeStamp + "__" + s))
					.addFilter(Filters.eq(SearchableField.TRASHED, false))
					.setSortOrder(sortOrderBackups)
					.build();

			tMDBTaskZips = mDriveClient.queryChildren(pMatFolder, queryBackups);
			try {
				MetadataBuffer mdb = Tasks.await(tMDBTaskZips, 100000L, TimeUnit.MILLISECONDS);
				Iterator<Metadata> it = mdb.iterator();
				Metadata m;
				// continue INNER moves to the next file of this id after an open failure; break
				// INNER leaves this id's files on a stop, after which the outer loop's own stop
				// check ends the read loop.
				INNER:while (it.hasNext()) {
					m = it.next();
					if (sif.getStop()) {
						break INNER;
					}
					if (m == null) {
						continue INNER;
					}
					// Stays true only if every entry of this zip imports without an exception or
					// false result; it gates the LAST_SNC_KEY update.
					boolean tSuccess = true;
					Task<DriveContents> fileTask = mDriveClient.openFile(m.getDriveId().asDriveFile(), DriveFile.MODE_READ_ONLY);

					DriveContents contents;
					try {
						// The three local version maps are rebuilt for each zip once it has
						// opened, so they include rows written by zips imported earlier in this
						// run.
						contents = Tasks.await(fileTask, 100000L, TimeUnit.MILLISECONDS);
						readLocalWorkouts(c, tLocalIdAndTimeStampWorkouts, pResultErrors);
						readLocalZalretec(c, tLocalIdAndTimeStampBodyMeasurements, pResultErrors);
					} catch (ExecutionException e) {
						Log.e(TAG,getPosition(76)+": "+e.getMessage());
						setErrorResultForExecutionException(e, c, pResultErrors, 76);
						continue INNER;
					} catch (InterruptedException e) {
						Log.e(TAG,getPosition(76)+": "+e.getMessage());
						setErrorResult(c, pResultErrors, 76, 14, null);
						continue INNER;
					} catch (TimeoutException e) {
						Log.e(TAG,getPosition(76)+": "+e.getMessage());
						setErrorResult(c, pResultErrors,76, 15, null);
						continue INNER;
					}
					readLocalTrainings(c, tLocalIdAndTimeStampTrainings, pResultErrors);
					ZipInputStream zin = new ZipInputStream(contents.getInputStream());
					ZipEntry ze;
					// The tC counters count entries of each kind seen so far, while the other four
					// hold totals from the index; the totals stay 0 if the index is missing, and
					// progress then shows e.g. 3/0.
					int tCZalreTec = 0, tCWorkout = 0, tCTrainings = 0, tCBadges = 0;
					int tBodyMeasures = 0, tWorkouts = 0, tTrainings = 0, tBadges = 0;
					try {
						// Each getNextEntry call also skips whatever the previous entry left
						// unread, so an import method that returns early without reading does not
						// need to drain its entry.
						while ((ze = zin.getNextEntry()) != null) {
							String entryName = ze.getName();
							Log.v(TAG, "readBackupZip:" + entryName);

							// A __recordingdata entry that reaches this loop, because
							// importWorkoutHeader did not fetch it, matches none of these branches
							// and is skipped by the next getNextEntry.
							if (entryName.contains("index")) {
								// loadJsonFile returns null for an unreadable index; getInt on
								// null then throws NullPointerException, which the JSONException
								// catch does not take, so it reaches the catch for position 75 and
								// ends this zip without updating LAST_SNC_KEY.
								JSONObject jObj = loadJsonFile(c, zin, pResultErrors);
								try {
									tWorkouts = jObj.getInt("workouts");
									tBodyMeasures = jObj.getInt("bodymeasures");
									tTrainings = jObj.optInt("trainings");
									tBadges = jObj.optInt("badges");
								} catch (JSONException e) {
									Log.e(TAG, "readBackupZip: could not read index: " + e.getMessage());
								}
							} else if (entryName.contains("__header")) {
								tCWorkout++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_workout) + " " + tCWorkout + "/" + tWorkouts);
								}
								try {
									// A false result or an exception only marks the zip as not
									// fully imported; the loop goes on with the remaining entries,
									// but the stored LAST_SNC_KEY time is not advanced.
									if (!importWorkoutHeader(c, tLocalIdAndTimeStampWorkouts, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(90) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 90, 13, null);
									tSuccess = false;
								}
								// Stop is checked after each imported entry, so a stop request
								// takes effect between entries, never inside one.
								if (sif.getStop()) {
									break;
								}
							} else if (entryName.contains("__bodymeasuerdata")) {
								tCZalreTec++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_body_measure) + " " + tCZalreTec + "/" + tBodyMeasures);
								}
								try {
									// Zalretec entries use the date-keyed map; exceptions from the
									// import are recorded as position 91.
									if (!importZalretec(c, tLocalIdAndTimeStampBodyMeasurements, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(91) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 91, 13, null);
									tSuccess = false;
								}
								if (sif.getStop()) {
									break;
								}
							} else if (entryName.contains("__trainingdata")) {
								tCTrainings++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_goal_and_training) + " " + tCTrainings + "/" + tTrainings);
								}
								try {
									// Goal and training entries use the uuid-keyed map; exceptions
									// are recorded as position 93.
									if (!importTrainings(c, tLocalIdAndTimeStampTrainings, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(93) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 93, 13, null);
									tSuccess = false;
								}
								if (sif.getStop()) {
									break;
								}
							} else if (entryName.contains("__badgedata")) {
								tCBadges++;
								if (zca != null) {
									zca.onStateMassage(c.getString(R.string.Read_Badge) + " " + tCBadges + "/" + tBadges);
								}
								try {
									// Badges need no local map, because importBadges looks each
									// badge up by its hashes; exceptions are recorded as position
									// 94.
									if (!importBadges(c, entryName, zin, tDbProviderUtils, pResultErrors)) {
										tSuccess = false;
									}
								} catch (Exception e) {
									Log.e(TAG, getPosition(94) + ": " + e.getMessage());
									setErrorResult(c, pResultErrors, 94, 13, null);
									tSuccess = false;
								}
								if (sif.getStop()) {
									break;
								}
							}
						}

						// remember the modification date of the last completely imported zip
						if(!sif.getStop() && tSuccess) {
							// Uses the Drive modification time of this file, not the timestamp in
							// its title. Example: with 500 stored, a file modified at 400 leaves
							// 500, while one modified at 600 stores 600.
							long tModified = m.getModifiedDate().getTime();
							if(tModified > sp.getLong("LAST_SNC_KEY", 0)){
								SharedPreferences.Editor edit = sp.edit();
								edit.putLong("LAST_SNC_KEY", tModified);
								edit.apply();
							}
						}
					}
					catch (IOException e) {
						// IOException while walking the entries is recorded as position 78;
						// entries imported before it stay in the database.
						Log.e(TAG, getPosition(78)+": " + e.getMessage());
						setErrorResult(c, pResultErrors, 78, 13, null);
					}
					catch (Exception e) {
						// Any other exception, such as the NullPointerException from an unreadable
						// index, is recorded as position 75 and ends this zip.
						Log.e(TAG, getPosition(75)+": " + e.getMessage());
						setErrorResult(c, pResultErrors, 75, 13, null);
					}
					finally {
						try {
							// Closing the zip stream after each file also closes the contents'
							// input stream.
							zin.close();
						} catch (IOException e) {
							Log.e(TAG, getPosition(75)+" ZipStreamClose: " + e.getMessage());
						}
					}
				}
				// Released after all files of this id are handled, including after a stop.
				mdb.release();
			} catch (ExecutionException e) {
				Log.e(TAG, getPosition(77) + ": " + e.getMessage());
				setErrorResultForExecutionException(e, c, pResultErrors, 77);
			} catch (InterruptedException e) {
				Log.e(TAG, getPosition(77) + ": " + e.getMessage());
				setErrorResult(c, pResultErrors, 77, 14, null);
			} catch (TimeoutException e) {
				Log.e(TAG, getPosition(77) + ": " + e.getMessage());
				setErrorResult(c, pResultErrors, 77, 15, null);
			}
		}


		// delete obsolete zips
		if(!sif.getStop()) {
			Task<Void> tDriveTask;
			for (DriveId tId : tObsoleteZips) {
				tDriveTask = mDriveClient.delete(tId.asDriveFile());
				try {
					// Each delete is awaited on its own; a failure is recorded as position 92 and
					// the loop goes on with the next id.
					Tasks.await(tDriveTask, 100000L, TimeUnit.MILLISECONDS);
					Log.v(TAG, "Deleted older Version");
				} catch (ExecutionException e) {
					Log.v(TAG, "Error: Could not delete older Version");
					Log.e(TAG, getPosition(92) + ": " + e.getMessage());
					BackupZipUtilities.setErrorResultForExecutionException(e, c, pResultErrors, 92);
				} catch (InterruptedException e) {
					Log.e(TAG, getPosition(92) + ": " + e.getMessage());
					BackupZipUtilities.setErrorResult(c, pResultErrors, 92, 14, null);
				} catch (TimeoutException e) {
					Log.e(TAG, getPosition(92) + ": " + e.getMessage());
					BackupZipUtilities.setErrorResult(c, pResultErrors, 92, 15, null);
				}
			}
		}
	}


    //==========================================================================================
    // RESTORE

    private static class DataBuffer {
        /**
         * Fixed arrays of 1024 slots; each count says how many leading slots hold points not yet
         * written, and only that many are passed to the bulk insert.
         */
        MatDbWaypoint[] waypointbuffer = new MatDbWaypoint[1024];
        int numberBufferedWaypoints = 0;
        MatDbDatapoint[] datapointbuffer = new MatDbDatapoint[1024];
        int numberBufferedDatapoints = 0;
    }

    /**
     * Appends one waypoint and writes the batch when it reaches 1024, so at most 1024 wait in
     * memory; the caller must call flushWaypoints for the rest. Example: 2500 waypoints are
     * written as 1024, 1024 and, by flushWaypoints, 452. If the bulk insert throws
     * SQLiteException, the count is reset, that batch is dropped and only a log line remains.
     */
    private static void insertWaypoint(MatDbProviderUtils providerHelper, DataBuffer dataBuffer, MatDbWaypoint waypoint) {
        try {
            dataBuffer.waypointbuffer[dataBuffer.numberBufferedWaypoints] = waypoint;
            dataBuffer.numberBufferedWaypoints++;

            if (dataBuffer.numberBufferedWaypoints >= 1024) {
                flushWaypoints(providerHelper, dataBuffer);
            }
        } catch (SQLiteException x) {
            Log.e(TAG, "insertWaypoint: " + x.getMessage());
            dataBuffer.numberBufferedWaypoints = 0;
        }
    }

    //--------------------------------------------------------------------------------------------------

    private static void insertDatapoint(MatDbProviderUtils providerHelper, DataBuffer dataBuffer, MatDbDatapoint datapoint) {
        // Same batching as insertWaypoint for datapoints: a batch of 1024 is written at once, and
        // an SQLiteException drops that batch and resets the count.
        try {
            dataBuffer.datapointbuffer[dataBuffer.numberBufferedDatapoints] = datapoint;
            dataBuffer.numberBufferedDatapoints++;

            if (dataBuffer.numberBufferedDatapoints >= 1024) {
                flushDatapoints(providerHelper, dataBuffer);
            }
        } catch (SQLiteException x) {
            Log.e(TAG, "insertDatapoint: " + x.getMessage());
            dataBuffer.numberBufferedDatapoints = 0;
        }
    }

    //--------------------------------------------------------------------------------------------------

    private static void flushWaypoints(MatDbProviderUtils providerHelper, DataBuffer dataBuffer) {
        // Writes whatever is buffered and resets the count; with nothing buffered it returns at
        // once. An SQLiteException here is not caught and reaches the caller of the import method.
        if (dataBuffer.numberBufferedWaypoints <= 0) {
            return;
        }
        providerHelper.bulkInsertWaypoint(dataBuffer.waypointbuffer, dataBuffer.numberBufferedWaypoints);
        dataBuffer.numberBufferedWaypoints = 0;
    }

    //--------------------------------------------------------------------------------------------------

    private static void flushDatapoints(MatDbProviderUtils providerHelper, DataBuffer dataBuffer) {
        // Same as flushWaypoints for datapoints, with the same uncaught SQLiteException behavior.
        if (dataBuffer.numberBufferedDatapoints <= 0) {
            return;
        }
        providerHelper.bulkInsertDatapoint(dataBuffer.datapointbuffer, dataBuffer.numberBufferedDatapoints);
        dataBuffer.numberBufferedDatapoints = 0;
    }

    //--------------------------------------------------------------------------------------------------

    private static boolean restoreWorkoutHeader(Context context, Map<String, Long> hashMapWorkout, String fileNameXXsUUIDXX, ZipInputStream zis,
                                                MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {

        // Like importWorkoutHeader, but a local workout marked deleted is also imported again, and
        // the entry after the header is always fetched, whether or not points are imported. It
        // returns true when nothing needed doing or the import finished, false when JSON could not
        // be loaded or parsed.
        String[] vAndUuidArray = fileNameXXsUUIDXX.split("__");
        long version = Long.parseLong(vAndUuidArray[0]);
        String uuid = vAndUuidArray[1];
        long localVersion = -1;

        MatDbWorkoutHeader localWorkoutHeader = null;
        boolean needToReImport = false;

        // A map hit gives the local version; the full workout is loaded only to check its type and
        // deleted flag.
        if (hashMapWorkout.containsKey(uuid)) {
            localVersion = hashMapWorkout.get(uuid);
            MatDbWorkout localWorkout = providerHelper.getWorkout(uuid);
            if (localWorkout != null) {
                localWorkoutHeader = localWorkout.getMatDbWorkoutHeader();
                boolean deleted = localWorkoutHeader.getDeleted();
                if (localWorkoutHeader.getType() == 5) {
                    needToReImport = true;
                    Log.v(TAG, "importWorkout: need to ReImport  " + fileNameXXsUUIDXX);
                }
                needToReImport = needToReImport || deleted;
            }
        } else {
            Log.v(TAG, "importWorkout: need to Import  " + fileNameXXsUUIDXX);
        }

        // Example: local 42 and remote 42 with no re-import return true without reading the entry;
        // the caller's next getNextEntry skips it.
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
            // getNextEntry runs before the condition is checked, so when only the header changed,
            // the data entry is opened here and left unread.
            if ((zis.getNextEntry() != null) && (needToReImport || (localVersion == -1))) {
                //Workout is to be imported (and not only the header values)

                if (needToReImport) {
                    // Old points are removed before the new ones are added, so a re-import does
                    // not duplicate them.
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

    private static boolean importWorkoutHeader(Context context, Map<String, Long> hashMapWorkout, String fileNameXXsUUIDXX, ZipInputStream zis,
                                               MatDbProviderUtils providerHelper, ArrayList<Integer[]> errorValues) {

        // Imports one workout from a header entry named <version>__<uuid>__header and, when the
        // workout is new or was left half-imported (local type 5), from the __recordingdata entry
        // after it. It returns true when the local copy is already current or the import
        // completes, and false when an entry can't be loaded or a JSON array is missing; errors
        // also go into errorValues.
        String[] vAndUuidArray = fileNameXXsUUIDXX.split("__");
        // Example: 42__abc__header splits into 42, abc and header, giving version 42 and uuid abc.
        long version = Long.parseLong(vAndUuidArray[0]);
        String uuid = vAndUuidArray[1];
        long localVersion = -1;

        MatDbWorkoutHeader localWorkoutHeader = null;
        boolean needToReImport = false;

        // A uuid missing from the map keeps localVersion at -1, which below means the workout is
        // new and gets a fresh row.
        if (hashMapWorkout.containsKey(uuid)) {
            localVersion = hashMapWorkout.get(uuid);
            MatDbWorkout localWorkout = providerHelper.getWorkout(uuid);
            if (localWorkout != null) {
                localWorkoutHeader = localWorkout.getMatDbWorkoutHeader();
                // Type 5 on a local workout marks an import that never reached its final update,
                // so its points are replaced even if the versions match.
                if (localWorkoutHeader.getType() == 5) {
                    needToReImport = true;
                    Log.v(TAG, "importWorkout: need to ReImport  " + fileNameXXsUUIDXX);
                }
            }
        } else {
            Log.v(TAG, "importWorkout: need to Import  " + fileNameXXsUUIDXX);
        }

        // Example: local 42 and remote 41 return true without reading; the unread header and its
        // data entry are skipped by the caller's loop.
        if (localVersion >= version && !needToReImport) {
            return true;
        }

        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            return false;
        }

        // A new header object is used only for a new uuid, or when the provider found no workout
        // for a uuid that is in the map.
        if (localWorkoutHeader == null) {
            localWorkoutHeader = new MatDbWorkoutHeader();
        }

        long newWorkoutId = -1;
        int originalWorkoutType = -1;
        // If initJson rejects the JSON, no header row is inserted or updated.
        if (localWorkoutHeader.initJson(json)) {
            // A new workout gets its row before any points are stored, and is saved with type 5 so
            // an interrupted import is found and redone by a later run.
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
            // A re-import keeps the existing row id, so the points are written under the same
            // workout.
            if (needToReImport) {
                newWorkoutId = localWorkoutHeader.getId();
                originalWorkoutType = localWorkoutHeader.getType();
                /*
                  * Set type temporarily to 5 until the datapoints and waypoints
                  * have been imported
                  */
                localWorkoutHeader.setType(5);
            }
            // For a known uuid with a newer version and a type other than 5, this is the only
            // write: the header fields are refreshed and the points stay as they are. Example:
            // local 40, remote 42 updates the header and returns true below.
            providerHelper.updateImportedWorkout(localWorkoutHeader);
        }

        try {
            // The data entry is only read here; otherwise the caller's loop reaches it and skips
            // it.
            if (needToReImport || (localVersion == -1)) {
                // With the header as the last entry, the import ends here and the row keeps type
                // 5, so a later run imports it again.
                if ((zis.getNextEntry() == null)) {
                    return true;
                }
                if (needToReImport) {
                    // Old points are removed before the new ones go in, so a re-import does not
                    // duplicate them.
                    providerHelper.deletAllWorkoutDatapoints(localWorkoutHeader.getId());
                    providerHelper.deletAllWorkoutWaypoints(localWorkoutHeader.getId());
                }

                // A null result makes getJSONArray below throw NullPointerException, which neither
                // catch here takes; readBackupZipV2 records it as position 90.
                JSONObject datapointsOrWaypointsJson = loadJsonFile(context, zis, errorValues);

                DataBuffer dataBuffer = new DataBuffer();
                try {
                    // Waypoints first, then datapoints, under the keys makeData writes.
                    JSONArray jsonDataArray = datapointsOrWaypointsJson.getJSONArray("waypoints");
                    int size = jsonDataArray.length();
                    for (int i = 0; i < size; i++) {
                        // Each array element must be a JSON object; any other kind throws
                        // ClassCastException, which reaches the caller as position 90.
                        JSONObject jsonDataObject = (JSONObject) jsonDataArray.get(i);

                        MatDbWaypoint workoutDataObject = new MatDbWaypoint();
                        // Points that initJson rejects are logged and skipped rather than failing
                        // the whole workout.
                        if (workoutDataObject.initJson(jsonDataObject)) {
                            // Waypoints receive the workout's row id through setId, datapoints
                            // below through setWorkoutId.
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

                    // The thumbnail is built only after all points are stored, from the header
                    // that now has them.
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


        // Like importZalretec, but the entry is also read again when the local record with that
        // date is marked deleted. The entry name is <version>__<date>__bodymeasuerdata, and
        // records are matched by date, not by row id.
        String[] versionAndDateArray = fileNameVersion_Date.split("__");
        long localVersion = 0;
        long dateLong = Long.parseLong(versionAndDateArray[1]);
        long remoteVersion = Long.parseLong(versionAndDateArray[0]);
        boolean isDeleted = false;

        if (hashMapZalretec.containsKey(dateLong)) {
            // A date missing from the map keeps localVersion at 0, so any positive remote version
            // is read.
            localVersion = hashMapZalretec.get(dateLong);
            isDeleted = providerHelper.getZalretecByDate(dateLong).getDeleted();
        }

        // Example: local 3, remote 3 and not deleted skip the read; the same versions with the
        // local record deleted read it again.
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
            // Entries with a date or version of 0 or below are dropped but still count as success,
            // the same rule readLocalZalretec uses for local rows.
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
        // Example: 3__123456__bodymeasuerdata gives remoteVersion 3 and dateLong 123456; a local
        // record of that date at version 3 or higher skips the read, while one at version 2, or
        // none at all (localVersion 0), loads it.
        long dateLong = Long.parseLong(versionAndDateArray[1]);
        long remoteVersion = Long.parseLong(versionAndDateArray[0]);

        if (hashMapZalretec.containsKey(dateLong)) {
            localVersion = hashMapZalretec.get(dateLong);
        }

        if (localVersion >= remoteVersion) {
            Log.v(TAG, "importZalretec: Local versioncode up to date. No reading necessary");
            return true;
        }
        // A null result returns false, which marks the zip as not fully imported in
        // readBackupZipV2.
        JSONObject json = loadJsonFile(context, zis, errorValues);
        if (json == null) {
            Log.v(TAG, "importZalretec: json was null");
            return false;
        }

        MatDbZalretec localZalretec = new MatDbZalretec();
        // initJson fills the new record from the entry; a rejected entry returns false below.
        if (localZalretec.initJson(json)) {
            localZalretec.setInSync(true);
            if (localZalretec.getDate() > 0 && localZalretec.getVersion() > 0) {
                // Stores the record with its in-sync flag set; the date and version checks mirror
                // the ones readLocalZalretec applies.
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

        // Like importTrainings, but an entry is also read again when a local row with this uuid is
        // marked deleted, and nothing is written when the entry itself is marked deleted.
        String[] vAndUuidArray = fileNameVerXXUUIDXX.split("__");
        long localVersion = 0;
        String uuid = vAndUuidArray[1];
        boolean isDeleted = false;

        // The text "null" appears when the writer concatenated a null uuid into the entry name.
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
                // Any matching row with deleted above 0 counts as a deleted local goal.
                cursor = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, "uuid=? AND deleted > 0", selectionArgs, "_id ASC");
                isDeleted = cursor != null && cursor.moveToNext();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        // Example: local 5, remote 5 and no deleted row skip the read; the same versions with a
        // deleted local row read it again.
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

            // An entry marked deleted returns true without touching the database.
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
                cursor = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, selection, selectionArgs, sortOrder);
                if (cursor != null && cursor.moveToNext()) {
                    goalId = cursor.getLong(0);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            // An existing row keeps its uuid and gets the remote fields; a new row also stores the
            // uuid so the next readLocalTrainings finds it.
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
            Log.v(TAG, "importTrainings: " + e.getMessage());
            Log.e(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Imports one goal or training entry named <version>__<uuid>__trainingdata into the
     * installed-goal table, matched by uuid. It returns true when the local version is equal or
     * newer, or when the row was updated or inserted, and false for a missing uuid, unreadable
     * JSON or a missing required field.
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
            long versioncodedb = 0L;
            // A uuid missing from the map counts as version 0, so any positive zip version is
            // imported.
            if (HM_TRAININGS.containsKey(uuid)) {
                versioncodedb = HM_TRAININGS.get(uuid);
            }
            // Example: local 5 and zip 6 import; local 6 and zip 6 skip and return true.
            if (versioncodedb < versionzipfile) {
                //######################################################################
                // Read the trainings file
                JSONObject json = loadJsonFile(context, zin, errorResult);
                if (json != null) {
                    //######################################################################
                    // Extract json
                    try {
                        // Each get call throws JSONException when its key is missing, which ends
                        // the import with false; only title is read with optString.
                        int type = json.getInt("type");
                        String title = json.optString("title");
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
                            // The lookup has no type filter, unlike readLocalTrainings, so any
                            // installed-goal row with this uuid is updated; with several, the
                            // lowest _id wins.
                            c = contentResolver.query(
                                    MatDbProvider.GOALINSTALLED_ITEM_URI,
                                    null,
                                    "uuid=?", new String[]{uuid},
                                    "_id ASC");
                            if (c != null && c.moveToNext()) {
                                id = c.getLong(0);
                            }
                        } finally {
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }
                        }
                        // An existing row keeps its uuid and receives all remote fields, including
                        // the deleted flag, so a remote deletion is carried over.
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
                            // The uuid is stored on insert so the next readLocalTrainings finds
                            // the row and its version.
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
                // Skipped entries count as success, so an up-to-date goal does not mark the zip as
                // not fully imported.
                result = true;
            }
        } else {
            Log.v(TAG, "importTrainings: uuid was null");
        }
        return result;
    }

    /**
     * Like importBadges but with the deleted flag the other way: an existing local badge is set
     * back to deleted 0 when the entry says 0, and left as is otherwise. Badges with no local
     * match are inserted from the JSON.
     */
    private static boolean restoreBadges(Context context, String name, ZipInputStream zin,
                                         MatDbProviderUtils matDbProviderUtils, ArrayList<Integer[]> errorResult) {
        boolean result = false;
        //######################################################################
        // Extract metadata
        String[] metadata = name.split("__");
        String versionString = metadata[0];
        String hashes = metadata[1];
        // Example: 7__g1_p2__badgedata gives g1_p2, which splits into goalhash g1 and periodhash
        // p2.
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
                // With _id DESC the loop ends on the last row, so id becomes the lowest matching
                // _id.
                if (c != null) {
                    while (c.moveToNext()) {
                        id = c.getLong(0);
                    }
                }
                if (id >= 0L) {
                    // Update
                    try {
                        // A deleted entry leaves the local badge untouched; only an active entry
                        // clears the local flag.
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
     * Imports one badge entry named <version>__<goalhash>_<periodhash>__badgedata, matched by goal
     * and period hash rather than by uuid or version. An existing local badge is only ever
     * switched to deleted 1; a badge with no match is inserted with all nine fields. It returns
     * true when handled, and false when the JSON can't be loaded or a required field is missing.
     */
    private static boolean importBadges(Context context, String name, ZipInputStream zin,
                                        MatDbProviderUtils matDbProviderUtils, ArrayList<Integer[]> errorResult) {
        boolean result = false;
        //######################################################################
        // Extract metadata
        String[] metadata = name.split("__");
        String versionString = metadata[0];
        String hashes = metadata[1];
        // Example: 7__g1_p2__badgedata gives g1_p2, which splits into g1 and p2; a name with no
        // single underscore makes md2[1] throw, which readBackupZipV2 records as position 94.
        String[] md2 = hashes.split("_");
        String goalhash = md2[0];
        String periodhash = md2[1];
        //######################################################################
        // Read the badge file
        JSONObject json = loadJsonFile(context, zin, errorResult);
        //######################################################################
        if (json != null) {
            // The JSON is read unconditionally, because badges carry no version check.
            long id = -1;
            //######################################################################
            // Check, insert, update db
            ContentResolver contentResolver = context.getContentResolver();
            Cursor c = null;
            try {
                // The query is ordered by _id descending and the loop keeps the last row, so with
                // local rows 9 and 4 the badge at id 4 is the one updated.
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
                        // Only a remote deletion changes a local badge; an active remote entry
                        // never brings back one deleted here.
                        if (json.getInt("deleted") > 0) {
                            final String selectionUpdate = "_id=?";
                            final String[] args = new String[]{Long.toString(id)};
                            //deleted
                            final ContentValues cv = new ContentValues();
                            cv.put("deleted", 1);
                            contentResolver.update(MatDbProvider.BADGES_ITEM_URI, cv, selectionUpdate, args);
                        }
                        // A matched badge counts as handled whether or not anything changed.
                        result = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every field is required; a missing one throws JSONException, nothing is
                    // inserted and the result stays false.
                    try {
                        //#############################
                        // Insert database
                        long date = json.getLong("date");
                        long dateoffset = json.getLong("dateoffset");
                        String mjsonstring = json.getString("json");
                        long version = json.getLong("version");
                        int type = json.getInt("type");
                        int deleted = json.getInt("deleted");
                        // The hashes stored are those in the JSON body, not those parsed from the
                        // entry name, although the writer puts the same values in both.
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
     * Rebuilds HM_WORKOUTS as uuid → workoutversion for every workout with status 1, including
     * type 5 rows, so importWorkoutHeader can compare versions and find half-imported workouts.
     * The map is cleared first; on failure it is left partly filled and error 82 is recorded.
     */
    private static void readLocalWorkouts(Context context, Map<String, Long> HM_WORKOUTS, ArrayList<Integer[]> errorResult) {
        HM_WORKOUTS.clear();
        Cursor cursor = null;
        try {
            // The cursor is read by position, so the column order here must match the getString
            // and getLong indexes below.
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
                        // Rows with a null or empty uuid are left out, so their workouts count as
                        // new when a zip carries the same workout.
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
            // Same URI as the writer's query, so writer and reader see the same set of rows.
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
                        // Only positive dates and versions enter the map; other rows are logged,
                        // so a zip entry with the same date is then treated as new.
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
     * Rebuilds HM_TRAININGS as uuid → version for installed goals of type 8 or 9, the set
     * writeBackupZipV2 exports. The map is cleared first, and a failure records error 88.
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
                // Rows are read newest starttime first, so when two rows share a uuid, the one
                // with the earlier starttime is read last and keeps the map slot.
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
                        // Rows without a uuid are left out, matching importTrainings' refusal of
                        // entries without one.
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
     * Reads the rest of the current zip entry as UTF-8 text and parses it as one JSON object. It
     * returns null when reading fails (error 84 or 85 recorded) or when the text is not valid JSON
     * (only logged). The entry is consumed to its end and closed, so a caller may call
     * getNextEntry straight after.
     */
    private static JSONObject loadJsonFile(Context context, ZipInputStream zin, ArrayList<Integer[]> errorResult) {
        Log.v(TAG, "-------------------------------------------------");
        //######################################################################
        // Read json string
        String entryString = null;
        try {
            // The reader is never closed, because closing it would close zin and with it the rest
            // of the zip. ZipInputStream reports end of data at the entry boundary, so readLine
            // stops there without reaching into the next entry.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zin, StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    Log.v(TAG, "................");
                    Log.v(TAG, "line=" + line);
                    Log.v(TAG, "................");
                    // Lines are joined without separators; the writer produces single-line JSON
                    // from toString, so there is normally one line.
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
                // A parse failure is only logged, not added to errorResult, and the caller sees
                // null.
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
     * Collects every waypoint and datapoint of workout id into
     * {"waypoints":[...],"datapoints":[...]}, the shape importWorkoutHeader reads back. The whole
     * recording is held in memory as JSON until the caller writes it to the zip.
     */
    private static JSONObject makeData(final Context context, final MatDbProviderUtils matDbProviderUtils,
                                       final long id, final ArrayList<Integer[]> errorResult) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonWaypointArray = new JSONArray();
        JSONArray jsonDatapointArray = new JSONArray();
        //####################################################################################################
        // Waypoints
        IMatDbProviderUtils.MatDbWaypointIterator iterator = matDbProviderUtils.getMatDbWaypointIterator(id, -1L, false);
        // Each waypoint becomes its own JSON object, in the order the iterator returns them, and
        // is restored with MatDbWaypoint.initJson.
        while (iterator.hasNext()) {
            JSONObject jsonObj = iterator.next().getJsonObject();
            jsonWaypointArray.put(jsonObj);
        }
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
            // Both keys are always set, so the reader's getJSONArray finds them even for a workout
            // with no points.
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

    /**
     * Empties the caller's list so a new run starts with no pairs; getPriorisizedMessage then
     * reports SUCCESS_CACHE until something is recorded.
     */
    public static void resetErrorResult(ArrayList<Integer[]> arrayList) {
        arrayList.clear();
    }

    /**
     * Appends one [positionID, statusID] pair; pairs are never merged or deduplicated, so the same
     * failure on many rows adds many pairs. extrainfo only changes the log line.
     */
    public static void setErrorResult(Context context, ArrayList<Integer[]> resultList, int positionID, int statusID, String extrainfo){
        if (extrainfo != null)
        	Log.v(TAG, getPosition(positionID) + ": " + getMessage(context, statusID) + " Extra:" + extrainfo );
        else
        	Log.v(TAG, getPosition(positionID) + ": " + getMessage(context, statusID) );
    	// Slot 0 holds the position and slot 1 the status, the order getPriorisizedMessage reads
    	// them in.
    	Integer[] dieresult = new Integer[2];
		dieresult[0] = positionID;
		dieresult[1] = statusID;
		resultList.add(dieresult);
    }
    

    /**
     * Position codes tell where a failure happened; getPosition turns most of them into their
     * names. The values 13 to 17 also appear in GdsStatusCodes, so a pair must be read by slot:
     * index 0 position, index 1 status.
     */
    public static class GdsPositioCodes {

        public static final int INITIAL = 0;	
        public static final int SYNCHRONIZE = 1;
        public static final int RESYNC = 2;
        public static final int INIT_FOLDERS = 3;
        public static final int INITIAL_SYNC = 4;
        public static final int GENERATE_WORKOUTS_FOLDER = 5;
        public static final int QUERY_WORKOUTS_FOLDER = 6;
        public static final int GENERATE_TRAININGS_FOLDER = 7;
        public static final int QUERY_TRAININGS_FOLDER = 8;
        public static final int GENERATE_ZALRETEC_FOLDER = 9;
        public static final int QUERY_ZALRETEC_FOLDER = 10;
        public static final int GENERATE_SETTINGS_FOLDER = 11;
        public static final int QUERY_SETTINGS_FOLDER = 12;

        public static final int EXPORT_CREATE_HEADER_FILE = 20;
        public static final int EXPORT_CREATE_DELETE_FILE = 21;
        public static final int EXPORT_CREATE_RECORDING_FILE = 22;
        public static final int EXPORT_SEARCH_NEWEST_HEADER = 23;
        public static final int EXPORT_UPDATE_HEADER_FILE = 24;
        public static final int EXPORT_UPDATE_DELETE_FILE = 25;

        public static final int IMPORT_SEARCH_DELETE_FILE = 30;
        public static final int IMPORT_SEARCH_HEADER_FILE = 31;
        public static final int IMPORT_READ_HEADER_FILE = 32;
        public static final int IMPORT_UPDATE_HEADER_FILE = 33;
        public static final int IMPORT_READ_RECORDING_FILE = 34;
        public static final int IMPORT_SEARCH_RECORDING_FILE = 35;
        public static final int IMPORT_OPEN_WORKOUT_FOLDER = 36;

        public static final int FINAL_CATCH = 37;
        public static final int FINAL_SUCCESS = 40;

        public static final int BM_READLOCAL_INCONSISTENCY = 50;
        public static final int BM_READREMOTE = 51;
        public static final int BM_EXPORT_DATA = 52;
        public static final int BM_EXPORT_DRIVECONTENTS = 53;
        public static final int BM_EXPORT_DELETE = 54;
        
        public static final int LOADJSON_JOSNEXEPTION = 55;
        public static final int LOADJSON_CHARSETEXCEPTION = 56;
        public static final int LOADJSON_FILE = 57;
        
        
        /**
         * Codes 60 to 68 have no case in getPosition and show as "UNKNOWN POSITIONCODE" with the
         * number in logs.
         */
        public static final int POS_BACKUP_ALL = 60;
        public static final int POS_BACKUP_ZALRETEC = 61;
        public static final int POS_BACKUP_WORKOUT = 62;
        public static final int POS_BACKUP_TRAINING = 63;
        public static final int POS_BACKUP_BADGE = 64;
        public static final int POS_BACKUP_CLOSE_ZIPSTREAM = 65;
        public static final int POS_BACKUP_CLOSE_FILEOUTPUTSTREAM = 66;
        
        public static final int POS_RESTORE_INDEX = 67;
        public static final int POS_RESTORE_HEADER = 68;
        
        /**
         * The same holds for 13 to 19, as well as 96 and 99 further down.
         */
        public static final int POS_RESTORE_READLOCAL = 18;
        public static final int POS_RESTORE_ZALRETEC = 13;
        public static final int POS_RESTORE_TRAINING = 14;
        public static final int POS_RESTORE_BADGE = 15;
        
        public static final int POS_RESTORE_FILESTERAM = 17;
        public static final int POS_RESTORE_FILENNOTFOUND = 19;
        public static final int POS_RESTORE_ALL_IO = 16;
        
        public static final int POS_EXPORT_WRITE_ZIP = 70;
        public static final int POS_EXPORT_FINALYZE = 71;
        public static final int POS_EXPORT_OPEN_DRIVE = 72;
        public static final int POS_EXPORT_WRITE = 73;
        
        
        public static final int POS_IMPORT_READ_ZIPS = 74;
        public static final int POS_IMPORT_PARSE_ZIP = 75;
        public static final int POS_IMPORT_READ_ZIP = 76;
        public static final int POS_IMPORT_READ_PARTS = 77;
        public static final int POS_IMPORT_PARSEIO_ZIP = 78;
    
        public static final int POS_IMPORTHEADER_JSON = 80;
        public static final int POS_IMPORTHEADER_IO = 81;
       
        public static final int POS_READLOCALWO_ALL = 82;
        public static final int POS_READLOCALBM_ALL = 83;
        public static final int POS_LOADJSONFILE_READ = 84;
        public static final int POS_LOADJSONFILE_ALL = 85;
        
        public static final int POS_MAKEDATA_WPCLOSE = 86;
        public static final int POS_MAKEDATA_DPCLOSE = 87;
        public static final int POS_READLOCALTR_ALL = 88;
        
        
        public static final int POS_RESTORE_ALL = 99;
                
        public static final int POS_IMPORT_HEADERWRAP = 90;
        public static final int POS_IMPORT_BODYMEASURWRAP = 91;
        public static final int POS_IMPORT_DELETE = 92;
        public static final int POS_IMPORT_TRAININGWRAP = 93;
        public static final int POS_IMPORT_BADGESWRAP = 94;
        
        
        
        public static final int POS_BACKUP_CLOSE_CIPHEROUTPUTSTREAM = 96;

	
    }
    
    /**
     * Status codes stored in slot 1 of each pair. setErrorResultForExecutionException stores
     * ApiException status codes unchanged, so these constants are what getMessage and getPrio
     * compare such codes against.
     */
    public static class GdsStatusCodes {
	    public static final int SUCCESS_CACHE = -1;
	    public static final int SUCCESS = 0;
	    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	    public static final int SERVICE_DISABLED = 3;
	    public static final int SIGN_IN_REQUIRED = 4;
	    public static final int INVALID_ACCOUNT = 5;
	    public static final int RESOLUTION_REQUIRED = 6;
	    public static final int NETWORK_ERROR = 7;
	    public static final int INTERNAL_ERROR = 8;
	    public static final int DEVELOPER_ERROR = 10;
	    public static final int ERROR = 13;
	    public static final int INTERRUPTED = 14;
	    public static final int TIMEOUT = 15;
	    public static final int CANCELED = 16;
	    public static final int API_NOT_CONNECTED = 17;
        public static final int INIT_FOLDERS_ERROR = 100;
        public static final int SYNCHRONIZE_NOTCONECTED = 101;
        public static final int STOPPED_WITH_INTENT = 102;
        public static final int APP_RESTART_WITH_INTERNET_NEEDED = 104;
        /**
         * Stored when an ExecutionException has no ApiException cause; getMessage has no case for
         * it, so it reads as the unknown-error text followed by 103.
         */
        public static final int EXECUTION_EXCEPTION = 103;
	    public static final int DRIVE_RESOURCE_NOT_AVAILABLE = 1502;
	    public static final int DRIVE_EXTERNAL_STORAGE_REQUIRED = 1500;
	    public static final int SYNC_REQUEST_RATE_LIMIT_EXCEEDED = 1507;
	    public static final int DRIVE_CONTENTS_TOO_LARGE = 1508;
    }
    
    /**
     * Turns a position code into its constant name for log lines. Codes without a case, such as 13
     * to 19, 60 to 68, 96 and 99, return "UNKNOWN POSITIONCODE: " plus the number, e.g. "UNKNOWN
     * POSITIONCODE: 99".
     */
    public static String getPosition(int positionCode) {
        switch (positionCode) {
            case GdsPositioCodes.INITIAL:
                return "INITIAL";

            case GdsPositioCodes.SYNCHRONIZE:
                return "SYNCHRONIZE";

            case GdsPositioCodes.RESYNC:
                return "RESYNC";

            case GdsPositioCodes.INIT_FOLDERS:
                return "INIT_FOLDERS";

            case GdsPositioCodes.INITIAL_SYNC:
                return "INITIAL_SYNC";

            case GdsPositioCodes.GENERATE_WORKOUTS_FOLDER:
                return "GENERATE_WORKOUTS_FOLDER";

            case GdsPositioCodes.QUERY_WORKOUTS_FOLDER:
                return "QUERY_WORKOUTS_FOLDER";

            case GdsPositioCodes.GENERATE_TRAININGS_FOLDER:
                return "GENERATE_TRAININGS_FOLDER";

            case GdsPositioCodes.QUERY_TRAININGS_FOLDER:
                return "QUERY_TRAININGS_FOLDER";

            case GdsPositioCodes.GENERATE_ZALRETEC_FOLDER:
                return "GENERATE_ZALRETEC_FOLDER";

            case GdsPositioCodes.QUERY_ZALRETEC_FOLDER:
                return "QUERY_ZALRETEC_FOLDER";

            case GdsPositioCodes.GENERATE_SETTINGS_FOLDER:
                return "GENERATE_SETTINGS_FOLDER";

            case GdsPositioCodes.QUERY_SETTINGS_FOLDER:
                return "QUERY_SETTINGS_FOLDER";

            case GdsPositioCodes.EXPORT_CREATE_HEADER_FILE:
                return "EXPORT_CREATE_HEADER_FILE";

            case GdsPositioCodes.EXPORT_CREATE_DELETE_FILE:
                return "EXPORT_CREATE_DELETE_FILE";

            case GdsPositioCodes.EXPORT_CREATE_RECORDING_FILE:
                return "EXPORT_CREATE_RECORDING_FILE";

            case GdsPositioCodes.EXPORT_SEARCH_NEWEST_HEADER:
                return "EXPORT_SEARCH_NEWEST_HEADER";

            case GdsPositioCodes.EXPORT_UPDATE_HEADER_FILE:
                return "EXPORT_UPDATE_HEADER_FILE";

            case GdsPositioCodes.EXPORT_UPDATE_DELETE_FILE:
                return "EXPORT_UPDATE_DELETE_FILE";

            case GdsPositioCodes.IMPORT_SEARCH_DELETE_FILE:
                return "IMPORT_SEARCH_DELETE_FILE";

            case GdsPositioCodes.IMPORT_SEARCH_HEADER_FILE:
                return "IMPORT_SEARCH_HEADER_FILE";

            case GdsPositioCodes.IMPORT_READ_HEADER_FILE:
                return "IMPORT_READ_HEADER_FILE";

            case GdsPositioCodes.IMPORT_UPDATE_HEADER_FILE:
                return "IMPORT_UPDATE_HEADER_FILE";

            case GdsPositioCodes.IMPORT_READ_RECORDING_FILE:
                return "IMPORT_READ_RECORDING_FILE";

            case GdsPositioCodes.IMPORT_SEARCH_RECORDING_FILE:
                return "IMPORT_SEARCH_RECORDING_FILE";

            case GdsPositioCodes.IMPORT_OPEN_WORKOUT_FOLDER:
                return "IMPORT_OPEN_WORKOUT_FOLDER";

            case GdsPositioCodes.FINAL_CATCH:
                return "FINAL_CATCH";

            case GdsPositioCodes.FINAL_SUCCESS:
                return "FINAL_SUCCESS";

            case GdsPositioCodes.BM_READLOCAL_INCONSISTENCY:
                return "BM_READLOCAL_INCONSISTENCY";

            case GdsPositioCodes.BM_READREMOTE:
                return "BM_READREMOTE";

            case GdsPositioCodes.BM_EXPORT_DATA:
                return "BM_EXPORT_DATA";

            case GdsPositioCodes.BM_EXPORT_DRIVECONTENTS:
                return "BM_EXPORT_DRIVECONTENTS";

            case GdsPositioCodes.BM_EXPORT_DELETE:
                return "BM_EXPORT_DELETE";

            case GdsPositioCodes.LOADJSON_JOSNEXEPTION:
                return "LOADJSON_JOSNEXEPTION";

            case GdsPositioCodes.LOADJSON_CHARSETEXCEPTION:
                return "LOADJSON_CHARSETEXCEPTION";

            case GdsPositioCodes.LOADJSON_FILE:
                return "LOADJSON_FILE";

            case GdsPositioCodes.POS_EXPORT_WRITE_ZIP:
                return "POS_EXPORT_WRITE_ZIP";

            case GdsPositioCodes.POS_EXPORT_FINALYZE:
                return "POS_EXPORT_FINALYZE";

            case GdsPositioCodes.POS_EXPORT_OPEN_DRIVE:
                return "POS_EXPORT_OPEN_DRIVE";

            case GdsPositioCodes.POS_EXPORT_WRITE:
                return "POS_EXPORT_WRITE";

            case GdsPositioCodes.POS_IMPORT_READ_ZIPS:
                return "POS_IMPORT_READ_ZIPS";

            case GdsPositioCodes.POS_IMPORT_PARSE_ZIP:
                return "POS_IMPORT_PARSE_ZIP";

            case GdsPositioCodes.POS_IMPORT_READ_ZIP:
                return "POS_IMPORT_READ_ZIP";

            case GdsPositioCodes.POS_IMPORT_READ_PARTS:
                return "POS_IMPORT_READ_PARTS";

            case GdsPositioCodes.POS_IMPORT_PARSEIO_ZIP:
                return "POS_IMPORT_PARSEIO_ZIP";

            case GdsPositioCodes.POS_IMPORTHEADER_JSON:
                return "POS_IMPORTHEADER_JSON";

            case GdsPositioCodes.POS_IMPORTHEADER_IO:
                return "POS_IMPORTHEADER_IO";

            case GdsPositioCodes.POS_READLOCALWO_ALL:
                return "POS_READLOCALWO_ALL";

            case GdsPositioCodes.POS_READLOCALBM_ALL:
                return "POS_READLOCALBM_ALL";

            case GdsPositioCodes.POS_LOADJSONFILE_READ:
                return "POS_LOADJSONFILE_READ";

            case GdsPositioCodes.POS_LOADJSONFILE_ALL:
                return "POS_LOADJSONFILE_ALL";

            case GdsPositioCodes.POS_MAKEDATA_WPCLOSE:
                return "POS_MAKEDATA_WPCLOSE";

            case GdsPositioCodes.POS_MAKEDATA_DPCLOSE:
                return "POS_MAKEDATA_DPCLOSE";

            case GdsPositioCodes.POS_READLOCALTR_ALL:
                return "POS_READLOCALTR_ALL";

            case GdsPositioCodes.POS_IMPORT_HEADERWRAP:
                return "POS_IMPORT_HEADERWRAP";

            case GdsPositioCodes.POS_IMPORT_BODYMEASURWRAP:
                return "POS_IMPORT_BODYMEASURWRAP";

            case GdsPositioCodes.POS_IMPORT_DELETE:
                return "POS_IMPORT_DELETE";

            case GdsPositioCodes.POS_IMPORT_TRAININGWRAP:
                return "POS_IMPORT_TRAININGWRAP";

            case GdsPositioCodes.POS_IMPORT_BADGESWRAP:
                return "POS_IMPORT_BADGESWRAP";

            default:
                return "UNKNOWN POSITIONCODE: " + positionCode;
        }
    }
        
    /**
     * Turns a status code into a localized string from resources. EXECUTION_EXCEPTION and any
     * other code without a case give the Unknown_error text, a space and the number, e.g. the text
     * followed by 103.
     */
    public static String getMessage(Context context, int statusID) {
        switch (statusID) {

            case GdsStatusCodes.SUCCESS:
                return context.getString(R.string.Success);

            case GdsStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
                return context.getString(R.string.Service_version_update_required);

            case GdsStatusCodes.SERVICE_DISABLED:
                return context.getString(R.string.Service_disabled);

            case GdsStatusCodes.SIGN_IN_REQUIRED:
                return context.getString(R.string.Sign_in_required);

            case GdsStatusCodes.INVALID_ACCOUNT:
                return context.getString(R.string.Invalid_account);

            case GdsStatusCodes.RESOLUTION_REQUIRED:
                return context.getString(R.string.Resolution_required);

            case GdsStatusCodes.NETWORK_ERROR:
                return context.getString(R.string.Network_error);

            case GdsStatusCodes.INTERNAL_ERROR:
                return context.getString(R.string.Internal_error);

            case GdsStatusCodes.DEVELOPER_ERROR:
                return context.getString(R.string.Developer_error);

            case GdsStatusCodes.ERROR:
                return context.getString(R.string.Error);

            case GdsStatusCodes.INTERRUPTED:
                return context.getString(R.string.Interrupted);

            case GdsStatusCodes.TIMEOUT:
                return context.getString(R.string.Timeout);

            case GdsStatusCodes.CANCELED:
                return context.getString(R.string.Canceled);

            case GdsStatusCodes.API_NOT_CONNECTED:
                return context.getString(R.string.API_not_connected);

            case GdsStatusCodes.SUCCESS_CACHE:
                return context.getString(R.string.Success_cache);

            case GdsStatusCodes.INIT_FOLDERS_ERROR:
                return context.getString(R.string.Init_folders_error);

            case GdsStatusCodes.SYNCHRONIZE_NOTCONECTED:
                return context.getString(R.string.Sync_not_connected);

            case GdsStatusCodes.STOPPED_WITH_INTENT:
                return context.getString(R.string.Stopped_with_intent);

            case GdsStatusCodes.APP_RESTART_WITH_INTERNET_NEEDED:
                return context.getString(R.string.App_restart_with_internet_needed);

            case GdsStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE:
                return context.getString(R.string.Drive_resource_not_available);

            case GdsStatusCodes.DRIVE_EXTERNAL_STORAGE_REQUIRED:
                return context.getString(R.string.Drive_external_storage_required);

            case GdsStatusCodes.SYNC_REQUEST_RATE_LIMIT_EXCEEDED:
                return context.getString(R.string.Sync_request_rate_limit_exceeded);

            case GdsStatusCodes.DRIVE_CONTENTS_TOO_LARGE:
                return context.getString(R.string.Drive_contents_too_large);

            default:
                return context.getString(R.string.Unknown_error) + " " + statusID;
        }
    }

    /**
     * Picks the pair whose status has the highest getPrio rank and returns {message,
     * "(position)"}. Example: pairs [70, 15] and [92, 7] rank 11 and 18, so the NETWORK_ERROR
     * message with "(92)" is returned.
     */
    public static String[] getPriorisizedMessage(Context context, ArrayList<Integer[]> resultList) {
        int maxPriority = 0;
        int code = 0;
        int position = 0;

        if ((resultList != null) && (resultList.size() > 0)) {
            for (Iterator<Integer[]> it = resultList.iterator(); it.hasNext(); ) {
                Integer[] result = it.next();
                int thisPosition = result[0];
                int thisCode = result[1];
                int thisPriority = getPrio(thisCode);
                // Strict greater-than keeps the earliest pair among equal ranks. Codes ranked 0
                // never win, so a list holding only such codes leaves code at 0 and reports the
                // SUCCESS message with position 0.
                if (thisPriority > maxPriority) {
                    maxPriority = thisPriority;
                    code = thisCode;
                    position = thisPosition;
                 }
            }
        } else {
        	// A null or empty list means no errors were recorded and yields the SUCCESS_CACHE
        	// message with position 0.
        	code = GdsStatusCodes.SUCCESS_CACHE;
        }
        String[] result = new String[2];
        result[0] = getMessage(context, code);
        // The position is shown as its number in parentheses, e.g. "(70)", not as the name
        // getPosition would give.
        result[1] = "(" + position + ")";
        return result; 
    }
    
    
    /**
     * this method analyses a Throwable ExecutionException and set a result in the list. If the Throwable is not a
     * ApiException you can not get a StatusCode. In this case the StatusCode EXECUTION_EXCEPTION is set.
     */
	public static void setErrorResultForExecutionException(ExecutionException e,
			Context context, ArrayList<Integer[]> resultList, int PositionCode) {
		// Only the direct cause is examined; an ApiException nested deeper falls to
		// EXECUTION_EXCEPTION.
		Throwable t = e.getCause();
		if ((t != null) && (t instanceof ApiException)){
			ApiException apiException = (ApiException) t;
			setErrorResult(context, resultList, PositionCode, apiException.getStatusCode(), null);
		}else{
			setErrorResult(context, resultList, PositionCode, GdsStatusCodes.EXECUTION_EXCEPTION , null);
		}
	}
    
    /**
     * Ranks status codes for getPriorisizedMessage, where the higher rank wins. CANCELED (22)
     * ranks highest, then STOPPED_WITH_INTENT (21) and DRIVE_RESOURCE_NOT_AVAILABLE (20); SUCCESS
     * (1) is lowest among the listed codes. SUCCESS_CACHE, APP_RESTART_WITH_INTERNET_NEEDED and
     * any code not listed get 0 and so never win.
     */
    private static int getPrio(int  statusCode){
    	switch (statusCode) {
		case GdsStatusCodes.ERROR:
			return 4;
		case GdsStatusCodes.RESOLUTION_REQUIRED:
			return 5;
		case GdsStatusCodes.INTERRUPTED:
			return 6;
		case GdsStatusCodes.DEVELOPER_ERROR:
			return 2;
		case GdsStatusCodes.TIMEOUT:
			return 11;
		case GdsStatusCodes.DRIVE_RESOURCE_NOT_AVAILABLE:
			return 20;
		case GdsStatusCodes.DRIVE_CONTENTS_TOO_LARGE:
			return 9;
		case GdsStatusCodes.CANCELED:
			return 22;
		case GdsStatusCodes.SUCCESS:
			return 1;
		case GdsStatusCodes.SIGN_IN_REQUIRED:
			return 13;
		case GdsStatusCodes.SERVICE_DISABLED:
			return 15;
		case GdsStatusCodes.API_NOT_CONNECTED:
			return 16;
		case GdsStatusCodes.SYNCHRONIZE_NOTCONECTED:
			return 19;
		case GdsStatusCodes.SYNC_REQUEST_RATE_LIMIT_EXCEEDED:
			return 12;
		case GdsStatusCodes.NETWORK_ERROR:
			return 18;
		case GdsStatusCodes.STOPPED_WITH_INTENT:
			return 21;
		case GdsStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
			return 14;
		case GdsStatusCodes.INVALID_ACCOUNT:
			return 17;
		case GdsStatusCodes.INIT_FOLDERS_ERROR:
			return 8;
		case GdsStatusCodes.INTERNAL_ERROR:
			return 3;
		case GdsStatusCodes.DRIVE_EXTERNAL_STORAGE_REQUIRED:
			return 10;
		case GdsStatusCodes.EXECUTION_EXCEPTION:
			return 7;
		default:
			return 0;
		}
    }
}
