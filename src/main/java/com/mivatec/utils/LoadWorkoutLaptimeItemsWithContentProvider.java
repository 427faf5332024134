/*
 * Replays all waypoints of a workout through a MatDbMarkerCalculator in lap-time mode on a
 * background task and collects the lap-time items it reports. onPreExecute tells the callback to
 * clear its items, and doInBackground walks the waypoint cursor in order, feeding each row to the
 * calculator. The calculator reports back into the task's onLapTimeItem, and onPostExecute hands
 * the gathered list to the callback. The unit given to load sets the calculator's length unit.
 * cancel stops the cursor loop early; because a cancelled AsyncTask gets onCancelled instead of
 * onPostExecute, no list is delivered then.
 */
package com.mivatec.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbLapTimeItem;
import com.jalsarix.db.MatDbMarker;
import com.jalsarix.db.MatDbMarkerCalculator;
import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.global.types.UnitLength;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadWorkoutLaptimeItemsWithContentProvider
{
	private static final String 	TAG 					= LoadWorkoutLaptimeItemsWithContentProvider.class.getSimpleName();
	private static final boolean 	DEBUG 					= false;
	
	private Context mContext;
	/**
	 * Kept only so cancel can stop the latest task; a new load replaces it without cancelling an
	 * earlier one.
	 */
	private AsyncTask mAsyncTask;


	public interface LoadWorkoutMapDataWithContentProviderCallback
	{
		public void 	onClearLaptimeItems();
		public void 	onFinshedLoadLaptimeItems ( ArrayList<MatDbLapTimeItem> lapTimeItemList );
	}
	private LoadWorkoutMapDataWithContentProviderCallback mLoadWorkoutMapDataWithContentProviderCallback;


	
	public LoadWorkoutLaptimeItemsWithContentProvider()
	{
		
	}

	
	/**
	 * The context must be stored before execute because doInBackground reads it back through the
	 * weak reference.
	 */
	public void load ( long id , Context context , UnitLength unit ) 
	{
		mContext = context;
		mAsyncTask = new LoadWorkoutTask( this , unit ).execute( id );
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
			mAsyncTask.cancel( true );
	}
	

	/**
	 * Implements the marker interface so the calculator created in the constructor reports
	 * straight back into this task; each load gets its own calculator and list.
	 */
	private static class LoadWorkoutTask extends AsyncTask< Long, Integer, Boolean > implements MatDbMarkerCalculator.IMatDbMarkerInterface
	{
		WeakReference<LoadWorkoutLaptimeItemsWithContentProvider> mLoadWorkoutWithContentProviderRefernce;
		private MatDbMarkerCalculator mMatDbMarkerCalculatorLaptime;
		private ArrayList<MatDbLapTimeItem> mLapTimeItemList;

		
		LoadWorkoutTask( LoadWorkoutLaptimeItemsWithContentProvider loadActivityWithContentProvider , UnitLength unit )
		{
			mLoadWorkoutWithContentProviderRefernce = new WeakReference<LoadWorkoutLaptimeItemsWithContentProvider> ( loadActivityWithContentProvider );
			mLapTimeItemList = new ArrayList<MatDbLapTimeItem> ( 300 );
			mMatDbMarkerCalculatorLaptime = new MatDbMarkerCalculator( this , MatDbMarkerCalculator.Type.LAPTIME );
			mMatDbMarkerCalculatorLaptime.setUnit( unit );
		}

		
		@Override
		protected void onPreExecute ()
		{
			LoadWorkoutLaptimeItemsWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider != null && loadWorkoutWithContentProvider.getCallback() != null )
			{
				loadWorkoutWithContentProvider.getCallback().onClearLaptimeItems();
			}
		}

		
		
		@Override
		protected Boolean doInBackground( Long... params ) 
		{
			Boolean isLoadSuccessfull = false;
			long id = params[ 0 ];

			LoadWorkoutLaptimeItemsWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider == null  )
				return isLoadSuccessfull;

			Context context = loadWorkoutWithContentProvider.getContext();
			if ( context == null )
				return isLoadSuccessfull;


			MatDbProviderUtils provider = new MatDbProviderUtils( context );
			
			// Called before the first waypoint so the calculator starts from its reset state for
			// this run.
			mMatDbMarkerCalculatorLaptime.reset();
			
			Cursor cursor = null;
			try
			{
				// Columns are read below by fixed index, so the loop depends on the column order
				// of the cursor this call returns.
				cursor = provider.getWaypointCursor( id , -1 , 0 , false );
				if ( cursor != null )
				{
					// countAll is read once so the row at index countAll - 1 can be sent with the
					// final flag; with 5 rows only index 4 passes true, and a cancelled loop never
					// sends it.
					int countAll = cursor.getCount();
					int countCurrent=0;
					cursor.moveToFirst();
					while ( ! cursor.isAfterLast() && ! isCancelled() )
					{
						// The stored integers are scaled down by 1E6, so 48123456 becomes
						// 48.123456.
						double latitude = cursor.getInt( 2 ) / 1E6;
						double longitude = cursor.getInt( 3 ) / 1E6;
						double altitude = cursor.getDouble( 4 );
						double distance = cursor.getDouble( 9 );
						double speed = cursor.getDouble( 7 ); 
						long time = cursor.getLong( 6 );
						
						int segment = cursor.getInt( 8 );
						long wid = cursor.getLong( 1 );

						
						// the last waypoint closes the calculation
						if ( countCurrent != countAll - 1)
							mMatDbMarkerCalculatorLaptime.onWaypoint( latitude, longitude, altitude, distance, speed, time, segment , wid, false );
						else
							mMatDbMarkerCalculatorLaptime.onWaypoint( latitude, longitude, altitude, distance, speed, time, segment , wid, true );
						
						
						cursor.moveToNext();

						countCurrent++;
					}
				}
			}
			finally
			{
				if ( cursor != null ) 
					cursor.close();
			}
				
			// Also reached after cancellation or a null cursor, so true only means no exception
			// escaped the loop.
			isLoadSuccessfull = true;
			return isLoadSuccessfull;
		}
		
		
		
		
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			LoadWorkoutLaptimeItemsWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider != null && loadWorkoutWithContentProvider.getCallback() != null )
			{
				// The task's own list is handed over; it is empty when the context was missing or
				// no lap times were reported.
				loadWorkoutWithContentProvider.getCallback().onFinshedLoadLaptimeItems( mLapTimeItemList );
			}
		}

		
		/**
		 * Markers from the calculator are ignored; only lap-time items are collected.
		 */
		@Override
		public void onMarker(MatDbMarker marker) 
		{
			
		}


		@Override
		public void onLapTimeItem(MatDbLapTimeItem lapTimeItem) 
		{
			// Items collect in the order the calculator reports them; the list is read only in
			// onPostExecute, after the background loop has ended.
			mLapTimeItemList.add( lapTimeItem );
		}


		
	}

}
