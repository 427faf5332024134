/*
 * Fills in one WorkoutSummary from the workouts table on a background thread and delivers it to a
 * listener. load creates a summary with only its id set and passes it to LoadTask. LoadTask
 * queries WORKOUTS_URI for that _id and lets MatDbProviderUtils.readWorkout fill the same object
 * from the cursor. The task returns the instance it was given in every case, so a missing row, a
 * negative id or a cleared loader delivers a summary with just the id set.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;
import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class WorkoutLoader {
    public Context context;

    public Listener listener;

    public interface Listener {
        void onLoaded(WorkoutSummary workoutSummary);
    }

    public static final class LoadTask extends AsyncTask {
        public final WeakReference<WorkoutLoader> owner;

        public LoadTask(WorkoutLoader workoutLoader) {
            owner = new WeakReference<>(workoutLoader);
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            WorkoutSummary[] summaries = (WorkoutSummary[]) objArr;
            WorkoutLoader workoutLoader = owner.get();
            if (!(workoutLoader == null || workoutLoader.context == null)) {
                ContentResolver contentResolver = workoutLoader.context.getContentResolver();
                WorkoutSummary workoutSummary = summaries[0];
                if (workoutSummary != null) {
                    long workoutId = workoutSummary.id;
                    if (workoutId >= 0) {
                        Cursor cursor = null;
                        try {
                            cursor = contentResolver.query(MatDbProvider.WORKOUTS_URI, null, "_id=?", new String[]{Long.toString(workoutId)}, "_id");
                            // Only the first row of the result is read.
                            if (cursor != null && cursor.moveToNext()) {
                                MatDbProviderUtils.readWorkout(workoutSummary, cursor);
                            }
                        } finally {
                            // Runs in finally, so the cursor is closed even when readWorkout
                            // throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            return summaries[0];
        }

        @Override
        public final void onPostExecute(Object obj) {
            WorkoutSummary workoutSummary = (WorkoutSummary) obj;
            super.onPostExecute(workoutSummary);
            WorkoutLoader workoutLoader = owner.get();
            if (workoutLoader != null && workoutLoader.listener != null) {
                // onPostExecute runs on the UI thread, so the listener can touch views directly.
                workoutLoader.listener.onLoaded(workoutSummary);
            }
        }
    }

    public final void load(long workoutId, Context context) {
        this.context = context;
        WorkoutSummary workoutSummary = new WorkoutSummary();
        workoutSummary.id = workoutId;
        // Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
        // default executor.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new WorkoutSummary[]{workoutSummary});
    }
}
