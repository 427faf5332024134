/*
 * Loads one goal by id on a background thread and hands it to a registered callback on the main
 * thread. load stores the context and starts LoadWorkoutTask, which reads the goal through
 * MatDbProviderUtils.getGoal.
 */
package com.mivatec.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProviderUtils;
import com.mivatec.goals.Goal;

import java.lang.ref.WeakReference;

public class LoadGoalWithContentProvider {
    private Context mContext;

    private ICallback mCallbackHandler = null;
    public interface ICallback{
        void onFinshedLoadGoal(Goal goal);
    }

    /**
     * The context is saved before the task starts because the background step reads it back
     * through getContext.
     */
    public void load(final long id, final Context context) {
        mContext = context;
        new LoadWorkoutTask(this).execute(id);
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
     * Holds the loader only weakly; if the loader has been collected, no lookup runs and no
     * callback fires.
     */
    private static class LoadWorkoutTask extends AsyncTask <Long, Integer, Goal> {

        WeakReference<LoadGoalWithContentProvider> mLoadGoalWithContentProviderRefernce = null;

        LoadWorkoutTask(final LoadGoalWithContentProvider loadGoalWithContentProvider) {
            mLoadGoalWithContentProviderRefernce = new WeakReference<LoadGoalWithContentProvider>(loadGoalWithContentProvider);
        }

        @Override
        protected Goal doInBackground(final Long... params) {
            // Stays null when the context is missing, and the callback then receives null.
            Goal goal = null;
            LoadGoalWithContentProvider loadGoalWithContentProvider = mLoadGoalWithContentProviderRefernce.get();
            if (loadGoalWithContentProvider != null) {
                Context context = loadGoalWithContentProvider.getContext();
                if (context != null) {
                    MatDbProviderUtils dbUtils = new MatDbProviderUtils(context);
                        goal = dbUtils.getGoal(params[0]);
                }
            }

            return goal;
        }


        /**
         * Runs on the main thread; the callback is read here, so a callback set at any time before
         * the load finishes is used.
         */
        @Override
        protected void onPostExecute(final Goal goal) {

            super.onPostExecute(goal);
            LoadGoalWithContentProvider loadGoalWithContentProvider = mLoadGoalWithContentProviderRefernce.get();
            if (loadGoalWithContentProvider != null) {
                LoadGoalWithContentProvider.ICallback callback = loadGoalWithContentProvider.getCallback();
                if (callback != null) {
                    callback.onFinshedLoadGoal(goal);
                }
            }
        }

    }
}
