/*
 * Checks stored global goals against workout totals for the current week, month or year, records
 * each newly reached goal once per period as a badge row, and posts a notification for each one.
 * GoalCheckTask.doInBackground reads the non-deleted goals in position order and sums the matching
 * workouts for each. It then looks in the badges table for the goal's definition hash and period
 * hash before inserting a new badge. onPostExecute passes the newly recorded goals to
 * showGoalNotifications and, if a listener is set, moves the CloudSync state along. The owner is
 * held weakly, and its context must be set before the task runs.
 */
package app.workout2;

import android.app.Notification;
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
import android.text.Html;
import android.text.Spanned;

import app.base.StateRunnable;
import app.goals.GlobalGoal;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;
import androidx.core.content.ContextCompat;
import app.userdata.CloudSync;
import app.util.NotificationChannelFactory;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.BadgeActivity;
import com.mivatec.activity.BadgesListActivity;
import com.mivatec.activity.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

public final class GoalNotifier {
    /**
     * Read by GoalCheckTask on the background thread and again in onPostExecute. If it is null,
     * doInBackground returns an empty array and nothing is posted.
     */
    public Context context;

    /**
     * Posts one notification per goal and posts nothing for a null or empty array. Tapping a
     * notification opens BadgeActivity for that goal, with BadgesListActivity and MainActivity
     * below it on the back stack. The expanded text shows the period, the kind of unit, the
     * objective and the reached value.
     */
    public static void showGoalNotifications(final Context context, final GlobalGoal[] goals) {
        if (goals != null && goals.length > 0) {
            final UnitFormatter mUnitFormatter = new UnitFormatter(context);
            final NotificationManagerCompat notificationPoster = NotificationManagerCompat.from(context);
            // On Android O and later a notification only appears if its channel exists, so the
            // channel is registered before any builder uses "goal_reached_channel_id".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = NotificationChannelFactory.createChannel("goal_reached_channel_id", context.getString(R.string.notificationchannel_name_goal), NotificationManager.IMPORTANCE_DEFAULT, context.getString(R.string.notificationchannel_description_goal));
                context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }
            // Each notification id is this base plus the goal's index in the array, so goals in
            // one call get separate notifications. A later call starts again from index 0 and
            // replaces any earlier notifications that are still shown.
            int notifid = 124453;
            int index = 0;
            for (GlobalGoal goal : goals) {
                final String packageName = context.getPackageName();
                final Intent intent = new Intent(context, BadgeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The whole goal travels to BadgeActivity as JSON in the GlobalGoalJson extra,
                // including the range values that GoalCheckTask filled in.
                final String json = goal.toJson().toString();
                intent.putExtra("GlobalGoalJson", json);
                final Intent intentToBadges = new Intent(context, BadgesListActivity.class);
                intentToBadges.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Intent intentToMain = new Intent(context, MainActivity.class);
                intentToMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The index is used as the request code so each goal gets its own PendingIntent.
                // Intents that differ only in extras count as the same PendingIntent, so with one
                // shared request code FLAG_UPDATE_CURRENT would put the last goal's JSON into
                // every notification.
                final PendingIntent pendingIntent = PendingIntent.getActivities(context, index, new Intent[] { intentToMain, intentToBadges, intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String html = "<b>" + goal.title + "</b><br>";

                Bitmap bmp = null;
                // The period picks both the label and the large icon. A period outside 0 to 2 gets
                // no period label, so the text goes straight from the bold title to ": ", and it
                // gets the silver trophy.
                switch (goal.period) {
                    case 0 /*GlobalAchievement.PERIOD_WEEKLY*/: {
                        html += context.getString(R.string.goal_weekly);
                        bmp = loadDrawableBitmap(context, R.drawable.trophy_silver);
                        break;
                    }
                    case 1 /*GlobalAchievement.PERIOD_MONTHLY*/: {
                        html += context.getString(R.string.goal_monthly);
                        bmp = loadDrawableBitmap(context, R.drawable.trophy_gold);
                        break;
                    }
                    case 2 /*GlobalAchievement.PERIOD_ANNUAL*/: {
                        html += context.getString(R.string.goal_annual);
                        bmp = loadDrawableBitmap(context, R.drawable.mountain_circle);
                        break;
                    }
                    default: {
                        bmp = loadDrawableBitmap(context, R.drawable.trophy_silver);
                        break;
                    }
                }

                html += ": ";
                String txtActual = null;
                String txtTarget = null;
                String goalunits = null;
                final double actual = goal.rangeValue;
                // In each branch txtActual is formatted from goal.value and fills the objective
                // slot of the text, while txtTarget is formatted from rangeValue, the summed
                // workout total, and fills the actual slot.
                switch (goal.type) {
                    case 0: /*VALUE_TYPE_DISTANCE*/ {
                        txtActual = mUnitFormatter.formatDistanceDecimals(goal.value, 0, true);
                        txtTarget = mUnitFormatter.formatDistanceDecimals(actual, 0, true);
                        goalunits = context.getString(R.string.obj_units_distance);
                        break;
                    }
                    case 1: /*VALUE_TYPE_DURATION*/ {
                        // Durations are cast to long before formatting, so any fractional part is
                        // dropped.
                        txtActual = UnitFormatter.formatHms((long)goal.value);
                        txtTarget = UnitFormatter.formatHms((long)actual);
                        goalunits = context.getString(R.string.obj_units_time);
                        break;
                    }
                    case 2: /*VALUE_TYPE_ENERGY*/ {
                        txtActual = mUnitFormatter.formatEnergy(goal.value, true);
                        txtTarget = mUnitFormatter.formatEnergy(actual, true);
                        goalunits = context.getString(R.string.obj_units_energy);
                        break;
                    }
                    case 3: /*VALUE_TYPE_CLIMBING*/ {
                        txtActual = mUnitFormatter.formatElevation(goal.value, true, true);
                        txtTarget = mUnitFormatter.formatElevation(actual, true, true);
                        goalunits = context.getString(R.string.obj_units_climbing);
                        break;
                    }
                    case 4: /*VALUE_TYPE_DESCENT*/ {
                        txtActual = mUnitFormatter.formatElevation(goal.value, true, true);
                        txtTarget = mUnitFormatter.formatElevation(actual, true, true);
                        goalunits = context.getString(R.string.obj_units_descent);
                        break;
                    }
                    case 5:/*VALUE_TYPE_SESSIONS*/ {
                        // Session counts are truncated to int, so a stored 12.0 shows as "12".
                        // Unknown types fall through to the same count formatting below.
                        txtActual = "" + (int)(goal.value);
                        txtTarget = "" + (int)actual;
                        goalunits = context.getString(R.string.obj_units_count);
                        break;
                    }
                    default: {
                        txtActual = "" + (int) (goal.value);
                        txtTarget = "" + (int) actual;
                        goalunits = context.getString(R.string.obj_units_count);
                        break;
                    }
                }

                // For a weekly distance goal the text reads: bold title, line break, weekly label,
                // ": ", distance units label, line break, objective label ": " target, then the
                // actual label ": " reached total.
                html += goalunits + "<br>" + context.getString(R.string.goal_objective) + ": " + txtActual + " " + context.getString(R.string.goal_actual) + ": " + txtTarget;
                final Spanned longText = Html.fromHtml(html);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "goal_reached_channel_id");
                builder.setSmallIcon(R.drawable.ic_stat_alarm);
                builder.setContentTitle(context.getString(R.string.main_goal_title));
                // The collapsed notification shows only the goal title; the BigTextStyle set next
                // shows the full formatted text when it is expanded.
                builder.setContentText(goal.title);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(longText);
                builder.setStyle(bigTextStyle);

                // The default priority matches the channel's default importance.
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                builder.setContentIntent(pendingIntent);
                // Auto-cancel removes the notification when it is tapped, which fits
                // FLAG_ONE_SHOT: the PendingIntent can be sent only once.
                builder.setAutoCancel(true);

                if (bmp != null) {
                    builder.setLargeIcon(bmp);
                }

                notificationPoster.notify(notifid + index, builder.build());

                index++;
            }
        }
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap and returns it, or
     * returns null when the resource yields no drawable. createBitmap needs a positive width and
     * height, so the drawable must report a positive intrinsic size.
     */
    public static Bitmap loadDrawableBitmap(Context context, int resourceId) {
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Declares no methods; onPostExecute casts the listener field directly to CloudSync.
     */
    public interface GoalListener {
    }

    /**
     * When set, this must be a CloudSync instance; any other GoalListener makes the cast in
     * onPostExecute throw.
     */
    public GoalListener listener;

    /**
     * Runs the goal check off the main thread and returns only the goals whose badge was recorded
     * during this run. It never returns null: the result is an empty array when nothing is new or
     * the owner is gone.
     */
    public static final class GoalCheckTask extends AsyncTask<Long, Integer, GlobalGoal[]> {
        public final WeakReference<GoalNotifier> owner;

        public GoalCheckTask(GoalNotifier goalNotifier) {
            owner = new WeakReference<GoalNotifier>(goalNotifier);
        }

        @Override
        public final GlobalGoal[] doInBackground(Long... params) {
            final ArrayList<GlobalGoal> goalsToNotify = new ArrayList<GlobalGoal>();
            final GoalNotifier goalNotifier = owner.get();
            if (goalNotifier != null) {
                if (goalNotifier.context != null) {
                    final Context context = goalNotifier.context;
                    // Selects every goal row with deleted = 0 in position order. Columns are read
                    // by index: 0 is the row id, 2 is the goal JSON and 3 is taken as the version.
                    final Cursor cursor = context.getContentResolver().query(MatDbProvider.GLOBALGOALS_DIR_URI, null,
                            "deleted=?",
                            deletedFilter,
                            "position asc"
                    );
                    if (cursor != null) {
                        final int cnt = cursor.getCount();
                        while (cursor.moveToNext()) {
                            long goalid = cursor.getLong(0);
                            final String json = cursor.getString(2);
                            // The goal object is rebuilt from its stored JSON, then its id and
                            // version are overwritten with the row's values.
                            final GlobalGoal goal = new GlobalGoal(json);
                            final long goaldate = cursor.getLong(3);
                            goal.goalId = goalid;
                            goal.version = goaldate;

                            // These stay 0 for goals that are skipped or have an unknown period,
                            // and they are copied into the goal only if it is reached.
                            long rangeStart = 0;
                            long rangeEnd = 0;
                            long rangeTime = 0;
                            int rangeDays = 0;

                            double rangeValueResult = 0.0;
                            // Only goals with a non-negative id get a workout total; any other
                            // goal keeps rangeValueResult at 0.
                            if (goal.goalId >= 0) {
                                ContentResolver contentResolver = context.getContentResolver();
                                // The current time is captured before the calendar is moved back
                                // to the start of the period, and it becomes rangeTime.
                                final Calendar calendar = Calendar.getInstance();
                                final long endtime = calendar.getTimeInMillis();

                                long lengthOfPeriodInMillis = 0;
                                switch (goal.period) {
                                    case 0 /*PERIOD_WEEKLY*/:
                                    {
                                        // Midnight of the locale's first day of the current week.
                                        // getFirstDayOfWeek depends on the default locale, so a
                                        // Sunday-start locale and a Monday-start locale give
                                        // different ranges.
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.clear(Calendar.MINUTE);
                                        calendar.clear(Calendar.SECOND);
                                        calendar.clear(Calendar.MILLISECOND);
                                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                                        rangeStart = calendar.getTimeInMillis();

                                        // The end of the range is exactly one calendar week after
                                        // its start; Calendar handles the move into the next year.
                                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                                        rangeEnd = calendar.getTimeInMillis();
                                        lengthOfPeriodInMillis = rangeEnd - rangeStart;
                                        lengthOfPeriodInMillis /= 24 /*h/d*/ * 60 /*m/h*/ * 60 /*s/m*/ * 1000 /*ms/s*/;
                                        rangeTime = endtime;
                                        long elapsed = rangeTime - rangeStart;
                                        elapsed /= 24 /*h/d*/ * 60 /*m/h*/ * 60 /*s/m*/ * 1000 /*ms/s*/;
                                        // rangeDays counts the days of the period so far,
                                        // including today. For a week starting Monday 00:00,
                                        // checking on Wednesday at 10:00 gives 58 hours elapsed,
                                        // which truncates to 2 whole days, so rangeDays is 3.
                                        rangeDays = (int) elapsed + 1;
                                    }
                                    break;

                                    case 1 /*PERIOD_MONTHLY*/:
                                    {
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.clear(Calendar.MINUTE);
                                        calendar.clear(Calendar.SECOND);
                                        calendar.clear(Calendar.MILLISECOND);
                                        // The range starts at midnight on the first of the current
                                        // month and ends at midnight on the first of the next
                                        // month, so month length and December rollover come from
                                        // Calendar.
                                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                                        rangeStart = calendar.getTimeInMillis();

                                        calendar.add(Calendar.MONTH, 1);
                                        rangeEnd = calendar.getTimeInMillis();
                                        lengthOfPeriodInMillis = rangeEnd - rangeStart;
                                        lengthOfPeriodInMillis /= 24 /*h/d*/ * 60 /*m/h*/ * 60 /*s/m*/ * 1000 /*ms/s*/;

                                        rangeTime = endtime;
                                        long elapsed = rangeTime - rangeStart;
                                        elapsed /= 24 /*h/d*/ * 60 /*m/h*/ * 60 /*s/m*/ * 1000 /*ms/s*/;
                                        rangeDays = (int) elapsed + 1;
                                    }
                                    break;

                                    case 2 /*PERIOD_ANNUAL*/:
                                    {
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.clear(Calendar.MINUTE);
                                        calendar.clear(Calendar.SECOND);
                                        calendar.clear(Calendar.MILLISECOND);
                                        // The annual range starts at midnight on day 1 of the
                                        // current year and ends at the same point in the next
                                        // year.
                                        calendar.set(Calendar.DAY_OF_YEAR, 1);
                                        rangeStart = calendar.getTimeInMillis();

                                        calendar.add(Calendar.YEAR, 1);
                                        rangeEnd = calendar.getTimeInMillis();
                                        lengthOfPeriodInMillis = rangeEnd - rangeStart;
                                        lengthOfPeriodInMillis /= 24 /*h/d*/ * 60 /*m/h*/ * 60 /*s/m*/ * 1000 /*ms/s*/;
                                        rangeTime = endtime;
                                        long elapsed = rangeTime - rangeStart;
                                        elapsed /= 24 /*h/d*/ * 60 /*m/h*/ * 60 /*s/m*/ * 1000 /*ms/s*/;
                                        rangeDays = (int) elapsed + 1;
                                    }
                                    break;
                                    // For an unknown period rangeStart and rangeEnd both stay 0,
                                    // so the condition starttime >= 0 AND starttime < 0 below
                                    // matches no workout.
                                    default:
                                        rangeTime = endtime;
                                        break;
                                }

                                // Builds an extra sport filter. For sports {3, 7} it produces "
                                // AND (sport = 3 OR sport = 7)", which is added after the time
                                // condition.
                                String selection2;
                                {
                                    boolean init = true;
                                    if (goal.sports != null && goal.sports.length != 0) {
                                        selection2 = "";
                                        for (int selsport : goal.sports) {
                                            if (init) {
                                                init = false;
                                                selection2 += " AND (sport = " + selsport;
                                            } else {
                                                selection2 += " OR sport = " + selsport;
                                            }
                                        }
                                        if (!selection2.isEmpty()) {
                                            selection2 += ")";
                                        }
                                    } else {
                                        // A goal without sports gets the condition sport = -1, so
                                        // only workouts stored with sport -1 are counted.
                                        selection2 = "AND sport = -1";
                                    }
                                }

                                // Chooses the aggregate that matches the goal type: summed
                                // distance, duration, energy, climb or descent, or a count of
                                // workouts for session goals.
                                final String[] projection4 = new String[1];
                                switch (goal.type) {
                                    case 0: // VALUE_TYPE_DISTANCE
                                        projection4[0] = "SUM(distsegments)";
                                        break;
                                    case 1: // VALUE_TYPE_DURATION
                                        projection4[0] = "SUM(segmentsduration)";
                                        break;
                                    case 2: // VALUE_TYPE_ENERGY
                                        projection4[0] = "SUM(energy)";
                                        break;
                                    case 3: // VALUE_TYPE_CLIMBING
                                        projection4[0] = "SUM(ele_threshold_climbing)";
                                        break;
                                    case 4: // VALUE_TYPE_DESCENT
                                        projection4[0] = "SUM(toteledescent)";
                                        break;
                                    case 5: // VALUE_TYPE_SESSIONS
                                        projection4[0] = "COUNT(_id)";
                                        break;
                                }
                                // The full condition is the time range, then the sport filter,
                                // then status = 1 AND deleted = 0, so only workouts with status 1
                                // that are not deleted count.
                                final String summarySelection = "starttime >= ? AND starttime < ? " + selection2 + " AND status = 1 AND deleted = 0";

                                final String[] summarySelectionArgs = new String[2];
                                // The range is half-open: a workout that starts exactly at
                                // rangeEnd belongs to the next period.
                                summarySelectionArgs[0] = Long.toString(rangeStart);
                                summarySelectionArgs[1] = Long.toString(rangeEnd);

                                final Cursor summaryQuery = contentResolver.query(MatDbProvider.WORKOUTS_URI, projection4, summarySelection, summarySelectionArgs, null);
                                if (summaryQuery != null) {
                                    // An aggregate query without GROUP BY returns a single row, so
                                    // the value is read straight from the first row.
                                    summaryQuery.moveToFirst();
                                    rangeValueResult = summaryQuery.getDouble(0);
                                    summaryQuery.close();
                                }
                            }

                            // A goal counts as reached once the total is at least the target; for
                            // example, 104 km against a 100 km goal qualifies. A target of 0 or
                            // less is reached even with no workouts.
                            boolean evaluateAchievement = (rangeValueResult >= goal.value);

                            // The range data is copied into the goal so that both the badge JSON
                            // stored below and the notification show the period that earned it.
                            if (evaluateAchievement) {
                                // The current UTC offset is kept in rangeDateOffset and stored
                                // below as dateoffset.
                                goal.rangeDateOffset = DateUtils2.getUtcOffsetMillis();
                                goal.rangeStart = rangeStart;
                                goal.rangeEnd = rangeEnd;
                                goal.rangeTime = rangeTime;
                                goal.rangeDays = rangeDays;
                                goal.rangeValue = rangeValueResult;
                            }

                            if (evaluateAchievement) {
                                // A fresh calendar for the current time. Calendar months start at
                                // 0, hence the + 1.
                                final Calendar calendar = Calendar.getInstance();
                                final int year = calendar.get(Calendar.YEAR);
                                final int month = calendar.get(Calendar.MONTH) + 1;
                                final int week = calendar.get(Calendar.WEEK_OF_YEAR);

                                // The goal hash is built from the goal's definition rather than
                                // its row id: sports, period, type and target. For example,
                                // "sports3_7_period0type0value" is followed by the target. Two
                                // goals with the same definition therefore share one badge per
                                // period.
                                final StringBuilder actualbuilder = new StringBuilder();
                                actualbuilder.append("sports");
                                if (goal.sports != null) {
                                    for (int sport : goal.sports) {
                                        actualbuilder.append(sport);
                                        actualbuilder.append('_');
                                    }
                                }
                                actualbuilder.append("period");
                                actualbuilder.append(goal.period);
                                actualbuilder.append("type");
                                actualbuilder.append(goal.type);
                                actualbuilder.append("value");
                                actualbuilder.append(goal.value);

                                final String actual = GlobalGoal.md5Hex(actualbuilder.toString());

                                final StringBuilder dateKeyBuilder = new StringBuilder();
                                dateKeyBuilder.append("period");
                                dateKeyBuilder.append(goal.period);
                                dateKeyBuilder.append("date");
                                // The period key identifies the current period: year and week for
                                // weekly goals, year and month for monthly goals, and year alone
                                // for annual goals.
                                switch (goal.period) {
                                    case 0: // PERIOD_WEEKLY:
                                        // Week numbers can cross the year boundary. A
                                        // late-December day that Calendar puts in week 1 uses the
                                        // next year, and an early-January day in week 52 or 53
                                        // uses the previous year, so both halves of that week
                                        // share one key.
                                        dateKeyBuilder.append(week == 1 && month == 12 ? year + 1 : (week >= 52 && month == 1 ? year - 1 : year));
                                        dateKeyBuilder.append("_");
                                        dateKeyBuilder.append(week);
                                        break;
                                    case 1: // PERIOD_MONTHLY:
                                        dateKeyBuilder.append(year);
                                        dateKeyBuilder.append("_");
                                        dateKeyBuilder.append(month);
                                        break;
                                    case 2: // PERIOD_ANNUAL:
                                        dateKeyBuilder.append(year);
                                        // For an unknown period the key is only "period" plus the
                                        // number plus "date", with no date part. Such a goal can
                                        // earn a badge only once for its definition.
                                        break;
                                }

                                final String dateKey = GlobalGoal.md5Hex(dateKeyBuilder.toString());

                                final ContentResolver resolver = context.getContentResolver();

                                // This starts as true, so if the badge lookup returns no cursor,
                                // nothing is inserted and no notification is posted for the goal.
                                boolean alreadyAchieved = true;
                                final String[] query4Selection = new String[2];
                                query4Selection[0] = actual;
                                query4Selection[1] = dateKey;
                                final Cursor alreadyAchievedQuery = resolver.query(MatDbProvider.BADGES_URI, null,
                                        "goalhash=? AND periodhash=?",
                                        query4Selection,
                                        null);
                                if (alreadyAchievedQuery != null) {
                                    alreadyAchieved = (alreadyAchievedQuery.getCount() != 0);
                                    alreadyAchievedQuery.close();
                                }

                                if (!alreadyAchieved) {
                                    ContentValues values = new ContentValues();
                                    // The badge's date and version both take the current time from
                                    // TimeSource.
                                    values.put("date", TimeSource.getInstance2().now());
                                    values.put("dateoffset", goal.rangeDateOffset);
                                    values.put("json", goal.toJson().toString());
                                    values.put("version", TimeSource.getInstance2().now());
                                    values.put("type", 0);
                                    values.put("deleted", 0);
                                    values.put("goalhash", actual);
                                    values.put("periodhash", dateKey);

                                    // The new row id is parsed from the last path segment of the
                                    // returned URI. It replaces goal.goalId, so the notification's
                                    // JSON carries the badge row id, while the JSON stored in the
                                    // badge was written before this change.
                                    Uri uri = resolver.insert(MatDbProvider.BADGES_URI, values);
                                    if (uri != null) {
                                        long rowid = Long.parseLong(uri.getLastPathSegment());
                                        goal.goalId = rowid;
                                        final String userid = InstIdManager.getInstance(context).getInstId();
                                        // The uuid needs the row id, so it can only be written in
                                        // a second update after the insert. It is skipped when no
                                        // installation id is available.
                                        if (rowid >= 0 && userid != null && !userid.isEmpty()) {
                                            final String uuid = userid + '_' + rowid;
                                            values = new ContentValues();
                                            values.put("uuid", uuid);
                                            resolver.update(MatDbProvider.BADGES_URI, values, "_id=?", new String[] { Long.toString(rowid) });
                                        }
                                    }
                                }

                                // Every goal that had no existing badge is notified, even if the
                                // insert returned a null URI.
                                if (!alreadyAchieved) {
                                    goalsToNotify.add(goal);
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }

            // An empty array instead of null lets onPostExecute pass the result on without a null
            // check.
            GlobalGoal[] goals = new GlobalGoal[0];
            if (goalsToNotify.size() > 0) {
                goals = new GlobalGoal[goalsToNotify.size()];
                goalsToNotify.toArray(goals);
            }
            return goals;
        }

        @Override
        public final void onPostExecute(GlobalGoal[] goals) {
            super.onPostExecute(goals);
            final GoalNotifier goalNotifier = this.owner.get();
            if (goalNotifier != null) {
                // showGoalNotifications posts nothing for an empty array, but the listener block
                // below still runs after every check.
                GoalNotifier.showGoalNotifications(goalNotifier.context, goals);
                if (goalNotifier.listener != null) {
                    // The CloudSync listeners are told about the new pendingState before the
                    // background StateRunnable starts with the same state value 2.
                    CloudSync cloudSync = (CloudSync) goalNotifier.listener;
                    cloudSync.pendingState = 2;
                    cloudSync.notifyListeners();

                    final AtomicReference<String> reference = new AtomicReference<String>("");
                    final Thread thread = new Thread(new StateRunnable(2, cloudSync, reference));
                    thread.start();
                }
            }
        }

        /**
         * The selection argument for "deleted=?", so only goals whose deleted column is 0 are
         * evaluated.
         */
        public static final String [] deletedFilter = new String[] { "0" };
    }
}
