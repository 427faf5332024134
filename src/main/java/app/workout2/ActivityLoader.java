/*
 * Loads one Goal by database row id on a background thread and hands it to a Listener on the main
 * thread. LoadActivityTask holds its ActivityLoader only through a weak reference. In
 * doInBackground it reads the loader's context and calls MatDbProviderUtils.loadGoal with the
 * first id passed to execute. In onPostExecute it passes the result to the loader's listener, so
 * context and listener must be set before the task runs.
 */
package app.workout2;

import android.content.Context;
import android.os.AsyncTask;

import app.workout.model.MatDbProviderUtils;
import app.workout3.Goal;

import java.lang.ref.WeakReference;

public final class ActivityLoader {
    public Listener listener;
    public Context context;

    public interface Listener {
        void onActivityLoaded(Goal activity);
    }

    public static final class LoadActivityTask extends AsyncTask<Long, Void, Goal> {
        public final WeakReference<ActivityLoader> owner;

        public LoadActivityTask(ActivityLoader taskFragment) {
            this.owner = new WeakReference<ActivityLoader>(taskFragment);
        }

        @Override
        public final Goal doInBackground(Long... params) {
            Goal goal = null;
            // If the owner is still alive but its context is null, the result is null, and the
            // listener still receives that null.
            final ActivityLoader activityLoader = this.owner.get();
            if (activityLoader != null) {
                final Context context = activityLoader.context;
                if (context != null) {
                    MatDbProviderUtils utils = new MatDbProviderUtils(context);
                    long rowId = params[0];
                    goal = utils.loadGoal(rowId);
                }
            }
            return goal;
        }

        @Override
        public final void onPostExecute(Goal activity) {
            super.onPostExecute(activity);
            final ActivityLoader activityLoader = owner.get();
            if (activityLoader != null) {
                if (activityLoader.listener != null) {
                    activityLoader.listener.onActivityLoaded(activity);
                }
            }
        }
    }
}
