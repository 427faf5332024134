/*
 * Streams a workout's sensor datapoints to a callback on a background task, optionally thinned to
 * about LIMITATION points, and resumes from an earlier position on later calls. The loader keeps
 * the last divisor in mDivisor across tasks; if a new divisor differs, the task clears the
 * receiver and reads from the beginning. onPreExecute clears the receiver when no earlier position
 * is given. Datapoints are delivered from the background thread, and onDatapointsDone reports the
 * last position read, which the caller passes into the next load.
 */
package com.mivatec.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbDatapoint;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;

import java.lang.ref.WeakReference;

public class LoadWorkoutSensorDataWithContentProvider
{
	private static final String 	TAG 		= LoadWorkoutSensorDataWithContentProvider.class.getSimpleName();
	private static final boolean 	DEBUG 		= false;
	private	static final int 		LIMITATION 	= 1000;
	
	private Context mContext;
	private boolean mIsLimited = false;
	/**
	 * 0 means no load has yet computed a divisor, which skips the change check on the first run.
	 */
	private int mDivisor = 0;
	private LoadWorkoutTask mLoadWorkoutTask;

	
	public interface LoadWorkoutSensorDataWithContentProviderCallback
	{
		public void onClearDatapoints();
		public void onDatapoint( MatDbDatapoint datapoint );
		public void onDatapointsDone ( int lastDatapointPosition , boolean hasNewData );
	}
	private LoadWorkoutSensorDataWithContentProviderCallback mLoadWorkoutSensorDataWithContentProviderCallback;

	
	
	public LoadWorkoutSensorDataWithContentProvider()
	{
	}

	
	
	/**
	 * A negative prevDatapointPosition starts from scratch; otherwise it is the index of the last
	 * row already read.
	 */
	public void load ( long id , Context context, int prevDatapointPosition , boolean isLimited ) 
	{
		mContext = context;
		mIsLimited = isLimited;
		// The position is given to the constructor as well as to execute because onPreExecute
		// needs it before doInBackground runs; the background step uses the field.
		mLoadWorkoutTask = new LoadWorkoutTask( this , prevDatapointPosition );
		mLoadWorkoutTask.execute( id , (long)prevDatapointPosition );
	}

	
	public void cancel()
	{
		if ( mLoadWorkoutTask != null && ! mLoadWorkoutTask.isCancelled() )
			mLoadWorkoutTask.cancel( true );
	}
	
	
	
	private Context getContext()
	{
		return mContext;
	}
	
	
	private boolean isLimited()
	{
		return mIsLimited;
	}
	
	
	private LoadWorkoutSensorDataWithContentProviderCallback getCallback()
	{
		return mLoadWorkoutSensorDataWithContentProviderCallback;
	}
	
	
	public void setCallback( LoadWorkoutSensorDataWithContentProviderCallback handler )
	{
		mLoadWorkoutSensorDataWithContentProviderCallback = handler;
	}

	
	
	
	private static class LoadWorkoutTask extends AsyncTask< Long, Integer, Boolean >
	{
		WeakReference<LoadWorkoutSensorDataWithContentProvider> mLoadWorkoutSensorDataWithContentProviderRefernce;
		/**
		 * Ends as the index of the last row read, or -1 when nothing was read.
		 */
		int lastDatapointPosition = -1;
		int prevDatapointPosition;
		/**
		 * Divisor of the previous load, taken from the owner when doInBackground starts (0 if unknown).
		 */
		int divisor = 1;
		
		
		LoadWorkoutTask( LoadWorkoutSensorDataWithContentProvider loadActivityWithContentProvider , int prevDatapointPosition )
		{
			mLoadWorkoutSensorDataWithContentProviderRefernce = new WeakReference<LoadWorkoutSensorDataWithContentProvider> ( loadActivityWithContentProvider );
			this.prevDatapointPosition = prevDatapointPosition;
		}


