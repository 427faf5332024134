package com.mivatec.services.export.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jalsarix.db.MatDbZalretec;
import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.R;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

public class BackupZipUtilities {

    private static final byte[] KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    private static final String ALGORITHM = "DES";
    private static final String TRANSFORMATION = "DES";
    public static final String LAST_SNC_KEY = "LAST_SNC_KEY";

    private final static boolean DEBUG_1 = true;
    private final static boolean DEBUG_2 = true;

    private static final String TAG = BackupZipUtilities.class.getCanonicalName();

    /**
     * Zip entry names are "<version>__<id><postfix>". The archive title is "<version>__<uuid>"
     * plus POSTFIX_ZIP.
     */
    private static final String POSTFIX_ZIP = "__backup.zip";
    private static final String POSTFIX_INDEX = "index";

    private static final String POSTFIX_WORKOUT_HEADER = "__header";
    private static final String POSTFIX_WORKOUT_DATA = "__recordingdata";

    private static final String POSTFIX_TRAINING_DATA = "__trainingdata";

    private static final String POSTFIX_ZALRETEC_DATA = "__bodymeasuerdata";

    private static final String POSTFIX_BADGE_DATA = "__badgedata";

    /**
     * Milliseconds for each Tasks.await, so 100000 is 100 seconds. Tasks.await blocks, so this
     * method must not run on the main thread.
     */
    private static final int TIMEOUT = 100000;

    private static final int MAX_BUFFERED_ITEMS = 1024;

    /**
     * Polled before the index, before each section, before each row, and once more after the zip
     * is closed. Returning true ends the work at the next poll, and no Drive file is created.
     */
    public interface StopSyncInterface {
        boolean getStop();
    }

