/*
 * Checks in the background whether a plan item is the last one in its plan when items are ordered
 * by uuid, and reports the answer together with the caller's adapter position and plan workout id.
 * CheckPlanTask takes the item's uuid as the first argument to execute and looks up that item's
 * plan uuid. It then counts the plan's items whose uuid sorts after it and returns true only when
 * the count is zero. The owner is held weakly, and its context and listener must be set before the
 * task runs.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class PlanCompletionChecker {
    public Context context;
    public ResultListener listener;

    public interface ResultListener {
        void onResult(int adapterPosition, long plan_workout_id, boolean completed);
    }

    public static final class CheckPlanTask extends AsyncTask<String, Integer, Boolean> {

        public final WeakReference<PlanCompletionChecker> owner;
        /**
         * The task never reads this or adapterPosition itself; both are handed back unchanged so
         * the caller can match the answer to its row.
         */
        public final long plan_workout_id;
        public final int adapterPosition;

        public CheckPlanTask(final PlanCompletionChecker planCompletionChecker, long plan_workout_id, int adapterPosition) {
            this.owner = new WeakReference<PlanCompletionChecker>(planCompletionChecker);
            this.plan_workout_id = plan_workout_id;
            this.adapterPosition = adapterPosition;
        }

        @Override
        public final Boolean doInBackground(String... params) {
            boolean ready = false;
            try {
                final PlanCompletionChecker planCompletionChecker = this.owner.get();
                if (planCompletionChecker != null) {
                    final Context context = planCompletionChecker.context;
                    if (context != null) {
                        final ContentResolver resolver = context.getContentResolver();
                        if (resolver != null) {
                            final String uuid_plan_workout = params[0];
                            // A null or empty uuid skips both queries and returns false.
                            if (uuid_plan_workout != null && !uuid_plan_workout.isEmpty()) {
                                final Cursor thisWorkout2WherePlanUuid = resolver.query(
                                        MatDbProvider.PLAN_ITEM_URI,
                                        null,
                                        "uuid=?",
                                        new String [] { uuid_plan_workout },
                                        null
                                );
                                String plan_uuid = null;
                                if (thisWorkout2WherePlanUuid != null) {
                                    if (thisWorkout2WherePlanUuid.getCount() > 0) {
                                        thisWorkout2WherePlanUuid.moveToFirst();
                                        // Column 13 of the full plan item row is read as the uuid
                                        // of the plan that owns the item. When no item matches,
                                        // plan_uuid stays null and the result is false.
                                        plan_uuid = thisWorkout2WherePlanUuid.getString(13);
                                    }
                                    thisWorkout2WherePlanUuid.close();
                                }

                                if (plan_uuid != null) {
                                    try {
                                        // the uuid is quoted and escaped as an SQL literal
                                        String selection = "(" + " SUM(CASE WHEN (uuid> " + DatabaseUtils.sqlEscapeString(uuid_plan_workout) + " ) THEN 1" + " ELSE 0 END)" + ")" + " as count";
                                        // The aggregate projection runs over every item of the
                                        // same plan and adds 1 for each uuid that compares greater
                                        // than the given one. With items a, b and c, checking b
                                        // gives 1 and checking c gives 0.
                                        final Cursor cursor1 = resolver.query(MatDbProvider.PLAN_ITEM_URI, new String[]{selection}, "plan_uuid=?", new String[]{plan_uuid}, "_id asc");
                                        if (cursor1 != null) {
                                            if (cursor1.getCount() > 0) {
                                                cursor1.moveToFirst();
                                                final int count = cursor1.getInt(cursor1.getColumnIndex("count"));
                                                // A count of 0 means no item of the plan sorts after
                                                // this one, so the item counts as the last one.
                                                ready = count <= 0;
                                            }
                                            cursor1.close();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex2) {
                // Any exception, from the lookup or from the setup before it, leaves the result
                // false.
                ex2.printStackTrace();
            }
            return ready;
        }

        @Override
        public final void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            final PlanCompletionChecker planCompletionChecker = owner.get();
            if (planCompletionChecker != null) {
                if (planCompletionChecker.listener != null) {
                    // The listener is called whatever the outcome, so false can mean either not
                    // last or that the check could not be done.
                    planCompletionChecker.listener.onResult(adapterPosition, plan_workout_id, result);
                }
            }
        }
    }
}
