/*
 * Exports one stored workout as a GPX 1.1 file in the background and reports the outcome.
 * onHandleIntent reads the workout row through the content resolver and opens an output stream.
 * The stream goes either to a new document under the tree URI passed as intent data, or to a file
 * under the GPX export path, and is handed to writeGpx. writeGpx streams metadata, bounds and
 * workout extensions, then the track points with elevation, time and, when a timed sample lies
 * within half a second, a heart-rate extension. The notification fields and lastProgress are
 * shared: showProgressNotification must run before updateProgress can post, and one notification
 * id is cancelled and then reused for the result notification.
 */
package com.mivatec.services;

import app.util.NotificationChannelFactory;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Xml;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import app.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import app.prefs2.DateUtils2;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * IntentService handles one intent at a time on a worker thread, so a second export waits for the
 * first and the shared notification fields are only touched from that thread.
 */
public class GpxExportIntentService extends IntentService {
    private static final String TAG = "com.mivatec.services.GpxExportIntentService";

    /**
     * Built anew by showProgressNotification and showResultNotification; updateProgress only
     * reuses it and does nothing while it is null.
     */
    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;

    /**
     * Last percentage posted; updateProgress re-posts only when the rounded percentage rises above
     * it, so the bar is refreshed at most about once per percent.
     */
    public int lastProgress;
    /**
     * One id serves both progress and result notifications, so the result takes the place of the
     * cancelled progress notification instead of adding a second one.
     */
    public final int notificationId = 42;


