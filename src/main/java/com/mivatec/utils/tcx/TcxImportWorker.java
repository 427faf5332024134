/*
 * Imports TCX workouts as a WorkManager job and stores each parsed activity in the workout content
 * provider. doWork first puts the job in the foreground with a progress notification that has a
 * cancel action. It then reads a JSON list of sources from tcxImportList.json in the app files
 * directory and treats each entry as a file path or a content Uri, depending on the INPUT_TYPE_KEY
 * input. Each source is parsed with TcxParser, and every activity it yields goes to
 * importActivity, which skips start times that already exist. The worker counts stored, duplicate
 * and failed activities, asks for a workout sync and shows a summary.
 */
package com.mivatec.utils.tcx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.services.backup.ConstraintsSyncWorker;

import app.gpx.ActivityRecorder;
import app.gpx.ImportProgressCallback;
import app.gpx.ImportProgressNotifier;
import app.gpx.RouteThumbnail;
import app.gpx.TcxImportProgressListener;
import app.gpx.TcxParser;
import app.workout2.InstIdManager;
import app.prefs2.DateUtils2;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;
import app.util.NotificationChannelFactory;


import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcxImportWorker extends Worker
{

    /**
     * Created with the worker's id; doWork sends it the message that clears the progress
     * notification and uses it to show the final summary.
     */
    public final ImportProgressNotifier notifier;
    /**
     * May be null; doWork checks for that before creating the notification channel.
     */
    public final NotificationManager notificationManager;

    public TcxImportWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.notifier = new ImportProgressNotifier(context, getId());
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Returns 1 when the workout was stored, 2 when a workout with the same start time exists, 0 on error.
    public static int importActivity(Context context, ActivityRecorder activityRecorder) {
        // A null recorder counts as an error, so the caller adds it to its error count.
        if (activityRecorder == null) {
            return 0;
        }

        ContentResolver contentResolver;
        boolean duplicate;
        try {
            contentResolver = context.getContentResolver();
            // A non-deleted row with the same start time marks the activity as a duplicate. The
            // start time is the only key compared.
            Cursor cursor = contentResolver.query(MatDbProvider.WORKOUTS_URI, new String[]{"_id"}, "starttime=? AND deleted =?", new String[]{Long.toString(activityRecorder.getStats().startTime), "0"}, null);
            try {
                // A null cursor is treated as no match, so the activity is stored.
                duplicate = cursor != null && cursor.getCount() > 0;
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e4) {
                    e4.printStackTrace();
                    // If only the close fails, the duplicate result is still reported. An activity
                    // that would have been new is reported as an error, not stored.
                    return duplicate ? 2 : 0;
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            return 0;
        }

        // Duplicates are not stored at all; the caller counts result 2 separately from errors.
        if (duplicate) {
            return 2;
        } else {
            try {
                WorkoutSummary stats = activityRecorder.getStats();

                // The offset is divided by 1000 before it is stored in tzo; for example, a
                // returned value of 3,600,000 gives 3600.
                int utcOffsetMillis = (int) (DateUtils2.getUtcOffsetMillis() / 1000);
                activityRecorder.getStats().tzo = utcOffsetMillis;
                activityRecorder.getStats().hasTzo = true;

                InstIdManager instIdManager = InstIdManager.getInstance(context);
                // All save operations for the summary, laps and records go in one batch under the
                // current installation id. Any exception here, including one from building the
                // operations, makes the method return 0.
                ContentProviderResult result = contentResolver.applyBatch("com.sport2track.db", MatDbProviderUtils.buildSaveOperations(context, stats, activityRecorder.laps, activityRecorder.records, null, instIdManager.getInstId()))[0];
            } catch (Exception e2) {
                e2.printStackTrace();
                return 0;
            }
            return 1;
        }
    }

    /**
     * Runs on WorkManager's background thread and returns success on every path shown, even when
     * the list file is missing or unreadable, in which case the counts stay at zero.
     */
    @Override
    public final ListenableWorker.Result doWork() {
        Context context = getApplicationContext();

        int inputFilesCount = 0;
        int errorCount = 0;
        int duplicateCount = 0;

        String title = context.getString(R.string.import2);
        String description = context.getString(R.string.import_from_tcx_in_progress);
        String cancelText = context.getString(R.string.cancel);
        PendingIntent cancelIntent = WorkManager.getInstance(context).createCancelPendingIntent(getId());
        // Notification channels exist only from Android O, so older versions build the
        // notification without creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = context.getString(R.string.exportimport);
            NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT", id, NotificationManager.IMPORTANCE_LOW, context.getString(R.string.gpx_import_suffix));
            NotificationManager notificationManager = this.notificationManager;
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // The channel id must match the one created above, or the notification would not show on
        // Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_import_export);
        notificationBuilder.setContentText(description);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(100, 0, false);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationBuilder.addAction(android.R.drawable.ic_delete, cancelText, cancelIntent);
        Notification notification = notificationBuilder.build();
        // From Android Q the foreground info must give a service type; data sync is used here, and
        // 23 is the same id that is cleared at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForegroundAsync(new ForegroundInfo(23, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC));
        } else {
            setForegroundAsync(new ForegroundInfo(23, notification, 0));
        }

        try {
            // The list file must already exist in the files directory; if it cannot be read or
            // parsed, the outer catch skips all imports.
            String filePath = context.getFilesDir().getAbsolutePath() + "/tcxImportList.json";
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
            StringBuilder jsonData = new StringBuilder();
            String line = bufferedReader.readLine();
            while (line != null) {
                jsonData.append(line).append("\n");
                line = bufferedReader.readLine();
            }

            bufferedReader.close();
            // The JSON must be an object with a "list" array of strings; each entry is a file path
            // or a Uri string.
            JSONArray list = (new JSONObject(jsonData.toString())).getJSONArray("list");

            int maxElemCount = list.length();

            int progress = 0;

            // Any other input type, or none, processes nothing. progress then stays 0, so no sync
            // is queued.
            String inputType = getInputData().getString("INPUT_TYPE_KEY");
            if ("INPUT_FILES".equals(inputType)) {
                String[] inputFiles = new String[maxElemCount];
                for (int i = 0; i < maxElemCount; i++) {
                    inputFiles[i] = list.getString(i);
                }

                for (String s : inputFiles) {
                    // Cancelling via the notification action stops the loop before the next file.
                    // Files already imported stay stored.
                    if (isStopped()) {
                        break;
                    }

                    // In this branch progress is raised before parsing, so the first file reports
                    // position 1 of maxElemCount.
                    progress++;

                    try {
                        if (s != null && !s.isEmpty()) {
                            TcxParser tcxParser;
                            FileInputStream inputStream = new FileInputStream(s);
                            try {
                                tcxParser = new TcxParser(context);
                                // The channel size is the total byte count used to compute parse
                                // progress.
                                long channelLength = inputStream.getChannel().size();
                                String[] set = s.split("/");
                                String fileName = set[set.length -1];
                                boolean parseFailed = false;

                                try {
                                    // A parse exception counts one error for the file. Activities
                                    // already in arrayList are still imported below.
                                    tcxParser.parse(new TcxImportProgressListener(this, context, progress, maxElemCount, fileName), inputStream, channelLength);
                                } catch (Exception e5) {
                                    e5.printStackTrace();
                                    errorCount++;
                                    parseFailed = true;
                                }

                                // If the job was stopped during parsing, nothing from this file is
                                // stored.
                                if (!isStopped()) {
                                    // A clean parse that yields no activities counts as one error.
                                    // A failed parse has already been counted, so it is not
                                    // counted twice.
                                    if (tcxParser.arrayList.size() == 0 && !parseFailed) {
                                        errorCount++;
                                    } else {
                                        for (ActivityRecorder record : tcxParser.arrayList) {
                                            WorkoutSummary stats = record.getStats();
                                            // Only this branch builds route thumbnails; activities
                                            // imported from Uris are stored without one.
                                            stats.thumb = RouteThumbnail.createThumbnail(context, record);
                                            int importResult = importActivity(context, record);
                                            if (importResult == 1) {
                                                inputFilesCount++;
                                            } else if (importResult == 2) {
                                                duplicateCount++;
                                            } else {
                                                errorCount++;
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable th) {
                                try {
                                    inputStream.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                            inputStream.close();
                        }
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
            } else if ("INPUT_URIS".equals(inputType)) {
                // All entries are parsed as Uris up front; Uri.parse does not check that the
                // target exists.
                Uri[] uris = new Uri[maxElemCount];
                for (int i = 0; i < maxElemCount; i++) {
                    uris[i] = Uri.parse(list.getString(i));
                }
                for (Uri uri : uris) {
                    if (isStopped()) {
                        break;
                    }
                    InputStream inputStream;
                    try {
                        // A Uri that cannot be opened counts one error and moves progress on, so
                        // later sources still report the right position.
                        inputStream = context.getContentResolver().openInputStream(uri);
                    } catch (Exception e8) {
                        e8.printStackTrace();
                        errorCount++;
                        // progress is raised here because the continue skips the increment at the
                        // bottom of the loop.
                        progress++;
                        continue;
                    }
                    boolean stopped;
                    try {
                        TcxParser tcxParser = new TcxParser(context);
                        long fileSize = 0;
                        // The file size is only used for progress reporting; 0 if the provider does not tell it.
                        try {
                            ContentResolver contentResolver = context.getContentResolver();
                            Cursor cursor = contentResolver.query(uri, null, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        // The _size column of the provider's metadata gives the
                                        // byte count. getColumnIndex returns -1 when the column is
                                        // missing, and the exception that follows is caught below,
                                        // leaving fileSize at 0.
                                        int columnIndex = cursor.getColumnIndex("_size");
                                        if (!cursor.isNull(columnIndex)) {
                                            String sizeText = cursor.getString(columnIndex);
                                            if (sizeText != null && !sizeText.isEmpty()) {
                                                fileSize = Long.parseLong(sizeText);
                                            }
                                        }
                                    }
                                } catch (Throwable th3) {
                                    try {
                                        cursor.close();
                                    } catch (Throwable th4) {
                                        th3.addSuppressed(th4);
                                    }
                                    throw th3;
                                }
                                cursor.close();
                            }
                        } catch (Exception e7) {
                            e7.printStackTrace();
                        }
                        String lastPathSegment = uri.getLastPathSegment();
                        boolean parseFailed = false;
                        try {
                            tcxParser.parse(new ImportProgressCallback(this, context, progress, maxElemCount, lastPathSegment), inputStream, fileSize);
                        } catch (Exception e9) {
                            e9.printStackTrace();
                            errorCount++;
                            parseFailed = true;
                        }
                        // The stop state is saved so the stream is closed before the loop breaks
                        // below.
                        stopped = isStopped();
                        if (!stopped) {
                            if (tcxParser.arrayList.size() == 0 && !parseFailed) {
                                errorCount++;
                            } else {
                                for (ActivityRecorder activity : tcxParser.arrayList) {
                                    int importResult = importActivity(context, activity);
                                    if (importResult == 1) {
                                        inputFilesCount++;
                                    } else if (importResult == 2) {
                                        duplicateCount++;
                                    } else {
                                        errorCount++;
                                    }
                                }
                            }
                        }
                    } catch (Throwable th5) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable th6) {
                                th5.addSuppressed(th6);
                            }
                        }
                        throw th5;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Breaking here skips the progress increment, so a stopped job's progress
                    // reflects only the Uris it finished.
                    if (stopped) {
                        break;
                    }
                    // In this branch progress is raised only after a source is done, so the first
                    // Uri reports position 0.
                    progress++;
                }
            }
            // A sync is queued only when at least one source was attempted. Duplicates and errors
            // also raise progress, so a run that stored nothing can still trigger it.
            if (progress > 0) {
                try {
                    ConstraintsSyncWorker.enqueueSync(context, true, new String[]{"workout"});
                } catch (Exception e12) {
                    e12.printStackTrace();
                }
            }
        } catch (Exception e13) {
            e13.printStackTrace();
        }

        // Removes the progress notification.
        Message message = new Message();
        Bundle bundle = new Bundle();
        // The notifier's handler reads id_clear to know which notification to cancel; 23 matches
        // the foreground id above.
        bundle.putInt("id_clear", 23);
        message.setData(bundle);
        this.notifier.handler.sendMessage(message);
        // The summary shows the stored count, then the duplicate count under the problems label,
        // then the error count.
        String resultMessage = context.getString(R.string.imported) + ": " + inputFilesCount + " / " + context.getString(R.string.problems) + ": " + duplicateCount + " / " + context.getString(R.string.alert_error) + ": " + errorCount;
        // A cancelled job shows no summary, so the user only sees the notification disappear.
        if (!isStopped()) {
            this.notifier.showResult(context.getString(R.string.import_route), resultMessage);
        }
        return ListenableWorker.Result.success();
    }
}
