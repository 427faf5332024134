/*
 * Reads the equipment rows the provider returns as due for a distance notice, stamps each with the
 * current time, and posts one notification per item that opens the item's details on top of the
 * main screen. The caller sets context and listener, then executes a NotifyTask. doInBackground
 * builds Equipment objects from the cursor and records their notification date; onPostExecute, on
 * the main thread, posts the notifications and then, when a listener is set, completes the startup
 * of the CloudSync it expects as that listener. That second step runs even when there was nothing
 * to notify.
 */
package app.workout2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import app.prefs2.TimeSource;
import app.userdata.CloudSync;
import equipment.Equipment;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.EquipmentDetailsActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.services.MivatecMessagingService;
import com.mivatec.services.backup.PeriodicSyncWorker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.util.NotificationChannelFactory;

public final class EquipmentNotifier {
    public Context context;
    public NotifierCallback listener;

    public interface NotifierCallback {
    }

    public static final class NotifyTask extends AsyncTask<Void, Equipment[], Equipment[]> {
        /**
         * Held weakly so the task does not keep the notifier or its context alive; every use
         * checks it for null.
         */
        public final WeakReference<EquipmentNotifier> ownerRef;

        public NotifyTask(EquipmentNotifier notifier) {
            ownerRef = new WeakReference<>(notifier);
        }

        @Override
        public final Equipment[] doInBackground(Void... params) {
            ArrayList<Equipment> noticeList = new ArrayList<>();

            EquipmentNotifier notifier = ownerRef.get();
            if (notifier != null && notifier.context != null) {
                Context context = notifier.context;
                ContentResolver resolver = context.getContentResolver();

                Cursor cursor = resolver.query(MatDbProvider.EQUIPMENT_NOTIFICATION_URI, null, null, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Columns are read by position 0 to 14, so this field mapping depends on
                        // the column order of the notification query.
                        Equipment equipment = new Equipment();
                        equipment.carriedDistance = cursor.getDouble(0);
                        equipment.id = cursor.getLong(1);
                        equipment.name = cursor.getString(2);
                        equipment.decodeBitmap(cursor.getBlob(3));
                        equipment.type = cursor.getString(4);
                        equipment.brand = cursor.getString(5);
                        equipment.model = cursor.getString(6);
                        equipment.inUseSince = cursor.getLong(7);
                        equipment.additionalDistance = cursor.getDouble(8);
                        equipment.notificationDistance = cursor.getDouble(9);
                        equipment.status = cursor.getInt(10);
                        equipment.version = cursor.getLong(11);
                        equipment.uuid = cursor.getString(12);
                        equipment.retiredDate = cursor.getLong(13);
                        equipment.notificationDate = cursor.getLong(14);

                        noticeList.add(equipment);

                        ContentValues values = new ContentValues();
                        // Each row is stamped as soon as it is read, before any notification is
                        // posted, so the stamp stays even if posting later fails.
                        values.put("notificationdate", TimeSource.getInstance2().now());

                        String selection = "_id=?";
                        String[] selectionArgs = {String.valueOf(equipment.id)};
                        resolver.update(MatDbProvider.EQUIPMENT_URI, values, selection, selectionArgs);
                    }
                    cursor.close();
                }
            }

            // Never null: with no rows, or with no notifier or context, an empty array is
            // returned.
            Equipment[] result = new Equipment[0];
            if (noticeList.size() > 0) {
                result = new Equipment[noticeList.size()];
                noticeList.toArray(result);
            }
            return result;
        }

        @Override
        public final void onPostExecute(Equipment[] noticeList) {
            super.onPostExecute(noticeList);

            EquipmentNotifier notifier = ownerRef.get();
            // Nothing is posted for an empty result, but the listener block further down still
            // runs.
            if (notifier != null && notifier.context != null && noticeList != null && noticeList.length > 0) {
                Context context = notifier.context;
                UnitFormatter formatter = new UnitFormatter(context);
                NotificationManagerCompat poster = NotificationManagerCompat.from(context);

                String CHANNEL_ID = "equipment_notification_channel_id";
                String channelName = context.getString(R.string.equipment_notification_channel_name);

                // Notification channels exist only from Android 8.0 on; registering the same
                // channel id again does not create a second channel, so this can run on every
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT, context.getString(R.string.equipment_notification_channel_description));
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    if (manager != null) {
                        manager.createNotificationChannel(channel);
                    }
                }

