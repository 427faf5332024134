/*
 * Loads chart series for one workout off the main thread through the content provider and hands
 * them to a callback. A caller constructs it with a context and an action, sets the type and
 * callback, then calls load with a workout id. The background task reads the type from its owner
 * and queries waypoint rows, datapoint rows or both. Each row feeds the elevation, speed/pace or
 * heart-rate series. The finished array, or null, goes to the callback with the stored action and
 * the type read at delivery time.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.dataplot.series.Series;
import com.mivatec.fragments.chart.ElevationSeries;
import com.mivatec.fragments.chart.HeartrateSeries;
import com.mivatec.fragments.chart.SpeedPaceSeries;

import java.lang.ref.WeakReference;

public class LoadSeriesWithContentProvider 
{
	/**
	 * Values for mType that choose which series are loaded; any other value makes the task return
	 * null.
	 */
	public static final int ELEVATION_SPEEDPACE             = 0;
	public static final int HEARTRATE           = 1;
	public static final int ELEVATION_SPEEDPACE_HEARTRATE = 2;
	
	private LoadSeriesAsynchron mLoadSeriesAsynchron;
	private Context mContext;
	/**
	 * Tag handed back unchanged in the callback; loading never reads it.
	 */
	private int mAction;
	private int mType;
	private LoadSeriesWithContentProvider.Callback mCallback;
	
	public interface Callback
	{
		void onFinshedLoadSeries(Series[] series, int action, int type);
	}
	
	public void setCallback(Callback callback)
	{
		mCallback = callback;
	}
	
	private Callback getCallback()
	{
		return mCallback;
	}
	
	
	/**
	 * Must be set before load. The task reads it once in the background and again when delivering,
	 * so a change in between makes the reported type differ from what was loaded.
	 */
	public void setType(int type)
	{
		mType = type;
	}
	
	private int getType()
	{
		return mType;
	}
	
	private int getAction()
	{
		return mAction;
	}
	
	
	/**
	 * Holds only weak references, so a pending load does not keep its owner or the context
	 * reachable; if either is collected first, the result is null or is not delivered.
	 */
	private static class LoadSeriesAsynchron extends AsyncTask<Long, Integer, Series[]>
	{
		private WeakReference<Context> mContextReference;
		private WeakReference<LoadSeriesWithContentProvider> mLoadSeriesWithContentProviderReference;

		LoadSeriesAsynchron(LoadSeriesWithContentProvider loadSeriesWithContentProvider, Context context)
		{
			mLoadSeriesWithContentProviderReference = new  WeakReference<LoadSeriesWithContentProvider> (loadSeriesWithContentProvider);
			mContextReference = new WeakReference<Context>(context);
		}

		@Override
		protected Series[] doInBackground(Long ... param)
		{
			long workoutId = param[0];
			Context context = mContextReference.get();
			LoadSeriesWithContentProvider loadSeriesWithContentProvider = mLoadSeriesWithContentProviderReference.get();

			// A negative id, a collected context or owner, or an unknown type all fall through to
			// return null, and that null is still passed to the callback.
			if(context != null &&  loadSeriesWithContentProvider != null && workoutId >= 0)
			{
				ContentResolver cr = context.getContentResolver();
				Cursor c = null;
				String selectionArgs[] = {Long.toString(workoutId)};


				int type  = loadSeriesWithContentProvider.getType();
				if(type == ELEVATION_SPEEDPACE)
				{
					Series[] series  = new Series[2];
					Uri uri = MatDbProvider.WAYPOINTS_URI;
					// The column order fixes the cursor indexes below: 0 duration, 1 distance, 2
					// segment, 3 speed, 4 altitude.
					String[] projection = {"duration", "distance", "segment", "speed", "altitude"};

					SpeedPaceSeries speedPaceSeries = new SpeedPaceSeries(context);
					speedPaceSeries.clearData();
					ElevationSeries elevationSeries = new ElevationSeries(context);
					elevationSeries.clearData();
					try
					{
						// Rows come in ascending _id order, and each one feeds both series with
						// the same duration, distance and segment.
						c = cr.query(uri, projection, "workoutid =? ", selectionArgs,"_id ASC");
						if(c != null)
						{
							while (c.moveToNext()) 
							{
								double distance = c.getDouble(1);
								long duration = c.getLong(0);
								int segment = c.getInt(2);
								double speed = c.getDouble(3);
								double altitude = c.getDouble(4);
								speedPaceSeries.addWaypoint(duration, distance, segment, speed);
								elevationSeries.addWaypoint(duration, distance, segment, altitude);
							}
							c.close();
						}
					}
					finally
					{
						if(c != null)
							c.close();
					}
					// Called only after every row is added; the array holds elevation first, then
					// speed/pace.
					speedPaceSeries.updateData();
					elevationSeries.updateData();
					series[0] = elevationSeries;
					series[1] = speedPaceSeries;		
					return series;
				}
				else if(type == HEARTRATE)
				{
					Series[] series  = new Series[1];
					Uri uri = MatDbProvider.DATAPOINTS_URI;
					String[] projection = {"duration", "distance", "segment", "heartrate"};

					HeartrateSeries heartrateSeries = new HeartrateSeries(context);
					heartrateSeries.clearData();
					try
					{
						c = cr.query(uri, projection, "workoutid =? ", selectionArgs,"_id ASC");
						if(c != null)
						{

							while (c.moveToNext()) 
							{
								heartrateSeries.addDatapoint(c.getLong(0), c.getDouble(1), c.getInt(2), c.getInt(3));
							}
						}
					}
					finally
					{

						if(c != null)
							c.close();
					}
					heartrateSeries.updateData();
					series[0] = heartrateSeries;
					return series;
				}
				else if(type == ELEVATION_SPEEDPACE_HEARTRATE)
				{	
					// Combined case: the same waypoint pass as the first type fills slots 0 and 1,
					// then a second query on datapoints fills slot 2 with heart rate.
					Series[] series  = new Series[3];
					Uri uri = MatDbProvider.WAYPOINTS_URI;
					String[] projection = {"duration", "distance", "segment", "speed", "altitude"};

					SpeedPaceSeries speedPaceSeries = new SpeedPaceSeries(context);
					speedPaceSeries.clearData();
					ElevationSeries elevationSeries = new ElevationSeries(context);
					elevationSeries.clearData();

					try
					{	
						c = cr.query(uri, projection, "workoutid =? ", selectionArgs,"_id ASC");
						if(c != null)
						{
							while (c.moveToNext()) 
							{
								double distance = c.getDouble(1);
								long duration = c.getLong(0);
								int segment = c.getInt(2);
								double speed = c.getDouble(3);
								double altitude = c.getDouble(4);
								speedPaceSeries.addWaypoint(duration, distance, segment, speed);
								elevationSeries.addWaypoint(duration, distance, segment, altitude);
							}
						}
					}
					finally
					{
						if(c != null)
							c.close();
					}

					speedPaceSeries.updateData();
					elevationSeries.updateData();
					series[0] =elevationSeries;
					series[1] = speedPaceSeries;		

					uri = MatDbProvider.DATAPOINTS_URI;
					projection = new String[]{"duration", "distance", "segment", "heartrate"};

					HeartrateSeries heartrateSeries = new HeartrateSeries(context);
					heartrateSeries.clearData();

					try
					{
						// The cursor variable is reused; the previous cursor was already closed by
						// the first finally block.
						c = cr.query(uri, projection, "workoutid =? ", selectionArgs,"_id ASC");
						if(c != null)
						{
							while (c.moveToNext()) 
							{
								heartrateSeries.addDatapoint(c.getLong(0), c.getDouble(1), c.getInt(2), c.getInt(3));
							}
						}
					}
					finally
					{
						if(c != null)
							c.close();
					}

					heartrateSeries.updateData();
					series[2] = heartrateSeries;

					return series;
				}

			}

			return null;
		}


		/**
		 * Runs on the main thread; nothing is delivered when the owner has been collected or no
		 * callback is set.
		 */
		@Override
		protected void onPostExecute(Series[] result) 
		{
			super.onPostExecute(result);

			LoadSeriesWithContentProvider loadSeriesWithContentProvider = mLoadSeriesWithContentProviderReference.get();
			if(loadSeriesWithContentProvider != null)
			{
				Callback callback = loadSeriesWithContentProvider.getCallback();
				if(callback != null)
				{
					int type  = loadSeriesWithContentProvider.getType();
					callback.onFinshedLoadSeries(result, loadSeriesWithContentProvider.getAction(), type);
				}
			}
		}
	}
	
	/**
	 * Each call starts a new task with the constructor's context, and an earlier task still
	 * delivers its own result. It must be called from the main thread, as AsyncTask requires.
	 */
	public void load(long workoutId)
	{
		mLoadSeriesAsynchron = new LoadSeriesAsynchron(this, mContext);
		mLoadSeriesAsynchron.execute(workoutId);
	}
	
	public LoadSeriesWithContentProvider(Context context, int action)
	{
		mContext = context;
		mAction = action;
	}
}
