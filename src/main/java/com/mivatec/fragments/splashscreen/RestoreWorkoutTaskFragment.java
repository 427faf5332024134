/*
 * Restores unfinished workouts in the background when first created, reporting the count to the
 * host activity. The task runs on the shared RestoreWorkoutExecutor; it selects every workout
 * header whose status is not 1, builds a track thumbnail for it and writes status 1 and the
 * thumbnail back. The fragment is retained, so the task outlives activity recreation; callbacks
 * are dropped on detach, and a host that attaches after completion can read the stored count
 * instead.
 */
package com.mivatec.fragments.splashscreen;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbThumbFactory;
import com.mivatec.utils.RestoreWorkoutExecutor;

public class RestoreWorkoutTaskFragment extends Fragment {

	private static final String TAG = RestoreWorkoutTaskFragment.class.getCanonicalName();

	public interface TaskCallbacks {
		void onCancelled();
		void onPostExecute(int restoredWorkouts);
	}

	private TaskCallbacks mCallbacks;
	private Context mApplicationContext;
	/**
	 * Null until the task finishes, then the number of rows updated.
	 */
	private Integer mRestoredWorkouts = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TaskCallbacks, otherwise this cast throws.
		mCallbacks = (TaskCallbacks) activity;
		mApplicationContext = activity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate is not run again for a retained instance, so the task starts only once.
		setRetainInstance(true);

		new DummyTask().executeOnExecutor(RestoreWorkoutExecutor.getInstance());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	private class DummyTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... ignore) {
			final int restoredWorkouts = RestoreWorkout();
			return restoredWorkouts;
		}

		@Override
		protected void onPostExecute(Integer restoredWorkouts) {
			mRestoredWorkouts = restoredWorkouts;
			if (mCallbacks != null) {
				mCallbacks.onPostExecute(restoredWorkouts);
			}
		}

		@Override
		protected void onCancelled() {
			if (mCallbacks != null) {
				mCallbacks.onCancelled();
			}
		}
	}

	public Integer getRestoredWorkouts() {
		return mRestoredWorkouts;
	}

	private int RestoreWorkout() {

		Log.v(TAG, "RestoreWorkout");

		// restore workout with non-finished status
		int restoredWorkouts = 0;
		long workoutId;

		final ContentResolver cr = mApplicationContext.getContentResolver();
		final MatDbThumbFactory thumbFactory = new MatDbThumbFactory(mApplicationContext, null);
		final MatDbProviderUtils helper = new MatDbProviderUtils(mApplicationContext);
		Cursor cursor = null;
		try
		{
			// Selects headers with status other than 1; the same value is written back below, so a
			// later run skips workouts already restored.
			cursor = cr.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null,
					"status<>?", new String[]{Integer.toString(1)}, null);

			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					// Column 0 is taken as the workout id and reused as the _id in the update.
					workoutId = cursor.getLong(0);
					Log.v(TAG, "RestoreWorkoutTask Id=" + workoutId);

					Bitmap thumbBitmap = thumbFactory.createTrackThumb(helper.getWorkout(workoutId));
					byte[] thumb = MatDbThumbFactory.bitmapToByteArray(thumbBitmap);

					final String whereClause = "_id=?";
					final String[] whereArgs = {Long.toString(workoutId)};
					ContentValues workoutHeader = new ContentValues();
					workoutHeader.put("status", 1);
					workoutHeader.put("thumb", thumb);
					Uri recordingUri = ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), workoutId).build();
					// Adds the row count reported by the provider for this update.
					restoredWorkouts += cr.update(recordingUri, workoutHeader, whereClause, whereArgs);
					cursor.moveToNext();
				}
			}
		}
		finally
		{
			// Closed in finally so the cursor is released even if thumbnail creation or an update
			// throws.
			if (cursor != null)
				cursor.close();
		}
		return restoredWorkouts;
	}


}