    public GpxExportIntentService() {
        super(GpxExportIntentService.class.getName());
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Optional tree URI chosen by the caller; when it is null the file is written to local
        // storage instead.
        Uri exportUri = intent.getData();
        String filename = "";
        // -1 marks a missing extra; only ids of zero or more lead to an export.
        long workoutId = intent.getLongExtra("workoutId", -1);

        // Outcome code: 1 written, 2 writing failed and the partial file was removed, 3 no stream
        // or an exception, 0 no valid id; 0 and 3 end in the same export-error message.
        int result = 0;
        if (workoutId >= 0) {
            WorkoutSummary workoutSummary;

            ContentResolver contentResolver = this.getApplicationContext().getContentResolver();
            Cursor cursor = null;
            FileOutputStream outputStream;

            // read db values
            if (workoutId >= 0) {
                try {
                    String selection = "_id=?";
                    String[] selectionArgs = {Long.toString(workoutId)};
                    String sortOrder = "_id";
                    // Queries the single workout row by primary key through the provider's content
                    // URI.
                    cursor = contentResolver.query(MatDbProvider.contentUri, null, selection, selectionArgs, sortOrder);

                    // moveToNext positions on the first row; an empty result leaves workoutSummary
                    // null.
                    if (cursor != null && cursor.moveToNext()) {
                        workoutSummary = new WorkoutSummary();
                        // readWorkout fills the summary from the current row, so it must run
                        // before the cursor is closed in the finally block.
                        MatDbProviderUtils.readWorkout(workoutSummary, cursor);
                    } else {
                        workoutSummary = null;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                workoutSummary = null;
            }

            // Declared outside the try so the finally block can close it even when an exception
            // interrupts writing.
            ParcelFileDescriptor pfdOutput = null;
            try {
                // When no row was found workoutSummary is null and this dereference throws
                // NullPointerException, caught below as result 3, so no file is created.
                filename = "Workout-" + DateUtils2.formatFileStamp(workoutSummary.startTime) + ".gpx";
                File gpxExportFile = null;
                Uri fileUri = null;

                if (exportUri != null) {
                    // createFile adds a new document with the GPX MIME type in the chosen tree; a
                    // null return leads to result 3 without writing anything.
                    DocumentFile exportFile = DocumentFile.fromTreeUri(this, exportUri).createFile("application/gpx+xml", filename);
                    if (exportFile != null) {
                        fileUri = exportFile.getUri();
                        // The stream writes through this descriptor, so it must stay open until
                        // writing ends.
                        pfdOutput = getContentResolver().openFileDescriptor(fileUri, "rw");
                        if (pfdOutput != null) {
                            outputStream = new FileOutputStream(pfdOutput.getFileDescriptor());
                        } else {
                            outputStream = null;
                        }
                    } else {
                        outputStream = null;
                    }
                } else {
                    Context c = this.getApplicationContext();
                    // Makes sure the app's external files directory exists before the export file
                    // is created.
                    c.getExternalFilesDir(null).mkdirs();

                    gpxExportFile = new File(StoragePaths.gpxExportPath + File.separator + filename);
                    // createNewFile returns false without error if the file exists; the
                    // FileOutputStream then truncates it, so two exports with the same start stamp
                    // end in one file holding the later one.
                    gpxExportFile.createNewFile();
                    outputStream = new FileOutputStream(gpxExportFile);
                }

                // The progress notification is posted only once there is somewhere to write.
                if (outputStream != null) {
                    showProgressNotification();
                    // writeGpx closes the stream itself in its finally block, whatever its result.
                    if (this.writeGpx(getApplicationContext(), outputStream, workoutSummary)) {
                        result = 1;
                    } else {
                        // Removes the partial output on failure: the document created under the
                        // tree URI, or the local file.
                        if (exportUri != null) {
                            DocumentsContract.deleteDocument(getContentResolver(), fileUri);
                        } else {
                            if (gpxExportFile.exists()) {
                                gpxExportFile.delete();
                            }
                        }
                        result = 2;
                    }
                    outputStream.flush();
                    outputStream.close();
                } else {
                    result = 3;
                }

                if (pfdOutput != null) {
                    pfdOutput.close();
                }
            } catch (NullPointerException e) {
                result = 3;
                Log.e(TAG, e.toString());
            } catch (Exception e) {
                result = 3;
                Log.e(TAG, e.toString());
            } finally {
                // Also closes the descriptor when an exception skipped the close above.
                if (pfdOutput != null) {
                    try {
                        pfdOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Removes the progress notification before the result notification is posted with the
            // same id; the manager is null if showProgressNotification never ran.
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        } else {
            result = 0;
        }

        // Each branch sends the same local broadcast action with MSG_TYPE and MSG_TEXT; MSG_TYPE
        // is 1 for results 1 and 2 and 0 for the others.
        if (result == 1) {
            Intent processedIntent = new Intent();
            processedIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
            processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            processedIntent.putExtra("MSG_TYPE", 1);
            processedIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.message_export_success));
            LocalBroadcastManager.getInstance(this).sendBroadcast(processedIntent);

            showResultNotification(1);
        } else if (result == 2) {
            Intent processedIntent = new Intent();
            processedIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
            processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            processedIntent.putExtra("MSG_TYPE", 1);
            processedIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.message_import_error));
            LocalBroadcastManager.getInstance(this).sendBroadcast(processedIntent);

            // Result 2 maps to notification case 3, which shows the import-error text.
            showResultNotification(3);
        } else if (result == 3) {
            Intent processedIntent = new Intent();
            processedIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
            processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            processedIntent.putExtra("MSG_TYPE", 0);
            processedIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.message_export_error));
            LocalBroadcastManager.getInstance(this).sendBroadcast(processedIntent);

            // Notification case 2 falls to the export-error branch of showResultNotification.
            showResultNotification(2);
        } else {
            Intent processedIntent = new Intent();
            processedIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
            processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            processedIntent.putExtra("MSG_TYPE", 0);
            processedIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(R.string.message_export_error));
            LocalBroadcastManager.getInstance(this).sendBroadcast(processedIntent);

