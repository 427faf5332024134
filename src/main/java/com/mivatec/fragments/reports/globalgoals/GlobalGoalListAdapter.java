/*
 * Shows each global goal as a card in a RecyclerView list, and fills in its figures from workout
 * records read through a content provider. Binding a row draws up to five sport icons, the period
 * and the goal value. It then starts a background task that sums the workouts of the current week,
 * month or year. The holder starts a second task that sums each of the last twelve such periods
 * for the history chart. Both tasks build the same kind of selection on the workout header table
 * and hand their results back to the holder through weak references. Drag handles reorder the
 * shared goal list in place, and toggling a card's expanded state writes the goal back to the
 * goals table.
 */
package com.mivatec.fragments.reports.globalgoals;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import com.google.android.material.card.MaterialCardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GlobalGoalEditorActivity;
import com.mivatec.fragments.reports.globalgoals.helper.ItemTouchHelperAdapter;
import com.mivatec.fragments.reports.globalgoals.helper.ItemTouchHelperViewHolder;
import com.mivatec.fragments.reports.globalgoals.helper.OnStartDragListener;
import com.mivatec.global_utils.Swatch;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.widget.donutchartview.DonatChartView;
import com.mivatec.widget.globalgoalhistoryview.GlobalGoalHistoryView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Adapter over the goal list passed in, which it holds and reorders rather than copying. The drag
 * listener must be set before a drag handle is touched, because ACTION_DOWN calls it directly.
 */