                int notificationIndex = 0;
                for (Equipment equipment : noticeList) {
                    Intent detailsIntent = new Intent(context, EquipmentDetailsActivity.class);
                    detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    detailsIntent.putExtra("id", equipment.id);

                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // The request code is the item's index, so each item gets its own
                    // PendingIntent; with one shared code FLAG_UPDATE_CURRENT would make every
                    // notification open the last item. The intent array puts the details screen
                    // above the main screen, so Back lands on the main screen.
                    PendingIntent pendingIntent = PendingIntent.getActivities(context, notificationIndex,
                            new Intent[]{mainIntent, detailsIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The expanded text is HTML: the name in bold on its own line, then the
                    // summary text followed by carried distance and notification distance
                    // separated by a slash.
                    StringBuilder bigBody = new StringBuilder();
                    bigBody.append("<b>").append(equipment.name).append("</b><br>");
                    bigBody.append(context.getString(R.string.equipment_notification_summery));
                    bigBody.append(" ");
                    bigBody.append(formatter.formatDistancePrecise(equipment.carriedDistance, true));
                    bigBody.append("/");
                    bigBody.append(formatter.formatDistancePrecise(equipment.notificationDistance, true));

                    Spanned styledText = Html.fromHtml(bigBody.toString());

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                    builder.setSmallIcon(R.drawable.ic_notification_equipment);
                    builder.setContentTitle(context.getString(R.string.equipment_notification_title));
                    builder.setContentText(equipment.name);

                    NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                    textStyle.bigText(styledText);
                    builder.setStyle(textStyle);

                    builder.setPriority(0);
                    builder.setContentIntent(pendingIntent);

                    builder.setAutoCancel(true);

                    // The item's own image is used when decodeBitmap produced one; otherwise a
                    // bundled equipment drawable is decoded.
                    if (equipment.bitmap != null) {
                        builder.setLargeIcon(equipment.bitmap);
                    } else {
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_equipment));
                    }

                    // Ids count up from a fixed base by index, so the first item gets 124411 and
                    // the third 124413; a later run reuses the same ids and replaces notifications
                    // still shown.
                    int notificationId = 124411 + notificationIndex;
                    poster.notify(notificationId, builder.build());

                    notificationIndex++;
                }
            }

            if (notifier != null && notifier.listener != null) {
                // The listener must be a CloudSync; any other type throws ClassCastException here.
                CloudSync cloudSync = (CloudSync) notifier.listener;
                // pendingState is set to 3 and the sync's listeners are told before the alarms,
                // messaging token and periodic sync are scheduled.
                cloudSync.pendingState = 3;
                cloudSync.notifyListeners();

                PlanScheduler scheduler = new PlanScheduler();
                Context appCtx = cloudSync.appContext;
                scheduler.scheduleAlarms(appCtx);
                MivatecMessagingService.requestToken(appCtx);
                PeriodicSyncWorker.schedulePeriodicSync(appCtx);

                // The helper tasks' listeners are cleared and the "c" entry is removed from the db
                // helper's listener map before initialized is set and the ready callbacks run.
                cloudSync.taskRunner.listener = null;
                cloudSync.serviceTask.listener = null;
                cloudSync.dbHelper.listeners.remove("c");
                cloudSync.taskRunner.listener = null;
                cloudSync.serviceTask.listener = null;
                cloudSync.initialized = true;

                // Null listener keys are skipped. started is cleared only after every listener has
                // been called.
                Iterator<CloudSync.Listener> it = cloudSync.listeners.keySet().iterator();
                while (it.hasNext()) {
                    CloudSync.Listener l = it.next();
                    if (l != null) {
                        l.onReady();
                    }
                }
                cloudSync.started = false;
            }
        }
    }
}
