/*
 * Converts stored user goals into Training records in the background. It queries installed goal
 * rows that match SELECTION, deserializes each row's blob into a UserGoal, maps it to a Training,
 * inserts that as a new row and deletes the original. startConvertion launches a ConverterTask
 * only when no earlier task is pending or running. The listener then receives either the count of
 * converted goals or a cancel notice. The Context given to the constructor serves every content
 * resolver call and the construction of each Training.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.goals.Goal;
import com.mivatec.goals.Interval;
import com.mivatec.goals.Training;
import com.mivatec.goals.TrainingInterval;
import com.mivatec.goals.UserGoal;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class UserGoalToTrainingConverter {
	
	private static final String TAG = UserGoalToTrainingConverter.class.getSimpleName();
	private static final boolean DEBUG = false;

	private Context mContext;
	private OnGoalConverterListener mOnGoalConverterListener;
	
	/**
	 * Holds the last task started, so that startConvertion can tell whether a run is still pending
	 * or running.
	 */
	private ConverterTask mConverterTask;

	// Selection query for goals
	final static String[] PROJECTION = new String[] {
		"_id",
		"image",
		"title",
		"type",
		"goal",
	};
	/**
	 * Matches only rows whose type column equals the single argument in SELECTIONARGS.
	 */
	final static String SELECTION = "type=? ";
	final static String[] SELECTIONARGS = new String[]{"2"};
	
	// -----------------------------------------------------------------------------------------------
	public UserGoalToTrainingConverter(Context context, OnGoalConverterListener onTrainingConverterListener){
		 mContext= context;
		 mOnGoalConverterListener = onTrainingConverterListener;
	}
	
	// -----------------------------------------------------------------------------------------------
	/*
	 * Interfaces for notification behavior
	 */
	public interface OnGoalConverterListener {
		public void onConversionReady(int successfullyConvertedGoals);
		public void onConversionCanceled();
	}
	
	// -----------------------------------------------------------------------------------------------
	/* 
	 * Public interface
	 */
	
	public void startConvertion(){
		// A call while the previous task is PENDING or RUNNING does nothing, so one converter
		// never runs two tasks at once.
		if (mConverterTask==null) {
			
			// User Goals => Trainings
			mConverterTask = new ConverterTask();
			mConverterTask.execute();
		}else if (mConverterTask.getStatus() == AsyncTask.Status.FINISHED) {

			// User Goals => Trainings
			mConverterTask = new ConverterTask();
			mConverterTask.execute();
		}
	}
	
	// -----------------------------------------------------------------------------------------------
	/*
	 * Async task
	 */
	private class ConverterTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int successfullyConvertedGoals = ConvertGoals();
			return successfullyConvertedGoals;
		}
		
		@Override
		protected void onCancelled() {
			// AsyncTask calls either onCancelled or onPostExecute for a run, never both, so the
			// listener gets exactly one of the two notices.
			if(mOnGoalConverterListener != null)
				mOnGoalConverterListener.onConversionCanceled();
		}
		
		@Override
		protected void onPostExecute(Integer successfullyConvertedGoals) {
			if(mOnGoalConverterListener != null)
				mOnGoalConverterListener.onConversionReady(successfullyConvertedGoals);
		}

	}
	
	// -----------------------------------------------------------------------------------------------
	/*
	 * Goal helper methods
	 */
	private int ConvertGoals() {
		
		// InstalledGoals
		Cursor installedGoals = null;
		int successfullyConvertedGoals =0;
		try {
			final ContentResolver resolver = mContext.getContentResolver();
			// A null projection returns every column, so the blob below is read by its position in
			// the table's column order.
			installedGoals = resolver.query(MatDbProvider.GOALINSTALLED_DIR_URI, null, UserGoalToTrainingConverter.SELECTION , UserGoalToTrainingConverter.SELECTIONARGS, null);
			installedGoals.moveToFirst();
			while (!installedGoals.isAfterLast()) {
				// Goal param
				UserGoal userGoal = null;
				// Stays -1 if reading the id fails, and the delete step is then skipped.
				long goalId = -1;
				try{
					goalId = installedGoals.getLong(0);
					final byte[] blob = installedGoals.getBlob(7); 
					final ByteArrayInputStream baos = new ByteArrayInputStream(blob);
					final ObjectInputStream oos = new ObjectInputStream(baos);
					userGoal = (UserGoal) oos.readObject();
					userGoal.setId(goalId);
					// If the blob cannot be read or deserialized, userGoal stays null, and that
					// row is skipped, left in the table and not counted.
					userGoal.finish(mContext);
					oos.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// Advances before converting, so the loop moves on even when conversion or
				// insertion throws.
				installedGoals.moveToNext();
				Training training = UserGoalToTraining(userGoal);
				if(training != null) {
					try {
						// Insert
						ContentValues values = new ContentValues();
						// The Training is stored as JSON in the xml column, together with the
						// ordinal of its goal type.
						values.put("xml", training.getJsonObject().toString() );
						values.put("title", training.getGoalTitle() );
						values.put("type", training.getGoalType().ordinal() );
						mContext.getContentResolver().insert(MatDbProvider.GOALINSTALLED_ITEM_URI, values);

						// Delete
						if(goalId >=0) {
							// The original row is deleted only after the insert call has returned,
							// so if the insert throws, the old goal remains.
							mContext.getContentResolver().delete(MatDbProvider.GOALINSTALLED_ITEM_URI, "_id=?", new String[] {Long.toString(goalId)});
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					// Counted whenever a Training was built, including when the insert or delete
					// inside the try threw.
					successfullyConvertedGoals++;
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }finally {
			if(installedGoals	!= null)
				installedGoals.close();
		}
		// If the query returns null, the outer catch absorbs the resulting exception and the
		// method returns 0. Goals converted before any failure stay counted.
		return successfullyConvertedGoals;
	}
	
	// -----------------------------------------------------------------------------------------------
	/*
	 * Helper methods
	 */
	
	private Training UserGoalToTraining(UserGoal userGoal) {
		if(userGoal == null)
			return null;
		
		Training training = new Training(mContext);
		
		training.setGoalTitle(userGoal.getGoalTitle());
		training.setSportnumer(userGoal.getSportnumber());
		for (Interval iterator : userGoal.getIntervalList()) {
			TrainingInterval trainingInterval = new TrainingInterval(mContext);
			// Any interval type other than DISTANCE becomes TIME, and any indication other than
			// ABSOLUTE becomes RELATIVE.
			if(iterator.getType() == Interval.Type.DISTANCE)
				trainingInterval.setType(TrainingInterval.Type.DISTANCE);
			else
				trainingInterval.setType(TrainingInterval.Type.TIME);
			trainingInterval.setSize(iterator.getSize());
			if(iterator.getIndication() == Interval.Indication.ABSOLUTE)
				trainingInterval.setIndication(TrainingInterval.Indication.ABSOLUTE);
			else
				trainingInterval.setIndication(TrainingInterval.Indication.RELATIVE);
			// FAST and STEADY map directly; every other speed value, null included, becomes SLOW.
			if(iterator.getSpeed() == Interval.Speed.FAST)
				trainingInterval.setSpeed(TrainingInterval.Speed.FAST);
			else
			if(iterator.getSpeed() == Interval.Speed.STEADY)
				trainingInterval.setSpeed(TrainingInterval.Speed.STEADY);
			else
				trainingInterval.setSpeed(TrainingInterval.Speed.SLOW);
			trainingInterval.setSpeedMin(iterator.getSpeedMin());
			trainingInterval.setSpeedMax(iterator.getSpeedMax());
			trainingInterval.setIsPacetype(iterator.getIsPacetype());
			training.addIntervall(trainingInterval);
			training.setGoalType(Goal.GoalType.TRAINING);
		}
		return training;
	}

	
}
