package com.mivatec.gpsfilter;

import android.location.Location;
import android.util.Log;

/**
 * Speed Filter
 */
public class RoseSpeedFilter {
	private static final String TAG = RoseSpeedFilter.class.getSimpleName();
	
	private float mSpeed;					// current speed
	
	private float mAlpha = 0.9f;			// filter const
	private float mStvf;  					// short term value filtered
	private float mLtvf;  					// long term value filtered
    
    private FloatBuffer mFloatBuffer  		= new FloatBuffer(8);
    private FloatBuffer mLtvfBuffer 		= new FloatBuffer(4);
    private FloatBuffer mStvfBuffer 		= new FloatBuffer(4);
    
    private boolean mIsMoving;				// current moving status
    private boolean mIsMovingP1;			// moving status p1
    private boolean mIsMovingP2;			// moving status p2
    private int mChangestatus 	= 0;
    
    Location mPrevLocation;					// previous location
    
    private boolean mMovingStatusChanged;

	
	/**
	 * reset and init all
	 */
	public void reset()
	{
	    mFloatBuffer.reset();
	    mLtvfBuffer.reset();
	    mStvfBuffer.reset();
	    
	    mPrevLocation = null;

	    mLtvf = 0;
	    mStvf = 0;
	    
	    mIsMoving = false;
	    
	    
	}
	
	/**
	 * main method to check a new location with speed filter
	 * This method calculate the current speed with the previous location
	 * 
	 * @param aNewLocation
	 */
	public void filter(Location aNewLocation){
		
	    if (aNewLocation != null) {
		    mSpeed=0;
		    
		    Log.v(TAG, "Has No Speed");
		    
		    if (mPrevLocation != null)
		    {
			    double dist = aNewLocation.distanceTo(mPrevLocation);
			    // Time is in seconds. Gaps of 0.1 s or less, including equal or reversed
			    // timestamps, give speed 0 rather than dividing by a tiny or negative interval.
			    double dt = (aNewLocation.getTime()-mPrevLocation.getTime())/1000.0d;
			    if (dt > 0.1) {
			    	mSpeed = (float) (dist/dt);
			    	// Speeds under 0.5 m/s are treated as standing.
			    	if (mSpeed < 0.5) 
			    	{
			    		mSpeed = 0;
			    	}
			    }else{
			    	mSpeed = 0;
			    }
		    }
		    
		    // A zero speed resets the short-term value at once. Otherwise it is smoothed, e.g. 0.9
		    // * 2 + 0.1 * 4 = 2.2 m/s.
		    if (mSpeed == 0) {
		    	mStvf = mSpeed;
		    }else{
		    	mStvf = mAlpha * mStvf + ((1 - mAlpha) * mSpeed);
		    }
		    mStvfBuffer.setNext(mStvf);
		    
		    mFloatBuffer.setNext(mSpeed);
		    
			mLtvf = mFloatBuffer.getAverage();
			
			mLtvfBuffer.setNext(mLtvf);
			
			mIsMoving = (mStvf != 0);
			
			// The status only switches after three calls in a row agree (current, P1, P2). Mixed
			// histories keep mChangestatus and mMovingStatusChanged as they were. Since
			// mChangestatus starts at 0, the first agreed state reports a change.
			if (mIsMoving && mIsMovingP1 && mIsMovingP2)
			{
				// change to moving
				if (mChangestatus != 2)
				{
					mMovingStatusChanged = true;
				}
				else
				{
					mMovingStatusChanged = false;
				}
				mChangestatus= 2;
				
				Log.v(TAG, "++++");
		    }
			else if (!mIsMoving && !mIsMovingP1 && !mIsMovingP2)
			{
				// change to standing
				if (mChangestatus!= 1)
				{
					mMovingStatusChanged = true;
				}
				else
				{
					mMovingStatusChanged = false;
				}
				mChangestatus = 1;
				
				Log.v(TAG, "---");
			}
			else
			{
				Log.v(TAG, "ooo");
			}
			 
			// The history shifts only after the decision, so the next call sees this call as P1.
			mIsMovingP2 = mIsMovingP1;
			mIsMovingP1 = mIsMoving;
	    }
	    
	    // A copy is stored, so later changes to the caller's Location do not move the reference
	    // point.
	    if (aNewLocation != null) {
	    	mPrevLocation = new Location("");
	    	mPrevLocation.set(aNewLocation);
	    }
	}
	
	public float getSpeed()
	{
		return mSpeed;
	}
	
	
	public float getStvf()
	{
		return mStvf;
	}
	
	public float getLtvf()
	{
		return mLtvf;
	}
	
	/**
	 * get the new moving status
	 * 
	 * @return the new moving status
	 */
	public boolean getIsMoving()
	{
		return mIsMoving;
	}
	
	/**
	 * get the status if the moving status was changed
	 * 
	 * @return true, if the moving status was changed
	 */
	public boolean getMovingStatusChanged()
	{
	    return mMovingStatusChanged;
	}
}
