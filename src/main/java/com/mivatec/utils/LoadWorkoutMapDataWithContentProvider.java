/*
 * Streams a workout's waypoints to a callback on a background task, thinned to roughly
 * MAXWAYPOINTS, and supports incremental reloads. The caller passes back the count, sample rate
 * and cursor position reported by the previous onNewWaypointsDone. The task resumes from that
 * position while the sample rate is unchanged; otherwise it clears the receiver and starts over.
 * Each kept waypoint goes to onWaypoint, preceded by onSegmentSplit when its segment differs from
 * the previous kept one. Those calls run on the background thread, and onNewWaypointsDone runs on
 * the main thread.
 */
package com.mivatec.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.db.interfaces.IMatDbProviderUtils;

import java.lang.ref.WeakReference;

public class LoadWorkoutMapDataWithContentProvider
{
	private static final String 	TAG 		= LoadWorkoutMapDataWithContentProvider.class.getSimpleName();
	private static final boolean 	DEBUG 		= false;
	/**
	 * Thinning target: 2999 rows give rate 1 and all rows, while 3000 rows give rate 2 and about
	 * 1500 rows.
	 */
	private static final int 		MAXWAYPOINTS = 3000;

	private Context mContext;
	private AsyncTask mAsyncTask;

	public interface LoadWorkoutMapDataWithContentProviderCallback
	{
		public void 	onSegmentSplit( MatDbWaypoint prev , MatDbWaypoint next );
		public void 	onClearWaypoints ();
		public void 	onWaypoint( MatDbWaypoint waypoint );
		public void 	onNewWaypointsDone( int numberLoadedWaypoints , int lastSampleRate , int lastWaypointPosition , boolean hasNewData );
	}
	private LoadWorkoutMapDataWithContentProviderCallback mLoadWorkoutMapDataWithContentProviderCallback;


	
	public LoadWorkoutMapDataWithContentProvider()
	{
		
	}


	public void load ( long id , Context context, int prevNumberOfWaypoints , int prevSampleRate , int prevWaypointPosition ) 
	{
			mContext = context;
			// All four values are widened to Long because AsyncTask takes one parameter type;
			// doInBackground narrows them back with intValue.
			mAsyncTask = new LoadWorkoutTask( this ).execute( id , (long)prevNumberOfWaypoints , (long)prevSampleRate, (long)prevWaypointPosition );
	}


	private Context getContext()
	{
		return mContext;
	}

	private LoadWorkoutMapDataWithContentProviderCallback getCallback()
	{
		return mLoadWorkoutMapDataWithContentProviderCallback;
	}


	public void setCallback( LoadWorkoutMapDataWithContentProviderCallback handler )
	{
		mLoadWorkoutMapDataWithContentProviderCallback = handler;
	}


	public void cancel()
	{
		if ( mAsyncTask != null && ! mAsyncTask.isCancelled() )
		{
			mAsyncTask.cancel( true );
		}

	}


	private static class LoadWorkoutTask extends AsyncTask< Long, Integer, Boolean > {

		WeakReference<LoadWorkoutMapDataWithContentProvider> mLoadWorkoutWithContentProviderRefernce;
		/**
		 * These fields are written in doInBackground and read in onPostExecute; they keep their
		 * initial values if the background step returns early.
		 */
		int lastNumberLoadedWaypoints = 0; 
		int lastSampleRate = 1; 
		int lastWaypointPosition = -1;


		LoadWorkoutTask( LoadWorkoutMapDataWithContentProvider loadActivityWithContentProvider  )
		{
			mLoadWorkoutWithContentProviderRefernce = new WeakReference<LoadWorkoutMapDataWithContentProvider> ( loadActivityWithContentProvider );
		}


		@Override
		protected Boolean doInBackground( Long... params ) 
		{
			// Lowers the priority of the current pool thread so the bulk read competes less with
			// the UI.
			Thread.currentThread().setPriority( Thread.MIN_PRIORITY );
			
			Boolean isNewData = false;
			long id = params[ 0 ];

			LoadWorkoutMapDataWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider == null  )
				return isNewData;

			Context context = loadWorkoutWithContentProvider.getContext();
			if ( context == null )
				return isNewData;

			MatDbProviderUtils provider = new MatDbProviderUtils( context );


			// Used without a null check, so setCallback must be called before load.
			LoadWorkoutMapDataWithContentProviderCallback cb = mLoadWorkoutWithContentProviderRefernce.get().getCallback();
			
			int prevNumberOfWaypoints = params[ 1 ].intValue();
			int prevSampleRate = params[ 2 ].intValue();
			int prevWaypointPosition = params[ 3 ].intValue();
			
			// A count of 0 or less marks a fresh load, so the receiver drops any points it holds.
			if ( prevNumberOfWaypoints <= 0 )
			{
				cb.onClearWaypoints();
			}

			int numberOfWaypoints;
			
			IMatDbProviderUtils.MatDbWaypointIterator cursor = provider.getMatDbWaypointIterator( id , -1 , false );
			
			numberOfWaypoints = cursor.getCount();
			
			
			// thin out the waypoints so that at most about MAXWAYPOINTS are delivered
			lastSampleRate = numberOfWaypoints / MAXWAYPOINTS + 1 ;
			
			// Example: 7000 rows give 7000 / 3000 + 1 = 3. If the rate
			// differs from the last run, the delivered points no longer fit the new spacing, so
			// the receiver is cleared and reading restarts from position -1.
			if ( lastSampleRate != prevSampleRate )
			{
				cb.onClearWaypoints();
				prevWaypointPosition = -1;
				prevNumberOfWaypoints = 0;
			}

			// Positions the iterator on the last row already delivered, so next() yields the row
			// after it; -1 starts before the first row.
			lastWaypointPosition = prevWaypointPosition;
			cursor.moveToPosition( lastWaypointPosition );
			MatDbWaypoint lastGoodWaypoint = cursor.current();
			
			lastNumberLoadedWaypoints = prevNumberOfWaypoints;
			
			
			while ( cursor.hasNext() && ! isCancelled() )
			{
				MatDbWaypoint waypoint = cursor.next();
				lastWaypointPosition++;

				
				
				// With rate 3 the positions 0, 3, 6 and so on are kept; the last row,
				// numberOfWaypoints - 1, is always kept so the track ends at its true final point.
				if ( lastWaypointPosition % lastSampleRate > 0 && lastWaypointPosition != numberOfWaypoints -1 )
				{
					continue;
				}
				

				lastNumberLoadedWaypoints++;

				// lastGoodWaypoint is the last delivered point, not the last row read, so a
				// segment change within skipped rows still produces a split between the two kept
				// points.
				if ( lastGoodWaypoint != null && lastGoodWaypoint.getSegment() != waypoint.getSegment() )
				{
					cb.onSegmentSplit(lastGoodWaypoint, waypoint );
				}
				
				cb.onWaypoint( waypoint );

				lastGoodWaypoint = waypoint;
			}
			
			cursor.close();

			// After a rate change prevNumberOfWaypoints was reset to 0, so any delivered point
			// counts as new data.
			isNewData = prevNumberOfWaypoints != lastNumberLoadedWaypoints  ? true : false;

			return isNewData;
		}




		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);

			LoadWorkoutMapDataWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider != null && loadWorkoutWithContentProvider.getCallback() != null )
			{
				// These three values are the ones the caller must pass into the next load to
				// resume.
				loadWorkoutWithContentProvider.getCallback().onNewWaypointsDone( lastNumberLoadedWaypoints , lastSampleRate, lastWaypointPosition , result ); 
			}
		}

	}

}
