/*
 * A WorkManager worker that imports one GPX or TCX track into the workout content provider. doWork
 * runs in the foreground with a cancellable notification, opens a file path or a content Uri named
 * in its input data, and passes the stream to importStream. importStream parses it with GpxParser,
 * adds a route thumbnail and hands the track to saveImportResult. saveImportResult rejects
 * duplicate start times, inserts the workout row, then its track points and segments tagged with
 * the new id, and rewrites the workout row. The outcome travels back as a status code in the
 * Result data, which doWork turns into the final notification text.
 */
package com.mivatec.utils.tcx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalsarix.db.MatDbProvider;

import app.workout2.InstIdManager;
import app.gpx.ActivityRecorder;
import app.gpx.GpxParser;
import app.gpx.ImportProgressNotifier;
import app.gpx.RouteThumbnail;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;
import app.util.NotificationChannelFactory;
import progress.ImportProgressListener;
import app.prefs2.DateUtils2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;


public class GpxImportWorker extends Worker {

    /**
     * Used to register the import/export channel on Android O and later; the lookup result is
     * checked for null before use.
     */
    public final NotificationManager notificationManager;
    /**
     * Created with this worker's id; doWork clears the ongoing notification through its handler
     * and posts the outcome with showResult.
     */
    public final ImportProgressNotifier progressReporter;

    public GpxImportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        progressReporter = new ImportProgressNotifier(context, getId());
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static ContentValues toSegmentValues(WorkoutSegment record) {
        ContentValues values = new ContentValues();

        // A negative segmentId leaves _id out of the row.
        if (record.segmentId >= 0)
            values.put("_id", record.segmentId);

        values.put("workoutid", record.workoutId);
        values.put("distance", record.distance);
        values.put("duration", record.duration);
        values.put("heartrate", record.heartRate);
        values.put("segment", record.segment);
        return values;
    }

    public static ContentValues toTrackPointValues(TrackPoint trackPoint) {
        ContentValues values = new ContentValues();
        if (trackPoint.pointId >= 0)
            values.put("_id", trackPoint.pointId);
        // routeId holds the workout id that saveImportResult assigns just before this call.
        values.put("workoutid", trackPoint.routeId);
        // Coordinates become integer microdegrees, e.g. 12.5 becomes 12500000; the cast truncates
        // toward zero.
        values.put("lat", (int) (trackPoint.latitude * 1E6));
        values.put("lon", (int) (trackPoint.longitude * 1E6));
        values.put("altitude", trackPoint.altitude);
        values.put("duration", trackPoint.timeRelative);
        values.put("distance", trackPoint.distance);
        values.put("segment", trackPoint.segment);
        values.put("speed", trackPoint.speed);
        values.put("typenumber", trackPoint.type);
        values.put("accuracy", trackPoint.accuracy);
        values.put("bearing", trackPoint.bearing);
        values.put("gpstime", trackPoint.gpsTime);
        values.put("haswebaltitude", trackPoint.hasWebAltitude);
        values.put("gpsaltitude", trackPoint.gpsAltitude);
        return values;
    }