@SuppressWarnings("WeakerAccess")
public class GlobalGoalListAdapter extends RecyclerView.Adapter<GlobalGoalListAdapter.GlobalGoalItemViewHolder>
        implements ItemTouchHelperAdapter {

    private static final String TAG = "GlobalGoalListAdapter";
    /**
     * Upper bound on sport icons per row; further sports show up only as a count such as "+2: " in
     * the description.
     */
    private static final int MAXICONS = 5;

    /**
     * One day in milliseconds, 86,400,000; used to turn period bounds into whole day counts.
     */
    private static final long DAY_IN_MS = 1000l * 60l * 60l * 24l;

    /**
     * Workout header table that both requestGoalResult overloads query.
     */
    private static final Uri URI = MatDbProvider.WORKOUTHEADER_DIR_URI;

    private Context mApplicationContext;
    private WorkoutFormater mWorkoutFormater;
    /**
     * Same list object given to the constructor or setter; rows read it by position, and
     * onItemMove swaps entries in it directly, so the caller's list sees the new order.
     */
    private List<GlobalGoal> mGlobalGoalList;

    private OnStartDragListener mDragStartListener;

    /**
     * Returns the same list object that drag moves have reordered, so a caller can read the order
     * the user left.
     */
    List<GlobalGoal> getGlobalGoalList() { return mGlobalGoalList; }

    /**
     * Replaces the backing list without notifying the RecyclerView; any notify call is left to the
     * caller.
     */
    void setGlobalGoalList(List<GlobalGoal> globalGoalList) { mGlobalGoalList = globalGoalList; }

    void setOnStartDragListener(OnStartDragListener listener) { mDragStartListener = listener; }

    /**
     * Keeps only the application context, which is used for icon views, resource strings and the
     * result task, and builds one formatter shared by all bindings.
     */
    GlobalGoalListAdapter(Context context, List<GlobalGoal> globalGoalList) {
        mApplicationContext = context.getApplicationContext();
        mWorkoutFormater = new WorkoutFormater(context.getApplicationContext());
        mGlobalGoalList = globalGoalList;
    }



    @NonNull
    @Override
    public GlobalGoalItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching; the RecyclerView adds the view itself.
        View mView = layoutInflater.inflate(R.layout.globalgoal_list_item, parent, false);

        return new GlobalGoalItemViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull GlobalGoalItemViewHolder holder, int position) {

        // A null list binds nothing, matching getItemCount, which reports zero for it.
        if (mGlobalGoalList == null) return;

        GlobalGoal globalGoal = mGlobalGoalList.get(position);
        // Comes first because setGlobalGoal applies the expanded state and the history label, and
        // starts the history query for this goal.
        holder.setGlobalGoal(globalGoal);

        // Holders are recycled, so icons left from a previous goal are removed before new ones are
        // added.
        holder.mSportsContainer.removeAllViews();
        int sportsCount = globalGoal.getSportNumber().length;
        int iconsCount = 0;
        for (int sportNo : globalGoal.getSportNumber()) {
            // Stops at MAXICONS icons: with seven sports, five icons are shown and iconsCount ends
            // at 5.
            if (iconsCount >= MAXICONS) break;

            int resId = Sports.getSportParameter(sportNo).drawable;
            ImageView imageView = new ImageView(mApplicationContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(resId);
            imageView.setColorFilter(ContextCompat.getColor(mApplicationContext, R.color.mivatec20_font_gray_light));
            holder.mSportsContainer.addView(imageView);
            iconsCount ++;
        }
        String moreSportString = ": ";
        // Seven sports and five icons give "+2: ". When all icons fit, the prefix is just ": ".
        // The prefix is joined with the measure name further down.
        if (iconsCount < sportsCount) { moreSportString = "+" + (sportsCount - iconsCount) + ": "; }


        holder.titleTextView.setText(globalGoal.getTitle());

        // Period codes 0, 1 and 2 are the current week, month and year; getStartEnd and
        // requestGoalResult switch on the same codes.
        switch (globalGoal.getPeriod()) {
            case 0: holder.periodTextView.setText(R.string.This_Week); break;
            case 1: holder.periodTextView.setText(R.string.This_Month); break;
            case 2: holder.periodTextView.setText(R.string.This_Year); break;
            default: holder.periodTextView.setText("---");
        }

        String mString = "";
        // Type selects both how the goal value is formatted and which measure name is shown. The
        // same codes choose the summed column in requestGoalResult and the formatting in
        // onPostExecute and format.
        switch (globalGoal.getType()) {
            case 0: {
                holder.goalTextView.setText(mWorkoutFormater.formatDistance(globalGoal.getValue(), true, 0));
                mString = mApplicationContext.getString(R.string.Distance);
            }   break;
            case 1: {
                holder.goalTextView.setText(mWorkoutFormater.formatDuration((long) globalGoal.getValue()));
                mString = mApplicationContext.getString(R.string.Duration);
            }   break;
            case 2: {
                holder.goalTextView.setText(mWorkoutFormater.formatEnergy(globalGoal.getValue(), true));
                mString = mApplicationContext.getString(R.string.Energy);
            }   break;
            case 3: {
                holder.goalTextView.setText(mWorkoutFormater.formatElevation(globalGoal.getValue(), true, true));
                mString = mApplicationContext.getString(R.string.Climb);
            }   break;
            case 4: {
                holder.goalTextView.setText(mWorkoutFormater.formatElevation(globalGoal.getValue(), true, true));
                mString = mApplicationContext.getString(R.string.Descent);
            }   break;
            case 5: {
                holder.goalTextView.setText("" + (int) globalGoal.getValue());
                mString = mApplicationContext.getString(R.string.Number);
            }   break;
            // An unknown type shows the raw value and leaves the measure name empty.
            default: {
                holder.goalTextView.setText("" + globalGoal.getValue());
            }
        }
        holder.descriptionTextView.setText(moreSportString + mString);

        // Pressing the handle starts a drag through the listener. Returning false leaves the event
        // unconsumed, and performClick on release reports the click as Android expects for views
        // with a touch listener.
        holder.dragdropImageView.setOnTouchListener((View v, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDragStartListener.onStartDrag(holder);
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
                default:
                    break;
            }
            return false;
        });

        // The achieved value and the pro-rated target load off the main thread and are written
        // into this holder when the task finishes.
        RequestGlobalGoalResultAsync resultAsync = new RequestGlobalGoalResultAsync(mApplicationContext, holder);
        resultAsync.execute(globalGoal);
    }

    @Override
    public int getItemCount() {
        return (mGlobalGoalList == null) ? 0 : mGlobalGoalList.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Reports the move as handled even with no list, so nothing is swapped or notified.
        if (mGlobalGoalList == null) return true;

        // Adjacent swaps shift the item one step at a time so the others keep their order. Moving
        // 1 to 3 in [A,B,C,D] gives [A,C,B,D], then [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mGlobalGoalList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mGlobalGoalList, i, i - 1);
            }
        }

        // Only the move is announced; the rows keep their bound content.
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /**
     * Dismissing does nothing here; the list and the rows stay unchanged.
     */
    @Override
    public void onItemDismiss(int position) {
    }



    /**
     * Returns the bounds {start, end} in milliseconds of the week, month or year that contains
     * now. Start is inclusive and end exclusive, as the query uses them; any other period returns
     * {0, 0}. The week begins on the calendar's locale-dependent first day of week. The day counts
     * are only logged.
     */
    private static long[] getStartEnd(long now, int period) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(now);

        long[] startEnd = new long[] {0l, 0l};
        int daysFromStart;

        switch (period) {
            case 0: {
                // Midnight is set before moving to the period start, so the start is the beginning
                // of that day: a Wednesday 15:30 becomes Monday 00:00 when weeks start on Monday.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                startEnd[0] = calendar.getTimeInMillis();
                // Adding one period to the start gives the exclusive end, so the first instant of
                // the next week belongs to the next window.
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                startEnd[1] = calendar.getTimeInMillis();

                int daysPeriod = (int) ((startEnd[1] - startEnd[0]) / DAY_IN_MS);
                // Counts the current day too: Wednesday in a Monday-based week is 2 full days in,
                // giving 3.
                daysFromStart = (int) ((now - startEnd[0]) / DAY_IN_MS) + 1;
                Log.v(TAG, "[ " + startEnd[0] + " " + now + " " + startEnd[1] + "] " + daysPeriod + " " + daysFromStart);
            }   break;
            case 1: {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                startEnd[0] = calendar.getTimeInMillis();
                // Computing the end with calendar arithmetic gives month lengths of 28 to 31 days
                // without a table.
                calendar.add(Calendar.MONTH, 1);
                startEnd[1] = calendar.getTimeInMillis();

                int daysPeriod = (int) ((startEnd[1] - startEnd[0]) / DAY_IN_MS);
                daysFromStart = (int) ((now - startEnd[0]) / DAY_IN_MS) + 1;
                Log.v(TAG, "[ " + startEnd[0] + " " + now + " " + startEnd[1] + "] " + daysPeriod + " " + daysFromStart);
            }   break;
            case 2: {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                startEnd[0] = calendar.getTimeInMillis();
                calendar.add(Calendar.YEAR, 1);
                startEnd[1] = calendar.getTimeInMillis();

                int daysPeriod = (int) ((startEnd[1] - startEnd[0]) / DAY_IN_MS);
                daysFromStart = (int) ((now - startEnd[0]) / DAY_IN_MS) + 1;
                Log.v(TAG, "[ " + startEnd[0] + " " + now + " " + startEnd[1] + "] " + daysPeriod + " " + daysFromStart);
            }   break;

        }

        return startEnd;
    }



    /**
     * Returns {achieved, pro-rated target, goal} for the period containing now. The target grows
     * linearly over the period, so a 100 km weekly goal on the third day gives 3 × 100 / 7 ≈ 42.9.
     * With a null context, the first two slots stay 0. The window is computed as in getStartEnd,
     * and the query part matches the other overload.
     */
    private static Double[] requestGoalResult(Context context, long now, double goal, int[] sports, int type, int period) {

        // RequestGlobalGoalResultAsync.onPostExecute reads the slots in this order: value, target,
        // goal.
        Double[] values = new Double[]{0d, 0d, goal};

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeInMillis(now);

            long startTime = 0l, finishTime = 0l;
            int daysPeriod;
            int daysFromStart;

            switch (period) {
                case 0: {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.clear(Calendar.MINUTE);
                    calendar.clear(Calendar.SECOND);
                    calendar.clear(Calendar.MILLISECOND);
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                    startTime = calendar.getTimeInMillis();
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                    finishTime = calendar.getTimeInMillis();

                    daysPeriod = (int) ((finishTime - startTime) / DAY_IN_MS);
                    daysFromStart = (int) ((now - startTime) / DAY_IN_MS) + 1;
                    Log.v(TAG, "[ " + startTime + " " + now + " " + finishTime + "] " + daysPeriod + " " + daysFromStart);
                    // The check keeps the division away from zero, so the target stays 0 if the
                    // window had no whole day.
                    if (daysPeriod > 0) {
                        values[1] = daysFromStart * goal / daysPeriod;
                    }

                }   break;
                case 1: {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.clear(Calendar.MINUTE);
                    calendar.clear(Calendar.SECOND);
                    calendar.clear(Calendar.MILLISECOND);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    startTime = calendar.getTimeInMillis();
                    calendar.add(Calendar.MONTH, 1);
                    finishTime = calendar.getTimeInMillis();

                    // The month length is rounded rather than truncated. A month holding a
                    // one-hour clock shift, 31 days minus an hour, therefore still counts as 31
                    // and not 30.
                    daysPeriod = (int) Math.round((finishTime - startTime) / (double) DAY_IN_MS);
                    daysFromStart = (int) ((now - startTime) / DAY_IN_MS) + 1;
                    Log.v(TAG, "[ " + startTime + " " + now + " " + finishTime + "] " + daysPeriod + " " + daysFromStart);

                    if (daysPeriod > 0) {
                        values[1] = daysFromStart * goal / daysPeriod;
                    }
                }   break;
                case 2: {
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.clear(Calendar.MINUTE);
                    calendar.clear(Calendar.SECOND);
                    calendar.clear(Calendar.MILLISECOND);
                    calendar.set(Calendar.DAY_OF_YEAR, 1);
                    startTime = calendar.getTimeInMillis();
                    calendar.add(Calendar.YEAR, 1);
                    finishTime = calendar.getTimeInMillis();

                    daysPeriod = (int) ((finishTime - startTime) / DAY_IN_MS);
                    daysFromStart = (int) ((now - startTime) / DAY_IN_MS) + 1;
                    Log.v(TAG, "[ " + startTime + " " + now + " " + finishTime + "] " + daysPeriod + " " + daysFromStart);

                    if (daysPeriod > 0) {
                        values[1] = daysFromStart * goal / daysPeriod;
                    }
                }   break;
            }

            int[] sports2BFiltered = sports;
            // Used when no sports are given: only rows whose sport is -1 match, instead of the
            // query having no sport condition at all.
            StringBuilder builder32 = new StringBuilder("AND sport = -1");

            if ((sports2BFiltered != null) && (sports2BFiltered.length != 0)) {

                String sportFilter = "";

                if (sports2BFiltered.length > 0) {
                    boolean isFirstFilter = true;
                    // Builds one OR group, so sports {1, 4} give " AND (sport = 1 OR sport = 4)".
                    // The parentheses keep the OR inside, so it does not bypass the time, status
                    // and deleted conditions.
                    for (int sportNo : sports2BFiltered) {
                        if (isFirstFilter) {
                            sportFilter = " AND (sport = " + sportNo;
                            isFirstFilter = false;
                        } else {
                            sportFilter = sportFilter + " OR sport = " + sportNo;
                        }
                    }
                    if (!sportFilter.isEmpty()) { sportFilter = sportFilter + ")"; }
                }

                builder32 = new StringBuilder(sportFilter);
            }

            String projection[] = new String[1];

            // Type picks the aggregate: the sum of the distance, duration, energy, climb or
            // descent column, or a row count for type 5.
            switch (type) {
                case 0: projection[0] = "SUM(distsegments)"; break;
                case 1: projection[0] = "SUM(segmentsduration)"; break;
                case 2: projection[0] = "SUM(energy)"; break;
                case 3: projection[0] = "SUM(toteleclimbing)"; break;
                case 4: projection[0] = "SUM(toteledescent)"; break;
                case 5: projection[0] = "COUNT(_id)"; break;
            }

            // Start is inclusive and finish exclusive, so a workout starting exactly on a period
            // boundary is counted once, in the later period. Only rows with status 1 that are not
            // deleted take part.
            StringBuilder builder = new StringBuilder();
            builder.append("starttime >= ?").append(" ");
            builder.append("AND starttime < ?").append(" ");
            builder.append(builder32.toString()).append(" ");
            builder.append("AND status = 1").append(" ");
            builder.append("AND deleted = 0");

            String selection = builder.toString();
            // The times are bound as query arguments, while the sport numbers are integers written
            // into the selection text.
            String[] selectionArgs = new String[]{Long.toString(startTime), Long.toString(finishTime)};


            Cursor cursor = resolver.query(URI, projection, selection, selectionArgs, null);

            if (cursor != null) {
                // An aggregate query yields a single row, and its only column becomes the achieved
                // value.
                cursor.moveToFirst();

                values[0] = cursor.getDouble(0);
                cursor.close();
            }
        }

        return values;
    }

    /**
     * Same query as the period overload, but over given bounds and with no target computed, so the
     * second slot stays 0. The history task reads only the first slot.
     */
    private static Double[] requestGoalResult(Context context, long startTime, long finishTime, double goal, int[] sports, int type) {

        Double[] values = new Double[]{0d, 0d, goal};

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();

            int[] sports2BFiltered = sports;
            StringBuilder builder32 = new StringBuilder("AND sport = -1");

            if ((sports2BFiltered != null) && (sports2BFiltered.length != 0)) {

                String sportFilter = "";

                if (sports2BFiltered.length > 0) {
                    boolean isFirstFilter = true;
                    for (int sportNo : sports2BFiltered) {
                        if (isFirstFilter) {
                            sportFilter = " AND (sport = " + sportNo;
                            isFirstFilter = false;
                        } else {
                            sportFilter = sportFilter + " OR sport = " + sportNo;
                        }
                    }
                    if (!sportFilter.isEmpty()) { sportFilter = sportFilter + ")"; }
                }

                builder32 = new StringBuilder(sportFilter);
            }

            String projection[] = new String[1];

            switch (type) {
                case 0: projection[0] = "SUM(distsegments)"; break;
                case 1: projection[0] = "SUM(segmentsduration)"; break;
                case 2: projection[0] = "SUM(energy)"; break;
                case 3: projection[0] = "SUM(toteleclimbing)"; break;
                case 4: projection[0] = "SUM(toteledescent)"; break;
                case 5: projection[0] = "COUNT(_id)"; break;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("starttime >= ?").append(" ");
            builder.append("AND starttime < ?").append(" ");
            builder.append(builder32.toString()).append(" ");
            builder.append("AND status = 1").append(" ");
            builder.append("AND deleted = 0");

            String selection = builder.toString();
            String[] selectionArgs = new String[]{Long.toString(startTime), Long.toString(finishTime)};


            Cursor cursor = resolver.query(URI, projection, selection, selectionArgs, null);

            if (cursor != null) {
                cursor.moveToFirst();

                values[0] = cursor.getDouble(0);
                cursor.close();
            }
        }

        return values;
    }



    /**
     * Loads the current period's result for one holder. It holds weak references so that it does
     * not keep the holder or context alive, and it skips the update if either is gone.
     */
    private static class RequestGlobalGoalResultAsync extends AsyncTask<GlobalGoal, GlobalGoal, Double[]> {

        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<Context> mContextReference;
        private WeakReference<GlobalGoalItemViewHolder> mGlobalGoalItemViewHolderReference;

        RequestGlobalGoalResultAsync(Context context, GlobalGoalItemViewHolder holder) {
            mContextReference = new WeakReference<>(context);
            mGlobalGoalItemViewHolderReference = new WeakReference<>(holder);
        }

        @Override
        protected Double[] doInBackground(GlobalGoal... globalgoals) {

            Context context = mContextReference.get();
            GlobalGoal globalGoal = globalgoals[0];

            // A goal without a stored id (negative) shows zero progress against its own goal
            // value.
            Double[] values = new Double[]{0d, 0d, globalGoal.getValue()};

            if ((context != null) && (globalGoal.getId() >= 0)) {

                Calendar calendar = GregorianCalendar.getInstance();
                // The current time decides which week, month or year is evaluated.
                long now = calendar.getTimeInMillis();

                double goal = globalGoal.getValue();

                values = requestGoalResult(context, now, goal, globalGoal.getSportNumber(), globalGoal.getType(), globalGoal.getPeriod());
            }

            return values;
        }

        @Override
        protected void onPostExecute(@NonNull Double[] aDouble) {

            GlobalGoalItemViewHolder holder = mGlobalGoalItemViewHolderReference.get();
            Context context = mContextReference.get();

            if ((holder != null) && (context != null)) {

                WorkoutFormater workoutFormater = new WorkoutFormater(context);
                // Remaining is the goal minus the achieved value, clamped at zero once the goal is
                // passed: 120 done against a goal of 100 shows 0, not -20.
                Double remaining  = aDouble[2] - aDouble[0];
                if (remaining < 0) remaining = 0d;

                // The donut gets all three numbers and is then redrawn.
                holder.donatChartView.setValue(aDouble[0]);
                holder.donatChartView.setTarget(aDouble[1]);
                holder.donatChartView.setGoal(aDouble[2]);
                holder.donatChartView.invalidate();

                // The type decides the formatting, as in onBindViewHolder; durations are converted
                // to long and counts to int.
                switch (holder.mGloabalGoal.getType()) {
                    case 0: {

                        holder.valueTextView.setText(workoutFormater.formatDistance(aDouble[0], true, 0));
                        holder.remainingTextView.setText(workoutFormater.formatDistance(remaining, true, 0));
                    }   break;
                    case 1: {
                        holder.valueTextView.setText(workoutFormater.formatDuration(aDouble[0].longValue()));
                        holder.remainingTextView.setText(workoutFormater.formatDuration(remaining.longValue()));
                    }   break;
                    case 2: {

                        holder.valueTextView.setText(workoutFormater.formatEnergy(aDouble[0], true));
                        holder.remainingTextView.setText(workoutFormater.formatEnergy(remaining, true));
                    }   break;
                    case 3: {
                        holder.valueTextView.setText(workoutFormater.formatElevation(aDouble[0], true, true));
                        holder.remainingTextView.setText(workoutFormater.formatElevation(remaining, true, true));
                    }   break;
                    case 4: {
                        holder.valueTextView.setText(workoutFormater.formatElevation(aDouble[0], true, true));
                        holder.remainingTextView.setText(workoutFormater.formatElevation(remaining, true, true));
                    }   break;
                    case 5: {
                        String string1 = "" + aDouble[0].intValue();
                        String string2 = "" + remaining.intValue();

                        holder.valueTextView.setText(string1);
                        holder.remainingTextView.setText(string2);
                    }   break;
                    default: {

                        String string1 = "" + aDouble[0].intValue();
                        //noinspection UnnecessaryLocalVariable
                        String string2 = "" + remaining.intValue();

                        holder.goalTextView.setText(string1);
                        holder.remainingTextView.setText(string2);

                    }
                }

            }
        }
    }



    /**
     * Fetches the achieved values of the last twelve periods of the goal's kind and hands them to
     * the history chart. It is started from setGlobalGoal, so each bind queries twelve windows.
     */
    private static class RequestGlobalGoalHistoryAsync extends AsyncTask<GlobalGoal, GlobalGoal, Double[]> {

        private WeakReference<Context> mContextReference;
        private WeakReference<GlobalGoalItemViewHolder> mGlobalGoalItemViewHolderReference;

        RequestGlobalGoalHistoryAsync(Context context, GlobalGoalItemViewHolder holder) {
            mContextReference = new WeakReference<>(context);
            mGlobalGoalItemViewHolderReference = new WeakReference<>(holder);
        }

        @Override
        protected Double[] doInBackground(GlobalGoal... globalgoals) {

            Context context = mContextReference.get();
            GlobalGoal globalGoal = globalgoals[0];

            // Twelve slots. With no context, or for a goal without an id, they stay null and
            // onPostExecute turns them into 0.
            int valueCount = 12;

            Double[] values = new Double[valueCount];

            if (context != null) {

                WorkoutFormater workoutFormater = new WorkoutFormater(context);

                if (globalGoal.getId() >= 0) {

                    Log.e(TAG, globalGoal.getTitle());

                    Calendar calendar = GregorianCalendar.getInstance();
                    // The time comes from Swatch, so the history follows the clock that class
                    // supplies.
                    long now = Swatch.getInstance().currentTimeMillis();

                    long[] startEnd;

                    // one value per period, oldest first, the current period last
                    for (int i=0; i<valueCount; i++) {

                        calendar.setTimeInMillis(now);

                        // The offset i - 11 runs from -11 for slot 0 to 0 for slot 11: i = 0 moves
                        // back eleven periods, and i = 11 stays in the current one.
                        switch (globalGoal.getPeriod()) {
                            case 0: { // week
                                calendar.add(Calendar.WEEK_OF_YEAR, (i - valueCount + 1));

                            }   break;
                            case 1: { // month
                                calendar.add(Calendar.MONTH, (i - valueCount + 1));

                            }   break;
                            case 2: { // year
                                calendar.add(Calendar.YEAR, (i - valueCount + 1));

                            }   break;

                        }

                        // The shifted instant is snapped to the bounds of its period, so the day
                        // within it does not matter: any instant in March yields March 1 to April
                        // 1.
                        startEnd = getStartEnd(calendar.getTimeInMillis(), globalGoal.getPeriod());

                        Log.v(TAG,  workoutFormater.formatDateTime(startEnd[0], 3, 3) + ", " + workoutFormater.formatDateTime(startEnd[1], 3, 3));

                        // Only the achieved sum is kept; this overload leaves the target slot at
                        // 0.
                        values[i] = requestGoalResult(context, startEnd[0], startEnd[1], globalGoal.getValue(), globalGoal.getSportNumber(), globalGoal.getType())[0];
                    }
                }
            }

            return values;
        }

        @Override
        protected void onPostExecute(@NonNull Double[] aDouble) {

            GlobalGoalItemViewHolder holder = mGlobalGoalItemViewHolderReference.get();
            Context context = mContextReference.get();

            if ((holder != null) && (context != null)) {

                // Null entries become 0, so the chart receives a full array of primitives.
                double[] values = new double[aDouble.length];

                for (int i=0; i<aDouble.length; i++) {
                    values[i] = (aDouble[i] != null) ? aDouble[i] : 0d;
                }

                holder.mGlobalGoalHistoryView.setValues(values);
                holder.mGlobalGoalHistoryView.invalidate();
            }
        }
    }



    /**
     * Writes a goal to the goals table. A negative id inserts a new row; any other id updates the
     * row with that _id. It is started when a card is enlarged or collapsed.
     */
    private static class SaveGlobalGoalAsync extends AsyncTask<GlobalGoal, Boolean, Boolean> {

        private static final String SELECTION = "_id=?";

        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<Context> mContextReference;

        SaveGlobalGoalAsync(Context context) {
            mContextReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(GlobalGoal... globalgoals) {

            Context context = mContextReference.get();

            // Both branches write position 0.
            Integer positionNumber = 0;

            GlobalGoal globalGoal = globalgoals[0];

            if (context != null && globalGoal != null) {

                ContentResolver resolver = context.getContentResolver();

                if (globalGoal.getId() < 0) {

                    ContentValues values = new ContentValues();
                    values.put("position", positionNumber);
                    values.put("json", globalGoal.getJson().toString());
                    // The version is the current Swatch time in milliseconds at the moment of
                    // saving.
                    values.put("version", Swatch.getInstance().currentTimeMillis());
                    values.put("type", 0);
                    values.put("deleted", 0);

                    resolver.insert(MatDbProvider.GLOBALGOALS_ITEM_URI, values);

                } else {
                    String[] selectionArgs = new String[]{globalGoal.getId() + ""};

                    ContentValues values = new ContentValues();
                    values.put("position", positionNumber);
                    values.put("json", globalGoal.getJson().toString());
                    values.put("version", Swatch.getInstance().currentTimeMillis());
                    values.put("type", 0);
                    values.put("deleted", 0);

                    resolver.update(MatDbProvider.GLOBALGOALS_ITEM_URI, values, SELECTION, selectionArgs);
                }
            }

            return false;
        }
    }






    /**
     * Holds the views of one card and the goal bound to it. It handles edit and expand clicks and
     * the highlight while dragged, and it formats the history chart's max label according to the
     * goal type.
     */
    public static class GlobalGoalItemViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder, View.OnClickListener, GlobalGoalHistoryView.MaxLabelFormatter {

        /**
         * Goal last passed to setGlobalGoal; click handling and label formatting read its type, id
         * and state.
         */
        GlobalGoal mGloabalGoal;
        /**
         * Local copy of the goal's expanded flag, flipped by the enlarge button and written back
         * to the goal.
         */
        boolean isEnlarged;

        final View mGlobalGoalExpandable;
        final MaterialCardView mMaterialCardView;
        final TextView titleTextView;
        final ImageView editImageView;
        final ImageView enlargeImageView;
        final ImageView dragdropImageView;
        final TextView periodTextView;
        final TextView descriptionTextView;

        final TextView valueTextView;
        final TextView remainingTextView;
        final TextView goalTextView;

        final DonatChartView donatChartView;
        final LinearLayout mSportsContainer;
        final GlobalGoalHistoryView mGlobalGoalHistoryView;

        final View mSeparator;

        GlobalGoalItemViewHolder(View view) {
            super(view);

            mGlobalGoalExpandable = view.findViewById(R.id.globalgoal_item_expandable);
            mMaterialCardView = view.findViewById(R.id.globalgoal_item_card_view);

            titleTextView = view.findViewById(R.id.globalgoal_item_title_textView);
            editImageView = view.findViewById(R.id.globalgoal_item_edit_imageView);
            editImageView.setOnClickListener(this);

            enlargeImageView = view.findViewById(R.id.globalgoal_item_enlarge_imageView);
            enlargeImageView.setOnClickListener(this);

            dragdropImageView = view.findViewById(R.id.globalgoal_item_dragdrop_imageView);
            periodTextView = view.findViewById(R.id.globalgoal_item_period_textView);
            descriptionTextView = view.findViewById(R.id.globalgoal_item_description_textView);

            valueTextView = view.findViewById(R.id.globalgoal_item_value_value_textView);
            remainingTextView = view.findViewById(R.id.globalgoal_item_value_remaining_textView);
            goalTextView = view.findViewById(R.id.globalgoal_item_value_goal_textView);

            donatChartView = view.findViewById(R.id.globalgoal_donatChartView);

            mSportsContainer = view.findViewById(R.id.globalgoal_item_sportscontainer);

            mGlobalGoalHistoryView = view.findViewById(R.id.globalgoal_item_historyview);
            // The holder itself supplies the chart's max-label text, through format below.
            mGlobalGoalHistoryView.setMaxLabelFormatter(this);

            mSeparator = view.findViewById(R.id.globalgoal_item_separator);
        }

        /**
         * Applies the goal's stored expanded state, rotating the arrow to 180° when open and back
         * to 0° when closed over 300 ms. It then sets the chart goal and axis label and starts the
         * twelve-period history query. This runs on every bind.
         */
        void setGlobalGoal(GlobalGoal goal) {
            mGloabalGoal = goal;

            isEnlarged = mGloabalGoal.getIsEnlarged();

            if (isEnlarged) {
                mGlobalGoalExpandable.setVisibility(View.VISIBLE);

                ObjectAnimator animator = ObjectAnimator.ofFloat(enlargeImageView, "rotation", 0f, 180f);
                animator.setDuration(300);
                animator.start();

            } else {
                mGlobalGoalExpandable.setVisibility(View.GONE);

                ObjectAnimator animator = ObjectAnimator.ofFloat(enlargeImageView, "rotation", 180f, 0f);
                animator.setDuration(300);
                animator.start();
            }

            mGlobalGoalHistoryView.setGoal(goal.getValue());

            Context goalHistoryView = mGlobalGoalHistoryView.getContext();

            // Period 0, 1 or 2 picks a twelve-weeks, twelve-months or twelve-years label; any
            // other period sets no label.
            switch (goal.getPeriod()) {
                case 0: mGlobalGoalHistoryView.setXAxisLabel(goalHistoryView.getString(R.string.Last_12_weeks)); break;
                case 1: mGlobalGoalHistoryView.setXAxisLabel(goalHistoryView.getString(R.string.Last_12_months)); break;
                case 2: mGlobalGoalHistoryView.setXAxisLabel(goalHistoryView.getString(R.string.Last_12_years)); break;
            }



            // Uses the chart's own context rather than the adapter's application context.
            RequestGlobalGoalHistoryAsync resultAsync = new RequestGlobalGoalHistoryAsync(mGlobalGoalHistoryView.getContext(), this);
            resultAsync.execute(mGloabalGoal);
        }

        /**
         * Grey while the card is dragged; onItemClear resets it to transparent (0).
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }

        @Override
        public void onClick(View v) {
            // Both image views share this holder as their click listener and are told apart by id.
            switch (v.getId()) {
                case R.id.globalgoal_item_edit_imageView: {

                    Context context = v.getContext();
                    Intent intent = new Intent(context, GlobalGoalEditorActivity.class);
                    // The editor receives the goal as JSON, along with its version and id as
                    // extras.
                    intent.putExtra("GlobalGoalJson", mGloabalGoal.getJson().toString());
                    intent.putExtra("GlobalGoalVersion", mGloabalGoal.getVersion());
                    intent.putExtra("GlobalGoalId", mGloabalGoal.getId());

                    context.startActivity(intent);
                }   break;
                case R.id.globalgoal_item_enlarge_imageView: {

                    // The toggled state is stored on the goal object as well, so a later rebind of
                    // the same goal shows it the same way, and the save below writes the goal's
                    // JSON.
                    isEnlarged = !isEnlarged;

                    mGloabalGoal.setIsEnlarged(isEnlarged);

                    if (isEnlarged) {
                        mGlobalGoalExpandable.setVisibility(View.VISIBLE);

                        ObjectAnimator animator = ObjectAnimator.ofFloat(enlargeImageView, "rotation", 0f, 180f);
                        animator.setDuration(300);
                        animator.start();

                    } else {
                        mGlobalGoalExpandable.setVisibility(View.GONE);

                        ObjectAnimator animator = ObjectAnimator.ofFloat(enlargeImageView, "rotation", 180f, 0f);
                        animator.setDuration(300);
                        animator.start();
                    }

                    SaveGlobalGoalAsync saveGlobalGoalAsync = new SaveGlobalGoalAsync(v.getContext());
                    saveGlobalGoalAsync.execute(mGloabalGoal);

                }   break;
            }
        }

        /**
         * Label text for the history chart's max value, formatted by the bound goal's type.
         * Durations show whole hours, so 9,000,000 ms becomes 2 plus the hour unit, because the
         * division truncates.
         */
        public String format(GlobalGoalHistoryView view, double value) {

            Context context = view.getContext();
            WorkoutFormater workoutFormater = new WorkoutFormater(context);

            String string = "";

            switch (mGloabalGoal.getType()) {
                case 0: {
                    string = (workoutFormater.formatDistance(value, true, 0));
                }   break;
                case 1: {
                    string = ((int) ((long) value / (1000l * 60l * 60l)) + context.getString(R.string.h));
                }   break;
                case 2: {
                    string = (workoutFormater.formatEnergy(value, true));
                }   break;
                case 3: {
                    string = (workoutFormater.formatElevation(value, true, true));
                }   break;
                case 4: {
                    string = (workoutFormater.formatElevation(value, true, true));
                }   break;
                case 5: {
                    string = "" + (int) value;
                }   break;
                default: {
                    string = "" + (int) value;
                }
            }

            return string;
        }
    }
}
