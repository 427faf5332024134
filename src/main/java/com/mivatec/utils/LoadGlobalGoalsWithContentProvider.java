/*
 * Checks each non-deleted global goal against the workouts of its current week, month or year. The
 * first time a goal is reached in a period, it records a badge row and posts a notification. check
 * stores the context and starts CheckGlobalGoalReachedTask. That task's background step reads
 * goals in position order, passes each through analyseGoalReached and then
 * insertIfBadgeIsNotExisting, and keeps only the goals for which both return true. Back on the
 * main thread the task calls showNotification with that array and then hands the same array to the
 * registered callback, reading the loader's context and callback through a weak reference.
 */
package com.mivatec.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.BadgeActivity;
import com.mivatec.activity.BadgesListActivity;
import com.mivatec.activity.MainActivity;
import com.mivatec.fragments.badge.BadgeFragment;
import com.mivatec.fragments.reports.globalgoals.GlobalGoal;
import com.mivatec.global_utils.Swatch;
import com.mivatec.global_utils.TimeConverter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LoadGlobalGoalsWithContentProvider {
    private static final String TAG = "LoadGlobalGoalsWithContentProvider";
    private Context mContext;

    /**
     * Optional listener; it is read only in onPostExecute, so setting it at any time before the
     * task finishes is enough for it to be called.
     */
    private ICallback mCallbackHandler = null;
    public interface ICallback{
        /**
         * Receives the goals newly reached in this run; the array is never null but can be empty.
         */
        void onFinshedCheckGlobalGoals(GlobalGoal[] goals);
    }

    /**
     * Base id for posted notifications; each goal in one run adds its index, so three goals use
     * 124453, 124454 and 124455 and do not replace each other.
     */
    private static final int BADGE_NOTIFICATION_ID = 124453;
    /**
     * 86,400,000 ms, used to turn elapsed time into whole days.
     */
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
    /**
     * Used both when registering the channel and when building each notification, so the two must
     * keep the same value.
     */
    private static final String CHANNEL_ID = "goal_reached_channel_id";

    public LoadGlobalGoalsWithContentProvider() {

    }


    /**
     * The context is stored before the task starts because the task reads it back through
     * getContext when its background step runs.
     */
    public void check(final Context context) {
        mContext = context;
        new CheckGlobalGoalReachedTask(this).execute(-1L);

    }

    private Context getContext() {
        return mContext;
    }

    private ICallback getCallback() {
        return mCallbackHandler;
    }
    public void setCallback(final ICallback callback) {
        mCallbackHandler = callback;
    }

    /**
     * Returns true only when no badge row for this goal hash and period hash exists yet, in which
     * case it inserts one; a null cursor from the lookup returns false and inserts nothing. After
     * the insert, the new row id is read from the returned URI and stored on the goal. When an
     * installation id is available, that id is joined to the row id (row 42 gives the installation
     * id followed by _42) and written as the uuid with a second update.
     */
    private static boolean insertIfBadgeIsNotExisting(final Context context, final GlobalGoal globalGoal) {
        final String goalHash = globalGoal.getGoalHash();
        final String periodhash = globalGoal.getActualPeriodHash();
        final String[] selectionArgs = {goalHash, periodhash};

        boolean better = false;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MatDbProvider.BADGES_ITEM_URI,
              null,
              "goalhash=? AND periodhash=?",
              selectionArgs,
              null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count == 0)
                better = true;
            cursor.close();
        }

        if (better) {
            ContentValues values = new ContentValues();
            values.put("date", Swatch.getInstance().currentTimeMillis());
            values.put("dateoffset", globalGoal.getReachedDateOffset());
            values.put("json", globalGoal.getJson().toString());
            values.put("version", Swatch.getInstance().currentTimeMillis());
            values.put("type", 0);
            values.put("deleted", 0);
            // The row stores the same hash pair the lookup searched for, so a later run in the
            // same period finds this row and returns false.
            values.put("goalhash", goalHash);
            values.put("periodhash", periodhash);

            Uri infoUri = contentResolver.insert(MatDbProvider.BADGES_ITEM_URI, values);

            // Notification badge id in db
            if (infoUri != null) {
                // The provider returns the row id as the last path segment; the uuid cannot be
                // built without it.
                long id = Long.parseLong(infoUri.getLastPathSegment());
                globalGoal.setId(id);

                // set uuid
                String instId = InstIdService.getInstance(context).getCurrentInstId();
                // The uuid update runs only for a non-negative id and a non-empty installation id;
                // otherwise the row and the goal get no uuid.
                if (id >= 0 && instId != null && !instId.isEmpty()) {
                    // Build UUID
                    final String uuuid = instId + "_" + id;
                    globalGoal.setUUID(uuuid);
                    // Set UUID in a separate update
                    ContentValues uuidValue = new ContentValues();
                    uuidValue.put("uuid", uuuid);
                    String whereClause = "_id=?";
                    final String[] selectionArgs2 = new String[]{Long.toString(id)};
                    contentResolver.update(MatDbProvider.BADGES_ITEM_URI, uuidValue, whereClause, selectionArgs2);
                }
            }
        }

        // The result follows only the lookup: once no matching row was found it is true, whether
        // or not the insert returned a URI.
        return better;
    }

    /**
     * Sums the goal's measure over the workouts of the current period and compares the sum with
     * the goal value. On success it writes the period bounds, timestamp, elapsed days and summed
     * value onto the goal. A negative goal id skips the query and leaves the sum and bounds at 0,
     * so such a goal counts as reached only if its value is 0 or less.
     */
    private static boolean analyseGoalReached(final Context context, final GlobalGoal globalGoal) {
        double summary = 0;
        long startPeriodUTC = 0;
        long endPeriodUTC = 0;
        long reachedTimestamp = 0;
        int countDaysInPeriod = 0;
        boolean goalReached = false;

        // load summary for current period
        ContentResolver contentResolver = context.getContentResolver();
        if (globalGoal.getId() >= 0) {
            Calendar cal = GregorianCalendar.getInstance();
            // The current moment is kept as the reached timestamp before the calendar is moved
            // back to the period start.
            reachedTimestamp = cal.getTimeInMillis();

            int period = globalGoal.getPeriod();
            // Period values other than 0, 1 and 2 match no case and leave both bounds at 0.
            switch (period) {
                // Truncates to local midnight and steps to the locale's first day of the week; the
                // start of the next week is the exclusive end. Elapsed days include today: with
                // Monday as the first day and the time Wednesday 15:00, diff is 2 days 15 hours,
                // giving 2 + 1 = 3.
                case 0: { // week
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
                    startPeriodUTC = cal.getTimeInMillis();
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    endPeriodUTC = cal.getTimeInMillis(); // last millisecond of  week (rounded time) + 1
                    countDaysInPeriod = (int) ((endPeriodUTC - startPeriodUTC) / DAY_IN_MS);
                    long diff = reachedTimestamp - startPeriodUTC;
                    countDaysInPeriod = (int) (diff / (DAY_IN_MS)) + 1; // always full day
                }
                break;

                // Same truncation, moved to day 1 of the month; day 1 of the next month is the
                // end. On the 10th at noon diff is 9.5 days, giving 9 + 1 = 10.
                case 1: { // month
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    startPeriodUTC = cal.getTimeInMillis();
                    cal.add(Calendar.MONTH, 1);
                    endPeriodUTC = cal.getTimeInMillis(); // last millisecond of  month (rounded time) + 1
                    countDaysInPeriod = (int) ((endPeriodUTC - startPeriodUTC) / DAY_IN_MS);
                    long diff = reachedTimestamp - startPeriodUTC;
                    countDaysInPeriod = (int) (diff / (DAY_IN_MS)) + 1; // always full day
                }
                break;

                // Same for the year: the start is 1 January 00:00 and the end is 1 January of the
                // next year, so on 1 January itself the count is 1.
                case 2: { // year
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    cal.set(Calendar.DAY_OF_YEAR, 1);
                    startPeriodUTC = cal.getTimeInMillis();
                    cal.add(Calendar.YEAR, 1);
                    endPeriodUTC = cal.getTimeInMillis(); // last millisecond of  year (rounded time) + 1
                    long difference = (endPeriodUTC - startPeriodUTC) / DAY_IN_MS;
                    countDaysInPeriod = (int) (difference);
                    long diff = reachedTimestamp - startPeriodUTC;
                    countDaysInPeriod = (int) (diff / (DAY_IN_MS)) + 1; // always full day
                }
                break;

            }

            // -----------------------
            // Special sports handling
            int[] sportNumbers = globalGoal.getSportNumber();
            // Without sport numbers, only workouts stored with sport -1 are summed. With sports 3
            // and 5 the loop builds " AND (sport = 3 OR sport = 5)", and the parentheses keep the
            // OR from mixing with the other AND conditions.
            String sportCondidtion = "AND sport = -1";

            if (sportNumbers != null && sportNumbers.length != 0) {
                sportCondidtion = "";
                boolean firstCondition = true;
                for(int sport: sportNumbers) {
                    if (firstCondition) {
                        firstCondition = false;
                        sportCondidtion = " AND (sport = " + sport;
                    } else {
                        sportCondidtion += " OR sport = " + sport;
                    }
                }
                if (!sportCondidtion.isEmpty())
                    sportCondidtion += ")";
            }

            int type = globalGoal.getType();
            String[] projection = new String[1];
            // Chooses the single aggregate column for the goal type; the result is one row whose
            // first column is the total. Types outside 0 to 5 leave the projection entry null.
            switch (type) {
                case 0: // distance
                    projection[0] = "SUM(distsegments)";
                    break;
                case 1: // duration
                    projection[0] = "SUM(segmentsduration)";
                    break;
                case 2: // energy
                    projection[0] = "SUM(energy)";
                    break;
                case 3: // elevation climb
                    projection[0] = "SUM(toteleclimbing)";
                    break;
                case 4: // elevation descent
                    projection[0] = "SUM(toteledescent)";
                    break;
                case 5: // count
                    projection[0] = "COUNT(_id)";
                    break;
            }
            // The range is half-open, with the start included and the end excluded, so a workout
            // starting exactly at the next period's start is not counted. Only workouts with
            // status 1 that are not deleted are included.
            String selection = "starttime >= ? AND starttime < ? " + sportCondidtion +
                    " AND status = 1 AND deleted = 0";

            final String[] selectionArgs = {Long.toString(startPeriodUTC), Long.toString(endPeriodUTC)};
            Cursor cursor = contentResolver.query(MatDbProvider.WORKOUTHEADER_DIR_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                // An aggregate query without grouping returns one row, so moving to the first row
                // and reading column 0 gives the total.
                cursor.moveToFirst();
                summary = cursor.getDouble(0);
                cursor.close();
            }
        }

        // Equality counts as reached; for example, 10000 summed against a goal of 10000 reaches
        // it.
        goalReached = summary >= globalGoal.getValue();

        if (goalReached) {
            // These fields are set only on success; showNotification later formats getReachedValue
            // from here, and insertIfBadgeIsNotExisting stores the reached date offset.
            globalGoal.setReachedDateOffset(TimeConverter.getLocalDateOffset());
            globalGoal.setReachedStart(startPeriodUTC);
            globalGoal.setReachedEnd(endPeriodUTC);
            globalGoal.setReachedTimestamp(reachedTimestamp);
            globalGoal.setReachedAfterDays(countDaysInPeriod);
            globalGoal.setReachedValue(summary);
        }

        return goalReached;
    }

    /**
     * Posts one notification per goal; a null or empty array returns before the channel is
     * created.
     */
    private static void showNotification(final Context context, GlobalGoal[] goals) {

        if (goals == null || goals.length <= 0)
            return;

        WorkoutFormater workoutFormater = new WorkoutFormater(context);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // On API 26 and later a notification is not shown without a registered channel, so the
        // channel is ensured before any notify.
        createNotificationChannel(context);

        int notificationNumber = 0;
        for (GlobalGoal goal: goals) {
            // Set Intent action to open the Activity to show the badge

            // for navigating back
            Intent til = new Intent(context, BadgesListActivity.class);
            til.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent ti = new Intent(context, MainActivity.class);
            ti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // for showing the badge only
            Intent intent = new Intent(context, BadgeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GlobalGoalJson", goal.getJson().toString());
            // set pending intent for all
            final PendingIntent pendingBackIntent = PendingIntent.getActivities(context, notificationNumber,
                    new Intent[] {ti, til, intent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Main headline
            Bitmap largeIconBmp;
            // The text is built as HTML (bold title, line break, period label, measure name, then
            // a second line with goal and reached values) and converted by Html.fromHtml below.
            String info = "<b>" + goal.getTitle() + "</b><br>";
            switch (goal.getPeriod()) {
                case 0:
                    info += context.getString(R.string.This_Week);
                    largeIconBmp = getBitmapFromVectorDrawable(context, R.drawable.ic_mivatec_badges_simple1);
                    break;
                case 1:
                    info += context.getString(R.string.This_Month);
                    largeIconBmp = getBitmapFromVectorDrawable(context, R.drawable.ic_mivatec_badges_simple2);
                    break;
                case 2:
                    info += context.getString(R.string.This_Year);
                    largeIconBmp = getBitmapFromVectorDrawable(context, R.drawable.ic_mivatec_badges_simple3);
                    break;
                // Unknown periods get no period label but still use the first badge icon.
                default:
                    largeIconBmp = getBitmapFromVectorDrawable(context, R.drawable.ic_mivatec_badges_simple1);
            }

            // Second part: detailed values
            info += ": ";
            String goalValue = "";
            String reachedValue = "";
            switch (goal.getType()) {
                case 0: // distance
                    goalValue = workoutFormater.formatDistance(goal.getValue(), true, 0);
                    reachedValue = workoutFormater.formatDistance(goal.getReachedValue(), true, 0);
                    info += context.getString(R.string.Distance);
                    break;
                case 1: // duration
                    goalValue = workoutFormater.formatDuration((long) goal.getValue());
                    reachedValue = workoutFormater.formatDuration((long) goal.getReachedValue());
                    info += context.getString(R.string.Duration);
                    break;
                case 2: // energy
                    goalValue = workoutFormater.formatEnergy(goal.getValue(), true);
                    reachedValue = workoutFormater.formatEnergy(goal.getReachedValue(), true);
                    info += context.getString(R.string.Energy);
                    break;
                case 4: // elevation descent
                    goalValue = workoutFormater.formatElevation(goal.getValue(), true, true);
                    reachedValue = workoutFormater.formatElevation(goal.getReachedValue(), true, true);
                    info  += context.getString(R.string.Descent);
                    break;
                case 3: // elevation climb
                    goalValue = workoutFormater.formatElevation(goal.getValue(), true, true);
                    reachedValue = workoutFormater.formatElevation(goal.getReachedValue(), true, true);
                    info += context.getString(R.string.Climb);
                    break;
                // Count and any unlisted type show the values cast to int, so 4.0 prints as 4.
                default: // count and unknown types
                    goalValue += (int) goal.getValue();
                    reachedValue += (int) goal.getReachedValue();
                    info += context.getString(R.string.Number);
                    break;
            }
            info += "<br>" + context.getString(R.string.Goal) + ": " + goalValue + " " + context.getString(R.string.Reached) + ": " + reachedValue;

            // -----------------------
            // Show badge notification
            Spanned spanned = Html.fromHtml(info);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_badge_wh_24)
                    .setContentTitle(context.getString(R.string.Congratulations_you_reached_your_goal))
                    .setContentText(goal.getTitle())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(spanned))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingBackIntent)
                    .setAutoCancel(true);

            // getBitmapFromVectorDrawable returns null when the drawable cannot be loaded, and the
            // notification is then posted without a large icon.
            if (largeIconBmp != null)
                builder.setLargeIcon(largeIconBmp);

            // setAutoCancel removes the notification when tapped; the id offset keeps each goal's
            // notification separate.
            notificationManager.notify(BADGE_NOTIFICATION_ID + notificationNumber, builder.build());
            notificationNumber++;
        }
    }

    /**
     * Only API 26 and later have channels, so older versions skip this; registering an existing
     * channel id again does not create a second channel.
     */
    private static void createNotificationChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.Goal_reached_notification);
            String description = context.getString(R.string.Goal_reached_notification_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap because setLargeIcon
     * takes a Bitmap; it returns null when the drawable is not found.
     */
    private static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Runs the goal check off the main thread and holds its loader only weakly. When the loader
     * has been collected, the background step returns an empty array and nothing is shown or
     * called back.
     */
    private static class CheckGlobalGoalReachedTask extends AsyncTask <Long, Integer, GlobalGoal[]> {
        static final String[] PROJECTION = null;
        /**
         * Selects only non-deleted goals, in ascending position order.
         */
        static final String SELECTION = "deleted=?";
        static final String SORTORDER = "position asc";
        static final String[] SELECTIONARGS = new String[] {"0"};
        WeakReference<LoadGlobalGoalsWithContentProvider> mLoadGoalWithContentProviderRefernce = null;

        CheckGlobalGoalReachedTask(final LoadGlobalGoalsWithContentProvider loadGoalWithContentProvider) {
            mLoadGoalWithContentProviderRefernce = new WeakReference<LoadGlobalGoalsWithContentProvider>(loadGoalWithContentProvider);
        }

        @Override
        protected GlobalGoal[] doInBackground(final Long... params) {
            ArrayList<GlobalGoal> arrayList = new ArrayList<>();

            LoadGlobalGoalsWithContentProvider loadGlobalGoalsWithContentProvider = mLoadGoalWithContentProviderRefernce.get();
            if (loadGlobalGoalsWithContentProvider != null) {
                Context context = loadGlobalGoalsWithContentProvider.getContext();
                if (context != null) {
                    ContentResolver contentResolver = context.getContentResolver();
                    Cursor cursor = contentResolver.query(MatDbProvider.GLOBALGOALS_ITEM_URI,
                            PROJECTION,
                            SELECTION,
                            SELECTIONARGS,
                            SORTORDER);
                    if (cursor != null) {
                        // With a null projection all columns come back, and these indices rely on
                        // the table keeping id, json and version at columns 0, 2 and 3.
                        final int columnsIdIndex = 0;
                        final int columnsJsonIndex = 2;
                        final int columnsVersionIndex = 3;

                        int count = cursor.getCount();
                        if (count > 0) {
                            while (cursor.moveToNext()) {
                                GlobalGoal globalGoal = new GlobalGoal(cursor.getString(columnsJsonIndex));
                                long infoId = cursor.getLong(columnsIdIndex);
                                long version = cursor.getLong(columnsVersionIndex);
                                globalGoal.setId(infoId);
                                globalGoal.setVersion(version);
                                // The order matters: analyseGoalReached fills in the reached
                                // fields before insertIfBadgeIsNotExisting stores the goal. A goal
                                // is collected only when it is reached and its badge is new for
                                // the period.
                                if (analyseGoalReached(context, globalGoal)) {
                                    if(insertIfBadgeIsNotExisting(context, globalGoal)) {
                                        arrayList.add(globalGoal);
                                    }
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }

            // An array is always returned, empty when nothing was reached, so onPostExecute and
            // the callback never receive null.
            GlobalGoal[] globalGoalList = new GlobalGoal[0];
            if (arrayList.size() > 0) {
                globalGoalList = new GlobalGoal[arrayList.size()];
                arrayList.toArray(globalGoalList);
            }
            return globalGoalList;
        }


        @Override
        protected void onPostExecute(final GlobalGoal[] goal) {
            super.onPostExecute(goal);
            LoadGlobalGoalsWithContentProvider loadGlobalGoalsWithContentProvider = mLoadGoalWithContentProviderRefernce.get();
            if (loadGlobalGoalsWithContentProvider != null) {
                showNotification(loadGlobalGoalsWithContentProvider.mContext, goal);

                LoadGlobalGoalsWithContentProvider.ICallback callback = loadGlobalGoalsWithContentProvider.getCallback();
                if (callback != null) {
                    callback.onFinshedCheckGlobalGoals(goal);
                }
            }
        }
    }
}
