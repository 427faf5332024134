/*
 * Finds the currently running plan entry of the newest active plan on a background thread and
 * hands its id, title, sport number and enabled flag to a listener. The caller sets context and
 * listener, then executes a LoadTask with one Boolean that decides whether a stored day gate is
 * checked first. doInBackground reads the plan table, then the goal rows of that plan together
 * with a count of their non-deleted workouts, and fills a PlanResult. onPostExecute passes that
 * result to the listener on the main thread. The task holds the loader only weakly, so a collected
 * loader yields the default result and no callback.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.prefs2.DateUtils2;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONObject;

public final class ActivePlanLoader {
    public Context context;
    public Listener listener;

    public interface Listener {
        void onPlanLoaded(String title, int sportNumber, boolean enabled, long planId);
    }

    public static final class LoadTask extends AsyncTask<Boolean, Void, PlanResult> {
        /**
         * Weak so a pending task does not keep the loader and its context alive; both phases check
         * it for null.
         */
        public final WeakReference<ActivePlanLoader> ownerRef;

        public LoadTask(ActivePlanLoader loader) {
            ownerRef = new WeakReference<>(loader);
        }

        @Override
        public final PlanResult doInBackground(Boolean... params) {
            PlanResult result = new PlanResult();
            // -1 marks "no plan found"; each early return below leaves this value with enabled
            // false.
            result.planId = -1L;
            result.enabled = false;

            ActivePlanLoader loader = ownerRef.get();
            if (loader == null || loader.context == null) {
                return result;
            }

            Context context = loader.context;
            // params must hold at least one element, and index 0 is unboxed, so a null there
            // throws.
            boolean checkDate = params[0];

            if (checkDate) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A missing key reads as 0, the epoch, so the day gate below then passes.
                long trainingRulesDate = prefs.getLong("traing_24h_rules_date_key", 0L);

                Calendar trainingRulesCal = Calendar.getInstance();
                trainingRulesCal.setTimeInMillis(trainingRulesDate);
                DateUtils2.truncateToDay(trainingRulesCal);

                Calendar today = Calendar.getInstance();
                DateUtils2.truncateToDay(today);

                // Only a day strictly after the stored day passes; on the stored day itself or
                // earlier the empty result is returned. Both sides are truncated to the day, so
                // the time of day does not matter.
                boolean rulesValid = today.compareTo(trainingRulesCal) > 0;
                if (!rulesValid) {
                    result.planId = -1L;
                    result.enabled = false;
                    return result;
                }
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return result;
            }

            String goalUuid = null;
            boolean goalStatus = true;

            // Newest active plan first; only its first row is used, with column 1 as the plan uuid
            // and column 3 as its enabled flag.
            Cursor goalCursor = resolver.query(MatDbProvider.PLANS_URI, null, "status=?", new String[]{"1"}, "_id desc");
            if (goalCursor != null) {
                if (goalCursor.getCount() > 0) {
                    goalCursor.moveToFirst();
                    goalUuid = goalCursor.getString(1);
                    goalStatus = goalCursor.getInt(3) > 0;
                }
                goalCursor.close();
            }

            if (goalUuid == null) {
                result.planId = -1L;
                result.enabled = false;
                return result;
            }

            // The subquery adds a "done" column counting the non-deleted workouts linked to each
            // goal row by uuid, so rows that already have a workout can be skipped.
            String[] projection = {
                    "*",
                    "( Select count() FROM workout where workout.goal_uuid = goal.uuid AND workout.deleted = 0 ) AS done"
            };

            // Type 10 rows of the chosen plan, newest first. Each running row overwrites the
            // previous one, so when several match, the last one read, the one with the lowest _id,
            // wins.
            Cursor planCursor = resolver.query(MatDbProvider.GOALS_URI, projection, "type=? AND plan_uuid=?",
                    new String[]{"10", goalUuid}, "_id desc");

            if (planCursor != null) {
                while (planCursor.moveToNext()) {
                    int done = planCursor.getInt(planCursor.getColumnIndex("done"));
                    if (done == 0) {
                        // 1: running now, 2: not yet started, 0: already over, -1: undetermined
                        int timeState = -1;

                        try {
                            // Not truncated: the current instant is compared with the start and
                            // end days at midnight, so a row counts as running from its start day
                            // up to, but not including, its end day; on the end day itself it is
                            // already over.
                            Calendar currentCal = Calendar.getInstance();

                            String startDateStr = planCursor.getString(14);
                            String endDateStr = planCursor.getString(15);

                            Calendar startCal = DateUtils2.parseDateToCalendar(startDateStr);
                            DateUtils2.truncateToDay(startCal);

                            Calendar endCal = DateUtils2.parseDateToCalendar(endDateStr);
                            DateUtils2.truncateToDay(endCal);

                            if (currentCal.compareTo(startCal) >= 0 && currentCal.compareTo(endCal) < 0) {
                                timeState = 1;
                            } else if (currentCal.compareTo(startCal) < 0) {
                                timeState = 2;
                            } else if (currentCal.compareTo(endCal) >= 0) {
                                timeState = 0;
                            }
                        } catch (Exception e) {
                            // A date that fails to parse leaves timeState at -1, so the row is
                            // skipped.
                            e.printStackTrace();
                        }

                        if (timeState == 1) {
                            result.planId = planCursor.getLong(0);
                            result.title = planCursor.getString(3);
                            result.sportNumber = -1;

                            String goalMetaData = planCursor.getString(2);
                            if (goalMetaData != null && !goalMetaData.isEmpty()) {
                                try {
                                    JSONObject object = new JSONObject(goalMetaData);
                                    // A missing or non-integer "sportnumber" leaves sportNumber at
                                    // -1.
                                    result.sportNumber = object.getInt("sportnumber");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            result.enabled = goalStatus;
                        }
                    }
                }
                planCursor.close();
            }

            return result;
        }

        @Override
        public final void onPostExecute(PlanResult result) {
            super.onPostExecute(result);
            ActivePlanLoader loader = ownerRef.get();
            if (loader != null && loader.listener != null) {
                // When no running row was found, title is null, sportNumber -1 and planId -1.
                loader.listener.onPlanLoaded(result.title, result.sportNumber, result.enabled, result.planId);
            }
        }
    }

    public static final class PlanResult {
        public long planId;
        public boolean enabled;
        public String title;
        /**
         * -1 means no sport number; planId has no such default here and is set to -1 by
         * doInBackground instead.
         */
        public int sportNumber = -1;

        public PlanResult() {
        }
    }
}
