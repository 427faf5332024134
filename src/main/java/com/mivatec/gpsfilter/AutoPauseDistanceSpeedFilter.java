/*
 * Derives speed from the distance and time between consecutive fixes, ignoring any GPS-reported
 * speed. It smooths that speed with a median over the last 5 s and feeds the smoothed locations
 * into a long-term mean window, 10 s by default or the seconds given to the constructor.
 * addLocation must be called once per fix and carries state between calls: the previous location,
 * the speed history and the averaging window. getFilteredLocation, getDistanceSpeed and isMoving
 * read the median result, while getLTVFSpeed reads the long-term mean. A null location clears the
 * filtered location but keeps all history.
 */
package com.mivatec.gpsfilter;

import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;
import com.sport2track.debug.SeriesMemory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class AutoPauseDistanceSpeedFilter 
{
	private static final boolean DEBUG = false;

	private static final long WINDOW_SIZE_IN_MS = 5000;
	/**
	 * Default copied into each WindowAvrFilter when it is created; the seconds constructor
	 * overrides it afterwards.
	 */
	private static long LONGTERM_WINDOW_SIZE_IN_MS = 10000;
		
	private List<Location> mSpeedHistory = new ArrayList<Location>();
	
	private Location mPrevLocation;
	private Location mLocationCopy;
	private Location mFilteredLocation;
	private WindowAvrFilter mAverageSpeedFilter;
	private double mCurrentDistance;

	public AutoPauseDistanceSpeedFilter() {
		super();
		mAverageSpeedFilter = new WindowAvrFilter();
	}

	public AutoPauseDistanceSpeedFilter(int longtermwindowsize_s) {
		super();
		mAverageSpeedFilter = new WindowAvrFilter();
		
		// Multiplying by 1000L makes this long arithmetic, e.g. 30 s gives 30000 ms.
		mAverageSpeedFilter.mWindowSizeMs = longtermwindowsize_s*1000L;
	}

	/**
	 * Keeps locations no older than mWindowSizeMs before the newest one and averages their speeds.
	 */
	public static class WindowAvrFilter
	{
		LinkedList<Location> mList = new LinkedList<Location>();
		long mWindowSizeMs = LONGTERM_WINDOW_SIZE_IN_MS;
		
		void addLocation(Location location)
		{
			mList.add(location);
			
			long time = location.getTime();
			
			//Check first if the list must be pruned which is assumed
			//to be time sorted with latest entry last
			while (!mList.isEmpty() && mList.get(0).getTime() < time-mWindowSizeMs)
			{
				// An entry exactly one window older than the newest is kept. With 10000 ms and
				// newest time 20000, times below 10000 are dropped.
				mList.remove(0);
			}
		}
		
		/**
		 * Arithmetic mean over the entries that have a speed, or 0 when there are none.
		 */
		float getAvrSpeed()
		{
			float avr = 0;
			float count = 0;
			for (Location location : mList)
			{
				if (location.hasSpeed())
				{
					count++;
					avr += location.getSpeed();
				}
			}
		
			if (count > 0)
			{
				avr /= count;
			}

			return avr;
		}
	}
	
	private static class Sort implements Comparator<Location> {
		public int compare(Location o1, Location o2) {
			return Float.compare(o1.getSpeed(), o2.getSpeed());
		}
	}
	
	public void addLocation(long timestamp, double distance, Location currLocation)
	{
		if (currLocation == null)
		{
			mFilteredLocation = null;
			return;
		}

		// Works on a copy so that setSpeed below does not change the caller's Location.
		mLocationCopy = new Location(currLocation);
		
		//CalculateSpeed value
		float speed = 0;
		if (mPrevLocation != null)
		{
			mCurrentDistance = MatDbWaypoint.getDistance(currLocation, mPrevLocation);
			
			double dt = (currLocation.getTime()-mPrevLocation.getTime())/1000d;
			// Speed is only computed when fixes are more than 0.5 s apart, and results under 0.5
			// m/s become 0. For example, 12 m in 4 s gives 3 m/s, while 1.6 m in 4 s gives 0.4 m/s
			// and is set to 0. The first fix gets speed 0 and distance 0.
			if (dt > 0.5)
			{
				speed = (float) (mCurrentDistance/dt);
				if (speed < 0.5)
				{
					speed = 0;
				}
			}
		}
		else
		{
			mCurrentDistance = 0;
		}

		//Simple add speed into list
		mLocationCopy.setSpeed(speed);
		// The history gets its own copy because mLocationCopy's speed is replaced by the median
		// right after.
		mSpeedHistory.add(new Location(mLocationCopy));
		
		//Pruning list of locations older than window size
		while (!mSpeedHistory.isEmpty() && mSpeedHistory.get(0).getTime() < mLocationCopy.getTime()-WINDOW_SIZE_IN_MS)
		{
			mSpeedHistory.remove(0);
		}
		
		//Calculate median speed
		speed = medianFromValues(mSpeedHistory, WINDOW_SIZE_IN_MS);
		// The raw distance speed is replaced by the 5 s median, so a single jump among zeros is
		// suppressed.
		mLocationCopy.setSpeed(speed);
		mFilteredLocation = mLocationCopy;
		
		//Add location to average filter
		mAverageSpeedFilter.addLocation(mFilteredLocation);
		
		// The next call measures distance and time from this fix; only its position and time
		// matter there.
		mPrevLocation = mLocationCopy;
		
		SeriesMemory.logSeries().get("AutoPauseDistanceSpeedFilter_speed_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				mFilteredLocation.getSpeed()*3.6f);

		SeriesMemory.logSeries().get("AutoPauseDistanceSpeedFilter_ltspeed_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				getLTVFSpeed()*3.6f);

		SeriesMemory.logSeries().get("AutoPauseDistanceSpeedFilter_distance_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				(float) (mCurrentDistance));
	}
	
	public Location getFilteredLocation()
	{
		return mFilteredLocation;
	}
	
	public boolean isMoving()
	{
		// True only when the median is above zero, e.g. history speeds 0, 0, 3 give median 0 and
		// report not moving.
		if (mFilteredLocation != null && mFilteredLocation.getSpeed() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public float getDistanceSpeed()
	{
		// Requires that the last addLocation received a non-null location, since it reads
		// mFilteredLocation directly.
		return mFilteredLocation.getSpeed();
	}

	public float getLTVFSpeed()
	{
		return mAverageSpeedFilter.getAvrSpeed();
	}

	/**
	 * Walks back from the newest entry, collecting entries until the first one older than
	 * timeIntervalMs. It then sorts them by speed and takes the middle value, or the mean of the
	 * two middle values. For example, 1, 5, 3 gives 3, and 0, 2, 4, 6 gives (2+4)/2 = 3.
	 */
	private static float medianFromValues(List<Location> speedValues, long timeIntervalMs) {
		int size = speedValues.size();

		if (size == 0) {
			return 0f;
		}
		if (size == 1) {
			return speedValues.get(0).getSpeed();
		}

		List<Location> window = new ArrayList<Location>();
		int start = size - 1;
		long now = speedValues.get(start).getTime();
		for (int i = start; i >= 0; i--) {
			Location candidate = speedValues.get(i);
			long age = now - candidate.getTime();
			if (age <= timeIntervalMs) {
				window.add(candidate);
			} else {
				break;
			}
		} 

		Collections.sort(window, new Sort());
		
		//Calculate median of the values inside the window
		int windowSize = window.size();
		float speed = 0;
		if (windowSize % 2 == 1){
			// For an odd count this is the middle index, e.g. 5 entries give (5+1)/2-1 = 2.
			speed = window.get((windowSize+1)/2-1).getSpeed();
		}
		else{
			double lower = window.get(windowSize/2-1).getSpeed();
			double upper = window.get(windowSize/2).getSpeed();
			speed = (float) ((lower+upper)/2.0);
		}
		
		return speed;
	}
}