            showResultNotification(2);
        }
    }

    /**
     * Returns true only when the whole document was serialized and flushed; any exception is
     * printed and false is returned. out and both cursors are closed in finally on every path, so
     * callers must not write to out afterwards.
     */
    public final boolean writeGpx(Context context, FileOutputStream out, WorkoutSummary workout) {
        // workout.gps is used only as the denominator for the progress percentage.
        int trackPointCount = workout.gps;
        long workoutId = workout.getId();
        DateUtils2.formatFileStamp(workout.startTime);

        TrackPoint lastPoint = null;
        // A sample read from segmentCursor that lies too far after the current point, kept for the
        // next point because the cursor only moves forward.
        WorkoutSegment pendingSegment = null;
        // Counts every point read, skipped duplicates included, and feeds the progress bar.
        int pointCounter = 0;
        PointCursorIterator pointCursor = null;
        SegmentCursorIterator segmentCursor = null;

        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // Writes the XML header with UTF-8 encoding and standalone set to true.
            serializer.startDocument("UTF-8", true);
            serializer.text("\n");

            // open gpx
            serializer.setPrefix("gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3");
            // Prefixes must be set before the root tag so their namespace declarations are emitted
            // on gpx; later tags in these namespaces use them.
            serializer.setPrefix("gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
            serializer.setPrefix("s2t", "http://www.mivatec.com/xmlschemas/WorkoutExtension/v1");
            serializer.startTag("", "gpx");
            // The default namespace is written as a plain attribute, so unprefixed tags carry no
            // namespace in the serializer while readers place them in the GPX 1.1 namespace.
            serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
            serializer.attribute("", "creator", "mivatec.com");
            serializer.attribute("", "version", "1.1");
            serializer.attribute("", "schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensions/v3/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtension/v1/TrackPointExtensionv1.xsd http://www.mivatec.com/xmlschemas/WorkoutExtension/v1 http://www.mivatec.com/xmlschemas/WorkoutExtension/v1/mivatec.xsd");
            serializer.text("\n");

            // metadata
            serializer.text("\t");
            serializer.startTag("", "metadata");

            serializer.text("\n");
            serializer.text("\t\t");
            serializer.startTag("", "bounds");
            // Bounds come from the stored min and max of the workout; the empty-string
            // concatenation turns each number into its Java string form.
            serializer.attribute("", "minlat", "" + workout.minLat);
            serializer.attribute("", "minlon", "" + workout.minLon);
            serializer.attribute("", "maxlat", "" + workout.maxLat);
            serializer.attribute("", "maxlon", "" + workout.maxLon);
            serializer.endTag("", "bounds");

            // workout extensions
            serializer.text("\n");
            serializer.text("\t\t");
            // Workout-level values go into metadata extensions in the s2t namespace.
            serializer.startTag("", "extensions");
            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "sport");
            serializer.text("" + workout.sport);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "sport");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "fitness");
            serializer.text("" + workout.fitness);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "fitness");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "weather");
            serializer.text("" + workout.weather);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "weather");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "temperature");
            serializer.text("" + workout.temperature);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "temperature");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "energy");
            serializer.text("" + workout.energy);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "energy");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "minhr");
            serializer.text("" + workout.minHr);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "minhr");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "maxhr");
            serializer.text("" + workout.maxHr);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "maxhr");

            serializer.text("\n");
            serializer.text("\t\t\t");
            serializer.startTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "meanhr");
            // meanhr takes its value from evrHr.
            serializer.text("" + workout.evrHr);
            serializer.endTag("http://www.mivatec.com/xmlschemas/WorkoutExtension/v1", "meanhr");
            serializer.text("\n");
            serializer.text("\t\t");
            serializer.endTag("", "extensions");

            serializer.text("\n");
            serializer.text("\t");
            serializer.endTag("", "metadata");

            // add workout
            serializer.text("\n");
            serializer.text("\t");
            // A single trk holds the whole workout; its segments become trkseg children.
            serializer.startTag("", "trk");
            serializer.text("\n");
            serializer.text("\t\t");
            serializer.startTag("", "name");
            serializer.text(workout.title);
            serializer.endTag("", "name");
            serializer.text("\n");
            serializer.text("\t\t");
            serializer.startTag("", "desc");
            serializer.text(workout.note);
            serializer.endTag("", "desc");

            MatDbProviderUtils matDbProviderUtils = new MatDbProviderUtils(context);
            // pointCursor yields the track points and segmentCursor the timed samples that carry
            // heart rate, both for this workout id.
            pointCursor = matDbProviderUtils.segmentLoader(workoutId);
            segmentCursor = matDbProviderUtils.waypointLoader(workoutId);

            // add track points
            serializer.text("\n");
            serializer.text("\t\t");
            // The first trkseg is opened unconditionally, so a workout with no points produces one
            // empty trkseg.
            serializer.startTag("", "trkseg");
            serializer.text("\n");

            while (pointCursor.hasNext()) {
                TrackPoint trackPoint = (TrackPoint) pointCursor.next();

                // start a new trkseg when the segment changes
                if (lastPoint != null && lastPoint.getSegment() != trackPoint.getSegment()) {
                    // Consecutive points with different segment numbers close the current trkseg
                    // and open a new one; the first point never does this because lastPoint is
                    // still null.
                    serializer.text("\t\t");
                    serializer.endTag("", "trkseg");
                    serializer.text("\n");
                    serializer.text("\t\t");
                    serializer.startTag("", "trkseg");
                    serializer.text("\n");

                    // skip a point at the same position as the last one
                    if (lastPoint.getLatitude() == trackPoint.getLatitude() && lastPoint.getLongitude() == trackPoint.getLongitude()) {
                        // Exact coordinate equality only; a point repeating the last position
                        // right after a segment break is counted and remembered but not written,
                        // and triggers no progress update.
                        pointCounter++;
                        lastPoint = trackPoint;
                        continue;
                    }
                }

                serializer.text("\t\t\t");
                serializer.startTag("", "trkpt");
                serializer.attribute("", "lat", "" + trackPoint.getLatitude());
                serializer.attribute("", "lon", "" + trackPoint.getLongitude());

                // add elevation
                serializer.text("\n");
                serializer.text("\t\t\t\t");
                serializer.startTag("", "ele");
                // The altitude is truncated toward zero to whole units, for example 412.9 becomes
                // 412.
                serializer.text("" + (int) trackPoint.getGpsAltitude());
                serializer.endTag("", "ele");

                // add time
                serializer.text("\n");
                serializer.text("\t\t\t\t");
                serializer.startTag("", "time");
                // Absolute time is the workout start plus the point's duration offset.
                serializer.text(DateUtils2.formatIso(workout.startTime + trackPoint.duration));
                serializer.endTag("", "time");

                // add heart rate value to xml
                long timeStamp = 0;
                // timeStamp is reset to 0 for each point so the loop below looks at one or more
                // samples while any remain.
                long trackPointTime = trackPoint.duration;

                // The segment cursor is shared by all track points and only moves forward.
                // timeStamp restarts at 0 for every point, so at least one segment is looked at
                // per point while any remain. Scanning stops once a segment's duration passes the
                // point's relative time; a segment half a second or more past the point is kept
                // for the next point.
                while (timeStamp <= trackPointTime && (pendingSegment != null || segmentCursor.hasNext())) {
                    // try to find a segment with the same timeStamp
                    WorkoutSegment workoutSegment = pendingSegment != null ? pendingSegment : (WorkoutSegment) segmentCursor.next();
                    // Cleared before the checks so a pending sample gets exactly one more look
                    // unless it is again too late.
                    pendingSegment = null;
                    timeStamp = workoutSegment.getDuration();
                    int heartRate = workoutSegment.getHeartRate();
                    // Example for a point at 10000: samples 9000 (too early, dropped) then 9800
                    // (inside 9500 to 10500, hr written). A sample at 10700 is kept as pending and
                    // the loop ends since 10700 exceeds 10000; the next point at 11000 then
                    // matches it.
                    if (timeStamp >= trackPointTime + 500) {
                        pendingSegment = workoutSegment;
                    }
                    // Both bounds are exclusive: a sample exactly 500 before the point is dropped,
                    // and one exactly 500 after is kept as pending without matching.
                    if (timeStamp > trackPointTime - 500 && timeStamp < trackPointTime + 500) {
                        serializer.text("\n");
                        serializer.text("\t\t\t\t");
                        serializer.startTag("", "extensions");
                        serializer.text("\n");
                        serializer.text("\t\t\t\t\t");
                        serializer.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "TrackPointExtension");
                        serializer.text("\n");

                        serializer.text("\t\t\t\t\t\t");
                        serializer.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "hr");
                        serializer.text("" + heartRate);
                        serializer.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "hr");

                        // we don't have a cadence value
                        serializer.text("\n");
                        serializer.text("\t\t\t\t\t\t");
                        serializer.startTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "cad");
                        // Cadence is always written as 0.
                        serializer.text("0");
                        serializer.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "cad");

                        serializer.text("\n");
                        serializer.text("\t\t\t\t\t");
                        serializer.endTag("http://www.garmin.com/xmlschemas/TrackPointExtension/v1", "TrackPointExtension");
                        serializer.text("\n");
                        serializer.text("\t\t\t\t");
                        serializer.endTag("", "extensions");
                        serializer.text("\n");

                        // we found a heart rate we can break out
                        break;
                    }
                }

                serializer.text("\t\t\t");
                serializer.endTag("", "trkpt");
                serializer.text("\n");

                // Called before pointCounter is incremented, so the first written point reports 0
                // percent.
                this.updateProgress(trackPointCount, pointCounter);

                lastPoint = trackPoint;
                pointCounter++;
            }

            // Closes the last trkseg; exactly one is open at this point.
            serializer.text("\t\t");
            serializer.endTag("", "trkseg");
            serializer.text("\n");
            serializer.text("\t");
            serializer.endTag("", "trk");

            serializer.text("\n");
            serializer.endTag("", "gpx");
            serializer.endDocument();

            // write xml data into the FileOutputStream
            serializer.flush();
            // Flushes the serializer and then the underlying stream before success is reported.
            out.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the caller's stream whatever happened above.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (pointCursor != null) {
                pointCursor.closeCursor();
            }
            if (segmentCursor != null) {
                segmentCursor.closeCursor();
            }
        }

        return false;
    }

    /**
     * Resets lastProgress and posts a 0-of-100 progress notification; without a
     * NotificationManager nothing is posted and the builder is left as it was.
     */
    public final void showProgressNotification() {
        lastProgress = 0;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Create notification builder.
        notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");

        String text = this.getApplicationContext().getResources().getString(R.string.header_notification);
        notificationBuilder.setContentTitle(text);
        text = this.getApplicationContext().getResources().getString(R.string.message_exporting_gpx);
        notificationBuilder.setContentText(text);
        // Set notification small icon
        notificationBuilder.setSmallIcon(R.drawable.ic_status_progress);
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setTicker("");

        // Post a notification to be shown in the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification is shown only on an existing channel, so the
            // channel with the builder's id is created first; creating an existing channel again
            // adds no duplicate.
            NotificationChannel notificationChannel = NotificationChannelFactory
                    .createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT",
                            "Export Import Channel",
                            NotificationManager.IMPORTANCE_LOW,
                            "Export Import Channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Example: 200 points and pointCounter 3 give 3/200*100 = 1.5, rounded to 2, above
     * lastProgress 0, so the bar is set to 3 of 200; its maximum is the point count, not 100.
     */
    public final void updateProgress(int trackPointCount, int pointCounter) {
        int newProgress = (int) Math.round((float) pointCounter / trackPointCount * 100.0);
        // Update the progress bar
        if (newProgress > lastProgress) {
            lastProgress = newProgress;
            // Nothing is posted if no progress notification was set up.
            if (notificationBuilder != null && notificationManager != null) {
                notificationBuilder.setProgress(trackPointCount, pointCounter, false);
                notificationBuilder.setSmallIcon(R.drawable.ic_status_progress);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

    /**
     * Builds a fresh builder with the launcher image as large icon; 1 shows the success text with
     * the done icon, 3 the import-error text and any other value the export-error text, both with
     * the warning icon.
     */
    public final void showResultNotification(int result) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Create notification builder.
        notificationBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
        if (result == 1) {
            String text = this.getApplicationContext().getResources().getString(R.string.header_notification);
            notificationBuilder.setContentTitle(text);
            text = this.getApplicationContext().getResources().getString(R.string.notification_export_success);
            notificationBuilder.setContentText(text);
            // Set notification small icon
            notificationBuilder.setSmallIcon(R.drawable.ic_status_done);
            notificationBuilder.setTicker("");
        } else if (result == 3) {
            String text = this.getApplicationContext().getResources().getString(R.string.header_notification);
            notificationBuilder.setContentTitle(text);
            text = this.getApplicationContext().getResources().getString(R.string.message_import_error);
            notificationBuilder.setContentText(text);
            // Set notification small icon
            notificationBuilder.setSmallIcon(R.drawable.ic_status_warning);
            notificationBuilder.setTicker("");
        } else {
            String text = this.getApplicationContext().getResources().getString(R.string.header_notification);
            notificationBuilder.setContentTitle(text);
            text = this.getApplicationContext().getResources().getString(R.string.message_export_error);
            notificationBuilder.setContentText(text);
            // Set notification small icon
            notificationBuilder.setSmallIcon(R.drawable.ic_status_warning);
            notificationBuilder.setTicker("");
        }

        // Post a notification to be shown in the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = NotificationChannelFactory
                    .createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT",
                            "Export Import Channel",
                            NotificationManager.IMPORTANCE_LOW,
                            "Export Import Channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Posted under the same id the progress notification used.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
