/*
 * Runs as a background WorkManager job that writes one stored workout as a GPX 1.1 document,
 * either into a document tree given by the URI_KEY input or into a file under
 * StoragePaths.gpxExportPath. doWork reads the workout row for WORKOUTID_KEY, opens an output
 * stream, posts a progress notification and hands the stream to writeGpx, which streams metadata,
 * track points and matched heart-rate samples while calling updateProgress. The notification
 * manager and builder are shared fields: showProgressNotification must set them before
 * updateProgress can post anything. Both notifications use id 42, so the result notification takes
 * the place of the progress one. The outcome is reported both as a MESSAGE_PROCESSED broadcast and
 * as a result notification.
 */
package com.mivatec.services;

import app.util.NotificationChannelFactory;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.prefs2.DateUtils2;
import app.storage.StoragePaths;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.PointCursorIterator;
import app.workout.model.SegmentCursorIterator;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSegment;
import app.workout.model.WorkoutSummary;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import androidx.documentfile.provider.DocumentFile;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class GpxExportWorker extends Worker {
    /**
     * Application context, so the worker holds no reference to whatever context WorkManager passed
     * in.
     */
    public final Context context;
    /**
     * Set by showProgressNotification and showResultNotification and read by updateProgress and
     * doWork; while it is null, progress updates and the final cancel are skipped.
     */
    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Last percentage posted by updateProgress. It starts at 0 and only rises, which keeps
     * notification reposts to one per whole-percent step.
     */
    public int lastProgress;
    public GpxExportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public final Result doWork() {
        // export workout data to gpx
        String uriString = getInputData().getString("URI_KEY");
        // A missing URI_KEY leaves uri null, which selects the plain-file branch below instead of
        // the document tree.
        Uri uri = uriString != null ? Uri.parse(uriString) : null;
        // The default of -1 means no workout id was supplied. The id>=0 test below then skips all
        // I/O, res stays 0, and the default error branch of the switch reports the failure.
        long id = getInputData().getLong("WORKOUTID_KEY", -1);
        int res = 0;
        if (id>=0) {
            ContentResolver cr = context.getContentResolver();
            WorkoutSummary workout = null;
            Cursor cursor = null;
            try {
                if (id>=0) {
                    String selection = "_id=?";
                    String[] selectionArgs = { Long.toString(id) };
                    String sortOrder = "_id";
                    // Looks the workout up by primary key, so at most one row is expected and only
                    // the first is read. With no row, workout stays null.
                    cursor = cr.query(MatDbProvider.WORKOUTS_URI, null, selection, selectionArgs, sortOrder);
                    if (cursor != null && cursor.moveToNext()) {
                        workout = new WorkoutSummary();
                        MatDbProviderUtils.readWorkout(workout, cursor);
                    }
                }
            } finally {
                if (cursor!=null)
                    cursor.close();
            }
            ParcelFileDescriptor pfd = null;
            FileOutputStream fo = null;
            Uri docuri = null;
            File myfile = null;
            try {
                // The file name carries the workout's creation time, so exporting the same workout
                // again gives the same name. A missing workout ends in the NullPointerException branch.
                String name = "Workout-" + DateUtils2.formatFileStamp(workout.creationTime) + ".gpx";
                if (uri != null) {
                    DocumentFile docTree = DocumentFile.fromTreeUri(context, uri);
                    // createFile returns null when the provider cannot create the document. fo
                    // then stays null, and the export ends with res 3.
                    DocumentFile doc = docTree.createFile("application/gpx+xml", name);
                    if (doc != null) {
                        docuri = doc.getUri();
                        // The descriptor stays open only for as long as fo writes through it, and
                        // it is closed below once the write is done.
                        pfd = context.getContentResolver().openFileDescriptor(docuri, "rw");
                        if (pfd!=null) {
                            fo = new FileOutputStream(pfd.getFileDescriptor());
                        }
                    }
                } else {
                    String dirpath = StoragePaths.workoutPath;
                    File path = new File(context.getExternalFilesDir(null).toString());
                    path.mkdirs();
                    // The target file is the export directory path plus the stamped name. The
                    // mkdirs call above creates the app's external files directory, not this path.
                    path = new File(StoragePaths.gpxExportPath + File.separator + name);
                    myfile = path;
                    // createNewFile leaves an existing file in place, and FileOutputStream then
                    // truncates it, so exporting the same workout again overwrites the earlier
                    // file.
                    path.createNewFile();
                    fo = new FileOutputStream(path);
                }
                if (fo != null) {
                    // show notification
                    showProgressNotification();
                    boolean b = writeGpx(context, fo, workout);
                    // A failed write removes the partial output: the document through
                    // DocumentsContract in the tree case, or the local file otherwise. res 2
                    // selects the invalid-options message.
                    if (b == false) {
                        res = 2;
                        if (uri != null) {
                            DocumentsContract.deleteDocument(context.getContentResolver(), docuri);
                        } else {
                            if (myfile.exists())
                                myfile.delete();
                        }
                    } else
                        res = 1;
                    fo.flush();
                    fo.close();
                } else {
                    // No stream could be opened, for example because createFile or
                    // openFileDescriptor returned null.
                    res = 3;
                }
                if (pfd!=null)
                    pfd.close();

            } catch (NullPointerException e) {
                Log.e("com.mivatec.services.GpxExportWorker", e.toString());
                // Any other failure, such as an unreadable tree URI or a failed createNewFile,
                // gives the same res 3 as a missing stream.
                res = 3;
            } catch (Exception e) {
                Log.e("com.mivatec.services.GpxExportWorker", e.toString());
                res = 3;
            } finally {
                // Also closes the descriptor when an exception skipped the close above.
                if (pfd!=null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removes the progress notification before the switch posts the result under the same
            // id 42.
            if (notificationManager!=null)
                notificationManager.cancel(42);
        }

        // res 1 sends MSG_TYPE 1 with the success text and result status 1. res 2 sends MSG_TYPE 1
        // with the invalid-options text and status 3. Any other value sends MSG_TYPE 0 with the
        // finding-option text and status 2. WorkManager is told Result.success() in every case.
        switch (res){
            case 1:
                {
                    Intent intent = new Intent();
                    intent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("MSG_TYPE", 1);
                    intent.putExtra("MSG_TEXT", context.getResources().getString(R.string.basefilename_export_gpx_success));
                    context.sendBroadcast(intent);
                    showResultNotification(1);
                }
                break;
            case 2:
                {
                    Intent intent = new Intent();
                    intent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("MSG_TYPE", 1);
                    intent.putExtra("MSG_TEXT", context.getResources().getString(R.string.basefilename_export_gpx_error_invalid_options));
                    context.sendBroadcast(intent);
                    showResultNotification(3);
                }
                break;
            // Covers res 0 (no workout id supplied) as well as res 3 (no stream, or an exception).
            default:
                {
                    Intent intent = new Intent();
                    intent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("MSG_TYPE", 0);
                    intent.putExtra("MSG_TEXT", context.getResources().getString(R.string.basefilename_export_gpx_error_finding_option));
                    context.sendBroadcast(intent);
                    showResultNotification(2);
                }
                break;
        }

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Status 1 shows the success text, status 3 the invalid-options text, and any other value the
     * finding-option text. Each call fetches the manager again and replaces the shared builder, so
     * any progress state on the old builder is dropped.
     */
    public final void showResultNotification(int status) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return;
        notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        Bitmap largeicon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon_96);
        notificationBuilder.setLargeIcon(largeicon);
        if (status==1) {
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.notification_export_title));
            notificationBuilder.setContentText(context.getResources().getString(R.string.notification_export_gpx_success));
            notificationBuilder.setSmallIcon(R.drawable.ic_done_white_36dp);
            notificationBuilder.setTicker("");
        } else if (status==3) {
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.notification_export_title));
            notificationBuilder.setContentText(context.getResources().getString(R.string.basefilename_export_gpx_error_invalid_options));
            notificationBuilder.setSmallIcon(R.drawable.ic_error_white_36dp);
            notificationBuilder.setTicker("");
        } else {
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.notification_export_title));
            notificationBuilder.setContentText(context.getResources().getString(R.string.basefilename_export_gpx_error_finding_option));
            notificationBuilder.setSmallIcon(R.drawable.ic_error_white_36dp);
            notificationBuilder.setTicker("");
        }
        // From API 26 a notification needs a registered channel. Registering the same channel id
        // again on every call is accepted by the platform, so no existence check is needed.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Export Import Channel", NotificationManager.IMPORTANCE_LOW, "Export Import Channel");
            notificationManager.createNotificationChannel(mChannel);
        }
        // Uses id 42, the same id as the progress notification, so this result takes its place in
        // the shade.
        notificationManager.notify(42, notificationBuilder.build());
    }

    public final void showProgressNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager==null)
            return;
        notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.notification_export_title));
        notificationBuilder.setContentText(context.getResources().getString(R.string.basefilename_exporting_gpx));
        notificationBuilder.setSmallIcon(R.drawable.ic_action_export);
        // The bar starts at 0 out of 100 and is not indeterminate. updateProgress later switches
        // the maximum to the point count.
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setTicker("");
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", "Export Import Channel", NotificationManager.IMPORTANCE_LOW, "Export Import Channel");
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(42, notificationBuilder.build());
    }

    /**
     * Converts done/size into a whole percentage only to decide whether to repost. For example,
     * size 200 and done 3 gives 1.5, which rounds to 2; since 2 > 0 the notification is updated.
     * With size 0 and done 0 the ratio is NaN, Math.round gives 0, and nothing is posted.
     */
    public final void updateProgress(int size, int done) {
        int progress = (int)Math.round(((float)done/size)*100.0);
        if (progress>lastProgress) {
            lastProgress = progress;
            if (notificationBuilder!=null) {
                if (notificationManager!=null) {
                    // The bar is set from the raw counts, not the percentage, so its maximum
                    // becomes the workout's point count.
                    notificationBuilder.setProgress(size, done, false);
                    notificationBuilder.setSmallIcon(R.drawable.ic_action_export);
                    notificationManager.notify(42, notificationBuilder.build());
                }
            }
        }
    }

    /**
     * Streams the whole GPX document to fo and returns true only if every write and flush
     * succeeds. Any exception is printed and gives false. In both cases the finally block closes
     * fo and both cursor iterators.
     */
    public final boolean writeGpx(Context context, FileOutputStream fo, WorkoutSummary workout) {
        // The point count from the summary serves only as the progress denominator. The loop below
        // ends when the iterator is empty, whatever this count says.
        int size = workout.getPointCount();
        int counter = 0;
        long id = workout.getId();
        PointCursorIterator points = null;
        SegmentCursorIterator segments = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(fo, "UTF-8");
            // Writes the XML declaration with UTF-8 encoding and standalone set to true.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.text("\n");
            String gpxns = "http://www.topografix.com/GPX/1/1";
            String garminns = "http://www.garmin.com/xmlschemas/GpxExtensions/v3";
            String garminns1 = "http://www.garmin.com/xmlschemas/TrackPointExtension/v1";
            String mns = "http://www.workout-tracker.example/xmlschemas/WorkoutExtension/v1";

            // Prefixes bind to the next startTag, so their namespace declarations end up on the
            // root gpx element.
            xmlSerializer.setPrefix("gpxx", garminns);
            xmlSerializer.setPrefix("gpxtpx", garminns1);
            xmlSerializer.setPrefix("s2t", mns);

            xmlSerializer.startTag("", "gpx");
            // The GPX elements are written in the empty namespace, so the default namespace is set
            // by writing xmlns as a plain attribute.
            xmlSerializer.attribute("", "xmlns", gpxns);
            xmlSerializer.attribute("", "creator", "workout-tracker.example");
            xmlSerializer.attribute("", "version", "1.1");
            xmlSerializer.attribute("", "schemaLocation",
                    gpxns + " " + "http://www.topografix.com/GPX/1/1/gpx.xsd " +
                            garminns + " " + garminns + "/GpxExtensionsv3.xsd " +
                            garminns1 + " " + garminns1 + "/TrackPointExtensionv1.xsd " +
                            mns + " " + mns + "/workout.xsd");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t");
            xmlSerializer.startTag("", "metadata");
            xmlSerializer.text("\n");
            xmlSerializer.text("\t\t");
            xmlSerializer.startTag("", "bounds");
            xmlSerializer.attribute("", "minlat", ""+workout.getMinLatitude());
            xmlSerializer.attribute("", "minlon", ""+workout.getMinLongitude());
            xmlSerializer.attribute("", "maxlat", ""+workout.getMaxLatitude());
            xmlSerializer.attribute("", "maxlon", ""+workout.getMaxLongitude());
            xmlSerializer.endTag("", "bounds");
            xmlSerializer.text("\n");
            xmlSerializer.text("\t\t");
            xmlSerializer.startTag("", "extensions");
            xmlSerializer.text("\n");
            xmlSerializer.text("\t\t\t");
            // custom workout extensions
            xmlSerializer.startTag(mns, "sport");
            // Each metadata value is written as the string form of its getter, using "" + value.
            xmlSerializer.text(""+workout.getSport());
            xmlSerializer.endTag(mns, "sport");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "fitness");
            xmlSerializer.text(""+workout.getFitness());
            xmlSerializer.endTag(mns, "fitness");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "weather");
            xmlSerializer.text(""+workout.getWeather());
            xmlSerializer.endTag(mns, "weather");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "temperature");
            xmlSerializer.text(""+workout.getTemperature());
            xmlSerializer.endTag(mns, "temperature");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "energy");
            xmlSerializer.text(""+workout.getEnergy());
            xmlSerializer.endTag(mns, "energy");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "minhr");
            xmlSerializer.text(""+workout.getMinHeartRate());
            xmlSerializer.endTag(mns, "minhr");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "maxhr");
            xmlSerializer.text(""+workout.getMaxHeartRate());
            xmlSerializer.endTag(mns, "maxhr");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t\t");
            xmlSerializer.startTag(mns, "meanhr");
            xmlSerializer.text(""+workout.getMeanHeartRate());
            xmlSerializer.endTag(mns, "meanhr");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t\t");
            xmlSerializer.endTag("", "extensions");
            xmlSerializer.text("\n");
            xmlSerializer.text("\t");
            xmlSerializer.endTag("", "metadata");
            
            xmlSerializer.text("\n");

            xmlSerializer.text("\t");
            xmlSerializer.startTag("", "trk");
            xmlSerializer.text("\n");
            xmlSerializer.text("\t\t");
            xmlSerializer.startTag("", "name");
            xmlSerializer.text(workout.getName());
            xmlSerializer.endTag("", "name");
            xmlSerializer.text("\n");
            xmlSerializer.text("\t\t");
            xmlSerializer.startTag("", "desc");
            xmlSerializer.text(workout.getDescription());
            xmlSerializer.endTag("", "desc");

            // Loads two cursor iterators keyed by the workout id: points supplies the track
            // points, and segments supplies the WorkoutSegment samples whose durations and heart
            // rates are matched to those points. The matching loop only moves forward through
            // segments.
            MatDbProviderUtils mDbWorkouts = new MatDbProviderUtils(context);
            points = mDbWorkouts.segmentLoader(id);
            // get also segments
            segments = mDbWorkouts.waypointLoader(id);

            // lastpoint detects segment changes between consecutive points. pending holds a sample
            // already read that lies too late for the current point, so the next point can use it.
            TrackPoint lastpoint = null;
            WorkoutSegment pending = null;
            xmlSerializer.text("\n");
            xmlSerializer.text("\t\t");
            xmlSerializer.startTag("", "trkseg");
            xmlSerializer.text("\n");
            // The first trkseg is opened before the loop, so an empty point iterator still
            // produces one empty trkseg.
            while (points.hasNext()) {
                TrackPoint point = (TrackPoint) points.next();
                if (lastpoint!=null) {
                    // A change of segment closes the current trkseg and opens a new one before
                    // this point is written.
                    if (lastpoint.getSegment()!=point.getSegment()) {
                        xmlSerializer.text("\t\t");
                        xmlSerializer.endTag("", "trkseg");
                        xmlSerializer.text("\n");
                        xmlSerializer.text("\t\t");
                        xmlSerializer.startTag("", "trkseg");
                        xmlSerializer.text("\n");
                        // A new segment's first point at exactly the previous coordinates is not
                        // written. counter still advances, but no progress update is made for it.
                        if ((lastpoint.getLatitude()==point.getLatitude())&&(lastpoint.getLongitude()==point.getLongitude())) {
                            counter++;
                            lastpoint = point;
                            continue;
                        }
                    }
                }
                xmlSerializer.text("\t\t\t");
                xmlSerializer.startTag("", "trkpt");
                xmlSerializer.attribute("", "lat", ""+point.getLatitude());
                xmlSerializer.attribute("", "lon", ""+point.getLongitude());

                xmlSerializer.text("\n");
                xmlSerializer.text("\t\t\t\t");
                xmlSerializer.startTag("", "ele");
                // The altitude is truncated to whole units, so 123.9 is written as 123.
                xmlSerializer.text(""+(int)point.getGpsAltitude());
                xmlSerializer.endTag("", "ele");

                xmlSerializer.text("\n");
                xmlSerializer.text("\t\t\t\t");
                xmlSerializer.startTag("", "time");
                // Absolute time is the workout start plus the point's relative time. The same
                // relative time is used for heart-rate matching below.
                xmlSerializer.text(DateUtils2.formatIso(point.getTimeRelative()+workout.getStartTime()));
                xmlSerializer.endTag("", "time");
                long time = point.getTimeRelative();
                long dur = 0L;
                // write the first heart rate sample within half a second of the point
                while (dur <= time && (pending != null || segments.hasNext())) {
                    // Matching example with time 10000: a sample at 9000 is read and dropped. A
                    // sample at 9700 lies inside the window and is written. A sample at 10600
                    // would instead be kept as pending, and the loop stops because 10600 > time.
                    WorkoutSegment segment = pending != null ? pending : (WorkoutSegment) segments.next();
                    pending = null;
                    dur = segment.getDuration();
                    int hr1 = segment.getHeartRate();
                    // A sample at or beyond time+500 belongs to a later point. It is kept rather
                    // than lost, and the loop condition then ends the search for this point.
                    if (dur >= time + 500L) {
                        pending = segment;
                    }
                    // Only samples strictly inside the window from time-500 to time+500 are
                    // written. Earlier samples are discarded for good.
                    if (dur <= time - 500L || dur >= time + 500L) {
                        continue;
                    }
                    xmlSerializer.text("\n");

                    xmlSerializer.text("\t\t\t\t");
                    xmlSerializer.startTag("", "extensions");
                    xmlSerializer.text("\n");

                    xmlSerializer.text("\t\t\t\t\t");
                    xmlSerializer.startTag(garminns1, "TrackPointExtension");
                    xmlSerializer.text("\n");

                    xmlSerializer.text("\t\t\t\t\t\t");
                    xmlSerializer.startTag(garminns1, "hr");
                    xmlSerializer.text("" + hr1);
                    xmlSerializer.endTag(garminns1, "hr");
                    xmlSerializer.text("\n");
                    xmlSerializer.text("\t\t\t\t\t\t");
                    xmlSerializer.startTag(garminns1, "cad");
                    // Cadence is always written as 0, because no cadence value is read here.
                    xmlSerializer.text("" + 0);
                    xmlSerializer.endTag(garminns1, "cad");
                    xmlSerializer.text("\n");

                    xmlSerializer.text("\t\t\t\t\t");
                    xmlSerializer.endTag(garminns1, "TrackPointExtension");
                    xmlSerializer.text("\n");

                    xmlSerializer.text("\t\t\t\t");
                    xmlSerializer.endTag("", "extensions");
                    xmlSerializer.text("\n");
                    // Stops after the first match, so each trkpt carries at most one extensions
                    // block.
                    break;
                }

                xmlSerializer.text("\t\t\t");
                xmlSerializer.endTag("", "trkpt");
                xmlSerializer.text("\n");


                // Progress uses the count before this point is added, so the first point reports 0
                // done.
                updateProgress(size, counter);
                lastpoint = point;
                counter++;

            }
            // Closes the last trkseg. It is the one opened before the loop or at the most recent
            // segment change.
            xmlSerializer.text("\t\t");
            xmlSerializer.endTag("", "trkseg");
            xmlSerializer.text("\n");

            xmlSerializer.text("\t");
            xmlSerializer.endTag("", "trk");
            xmlSerializer.text("\n");

            xmlSerializer.endTag("", "gpx");


            // endDocument closes any tags still open and flushes the serializer. The explicit
            // flushes that follow push the data through to fo.
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fo.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (points!=null) points.closeCursor();
            if (segments!=null) segments.closeCursor();
        }
        // Reached only after an exception in the try block, and tells doWork to delete the partial
        // output.
        return false;
    }

}
