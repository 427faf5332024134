package com.mivatec.gpsfilter;

import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;

/**
 * calculate speed over the last FILTERDEPH points and using a exponential filtering
 *  
 *  - FILTERDEPH defines the number of points, for which the measured speed is calculated
 *  
 *  
 *  for a short track, the points for every point are filled gradually
 *  
 *  
 *
 */
public class SpeedFilter {
	/** Debug tag, for logging */
	private static final String TAG = "SpeedFilter";
	
	/**
	 * One step between consecutive added locations: distance in metres and time in milliseconds.
	 */
	private static class WayTime {
		public double dx;
		public long dt;
	}
	
	private int mFilterdeph = 0;
	private double mScaleT;
	private static final double PRECISION = 0.97; 
	
	private WayTime[] mRingPuffer;
	private int mWriteIndex = 0;
	private int mFillstate = 0;
	
	private Location mPrevLocation = new Location((String) null);
	
	
	public SpeedFilter(int aFilterDepth) {
		mFilterdeph = aFilterDepth;
		mRingPuffer = new WayTime[mFilterdeph];	
		
		mFillstate = 0;
		// Starting at the last slot makes the first add wrap to slot 0. getSpeed relies on this
		// when summing slots from 0.
		mWriteIndex = mFilterdeph - 1;
		for (int i = 0; i< mFilterdeph; i++) {
			mRingPuffer[i] = new WayTime();
		}
		
		// Chosen so 1 - exp(-fill / mScaleT) reaches 0.97 when the buffer is full. Depth 10 gives
		// mScaleT of about 2.85.
		mScaleT = mFilterdeph / (-1.0 * Math.log(1.0-PRECISION)); 
	}
	
	public void reset() {
		mFillstate = 0;
		mWriteIndex = mFilterdeph - 1;
		for (int i = 0; i< mFilterdeph; i++) {
			mRingPuffer[i] = new WayTime();
		}
	}
	
	/**
	 * add a new location
	 * 
	 * @param aLocation
	 */
	public void addLocation(Location aLocation) {
		if (mWriteIndex < mFilterdeph -1) {
			mWriteIndex +=1;
		} else {
			mWriteIndex = 0;
		}
		// The first point after construction or reset has no predecessor, so its step is 0 m in 0
		// ms.
		if (mFillstate == 0) {
			mRingPuffer[mWriteIndex].dt = 0;
			mRingPuffer[mWriteIndex].dx = 0;
		} else {
			
			mRingPuffer[mWriteIndex].dt = aLocation.getTime() - mPrevLocation.getTime();
			mRingPuffer[mWriteIndex].dx = MatDbWaypoint.getDistance(aLocation, mPrevLocation);
		}
		if (mFillstate < mFilterdeph) {//the puffer is not filled
			mFillstate += 1;
		}
		
		// Only position and time are kept from the previous point.
		mPrevLocation.setLatitude(aLocation.getLatitude());
		mPrevLocation.setLongitude(aLocation.getLongitude());
		mPrevLocation.setTime(aLocation.getTime());
	}
	
	/**
	 * @return the mFillstate
	 */
	public int getFillState() {
		return mFillstate;
	}
	
	/**
	 * @return true, if the puffer is filled
	 */
	public boolean isFilled() {
		boolean returnValue = false;
		if (mFillstate >= mFilterdeph) {
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Before the buffer is full, slots 0 to mWriteIndex are exactly the written ones. Partial
	 * fills are scaled down, e.g. 100 m in 20 s at full depth gives 5 * 0.97 = 4.85 m/s.
	 */
	public double getSpeed() {
		if (mFillstate < 2) {
			return 0;
		}
		int start;
		int stop;
		if (mFillstate == mFilterdeph) {
			// the puffer is filled
			start = 0;
			stop = mFilterdeph -1; 
		} else {
			start = 0;
			stop = mWriteIndex;
		}
		
		
		
		long duration = 0;
		double distance = 0;
		
		for (int i = start; i <= stop; i++) {
			duration += mRingPuffer[i].dt;
			distance += mRingPuffer[i].dx;
		}

		double returnValue;
		// Steps with no elapsed time give 0 rather than dividing by zero.
		if (duration > 0) {
			returnValue = ((distance / (duration/1000.0)) * (1.0-Math.exp(-1.0*mFillstate/mScaleT)));
		} else {
			returnValue = 0;
		}
		return returnValue;
	}
}