    /**
     * Status codes in the result data: 0 when context is null, 1 for success along with workoutId,
     * 2 when a workout with the same start time already exists, 3 when there are no track points,
     * and 4 for any exception while saving.
     */
    public static Result saveImportResult(Context context, ActivityRecorder track) {

        // This status 0 result is returned unchanged only when context is null.
        HashMap<String, Object> statusMap = new HashMap<>();
        statusMap.put("status", 0);
        Data statusData = new Data.Builder().putAll(statusMap).build();
        Result imResult = Result.failure(statusData);

        if (context != null) {
            try {
                // laps holds the TrackPoints written below, while records holds the segments.
                if (track.laps.size() > 0) {
                    ContentResolver resolver = context.getContentResolver();

                    String[] lookupColumns = {"_id"};
                    // Only a non-deleted workout with exactly the same start time blocks the
                    // import; rows with deleted other than 0 are ignored.
                    String selection = "starttime=? AND deleted =?";
                    String[] selectionArgs = {Long.toString(track.getStats().startTime), "0"};
                    // The cursor is closed by try-with-resources even on the early duplicate
                    // return.
                    try (Cursor cursor = resolver.query(MatDbProvider.WORKOUTS_URI, lookupColumns, selection, selectionArgs, null)) {
                        if (cursor != null && cursor.getCount() > 0) {
                            HashMap<String, Object> duplicateMap = new HashMap<>();
                            duplicateMap.put("status", 2);
                            return Result.failure(new Data.Builder().putAll(duplicateMap).build());
                        }
                    }
                    // Milliseconds are converted to seconds, e.g. 7200000 gives 7200, and hasTzo
                    // marks the offset as present.
                    int utcOfsSeconds = (int) (DateUtils2.getUtcOffsetMillis() / 1000);
                    track.getStats().tzo = utcOfsSeconds;
                    track.getStats().hasTzo = true;

                    // This overwrites the status 3 that importStream set before calling here.
                    track.getStats().status = 1;
                    ContentValues values = MatDbProviderUtils.workoutValuesOptional(track.getStats(), true);
                    // Zero is appended to the insert Uri; the real id is read from the Uri the
                    // provider returns.
                    long workoutId = 0;

                    // inserts the summary into the workout table
                    Uri insertedWorkout = resolver.insert(ContentUris.appendId(MatDbProvider.WORKOUT_INSERT_URI.buildUpon(), workoutId).build(), values);

                    // reads the new workout id
                    workoutId = Long.parseLong(insertedWorkout.getLastPathSegment());
                    // The id must be known before the child rows are built, because every point
                    // and segment row carries it.
                    track.getStats().id = workoutId;

                    // track id built from the installation id and the workout id
                    String instId = InstIdManager.getInstance(context).getInstId();
                    // Without an installation id, uuid is left as it was.
                    if (instId != null && !instId.isEmpty()) {
                        String trackuuid = instId + "_" + Long.toString(track.getStats().id);
                        track.getStats().uuid = trackuuid;
                    }

                    ArrayList<ContentValues> segmentValues = new ArrayList<>();
                    ArrayList<ContentValues> pointValues = new ArrayList<>();

                    for (WorkoutSegment seg : track.records) {
                        seg.workoutId = workoutId;
                        ContentValues segmentValue = toSegmentValues(seg);
                        segmentValues.add(segmentValue);
                    }

                    for (TrackPoint point : track.laps) {
                        point.routeId = workoutId;
                        ContentValues pointValue = toTrackPointValues(point);
                        pointValues.add(pointValue);
                    }

                    ContentValues[] temp1 = new ContentValues[segmentValues.size()];
                    segmentValues.toArray(temp1);
                    ContentValues[] temp2 = new ContentValues[pointValues.size()];
                    pointValues.toArray(temp2);

                    // Points go in before segments; an exception from either call ends in status
                    // 4, and rows already written are not removed here.
                    resolver.bulkInsert(MatDbProvider.ROUTES_URI, temp2); //track route
                    resolver.bulkInsert(MatDbProvider.SEGMENTS_URI, temp1); // track workout segment

                    // Built again from stats that now carry id and uuid, then written over the row
                    // inserted above.
                    ContentValues stats = MatDbProviderUtils.workoutValuesOptional(track.getStats(), true);

                    String statsArgs[] = {Long.toString(track.getStats().id)};

                    resolver.update(MatDbProvider.WORKOUTS_URI, stats, "_id=?", statsArgs);

                    HashMap<String, Object> successMap = new HashMap<>();
                    successMap.put("workoutId", workoutId);
                    successMap.put("status", 1);
                    Data successData = new Data.Builder().putAll(successMap).build();
                    imResult = Result.success(successData);
                } else {
                    HashMap<String, Object> noDataMap = new HashMap<>();
                    noDataMap.put("status", 3);
                    Data noData = new Data.Builder().putAll(noDataMap).build();
                    imResult = Result.failure(noData);
                }
            } catch (Exception e) {
                // Any exception lands here, including a null Uri from insert or a last path
                // segment that is not a number.
                e.printStackTrace();
                HashMap<String, Object> failedMap = new HashMap<>();
                failedMap.put("status", 4);
                Data failedData = new Data.Builder().putAll(failedMap).build();
                imResult = Result.failure(failedData);
            }
        }
        return imResult;
    }

    @NonNull
    @Override
    public final Result doWork() {
        final Context context = getApplicationContext();
        String title = context.getString(2131952232);
        String message = context.getString(2131951841);
        String cancel = context.getString(2131951710);
        // The cancel action fires WorkManager's cancel PendingIntent for this worker's id.
        PendingIntent myintent = WorkManager.getInstance(context)
                .createCancelPendingIntent(getId());

        // Channels exist only from API 26; on older versions the builder's channel id is not
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT",
                    context.getString(2131951930),
                    NotificationManager.IMPORTANCE_LOW, context.getString(2131952046));

            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");

        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setSmallIcon(2131231048);
        builder.setContentText(message);
        builder.setOngoing(true);
        // A determinate bar with a maximum of 100, starting at 0.
        builder.setProgress(100, 0, false);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.addAction(android.R.drawable.ic_delete, cancel, myintent);

        Notification noti = builder.build();