    /**
     * Writes a backup zip of badges, trainings, workouts and body measures into new Drive
     * contents, then creates it as a file under parents. Each section writes one zip entry per
     * row. Failures are never thrown to the caller; they are passed to setErrorResult with a
     * position code (70 to 73) and errorIntegerArray.
     */
    public static void writeBackupZipV2(final Context context, DriveResourceClient driveResourceClient, BackupZipCallback backupZipCallback, DriveFolder parents, String uuid, long version, StopSyncInterface stopSyncInterface, ArrayList<Integer[]> errorIntegerArray) {

        ContentResolver cr = context.getContentResolver();
        MatDbProviderUtils utils = new MatDbProviderUtils(context);
        Cursor cursorWorkouts = null;
        Cursor cursorBodymeasures = null;
        Cursor cursorTrainings = null;
        Cursor cursorBadges = null;

        try {
            // Create new contents resource.
            Task<DriveContents> createContentsTask = driveResourceClient.createContents();
            DriveContents contents = Tasks.await(createContentsTask, TIMEOUT, TimeUnit.MILLISECONDS);
            OutputStream outputStream = contents.getOutputStream();
            ZipOutputStream zos = new ZipOutputStream(outputStream);

            String[] selectionArgs = {"1", "5"};
            cursorWorkouts = cr.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "status=? AND type!=?", selectionArgs, "starttime DESC");
            cursorBodymeasures = cr.query(ContentUris.appendId(MatDbProvider.ZALRETEC_ITEM_URI.buildUpon(), 0).build(), null, null, null, "date DESC");
            cursorTrainings = cr.query(MatDbProvider.GOALINSTALLED_ITEM_URI, null, "(type=? OR type=?)", new String[]{"8", "9"}, null);
            cursorBadges = cr.query(MatDbProvider.BADGES_ITEM_URI, null, null, null, null);

            // The counts are cursor sizes, not the entries actually written. A stop request or a
            // skipped row leaves fewer entries than the index states.
            if (!stopSyncInterface.getStop()) {
                int countWorkouts = 0, countBodymeasures = 0, countTrainings = 0, countBadges = 0;

                // A null cursor counts as 0, and its section below is skipped.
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

                JSONObject index = new JSONObject();
                index.put("version", 1);
                index.put("workouts", countWorkouts);
                index.put("bodymeasures", countBodymeasures);
                index.put("trainings", countTrainings);
                index.put("badges", countBadges);
                zos.putNextEntry(new ZipEntry(POSTFIX_INDEX));
                zos.write(index.toString().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }

            // Sections are written in this order: badges, trainings, workouts, body measures. Each
            // cursor is closed right after its section, even when a stop cut the section short.
            if (cursorBadges != null) {
                if (!stopSyncInterface.getStop()) {
                    int count = 0;
                    int countAll = cursorBadges.getCount();

                    while (cursorBadges.moveToNext()) {
                        if (stopSyncInterface.getStop()) break;

                        ++count;
                        if (backupZipCallback != null)
                            backupZipCallback.onStateMassage(context.getString(R.string.Write_Badge) + " " + count + "/" + countAll);
                        // A bad row, such as unparsable JSON in column 3, is logged and skipped so
                        // the remaining badges are still written.
                        try {
                            // The projection is null, so these fixed indexes depend on the
                            // provider's column order.
                            long time = cursorBadges.getLong(0);
                            long date = cursorBadges.getLong(1);
                            int dateoffset = cursorBadges.getInt(2);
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

                            // For example, version 3, goal "g" and period "p" give
                            // "3__g_p__badgedata". ZipOutputStream rejects a duplicate entry name,
                            // so a second badge with the same name is logged and dropped.
                            String fileName = versionBadge + "__" + goalUUID + "_" + periodUUID + POSTFIX_BADGE_DATA;
                            if (DEBUG_1)
                                Log.v(TAG, "Write Zip Entry:" + fileName);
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

                    while (cursorTrainings.moveToNext()) {
                        if (stopSyncInterface.getStop()) break;

                        ++count;
                        if (backupZipCallback != null)
                            backupZipCallback.onStateMassage(context.getString(R.string.Write_goal_and_training) + " " + count + "/" + countAll);
                        try {
                            long time = cursorTrainings.getLong(0);

                            // These indexes are not sequential; they follow the column layout of
                            // the installed-goal table.
                            int type = cursorTrainings.getInt(5);
                            JSONObject xml = new JSONObject(cursorTrainings.getString(2));
                            String title = cursorTrainings.getString(3);
                            int deleted = cursorTrainings.getInt(9);
                            long versionTraining = cursorTrainings.getLong(8);
                            String syncUUID = cursorTrainings.getString(10);
                            String uuidTraining = cursorTrainings.getString(1);

                            JSONObject dataObject = new JSONObject();
                            dataObject.put("type", type);
                            dataObject.put("title", title);
                            dataObject.put("xml", xml);
                            dataObject.put("deleted", deleted);
                            dataObject.put("version", versionTraining);
                            dataObject.put("syncuuid", syncUUID);
                            dataObject.put("uuid", uuidTraining);

                            // Keyed on version and uuid, so a repeated pair is rejected as a
                            // duplicate entry and logged.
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

                        // Only IOException is handled per row here. Any other exception reaches
                        // the outer catch with position 73. That ends the backup, and no file is
                        // created.
                        try {
                            MatDbWorkoutHeader workout = MatDbProviderUtils.createMatDbWorkoutHeader(cursorWorkouts);

                            // For example, version 7 and uuid "abc" give "7__abc__header" and then
                            // "7__abc__recordingdata". The header is written first, so a failure
                            // in makeData can leave a header without its data entry.
                            String headerFileName = (workout.getWorkoutVersion() + "__" + workout.getUUID() + POSTFIX_WORKOUT_HEADER);
                            zos.putNextEntry(new ZipEntry(headerFileName));
                            zos.write(workout.getJsonObject().toString().getBytes(StandardCharsets.UTF_8));
                            zos.closeEntry();

                            JSONObject jsonData = makeData(context, utils, workout.getId(), errorIntegerArray);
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
                            // Keyed on date rather than uuid. Two measures with the same version
                            // and date collide, and the second one is skipped.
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
                // Closing finishes the zip, including its central directory, and the Drive output
                // stream. It happens before the stop check and before createFile, so only a
                // complete archive can be committed.
                zos.close();

                if (stopSyncInterface.getStop()) return;

                // For example, version 12 and uuid "u" give the title "12__u__backup.zip".
                MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                        .setTitle(version + "__" + uuid + POSTFIX_ZIP)
                        .setMimeType("application/octet-stream")
                        .setStarred(true).build();

                if (DEBUG_1)
                    Log.v(TAG, parents.toString());
                Task<DriveFile> createFileTask = driveResourceClient.createFile(parents, metadataChangeSet, contents);
                try {
                    // Failures in creating the file are recorded under position 70. Interruption
                    // maps to 14 and timeout maps to 15.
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
                // Position 71 marks a failure while closing the zip.
                Log.e(TAG, BackupZipUtilities.getPosition(71) + ": " + e.getMessage());
                BackupZipUtilities.setErrorResult(context, errorIntegerArray, 71, 13, null);
            }

        } catch (ExecutionException e) {
            // Position 72 covers the await failures outside the file-creation block, such as
            // creating the contents.
            Log.e(TAG, BackupZipUtilities.getPosition(72) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResultForExecutionException(e, context, errorIntegerArray, 72);
        } catch (InterruptedException e) {
            Log.e(TAG, BackupZipUtilities.getPosition(72) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResult(context, errorIntegerArray, 72, 14, null);
        } catch (TimeoutException e) {
            Log.e(TAG, BackupZipUtilities.getPosition(72) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResult(context, errorIntegerArray, 72, 15, null);
        } catch (Exception e) {
            // Position 73 with code 13 covers everything else, including JSON errors while
            // building the index and unhandled workout row errors.
            Log.e(TAG, BackupZipUtilities.getPosition(73) + ": " + e.getMessage());
            BackupZipUtilities.setErrorResult(context, errorIntegerArray, 73, 13, null);

        } finally {
            if (cursorWorkouts != null && !cursorWorkouts.isClosed()) cursorWorkouts.close();
            if (cursorBodymeasures != null && !cursorBodymeasures.isClosed())
                cursorBodymeasures.close();
            if (cursorTrainings != null && !cursorTrainings.isClosed()) cursorTrainings.close();
            if (cursorBadges != null && !cursorBadges.isClosed()) cursorBadges.close();
        }
    }

}
