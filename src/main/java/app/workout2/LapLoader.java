/*
 * Rebuilds a workout's lap list off the main thread. loadLaps cancels any earlier run and starts a
 * LoadTask, which queries the workout's track points in _id order, feeds each point to a
 * WorkoutSplitter and collects every lap it reports through onLap. Back on the main thread, the
 * collected list is installed in the callback, which must be a WorkoutDetailFragment, and in its
 * LapAdapter. The task holds the loader only weakly, so when the loader is gone the run returns
 * early or skips delivery.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.workout.LapAdapter;
import app.workout.WorkoutDetailFragment;
import app.workout.model.Lap;
import app.workout.model.WorkoutMarker;
import app.workout.model.WorkoutSplitter;
import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class LapLoader {
    /**
     * The task casts this to WorkoutDetailFragment, so any other implementation fails with
     * ClassCastException in onPreExecute or onPostExecute.
     */
    public Callback callback;
    public Context context;
    public AsyncTask task;

    public interface Callback {
    }

    /** Splits the workout's track points into laps on a background thread. */
    public final void loadLaps(long workoutId, Context context, int unit, int jitterThreshold) {
        this.context = context;
        // Cancelling first keeps an older, slower run from delivering its laps after a newer one
        // has started.
        finish();
        LoadTask loadTask = new LoadTask(this, unit, jitterThreshold);
        task = loadTask;
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{Long.valueOf(workoutId)});
    }

    /** Cancels a running split; the laps found so far are kept. */
    public final void finish() {
        if (task != null && !task.isCancelled()) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
            // run hands nothing to the fragment, and the point loop stops at its next isCancelled
            // check.
            task.cancel(true);
        }
    }

    public static final class LoadTask extends AsyncTask implements WorkoutSplitter.SplitListener {
        public final WorkoutSplitter calculator;
        /**
         * 300 is only the starting capacity; the list grows as onLap adds laps.
         */
        public final ArrayList<Lap> results = new ArrayList<>(300);
        public final WeakReference<LapLoader> loaderRef;

        public LoadTask(LapLoader lapLoader, int unit, int jitterThreshold) {
            WeakReference<LapLoader> weakReference = new WeakReference<>(lapLoader);
            this.loaderRef = weakReference;
            WorkoutSplitter workoutSplitter = new WorkoutSplitter(0);
            this.calculator = workoutSplitter;
            workoutSplitter.listener = this;
            workoutSplitter.setUnit(unit);
            workoutSplitter.jitterThreshold = jitterThreshold;
        }

        @Override
        public final Object doInBackground(Object[] params) {
            Long[] workoutIds = (Long[]) params;
            long workoutId = workoutIds[0].longValue();
            // FALSE means no query was made because the loader or its context is gone; a negative
            // workout id instead returns TRUE with no laps.
            LapLoader lapLoader = this.loaderRef.get();
            if (lapLoader == null) {
                return Boolean.FALSE;
            }
            Context context = lapLoader.context;
            if (context == null) {
                return Boolean.FALSE;
            }
            ContentResolver contentResolver = context.getContentResolver();
            this.calculator.reset();
            Cursor cursor = null;
            try {
                if (workoutId >= 0L) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("_id");
                    // The projection is null, so the column indexes read below follow the
                    // provider's own column order.
                    cursor = contentResolver.query(MatDbProvider.TRACKPOINTS_URI, null, "workoutid=?",
                            new String[]{Long.toString(workoutId)}, sb.toString());
                }
                if (cursor != null) {
                    int count = cursor.getCount();
                    cursor.moveToFirst();
                    int index = 0;
                    while (!cursor.isAfterLast()) {
                        if (isCancelled()) {
                            break;
                        }
                        // coordinates are stored as integers in millionths of a degree
                        double latitude = cursor.getInt(2) / 1000000.0d;
                        double longitude = cursor.getInt(3) / 1000000.0d;
                        double altitude = cursor.getDouble(4);
                        double distance = cursor.getDouble(9);
                        double speed = cursor.getDouble(7);
                        long time = cursor.getLong(6);
                        int status = cursor.getInt(8);
                        long pointId = cursor.getLong(1);
                        boolean last;
                        // Only the row at position count - 1 is flagged as last; if the loop
                        // breaks on cancel, no point is passed with last set.
                        if (index != count - 1) {
                            last = false;
                        } else {
                            last = true;
                        }
                        this.calculator.update(latitude, longitude, altitude, distance, speed, time, status, pointId, last);
                        cursor.moveToNext();
                        index++;
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when the splitter throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return Boolean.TRUE;
        }

        @Override
        public final void onLap(Lap lap) {
            this.results.add(lap);
        }

        @Override
        public final void onMarker(WorkoutMarker workoutMarker) {
        }

        @Override
        public final void onPostExecute(Object result) {
            super.onPostExecute((Boolean) result);
            LapLoader lapLoader = this.loaderRef.get();
            if (lapLoader != null) {
                Callback callback = lapLoader.callback;
                if (callback != null) {
                    ArrayList<Lap> arrayList = this.results;
                    WorkoutDetailFragment workoutDetailFragment = (WorkoutDetailFragment) callback;
                    // A fragment that is not resumed gets nothing, and this run's laps are
                    // dropped.
                    if (workoutDetailFragment.isResumed()) {
                        // The fragment and the adapter share this same list object, so the next
                        // run's onPreExecute, which clears the fragment's list, also empties the
                        // adapter's items until new results arrive.
                        workoutDetailFragment.laps = arrayList;
                        LapAdapter lapAdapter = workoutDetailFragment.adapter;
                        lapAdapter.items = arrayList;
                        if (arrayList != null) {
                            lapAdapter.buildRows(arrayList, lapAdapter.unit, lapAdapter.mode);
                        }
                        lapAdapter.refresh();
                        lapAdapter.notifyDataSetChanged();
                        workoutDetailFragment.adapter.notifyDataSetChanged();
                    }
                }
            }
            // Detaching the listener drops the splitter's reference to this task once results are
            // delivered.
            this.calculator.listener = null;
        }

        @Override
        public final void onPreExecute() {
            LapLoader lapLoader = this.loaderRef.get();
            if (lapLoader != null) {
                Callback callback = lapLoader.callback;
                if (callback == null) {
                    return;
                }
                // Runs on the main thread before doInBackground and clears the old list in place
                // rather than replacing it.
                ArrayList<Lap> laps = ((WorkoutDetailFragment) callback).laps;
                if (laps != null) {
                    laps.clear();
                }
            }
        }
    }
}