        // The same id is later sent to the progress handler as id_clear, so the foreground
        // notification is the one removed.
        int ID = 23;
        ForegroundInfo foregroundInfo;
        // From API 29 the foreground service type is declared as data sync; older versions pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            foregroundInfo = new ForegroundInfo(ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            foregroundInfo = new ForegroundInfo(ID, noti, 0);
        }

        // The returned future is not waited on; the import starts right away.
        setForegroundAsync(foregroundInfo);

        // Stays a failure without output data when the input type is unknown, the name or Uri is
        // empty, or opening throws; resultState then becomes -1.
        Result res = Result.failure();
        try {
            String typeString = getInputData().getString("INPUT_TYPE_KEY");
            if (typeString != null && typeString.equals("INPUT_FILE")) {
                String fileName = getInputData().getString("INPUT_FILE_KEY");
                if (fileName != null && !fileName.isEmpty()) {
                    try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
                        FileChannel fch = fileInputStream.getChannel();
                        // The size is read through the channel, which leaves the stream at its
                        // start for parsing.
                        long size = fch.size();
                        // Example: "/sdcard/run.gpx" yields "run.gpx".
                        String[] tmp = fileName.split("/");
                        String shortFileName = tmp[tmp.length - 1];
                        // reading gpx or tcx file
                        res = importStream(context, fileInputStream, shortFileName, size);
                    }
                }
            } else if (typeString != null && typeString.equals("INPUT_URI")) {
                String uriPath = getInputData().getString("INPUT_URI_KEY");
                if (uriPath != null && !uriPath.isEmpty()) {
                    Uri uri = Uri.parse(uriPath);
                    try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                        long size = 0;
                        // Size is best effort: a failed query is logged and the import continues
                        // with size 0.
                        try (Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null, null)) {

                            if (returnCursor != null && returnCursor.moveToFirst()) {
                                int columnIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                                // A missing SIZE column makes getColumnIndex return -1, and the
                                // resulting exception is absorbed by the catch below.
                                if (!returnCursor.isNull(columnIndex)) {
                                    String sSize = returnCursor.getString(columnIndex);
                                    if (sSize != null && !sSize.isEmpty()) {
                                        size = Long.parseLong(sSize);
                                    }
                                }
                            }
                        } catch (Exception e ){
                            e.printStackTrace();
                        }

                        String fileName = uri.getLastPathSegment();
                        res = importStream(context, inputStream, fileName, size);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // removes the progress notification
        Message clearMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("id_clear", ID);
        clearMessage.setData(bundle);
        progressReporter.handler.sendMessage(clearMessage);

        // The per-status text is chosen only when the worker was not stopped. Otherwise the default text is shown.
        if (!isStopped()) {

            String status = context.getString(2131951809);

            // The status is read whatever the Result type; a missing or non-Integer value gives
            // -1, which matches no case and keeps the default text set above.
            int resultState = res.getOutputData().getKeyValueMap().get("status") instanceof Integer? (int) res.getOutputData().getKeyValueMap().get("status") : -1;

            switch (resultState) {
                case 0 -> status = context.getString(2131951800);
                case 1 -> status = context.getString(2131952272);
                case 2 -> status = context.getString(2131951803);
                case 3 -> status = context.getString(2131952021);
                case 4 -> status = context.getString(2131952144);
                // Status 5 comes only from the catch in importStream.
                case 5 -> status = context.getString(2131951840);
            }

            progressReporter.showResult( context.getString(2131951842), status);

        } else {

            progressReporter.showResult( context.getString(2131951842), context.getString(2131951809));

        }

        // WorkManager sees success even when the import failed; the outcome reaches the user only
        // through the notification text.
        return Result.success();
    }


    public final Result importStream(Context context, InputStream inputStream, String fileName, long size) {
        try {
            GpxParser gpxParser = new GpxParser(context);
            // Parse errors are logged and swallowed, so whatever track the parser built up to that
            // point still goes on to be saved.
            try {
                ImportProgressListener ipl = new ImportProgressListener(this, context, fileName);
                gpxParser.parse(ipl, inputStream, size);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null track or stats throws here and is reported as status 5 below.
            ActivityRecorder track = gpxParser.currentTrack;
            WorkoutSummary stats = track.getStats();

            stats.thumb = RouteThumbnail.createThumbnail(context, track);
            stats.status = 3;

            // saveImportResult handles its own exceptions as status 4, so status 5 covers only
            // parser setup, track access and the thumbnail.
            return saveImportResult(context, track);
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, Object> statusMap = new HashMap<>();
            statusMap.put("status", 5);
            Data statusData = new Data.Builder().putAll(statusMap).build();
            return Result.failure(statusData);
        }
    }


}
