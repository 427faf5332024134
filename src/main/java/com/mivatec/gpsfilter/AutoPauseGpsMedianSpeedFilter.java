/*
 * Smooths the GPS-reported speed by taking the median over fixes from the last 3 s. filter stores
 * a copy of each fix, drops entries older than 3 s before the newest fix, and recomputes the
 * median. getSpeed returns the result of the latest filter call. A null fix makes the speed 0 but
 * keeps the history.
 */
package com.mivatec.gpsfilter;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoPauseGpsMedianSpeedFilter 
{
	private static final long WINDOW_SIZE_IN_MS = 3000;

	private List<Location> mSpeedHistory = new ArrayList<Location>();
	
	private float mMedianSpeed;

	public AutoPauseGpsMedianSpeedFilter() {
		super();
	}

	private static class Sort implements Comparator<Location> {
		public int compare(Location o1, Location o2) {
			return Float.compare(o1.getSpeed(), o2.getSpeed());
		}
	}

	public void filter(long timestamp, Location currLocation)
	{
		// Cleared first so that a null fix leaves 0 rather than the previous median.
		mMedianSpeed = 0;
		
		if (currLocation == null)
		{
			return;
		}

		// A copy is stored so later changes to the caller's Location do not change the history.
		Location locationCopy = new Location(currLocation);
		
		//Simple add speed into list
		mSpeedHistory.add(locationCopy);
		
		//Pruning list of locations older than window size
		while (!mSpeedHistory.isEmpty() && mSpeedHistory.get(0).getTime() < locationCopy.getTime()-WINDOW_SIZE_IN_MS)
		{
			// Pruning assumes fixes arrive in time order; a fix exactly 3000 ms older than the
			// newest stays.
			mSpeedHistory.remove(0);
		}
		
		//Calculate median speed
		mMedianSpeed = medianFromValues(mSpeedHistory, WINDOW_SIZE_IN_MS);
	}
	
	public float getSpeed()
	{
		return mMedianSpeed;
	}

	/**
	 * Same median as the distance filter. A Location without a speed reads as 0.0 from getSpeed,
	 * so it counts as standing in the median.
	 */
	private static float medianFromValues(List<Location> speedValues, long timeIntervalMs) 
	{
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
