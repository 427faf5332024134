package com.mivatec.gpsfilter;

import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;

/**
 * Stand still calculates of last workoutpoints if the user is moving.
 * The decision is made on the speed over some filtered points;
 * bearing information is only tracked.
 */
public class StandStillFilter { 
	
	private static final boolean USE_BEARING_FOR_DETECTION = false;
	
	
	private Location[] mFilter;
	private int mFilterdeph = 0;
	private int mWriteIndex = 0;
	
	private DoubleBuffer mDoubleBuffer;
	
	private double mFilteredSpeed;
	private boolean mIsBearingMoving;
	private boolean mIsMoving;	
	private int mFillstate;
	/**
	 * The constructor always replaces this value.
	 */
	private double mMaxMovementSpeed = 0.22160000000000002;		// m/s
	
	private double mPrevBearing;
	private boolean mPrevHasBearing;
	
	private int mCounterBearing;
	private int mMaxCounter = 2;
	
	private boolean isBearingImplemented = false;
	private boolean mFallbackMode = false;
	
	private boolean mPrevSpeedStandStill = true;
	/**
	 * 
	 * @param aFilterDepth
	 */
	public StandStillFilter(int aFilterDepth, int aMaxCounter, double aMaxMovementSpeed)
	{
		mFilterdeph = aFilterDepth;
		mFilter = new Location[mFilterdeph];
		// Starting at the last slot makes the first add wrap to slot 0.
		mWriteIndex = mFilterdeph -1;
		mMaxCounter = aMaxCounter;
		mMaxMovementSpeed = aMaxMovementSpeed;
		mDoubleBuffer = new DoubleBuffer(aFilterDepth);
	
	}

	/**
	 * 
	 * @param aLocation the new workoutpoint
	 * @return always 0
	 */
	public int addLocation(Location aLocation)
	{
		if (mWriteIndex < mFilterdeph - 1) {
			mWriteIndex += 1;
		} else {
			mWriteIndex = 0;
		}
		
		// The caller's Location is stored by reference.
		mFilter[mWriteIndex] = aLocation;
		
		if (mFillstate < mFilterdeph)
		{
			mFillstate += 1;
		}
	
		
		// setting filter value for speed
		double filteredSpeed = getSpeed();
		// Each step speed is averaged over a DoubleBuffer of the same depth. Moving is decided on
		// that average, not on the raw step.
		mDoubleBuffer.setNext(filteredSpeed);
		mFilteredSpeed = mDoubleBuffer.getAverage();
		
		
		// deciding for the bearing detector
		if (mFillstate > 1)
		{
		
			// Needs two points. Bearing support is assumed once hasBearing flips, or the
			// whole-degree bearing changes, between consecutive points.
			if (aLocation.hasBearing() != mPrevHasBearing)
			{
				// If the bearing could be set and is set for any point, a bearing is implemented
				isBearingImplemented = true;
			}
			else if ((int)aLocation.getBearing() != ( int)mPrevBearing)
			{
				// If the bearing information jumps for any point, a bearing is implemented
				isBearingImplemented = true;
			}
		}
		
		// Check for an Implement Bearing function and
		// if bearing switches from standstill to moving, there is maybe never a bearing information, thats a pity
		boolean isSpeedStandStill = (mFilteredSpeed < mMaxMovementSpeed) ? true : false;
		// When moving turns into standstill while a bearing is present, bearing support is
		// withdrawn and fallback mode set. This touches only the bearing flags, not mIsMoving.
		if (isSpeedStandStill)
		{
			if (mPrevSpeedStandStill)
			{
				// only if a point was before standstill
			}
			else
			{
				// now pointsspeed is low, but there was moving before
				// if we fallback, there are no bearings 
				if (aLocation.hasBearing())
				{
					mFallbackMode = true;
					isBearingImplemented = false;
				}
		
			}
			
		}
		
		// The previous values are stored only after the comparisons above have used them.
		mPrevHasBearing = aLocation.hasBearing();
		mPrevBearing	= aLocation.getBearing();
		mPrevSpeedStandStill = isSpeedStandStill;
		
		boolean isBearings = isBearingImplemented;
		
		// decision for speed moving				
		if (mFilteredSpeed < mMaxMovementSpeed)
		{
			// A speed exactly at the threshold counts as moving.
			mIsMoving = false;
		}
		else
		{
			mIsMoving = true;
		}
		
		int returnValue = 0;
		
		return returnValue;
	}
	
	public boolean isMoving()
	{
		return mIsMoving;
	}
	
	public boolean isBearingMoving()
	{
		return mIsBearingMoving;
	}
	
	public double getStandStillSpeed()
	{
		return mFilteredSpeed;
	}
	
	public boolean isOverMaxMovementSpeed()
	{
		boolean returnValue = false;
		if (mFilteredSpeed < mMaxMovementSpeed)
		{
			returnValue = false;
		}
		else
		{
			returnValue = true;
		}
		return returnValue;
	}
	public boolean isBearingModeImplemented()
	{
		return isBearingImplemented;
	}
	public int getFillState()
	{
		return mFillstate;
	}
	
	/**
	 * Returns null until every slot is filled. Differences run in slot order, not in arrival
	 * order.
	 */
	public double[] getBearingStats()
	{
		double[] returnValue;
		if (mFillstate == mFilterdeph)
		{
			
			returnValue = new double[2];
			// calculation only on full filled buffer
			for (int i=1; i<mFilterdeph; i++)
			{
				// hier muss eine nullsetzung, überlauf rein und
				// auf winkel muss eingegriffen werden.
				double diff = mFilter[i-1].getBearing() - mFilter[i].getBearing();
				
				returnValue[0] += diff;
				returnValue[1] += diff * diff;
			}
			
			returnValue[0] = returnValue[0] / (mFilterdeph - 1);
			returnValue[1] = Math.sqrt(returnValue[1] / (mFilterdeph - 1) - Math.pow(returnValue[0],2));
		}
		else
		{
			returnValue = null;
		}
		return returnValue;
	}
	
	/* --------------------------------------------
	 * calculate speed between pre point(s) and the current point (s)
	 * -------------------------------------------- */
	private double getSpeed(Location aBehindLocation, Location aNewLocation) {
		double returnValue = 0;
		long dt = 0;
		
		if (aNewLocation == null || aBehindLocation == null) {
			returnValue = 0;
		} else {
			
			// The absolute gap gives out-of-order points a positive speed. Metres * 1000 / ms
			// gives m/s, e.g. 5 m in 2000 ms is 2.5 m/s. Equal times give 0.
			dt = Math.abs(aNewLocation.getTime() -  aBehindLocation.getTime());
			
			if (dt > 0) {
				returnValue = ((MatDbWaypoint.getDistance(aNewLocation, aBehindLocation)  * 1000) / dt);		
			}
		}
		return returnValue;	
	}
	
	private double getSpeed() {
		double returnValue = 0;
		
		if (mFillstate > 1) {
			// At slot 0 with more than one point, the buffer has wrapped and is full. mFillstate -
			// 1 is then the last slot, which holds the previous point.
			if (mWriteIndex > 0) {
				returnValue = getSpeed(mFilter[mWriteIndex- 1], mFilter[mWriteIndex]);
			} else {
				returnValue = getSpeed(mFilter[mFillstate -1], mFilter[mWriteIndex]);
			}
		} else {
			returnValue = 0;
		}
		
		
		return returnValue;
	}
}
