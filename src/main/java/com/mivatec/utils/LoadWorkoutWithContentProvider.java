/*
 * Loads one workout header from a content provider on an AsyncTask thread and hands the result to
 * an ICallback on the UI thread. load saves the context in a shared field and starts
 * LoadWorkoutTask. Its doInBackground calls loadasync, which queries the header row for the id and
 * copies the columns into a new MatDbWorkout. onPostExecute then passes that workout, or null when
 * nothing was found, to onFinshedLoadWorkout. Progress from onStatus is relayed to
 * onStatusLoadWorkout.
 */
package com.mivatec.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;

public class LoadWorkoutWithContentProvider {
	private ICallback mCallbackHandler;
	private Context mContext;


	/**
	 * The context is kept in a field that the background thread reads later. A second load with
	 * another context, made before the first task runs, can make both tasks use the newer context.
	 */
	public void load(long workoutId, Context context) {
		mContext = context;
		LoadWorkoutTask loadworkouttask = new LoadWorkoutTask();
		loadworkouttask.execute(new Long[]{workoutId});
	}

	/**
	 * The handler is read only when progress or the result is delivered, so a null handler drops
	 * them silently.
	 */
	public void setCallback(ICallback callback) {
		mCallbackHandler = callback;
	}

	private MatDbWorkout loadasync(LoadWorkoutTask loadworkoutAsTask, long workoutId, Context context) {
		MatDbWorkout mMatDbWorkout = null;

		// The workout id is appended as the last path segment of the header URI.
		Uri uri = Uri.parse("content://com.sport2track.db/workout/header/" + workoutId);
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		// A null cursor means the query could not be served, and it yields a null workout, the
		// same as an empty result.
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		// Columns are read by fixed position, so the provider's column order must match. Positions
		// 7 and 15 to 18 are not read.
		if (cursor.getCount() > 0) {
			mMatDbWorkout = new MatDbWorkout(context);
			MatDbWorkoutHeader mWorkoutHeader = mMatDbWorkout.getMatDbWorkoutHeader();
			mWorkoutHeader.setId(cursor.getInt(0));
			mWorkoutHeader.setGps(cursor.getInt(1));
			mWorkoutHeader.setHr(cursor.getInt(2));
			mWorkoutHeader.setSegments(cursor.getInt(3));
			// Stored flags become booleans by sign: 1 gives true, while 0 or any negative value
			// gives false.
			if(cursor.getInt(4) > 0) {
				mWorkoutHeader.setHasWebaltitude(true);
			} else {
				mWorkoutHeader.setHasWebaltitude(false);				
			}

			// A null blob means there is no thumbnail. Otherwise the bytes are decoded as an
			// image, which yields null if they cannot be decoded.
			byte[] data = cursor.getBlob(5);
			if (data != null) {
		        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
		        mWorkoutHeader.setTrackThumb(bitmap);
			} else {
				mWorkoutHeader.setTrackThumb(null);				
			}
			mWorkoutHeader.setFilename(cursor.getString(6));
			mWorkoutHeader.setTitle(cursor.getString(8));
			mWorkoutHeader.setNote(cursor.getString(9));
			mWorkoutHeader.setType(cursor.getInt(10));
			mWorkoutHeader.setSport(cursor.getInt(11));
			mWorkoutHeader.setWeather(cursor.getInt(12));
			if(cursor.getInt(13) > 0) {
				mWorkoutHeader.setHasTemperature(true);
			} else {
				mWorkoutHeader.setHasTemperature(false);				
			}
			
			mWorkoutHeader.setTemperature(cursor.getDouble(14));

			mWorkoutHeader.setMinlat(cursor.getDouble(19));
			mWorkoutHeader.setMaxlat(cursor.getDouble(20));
			mWorkoutHeader.setMinlon(cursor.getDouble(21));
			mWorkoutHeader.setMaxlon(cursor.getDouble(22));
			mWorkoutHeader.setStartlat(cursor.getDouble(23));
			mWorkoutHeader.setStartlon(cursor.getDouble(24));
			mWorkoutHeader.setEndlat(cursor.getDouble(25));
			mWorkoutHeader.setEndlon(cursor.getDouble(26));
			mWorkoutHeader.setTotdist(cursor.getDouble(27));
			mWorkoutHeader.setTotdistflat(cursor.getDouble(28));
			mWorkoutHeader.setDistflat(cursor.getDouble(29));
			mWorkoutHeader.setDistclimbing(cursor.getDouble(30));
			mWorkoutHeader.setDistdescent(cursor.getDouble(31));
			mWorkoutHeader.setDistsegments(cursor.getDouble(32));
			mWorkoutHeader.setStarttime(cursor.getLong(33));
			mWorkoutHeader.setEndtime(cursor.getLong(34));
			mWorkoutHeader.setOverAllDuration(cursor.getLong(35));
			mWorkoutHeader.setDurationclimbing(cursor.getLong(36));
			mWorkoutHeader.setDurationdescent(cursor.getLong(37));
			mWorkoutHeader.setDurationflat(cursor.getLong(38));
			mWorkoutHeader.setSegmentsDuration(cursor.getLong(39));
			mWorkoutHeader.setMinele(cursor.getDouble(40));
			mWorkoutHeader.setMaxele(cursor.getDouble(41));
			mWorkoutHeader.setToteleclimbing(cursor.getDouble(42));
			mWorkoutHeader.setToteledescent(cursor.getDouble(43));
			mWorkoutHeader.setStartele(cursor.getDouble(44));
			mWorkoutHeader.setEndele(cursor.getDouble(45));
			mWorkoutHeader.setMeanele(cursor.getDouble(46));
			mWorkoutHeader.setMaxv(cursor.getDouble(47));
			mWorkoutHeader.setEvrv(cursor.getDouble(48));
			mWorkoutHeader.setMeanvclimbing(cursor.getDouble(49));
			mWorkoutHeader.setMeanvdescent(cursor.getDouble(50));
			mWorkoutHeader.setFitness(cursor.getInt(51));
			mWorkoutHeader.setMinhr(cursor.getInt(52));
			mWorkoutHeader.setMaxhr(cursor.getInt(53));
			mWorkoutHeader.setEvrhr(cursor.getDouble(54));
			
			if(cursor.getInt(55) > 0) {
				mWorkoutHeader.setHasEnergy(true);
			} else {
				mWorkoutHeader.setHasEnergy(false);				
			}
			mWorkoutHeader.setEnergy(cursor.getInt(56));
		}
		// The cursor is closed whether or not a row was found, and a failing close is only logged.
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mMatDbWorkout;
	}


	/**
	 * Implements MonitoredInputStream.ICallback so that progress reported on the worker thread can
	 * reach the UI thread through publishProgress.
	 */
	private class LoadWorkoutTask extends AsyncTask<Long, Integer, MatDbWorkout>
	implements MonitoredInputStream.ICallback{

		@Override
		protected MatDbWorkout doInBackground(Long... args) {
			/* background thread*/
			MatDbWorkout returnworkout = loadasync(this, args[0], mContext);
			return returnworkout;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			if (mCallbackHandler != null) {
				mCallbackHandler.onStatusLoadWorkout(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(MatDbWorkout workout) {
			/*ui thread*/
			super.onPostExecute(workout);
			if (mCallbackHandler != null) {
				mCallbackHandler.onFinshedLoadWorkout(workout);
			}
		}

		@Override
		public void onStatus(int progress) {
			publishProgress(progress);   
		}		
	}

	
	public interface ICallback {
		/**
		 * Workout has been loaded.
		 * @param workout - loaded workout, null if none was found
		 */
		void onFinshedLoadWorkout(MatDbWorkout workout);

		/**
		 * Loading progress.
		 * @param percent - progress value
		 */
		void onStatusLoadWorkout(int percent);
	}
}