		@Override
		protected void onPreExecute ()
		{
			LoadWorkoutSensorDataWithContentProvider loadWorkoutSensorDataWithContentProvider = mLoadWorkoutSensorDataWithContentProviderRefernce.get();
			if ( loadWorkoutSensorDataWithContentProvider != null )
			{
				LoadWorkoutSensorDataWithContentProviderCallback cb = loadWorkoutSensorDataWithContentProvider.getCallback();
				// The callback is used without a null check, so it must be set before a fresh
				// load.
				if ( prevDatapointPosition < 0 )
					cb.onClearDatapoints();

			}

		}

		
		
		@Override
		protected Boolean doInBackground( Long... params ) 
		{
			Boolean isNewData = false;
			long id = params[ 0 ];
			LoadWorkoutSensorDataWithContentProvider loadWorkoutSensorDataWithContentProvider = mLoadWorkoutSensorDataWithContentProviderRefernce.get();
			if ( loadWorkoutSensorDataWithContentProvider == null )
				return isNewData;

			Context context = loadWorkoutSensorDataWithContentProvider.getContext();
			if ( context == null )
				return isNewData;

			
			MatDbProviderUtils provider = new MatDbProviderUtils( context );
			
			

			LoadWorkoutSensorDataWithContentProviderCallback cb = loadWorkoutSensorDataWithContentProvider.getCallback();

			IMatDbProviderUtils.MatDbDatapointIterator matDbDatapointIterator =  provider.getMatDbDatapointIterator( id , -1 , false );
			
			
			int divisor = 1;
			int numberOfWaypoints = matDbDatapointIterator.getCount();
			if ( loadWorkoutSensorDataWithContentProvider.isLimited() )
			{
				// Example: 2500 rows give 2500 / 1000 + 1 = 3 and 999 rows give 1; without the
				// limit the divisor stays 1.
				divisor = numberOfWaypoints / LIMITATION + 1;
			}


			lastDatapointPosition = prevDatapointPosition;
			// When the divisor differs from the previous load, the receiver is cleared and
			// everything is reread from the start.
			this.divisor = loadWorkoutSensorDataWithContentProvider.mDivisor;
			// On the first run mDivisor is 0, so the given position is kept.
			if ( this.divisor != 0 && divisor != this.divisor )
			{				
				cb.onClearDatapoints();
				lastDatapointPosition = -1;
			}
			this.divisor = divisor;
			// Stored on the loader so the next task can compare against it.
			loadWorkoutSensorDataWithContentProvider.mDivisor = divisor;
			
			matDbDatapointIterator.moveToPosition( lastDatapointPosition );
			while ( matDbDatapointIterator.hasNext() )
			{
				
				lastDatapointPosition++;
				matDbDatapointIterator.moveToPosition( lastDatapointPosition );
				// Only positions that are multiples of the divisor are delivered, e.g. 0, 3 and 6
				// for divisor 3; unlike the waypoint loader, the last row is not forced in.
				if ( lastDatapointPosition % divisor == 0 ) 
				{
					cb.onDatapoint( matDbDatapointIterator.current() );
				}

				// Cancellation is checked after each row, so the reported position reflects
				// partial progress.
				if ( isCancelled() )
				{
					break;
				}
			}
			
			matDbDatapointIterator.close();

			
			// True when the position advanced or is still -1; e.g. prev 10 with no new rows gives
			// false.
			isNewData = lastDatapointPosition != prevDatapointPosition || lastDatapointPosition == -1  ? true : false;
			return isNewData;
		}




		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);

			LoadWorkoutSensorDataWithContentProvider loadWorkoutSensorDataWithContentProvider = mLoadWorkoutSensorDataWithContentProviderRefernce.get();
			if ( loadWorkoutSensorDataWithContentProvider != null )
			{
				LoadWorkoutSensorDataWithContentProviderCallback cb = loadWorkoutSensorDataWithContentProvider.getCallback();
				if ( cb != null )
					cb.onDatapointsDone ( lastDatapointPosition , result ); 
			}
		}

		
		/**
		 * Only calls super; onDatapointsDone is not called for a cancelled task.
		 */
		@Override
		protected void onCancelled( Boolean result)
		{
			super.onCancelled( result );
		}
	}
}
