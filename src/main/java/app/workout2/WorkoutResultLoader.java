/*
 * Loads a full WorkoutSummary by id through MatDbProviderUtils.loadWorkoutById on a background
 * thread and reports it to a listener. load stores the context and starts LoadTask on the thread
 * pool. The task reaches the loader through a weak reference and returns null when the loader is
 * gone or has no context. onResult receives the result on the UI thread, and onProgressUpdate
 * forwards the first progress value to onProgress2.
 */
package app.workout2;

import android.content.Context;
import android.os.AsyncTask;

import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import java.lang.ref.WeakReference;

public final class WorkoutResultLoader {
    public Context context;

    public Listener listener;

    public interface Listener {
        void onProgress2(int i);

        void onResult(WorkoutSummary workoutSummary);
    }

    public static final class LoadTask extends AsyncTask {
        public final WeakReference<WorkoutResultLoader> owner;

        public LoadTask(WorkoutResultLoader workoutResultLoader) {
            owner = new WeakReference<>(workoutResultLoader);
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            Long[] ids = (Long[]) objArr;
            WorkoutResultLoader workoutResultLoader = owner.get();
            if (workoutResultLoader == null || workoutResultLoader.context == null) {
                // This null reaches onResult unchanged when the loader still exists, so listeners
                // must handle a null summary.
                return null;
            }
            return new MatDbProviderUtils(workoutResultLoader.context).loadWorkoutById(ids[0]);
        }

        @Override
        public final void onPostExecute(Object obj) {
            WorkoutSummary workoutSummary = (WorkoutSummary) obj;
            super.onPostExecute(workoutSummary);
            WorkoutResultLoader workoutResultLoader = owner.get();
            if (workoutResultLoader != null && workoutResultLoader.listener != null) {
                workoutResultLoader.listener.onResult(workoutSummary);
            }
        }

        @Override
        public final void onProgressUpdate(Object[] objArr) {
            Integer[] progress = (Integer[]) objArr;
            super.onProgressUpdate(progress);
            WorkoutResultLoader workoutResultLoader = owner.get();
            if (workoutResultLoader != null && workoutResultLoader.listener != null) {
                workoutResultLoader.listener.onProgress2(progress[0].intValue());
            }
        }
    }

    public final void load(long workoutId, Context context, int i) {
        this.context = context;
        // The id is boxed into a one-element Long array, which doInBackground casts back and reads
        // at index 0.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{Long.valueOf(workoutId)});
    }
}
