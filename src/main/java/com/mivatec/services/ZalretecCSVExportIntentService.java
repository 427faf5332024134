/*
 * Exports the rows of the zalretec table, read through the app's content provider, into a
 * semicolon-separated CSV file, and reports the outcome. onHandleIntent opens the target: either a
 * new document in the tree given by the intent's data URI, or a file in the app's external files
 * directory. It then calls showProgressNotification and writeCsv, and finally cancels the progress
 * notification and broadcasts and posts the result. The notificationBuilder and
 * notificationManager fields carry state between these steps: the show methods set them, and
 * writeCsv updates progress only when they are non-null. Status codes 1, 2 and 3 choose the
 * broadcast message and the final notification.
 */
package com.mivatec.services;

import app.util.NotificationChannelFactory;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import com.jalsarix.db.MatDbProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import androidx.core.app.NotificationCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.documentfile.provider.DocumentFile;

public class ZalretecCSVExportIntentService extends IntentService
{
    /**
     * A single id for every notification this service posts, so the progress bar and the final
     * status notification replace each other in the same slot instead of stacking.
     */
    public final int notificationId = 0x2a;
    /**
     * Set by each show method and read by writeCsv to refresh the progress bar; it stays null
     * until a show method has run with a notification manager available.
     */
    public NotificationCompat.Builder notificationBuilder = null;
    public NotificationManager notificationManager = null;
    /**
     * The last percentage pushed to the progress notification; every writeCsv call resets it to 0.
     */
    public int lastProgress = 0;

    public ZalretecCSVExportIntentService()
    {
        super(ZalretecCSVExportIntentService.class.getName());
    }

    /**
     * Builds a name like zalretec_yyyy-MM-ddTHH_mm_ss.csv from the local time. Two exports
     * within the same second produce the same name.
     */
    public static String createExportFileName()
    {
        Calendar cal = Calendar.getInstance();
        // The time parts are joined with underscores rather than colons, so the name contains no
        // colon. The time is formatted in the calendar's own time zone, which is the device
        // default.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss");
        sdf.setTimeZone(cal.getTimeZone());
        String filename = "zalretec_" + sdf.format(cal.getTime()) + ".csv";
        return filename;
    }

    /**
     * Posts the final notification. Its code is not the export status: 1 shows the success text, 3
     * shows the text also broadcast when nothing was exported, and any other value shows the
     * failure text. onHandleIntent therefore passes 3 for export status 2 and 2 for export status
     * 3.
     */
    public final void showStatusNotification(int status)
    {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            return;
        }

        final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT";
        // A new builder is created on each call and replaces the field, so the status notification
        // carries no progress bar left over from showProgressNotification.
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Bitmap largeNotificationIconBitmap = BitmapFactory.decodeResource(getResources(), 2131230985);
        notificationBuilder.setLargeIcon(largeNotificationIconBitmap);

