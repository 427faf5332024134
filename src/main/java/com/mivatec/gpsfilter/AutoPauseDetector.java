/*
 * Decides for each location update whether the workout counts as paused. It reads the values last
 * pushed in through the setters: a short-term speed, a long-term speed, an accelerometer moving
 * flag and a step-detector validity flag. So for each update the setters must run before
 * calculateIsPause. Each decision is logged to a series together with a numeric decision code, and
 * it is kept for the next call. Speeds and the accelerometer flag are combined only when the type
 * is AUTOPAUSE_TYPE_ACC and the step detector is valid; otherwise only the long-term speed is
 * used.
 */
package com.mivatec.gpsfilter;

import com.sport2track.debug.SeriesMemory;

public class AutoPauseDetector 
{
	private static final String TAG = "AutoPauseDetector";
	private final static boolean DEBUG = false;

	private static final int AUTOPAUSE_TYPE_ACC = 1;
	
	//Minimal short term speed in m/s
	private static final float MIN_SPEED = 0.0277f;
	
	//Minimal long term speed in m/s
	private static final float MIN_LTSPEED = 0.0554f;
	
	private float mGpsSpeed;
	private float mLtGpsSpeed;
	/**
	 * volatile so a value written by setAccIsMoving on one thread is seen by detectPause on
	 * another.
	 */
	private volatile boolean mIsAccMoving;
	private int mAutoPauseType;
	private boolean mValidStepDetector;
	/**
	 * Result of the previous detectPause call. It is read only when short-term speed is low,
	 * long-term speed is high and the accelerometer reports moving, where it keeps an existing
	 * pause (decision 9) instead of resuming.
	 */
	private boolean mPrevIsPause;
	
	public void setAutoPauseType(int autoPauseType)
	{
		mAutoPauseType = autoPauseType;
	}
	
	public void setValidStepDetector(long timestamp, boolean validStepDetector)
	{
		mValidStepDetector = validStepDetector;
		
		SeriesMemory.logSeries().get("AutoPauseDetector_validStepDetector_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				mValidStepDetector ? 1.0f : 0.0f);
	}
	
	public void setGpsSpeed(long timestamp, double distance, float speed)
	{
		mGpsSpeed = speed;

		// Speed is logged in km/h (m/s times 3.6) against time relative to the series start.
		SeriesMemory.logSeries().get("AutoPauseDetector_gpsSpeed_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				speed*3.6f);
	}
	
	public void setLTGpsSpeed(long timestamp, double distance, float speed)
	{
		mLtGpsSpeed = speed;
		
		SeriesMemory.logSeries().get("AutoPauseDetector_LTgpsSpeed_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				speed*3.6f);
	}
	
	public boolean calculateIsPause(long timestamp, double distance)
	{
		boolean isPause = detectPause(timestamp, distance);
		
		return isPause;
	}
	
	public void setAccIsMoving(long timestamp, double distance, boolean accIsMoving)
	{
		mIsAccMoving = accIsMoving;
		
		SeriesMemory.logSeries().get("AutoPauseDetector_accmooving_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				mIsAccMoving ? 1.0f : 0.0f);
	}
	
	private boolean detectPause(long timestamp, double distance)
	{
		// Every path that does not clear isPause stays a pause, and code 2 remains when no branch
		// sets a code.
		boolean isPause = true;
		int decision = 2;
		// Example in ACC mode: short-term 0.05 m/s, long-term 0.03 m/s. The short-term speed
		// passes 0.0277 but the long-term speed fails 0.0554, so the result is moving (code 7) if
		// the accelerometer moves and pause (code 5) otherwise.
		if (mAutoPauseType == AUTOPAUSE_TYPE_ACC && mValidStepDetector)
		{
			if (mGpsSpeed > MIN_SPEED)
			{
				if (mLtGpsSpeed > MIN_LTSPEED)
				{
					isPause = false;
					if (mIsAccMoving)
					{
						decision = 8;
					}
					else
					{
						decision = 6;
					}
				}
				else
				{
					if (mIsAccMoving)
					{
						isPause = false;
						decision = 7;
					}
					else
					{
						decision = 5;
					}
				}
			}
			else
			{
				if (mLtGpsSpeed > MIN_LTSPEED)
				{
					if (mIsAccMoving)
					{
						if (mPrevIsPause)
						{
							decision = 9;
						}
						else
						{
							isPause = false;
							decision = 1;
						}
					}
					else
					{
						decision = 3;
					}
				}
				else
				{
					// Both speeds are low here; a moving accelerometer does not resume, it only
					// leaves code 2 instead of 4.
					if (! mIsAccMoving)
					{
						decision = 4;
					}
				}
			}
		}
		else
		{
			// Without the accelerometer mode, e.g. long-term 0.06 m/s > 0.0554 gives moving with
			// code 1; anything else is a pause.
			if (mLtGpsSpeed > MIN_LTSPEED)
			{
				isPause = false;
				decision = 1;
			}
		}
		
		SeriesMemory.logSeries().get("AutoPauseDetector_pause_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				isPause ? 1.0f : 0.0f);
		
		SeriesMemory.logSeries().get("AutoPauseDetector_decision_t").addPoint(timestamp-SeriesMemory.logSeries().getStarttime(),
				decision);
		
		// Stored after logging so the next call sees this decision as the previous one.
		mPrevIsPause = isPause;
		
		return isPause;
	}
}
