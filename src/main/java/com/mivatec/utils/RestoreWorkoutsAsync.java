/*
 * Marks leftover workouts as finished in the background, after deciding whether the newest
 * unfinished one can still be resumed. The constructor reads the newest workout whose status is
 * not 1. If it ended within RECOVERTIME_MS of the given timestamp, it is kept as the current
 * workout and excluded; otherwise it is restored with the rest. The constructor starts the task
 * itself, and only when such a row exists. The background pass gives each remaining workout a
 * thumbnail and status 1 and reports the count through TaskCallbacks.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbThumbFactory;
import com.jalsarix.db.MatDbWorkout;

import java.lang.ref.WeakReference;

public class RestoreWorkoutsAsync extends AsyncTask<Void, Integer, Integer>{
	private static final String TAG = RestoreWorkoutsAsync.class.getName(); 
	private static final boolean DEBUG = false;
	private static final long RECOVERTIME_MS = 40 * 1000; // = 40 seconds
	private WeakReference<Context> mApplicationContextReference;
	private TaskCallbacks mCallbacks;
	/**
	 * Holds the id of the workout kept for resuming; -1 means none is kept.
	 */
	private long mWorkoutId = -1;
	private MatDbWorkout mCurrentWorkout;
	private boolean mShowEnergyManagerWarning;

	public interface TaskCallbacks {
	  void onWorkoutRestoredAsync(int numRestored);
	  void onCancelled();
	}
	
 public RestoreWorkoutsAsync(Context context, long timestamp, TaskCallbacks callbacks) {
	// AsyncTask is Fragment not context bound, so use getApplicationContext();
     mApplicationContextReference = new WeakReference<Context>(context.getApplicationContext());
     mCallbacks = callbacks;

     // look up the current unfinished workout
	    MatDbWorkout workout = null;
	    
		ContentResolver resolver = context.getApplicationContext().getContentResolver();
	    MatDbProviderUtils matDbUtils = new MatDbProviderUtils(context.getApplicationContext());
	    mShowEnergyManagerWarning = false;
		
		Cursor c = null;
		try{
			// "_id DESC" puts the newest unfinished workout first, and only that row is examined
			// here.
			c = resolver.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "status<>?", new String[]{Integer.toString(1)}, "_id DESC");
			if(c != null){
				c.moveToFirst();
				if(!c.isAfterLast()) { // most recent unfinished workout
					mWorkoutId = c.getLong(0);
					workout = matDbUtils.getWorkout(mWorkoutId);
					if(workout != null){
						// Measures the time since the workout's last recorded moment. Start
						// 1,000,000 ms, duration 600,000 ms and timestamp 1,650,000 ms give 50,000
						// ms, which exceeds 40,000, so the workout is restored instead of resumed.
						long recoverytime = timestamp - (workout.getMatDbWorkoutHeader().getStarttime() + workout.getMatDbWorkoutHeader().getOverAllDuration());
						int status = workout.getMatDbWorkoutHeader().getStatus();
						if(recoverytime > RECOVERTIME_MS){
							// too old to continue, it gets restored with the others
							mWorkoutId = -1;
							workout = null;
							if(status == -1 || 
									status == 0 || 
									status == 2){
								mShowEnergyManagerWarning = true;
							}

						}
					}
					// Runs only once a row exists, so with no unfinished workout nothing executes
					// and neither callback fires; mWorkoutId is already final by this point.
					this.executeOnExecutor(RestoreWorkoutExecutor.getInstance());
				}
		    }

		} finally {
			if ( c != null  )
				c.close();
		}
     
     // Stays null when nothing was found, the workout could not be loaded, or it was too old.
     mCurrentWorkout = workout;
 }
	 
 public MatDbWorkout getCurrentWorkout(){
	 return mCurrentWorkout;
 }

 public boolean getShowEnergyManagerWarning(){
	 return mShowEnergyManagerWarning;
 }

 @Override
 protected Integer doInBackground(Void... params) {
     // The reference is null once the application context has been collected, and RestoreWorkout
     // turns that into 0.
     return RestoreWorkout(mApplicationContextReference.get());
 }
 
 @Override
 protected void onCancelled() {
	 if(mCallbacks != null){
		 mCallbacks.onCancelled();
	 }
 }

 @Override
 protected void onPostExecute(Integer parameter) {
   // this is GUI thread, may update activity
   if(mCallbacks != null){
	   mCallbacks.onWorkoutRestoredAsync(parameter);
   }
 }
	
	   /***
	    * restoreWorkout
	    * restore workouts that were not previously recorded successfully
	    */
	   private int RestoreWorkout(Context context){
		   int updated = 0;
		   
		   if(context == null) return 0;
		   Log.v(TAG, "RestoreWorkout");
	       ContentResolver resolver = context.getContentResolver();
	       Cursor c = null;
	       MatDbThumbFactory mMatDbThumbFactory = new MatDbThumbFactory(context, null);
		   MatDbProviderUtils matDbUtils = new MatDbProviderUtils(context);

	       try {
	    	   // Excludes the kept workout; with -1, only a row whose id is -1 would be left out.
	    	   c = resolver.query(MatDbProvider.WORKOUTHEADER_DIR_URI, null, "status <>? AND _id <>? ", new String[]{Integer.toString(1), Long.toString(mWorkoutId)}, null);
	    	   if(c != null){
	    		   c.moveToFirst();
	    		   while(!c.isAfterLast()) {
	    			   long workoutId = c.getLong(0);
	    			   Log.v(TAG, "RestoreWorkoutTask Id=" + workoutId);
	    			   Bitmap bm = mMatDbThumbFactory.createTrackThumb(matDbUtils.getWorkout(workoutId));
           			   byte[] thumb = MatDbThumbFactory.bitmapToByteArray(bm);

	    			   String whereClause = "_id=?";
	             		String[] whereParams = new String[] {Long.toString(workoutId)};
	             		ContentValues args = new ContentValues();
	             		// Status 1 removes the row from the status<>1 queries, so a restored
	             		// workout is not picked up again.
	             		args.put("status", 1);
	             		args.put("thumb", thumb);
	             		// Adds the row count the provider reports, so the result counts updated
	             		// rows, not workouts seen.
	             		updated += resolver.update(ContentUris.appendId(MatDbProvider.RECORDING_URI.buildUpon(), workoutId).build(), args, whereClause, whereParams);
      

	    			   c.moveToNext();
	    		    }
	    	    }
	       } finally {
	       	if ( c != null  )
        		c.close();
	       }

		   return updated;
	   }

}