        if (status == 1)
        {
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(2131951688));
            notificationBuilder.setContentText(getApplicationContext().getResources().getString(2131952272));
            notificationBuilder.setSmallIcon(2131231051);
            notificationBuilder.setSubText("");
        }
        else if (status == 3)
        {
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(2131951688));
            notificationBuilder.setContentText(getApplicationContext().getResources().getString(2131951700));
            notificationBuilder.setSmallIcon(2131231050);
            notificationBuilder.setSubText("TEST");
        }
        else
        {
            notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(2131951688));
            notificationBuilder.setContentText(getApplicationContext().getResources().getString(2131951689));
            notificationBuilder.setSmallIcon(2131231050);
            notificationBuilder.setSubText("");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel(NOTIFICATION_CHANNEL_ID, "Export Import Channel", NotificationManager.IMPORTANCE_LOW, "Export Import Channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Posts the start-of-export notification with an empty determinate bar (maximum 100, progress
     * 0). writeCsv later swaps the maximum and progress for the row count and the number of rows
     * visited.
     */
    public final void showProgressNotification()
    {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            return;
        }

        final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT";
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        notificationBuilder.setContentTitle(getApplicationContext().getResources().getString(2131951688));
        notificationBuilder.setContentText(getApplicationContext().getResources().getString(2131951691));
        notificationBuilder.setSmallIcon(2131231420);
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setSubText("");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel(NOTIFICATION_CHANNEL_ID, "Export Import Channel", NotificationManager.IMPORTANCE_LOW, "Export Import Channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Writes one line per row whose deleted flag (column 22) is <= 0. It returns the number of
     * rows written, so the result is 0 when no row is exported.
     */
    public final int writeCsv(FileOutputStream stream) throws IOException
    {
        // counter counts every row visited, deleted or not, and drives the progress; written
        // counts only exported rows and is the value returned.
        int counter = 0;
        int written = 0;
        this.lastProgress = 0;

        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        // Columns are read by position, so the provider's zalretec column order must match the
        // indexes below.
        try (Cursor c = contentResolver.query(MatDbProvider.ZALRETEC_URI, null, "Select * FROM zalretec", new String[]{}, null))
        {
            // try-with-resources closes the cursor even when stream.write throws. If the query
            // returned null, getCount would throw a NullPointerException, which onHandleIntent
            // catches as a failure.
            final int count = c.getCount();

            // With zero rows the loop is skipped and 0 is returned, which onHandleIntent treats as
            // nothing to export.
            if (count > 0)
            {
                StringBuilder rowBuilder = new StringBuilder();
                for (boolean hasItem = c.moveToFirst(); hasItem; hasItem = c.moveToNext())
                {
                    // The builder is cleared at the start of each row, so text from the previous
                    // row never carries over into the next.
                    rowBuilder.delete(0, rowBuilder.length());

                    int deleted = c.getInt(22);
                    if (deleted <= 0)
                    {
                        // Every field is followed by ';', so each exported row has the same number
                        // of separators. For example, id 7 with date -1 and sex 0 starts the line
                        // with "7;;;".
                        rowBuilder.append(c.getLong(0)).append(";");

                        final long date = c.getLong(1);
                        // A negative date writes an empty field, keeping later columns in place.
                        if (date >= 0)
                            rowBuilder.append(date).append(";");
                        else rowBuilder.append(";");

                        final int sex = c.getInt(2);
                        if (sex > 0)
                            rowBuilder.append(sex).append(";");
                        else rowBuilder.append(";");

                        // In the numeric measurements below, zero or a negative value means no
                        // value and leaves the field empty. A positive double is written by
                        // Double.toString, so 80 becomes "80.0" and 72.5 stays "72.5".
                        final double age = c.getDouble(3);
                        if (age > 0)
                            rowBuilder.append(age).append(";");
                        else rowBuilder.append(";");

                        final double tavolume = c.getDouble(4);
                        if (tavolume > 0)
                            rowBuilder.append(tavolume).append(";");
                        else rowBuilder.append(";");

                        final double bodyheight = c.getDouble(5);
                        if (bodyheight > 0)
                            rowBuilder.append(bodyheight).append(";");
                        else rowBuilder.append(";");

                        final double bodyweight = c.getDouble(6);
                        if (bodyweight > 0)
                            rowBuilder.append(bodyweight).append(";");
                        else rowBuilder.append(";");

                        final double fatbodypercent = c.getDouble(7);
                        if (fatbodypercent > 0)
                            rowBuilder.append(fatbodypercent).append(";");
                        else rowBuilder.append(";");

                        final double hydrationbodypercent = c.getDouble(8);
                        if (hydrationbodypercent > 0)
                            rowBuilder.append(hydrationbodypercent).append(";");
                        else rowBuilder.append(";");

                        final double muscleweight = c.getDouble(9);
                        if (muscleweight > 0)
                            rowBuilder.append(muscleweight).append(";");
                        else rowBuilder.append(";");

                        final double boneweight = c.getDouble(10);
                        if (boneweight > 0)
                            rowBuilder.append(boneweight).append(";");
                        else rowBuilder.append(";");

                        final int physiquetype = c.getInt(11);
                        if (physiquetype > 0)
                            rowBuilder.append(physiquetype).append(";");
                        else rowBuilder.append(";");

                        final double waterlevel = c.getDouble(12);
                        if (waterlevel > 0)
                            rowBuilder.append(waterlevel).append(";");
                        else rowBuilder.append(";");

                        // Column 13 is written unconditionally, so 0 or a negative value appears
                        // as is, unlike the fields around it.
                        rowBuilder.append(c.getInt(13)).append(";");

                        final double visfatlevel = c.getDouble(14);
                        if (visfatlevel > 0)
                            rowBuilder.append(visfatlevel).append(";");
                        else rowBuilder.append(";");

                        final double visfatmass = c.getDouble(15);
                        if (visfatmass > 0)
                            rowBuilder.append(visfatmass).append(";");
                        else rowBuilder.append(";");

                        final int physiquevalue = c.getInt(16);
                        if (physiquevalue > 0)
                            rowBuilder.append(physiquevalue).append(";");
                        else rowBuilder.append(";");

                        final double metabolicrate = c.getDouble(17);
                        if (metabolicrate > 0)
                            rowBuilder.append(metabolicrate).append(";");
                        else rowBuilder.append(";");

                        final String note = c.getString(18);
                        // A text holding the separator, a quote or a line break is quoted as in
                        // RFC 4180, its own quotes doubled; any other text is written as is.
                        if (note != null && !note.isEmpty())
                            rowBuilder.append(note.matches("(?s).*[;\"\r\n].*") ? "\"" + note.replace("\"", "\"\"") + "\"" : note).append(";");
                        else rowBuilder.append(";");

                        // Columns 19 and 20 are also written unconditionally as longs.
                        rowBuilder.append(c.getLong(19)).append(";");
                        rowBuilder.append(c.getLong(20)).append(";");

                        // Every line ends with a '#' field and a newline, so it finishes with
                        // ";#;" followed by "\n".
                        rowBuilder.append("#").append(";").append("\n");

                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        // Each row is written directly to the unbuffered stream as soon as it is
                        // built.
                        stream.write(rowBuilder.toString().getBytes());
                        written++;
                    }

                    // counter is incremented after the deleted check, so deleted rows still
                    // advance the progress.
                    counter++;

                    // Rounded percentage of rows visited. The notification is rebuilt only when
                    // this value rises, so there are at most about 100 updates whatever the row
                    // count; with 4 rows the values are 25, 50, 75 and 100, one update per row.
                    int progress = (int) Math.round(counter / (float) count * 100.0);
                    if (progress > this.lastProgress)
                    {
                        this.lastProgress = progress;
                        if (this.notificationBuilder != null && this.notificationManager != null)
                        {
                            // The bar itself uses the raw counts, count as the maximum and counter
                            // as the progress, not the percentage.
                            this.notificationBuilder.setProgress(count, counter, false);
                            this.notificationBuilder.setSmallIcon(2131231420);
                            this.notificationManager.notify(this.notificationId, this.notificationBuilder.build());
                        }
                    }
                }
            }
        }

        return written;
    }

    /**
     * IntentService runs this on its worker thread, handling one intent at a time.
     */
    @Override
    public final void onHandleIntent(Intent intent)
    {
        // 1 = exported, 2 = nothing to export, 3 = failed
        int status;

        Uri output;
        ParcelFileDescriptor pfd = null;
        FileOutputStream stream = null;
        Uri fileTree = null;
        File outputFile = null;

        // A non-null data URI is treated as a document tree in which the file is created; without
        // one, the export goes to the app's external files directory.
        output = intent.getData();

        try
        {
            if (output != null)
            {
                // If createFile returns null, the stream stays null and the export ends with
                // status 3. A null from fromTreeUri throws a NullPointerException, which is caught
                // below with the same result.
                DocumentFile f = DocumentFile.fromTreeUri(this, output).createFile("text/csv", createExportFileName());
                if (f != null)
                {
                    // The created document's URI is kept in fileTree so the document can be
                    // deleted when no rows are written.
                    fileTree = f.getUri();
                    pfd = getContentResolver().openFileDescriptor(f.getUri(), "rw");
                    if (pfd != null)
                        stream = new FileOutputStream(pfd.getFileDescriptor());
                }
            }
            else
            {
                // getExternalFilesDir can return null when shared storage is unavailable; mkdirs
                // then throws a NullPointerException and the export fails with status 3.
                File path = this.getApplicationContext().getExternalFilesDir(null);
                path.mkdirs();

                outputFile = new File(path + File.separator + createExportFileName());
                outputFile.createNewFile();
                stream = new FileOutputStream(outputFile);
            }

            // A null stream means no target could be opened, so no progress notification is shown
            // and the status is 3.
            if (stream != null)
            {
                // This must run before writeCsv, because writeCsv refreshes progress only through
                // the builder and manager set here.
                showProgressNotification();

                int rowCounter = writeCsv(stream);

                // With no rows written, the just-created file is deleted, so no empty CSV is left
                // behind.
                if (rowCounter > 0)
                {
                    status = 1;
                }
                else
                {
                    if (output != null)
                        DocumentsContract.deleteDocument(getContentResolver(), fileTree);
                    else if (outputFile.exists())
                        outputFile.delete();

                    status = 2;
                }
                stream.flush();
                // size is the file size seen through the stream's channel after writing, and it is
                // only logged at verbose level.
                long size = stream.getChannel().size();
                stream.close();

                Log.v("com.mivatec.services.ZalretecCSVExportIntentService", "size=" + size);
            }
            else
                status = 3;

            // The finally block closes the stream and the descriptor again, which also covers the
            // paths where an exception skipped the closes above.
            if (pfd != null)
                pfd.close();

        } catch (NullPointerException e)
        {
            // A NullPointerException from any step above is logged and reported as a failure, the
            // same as any other exception.
            Log.e("com.mivatec.services.ZalretecCSVExportIntentService", e.toString());
            status = 3;
        } catch (Exception e)
        {
            //handle generic exceptions
            Log.e("com.mivatec.services.ZalretecCSVExportIntentService", e.toString());
            status = 3;
        } finally
        {
            // Close errors are ignored so they cannot replace the status already chosen.
            try
            {
                if (stream != null)
                    stream.close();
            } catch (IOException ignored)
            {
            }
            try
            {
                if (pfd != null)
                    pfd.close();
            } catch (IOException ignored)
            {
            }
        }

        // Removes the progress notification before the result is shown. notificationManager is
        // still null here if no show method has ever run on this instance.
        if (this.notificationManager != null)
            notificationManager.cancel(notificationId);

        Intent messageIntent;
        // Every outcome sends a local broadcast with action com.mivatec.action.MESSAGE_PROCESSED,
        // a MSG_TYPE (1 for success and for nothing to export, 0 for failure) and a MSG_TEXT, then
        // posts a status notification.
        switch (status)
        {
            case 1:
                messageIntent = new Intent();
                messageIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("MSG_TYPE", 1);
                messageIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(2131951690));
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

                showStatusNotification(status);
                break;

            case 2:
                messageIntent = new Intent();
                messageIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("MSG_TYPE", 1);
                messageIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(2131951700));
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

                // Status 2 is shown with notification code 3, whose text is the same string
                // broadcast just above.
                showStatusNotification(3);
                break;

            case 3:
            default:
                messageIntent = new Intent();
                messageIntent.setAction("com.mivatec.action.MESSAGE_PROCESSED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("MSG_TYPE", 0);
                messageIntent.putExtra("MSG_TEXT", getApplication().getResources().getString(2131951689));
                LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);

                // Failures use notification code 2, which falls into showStatusNotification's
                // default branch with the failure text.
                showStatusNotification(2);
                break;
        }
    }
}
