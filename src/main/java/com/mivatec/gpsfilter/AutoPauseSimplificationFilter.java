/*
 * Turns a stream of location fixes and accelerometer events into sparse key locations and pause
 * transitions. Each addLocation feeds two distance speed filters and the GPS median filter. It
 * then asks AutoPauseDetector for a pause decision and advances a START, MOVING, STANDING state
 * machine, whose returned SimplificationType tells the caller what to record. Accelerometer events
 * go to the step detector, and its moving flag is forwarded to the pause detector.
 * resetSpeedfilter sets the window length and the pause type. The getters return locations built
 * by the latest addLocation call.
 */
package com.mivatec.gpsfilter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;

public class AutoPauseSimplificationFilter 
{
	private static final boolean DEBUG = false;

	private static final String TAG = "AutoPauseSimplificationFilter";

	//const
	private static final long START_MIN_MOVING_TIME = 5000;
	/**
	 * Seconds: above SPEED_TH (m/s) the key-point distance grows by 5 m for every 1 m/s of extra
	 * speed.
	 */
	private static final double DURATION_TH = 5.0;
	private static final double SPEED_TH = 3.0;
	private static final double ACCELERATION_OF_GRAVITY = 9.81;

	private static final int AUTOPAUSE_TYPE_ACC = 1;
	
	//Locations
	private Location mLastKnownLocation;

	//Minimal distance between key locations
	private static final double MIN_DISTANCE = 10.0;
	
	//If an accelerometer is used
	private AutoPauseStepDetector mAutoPauseStepDetector;
	
	//Set once the GPS delivers a speed value; until then the distance based speed is used
	private boolean mIsGpsSpeedActivated;
	
	//Pause detector
	private AutoPauseDetector mAutoPauseDetector;
		
	//States
	private static final int STATE_START = 0;
	private static final int STATE_MOVING = 1;
	private static final int STATE_STANDING = 2;
	/**
	 * Starts at 0, which is STATE_START, so the first fix after construction or reset yields
	 * FIRST_WORKOUTPOINT.
	 */
	private int mState;

	//Moving status
	private enum Status
	{
		STANDING,
		MOVING,
		UNKNOWN;
	}
	private Status mMovingStatus;
	
	//Location
	private Location mLocationCopy;
	
	//Time of moving state
	private long mStateMovingEntryTime;
	
	//Speed filters
	private AutoPauseDistanceSpeedFilter mAutoPauseDistanceSpeedFilter;
	/**
	 * After resetSpeedfilter this filter uses twice the long-term window of
	 * mAutoPauseDistanceSpeedFilter. Its speeds go into the returned locations and into
	 * getStvfSpeed and getLtvfSpeed, while the single filter drives the pause decision and the
	 * key-point threshold.
	 */
	private AutoPauseDistanceSpeedFilter mAutoPauseDistanceSpeedDoubleFilter;
	
	//Median speed filter
	private AutoPauseGpsMedianSpeedFilter mAutoPauseGpsMedianSpeedFilter;
	
	private Location mStandStillLocation;
	private Location mBeforeMovingLocation;
	
	public enum SimplificationType
	{
		NONE,
		LOCATION,
		STARTSTANDING,
		FIRSTMOVING_AND_LOCATION,
		FIRST_WORKOUTPOINT;
	}

	private int mAutoPauseType;
	private Location mUnfilteredLTVFLocation;
	private Location mUnfilteredSTVFLocation;
	private double mDistance;
	
	private boolean mStartSegement;
	private boolean mValidStepDetector;

	public AutoPauseSimplificationFilter()
	{
		mAutoPauseStepDetector = new AutoPauseStepDetector(ACCELERATION_OF_GRAVITY);
		mIsGpsSpeedActivated = false;
		mAutoPauseDetector = new AutoPauseDetector();
		mAutoPauseDistanceSpeedFilter = new AutoPauseDistanceSpeedFilter();
		mAutoPauseDistanceSpeedDoubleFilter = new AutoPauseDistanceSpeedFilter();
		mAutoPauseGpsMedianSpeedFilter = new AutoPauseGpsMedianSpeedFilter();
	}

	//--------------
	// API methods
	//--------------
	public void resetSpeedfilter(long timestampMs, int longtermwindowsize_s, int autoPauseType)
	{
		mAutoPauseType = autoPauseType;
		
		//Create new speed filter with the given value
		mAutoPauseDistanceSpeedFilter = new AutoPauseDistanceSpeedFilter(longtermwindowsize_s);
		mAutoPauseDistanceSpeedDoubleFilter = new AutoPauseDistanceSpeedFilter(2*longtermwindowsize_s);
		
		//Set AutoPauseType
		mAutoPauseDetector.setAutoPauseType(autoPauseType);
	}
	
	public void reset()
	{
		// Only the state machine is rewound; speed filters, histories and the GPS speed switch
		// keep their contents.
		mState = STATE_START;
	}

	public void startSegment() 
	{
		mStartSegement = true;
	}
	
	public void setSensorEvent(long timestamp, SensorEvent event)
	{
		//Only for Accelerometer
		if (event != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			//calculate standing or moving by the accelerometer values
			mAutoPauseStepDetector.setSensorEvent(timestamp, mDistance, event);

			//Pass the accelerometer moving state to the pause detector
			mAutoPauseDetector.setAccIsMoving(timestamp, mDistance, mAutoPauseStepDetector.isMoving());
		}
	}
	
	/**
	 * timestampMs drives the median filter and step-detector validity, while locationTimeMs drives
	 * logging and the minimal moving time. distance is stored for later sensor-event logging.
	 */
	public SimplificationType addLocation(long timestampMs, long locationTimeMs, double distance, Location location, Location currLocation)
	{
		mDistance = distance;

		SimplificationType simplificationType = SimplificationType.NONE;

		//Check 1st if the location is valid
		if (currLocation == null)
		{
			return simplificationType;
		}

		mAutoPauseDistanceSpeedFilter.addLocation(locationTimeMs, distance, currLocation);
		mAutoPauseDistanceSpeedDoubleFilter.addLocation(locationTimeMs, distance, currLocation);
		if (currLocation != null)
		{
			if (currLocation.hasSpeed())
			{
				if (currLocation.getSpeed() > 0)
				{
					// Once any fix reports a positive GPS speed, the GPS median speed replaces the
					// distance speed from then on; nothing here clears the switch.
					mIsGpsSpeedActivated = true;
				}
			}
		}

		//Add location to filter
		mAutoPauseGpsMedianSpeedFilter.filter(timestampMs, currLocation);
		
		//Get speed
		float gpsSpeed = mIsGpsSpeedActivated ? mAutoPauseGpsMedianSpeedFilter.getSpeed() : mAutoPauseDistanceSpeedFilter.getDistanceSpeed();
		
		mValidStepDetector = mAutoPauseStepDetector.isValid(timestampMs);
		
		mAutoPauseDetector.setValidStepDetector(locationTimeMs, mValidStepDetector);
		mAutoPauseDetector.setGpsSpeed(locationTimeMs, distance, gpsSpeed);
		mAutoPauseDetector.setLTGpsSpeed(locationTimeMs, distance, mAutoPauseDistanceSpeedFilter.getLTVFSpeed());
		// The three setters above must run first, because the detector decides only from values
		// stored in it.
		boolean isPause = mAutoPauseDetector.calculateIsPause(locationTimeMs, distance);
		
		mMovingStatus = Status.UNKNOWN;
	
		//Map the pause decision to the moving status
		if (!isPause)
		{
			mMovingStatus = Status.MOVING;
		}
		else
		{
			mMovingStatus = Status.STANDING;
		}
		
		//Calculate unfiltered location
		mUnfilteredLTVFLocation = new Location(currLocation);
		// These copies keep the current position with speed 0 during a pause, or otherwise the
		// long-term speed of the double filter.
		setLocationLTVFFilteredSpeed(mUnfilteredLTVFLocation, mMovingStatus == Status.STANDING);
		
		mUnfilteredSTVFLocation = new Location(currLocation);
		setLocationSTVFFilteredSpeed(mUnfilteredSTVFLocation, mMovingStatus == Status.STANDING);
		
		//Add location to filter
		switch (mState) 
		{
			case STATE_START:
				// The first fix always becomes a key point and starts the moving state and its
				// minimal duration.
				simplificationType = SimplificationType.FIRST_WORKOUTPOINT;
				mLocationCopy = new Location(currLocation);
				setLocationLTVFFilteredSpeed(mLocationCopy, false);

				mStateMovingEntryTime = locationTimeMs;
				mState = STATE_MOVING;
					
				break;
	
			// With entry at 10000 ms, a pause at 15000 ms fails (15000-5000 is not above 10000),
			// while a pause at 15001 ms switches to standing.
			case STATE_MOVING:
				//Go to standing when Algorithm tells us so, but only after a minimal time in the moving state
				if (mMovingStatus != null && mMovingStatus == Status.STANDING
						&& (locationTimeMs - START_MIN_MOVING_TIME) > mStateMovingEntryTime)
				{
					simplificationType = SimplificationType.STARTSTANDING;
					mStandStillLocation = new Location(currLocation);
					mStandStillLocation.setSpeed(0);

					mState = STATE_STANDING;
				}
				else //Still moving; check if its time to add a new location
				{
					//calculate distance since last key point
					double d = MatDbWaypoint.getDistance(mLocationCopy, currLocation);
					// For example, a long-term speed of 5 m/s gives 10 + 2*5 = 20 m; below 3 m/s
					// the threshold is 10 m.
					double threshold = getDistanceThreshold(mAutoPauseDistanceSpeedFilter.getLTVFSpeed());

					boolean createNewLocation = d > threshold;

					if (createNewLocation)
					{
						simplificationType = SimplificationType.LOCATION;
							
						mLocationCopy = new Location(currLocation);
						setLocationLTVFFilteredSpeed(mLocationCopy, false);
					}
					else
					{
						simplificationType = SimplificationType.NONE;
					}
					
					mState = STATE_MOVING;
				}
		
				break;
				
			case STATE_STANDING:
				//still standing; check if we need to move on
				double d = mStandStillLocation.distanceTo(currLocation);

				boolean accIsMoving = mAutoPauseStepDetector.isMoving();
				// Resumes only on a non-pause decision plus either more than 25 m from the
				// standstill point, or more than 4 m with the accelerometer moving in ACC mode
				// with a valid step detector.
				if (mMovingStatus != null && mMovingStatus == Status.MOVING &&
					(d > 25 || 
							(d > 4 && accIsMoving && mAutoPauseType == AUTOPAUSE_TYPE_ACC && mValidStepDetector)))
				{
					simplificationType = SimplificationType.FIRSTMOVING_AND_LOCATION;
					
					mBeforeMovingLocation = new Location(mStandStillLocation);
					// The standstill position is stamped with the previous fix's time, the last
					// moment still known to be standing.
					mBeforeMovingLocation.setTime(mLastKnownLocation.getTime());
					
					mLocationCopy = new Location(currLocation);
					setLocationLTVFFilteredSpeed(mLocationCopy, false);
					
					mStateMovingEntryTime = locationTimeMs;
					mState = STATE_MOVING;
				}
				else
				{
					simplificationType = SimplificationType.NONE;
					mState = STATE_STANDING;
				}
				
				break;
				
			default:
				// Any other state value produces no output and restarts at STATE_START on the next
				// fix.
				simplificationType = SimplificationType.NONE;
				mState = STATE_START;
				break;
		}

		//Remember last location
		mLastKnownLocation = currLocation;
		
		return simplificationType;
	}

	/**
	 * Reflects the last pause decision; false until a non-null fix has been processed, since the
	 * status is null before that.
	 */
	public boolean isMoving()
	{
		boolean isMoving = mMovingStatus == Status.MOVING; 
		
		return isMoving;
	}
	
	public Location getLocation()
	{
		return mLocationCopy;
	}

	public Location getUnfilteredLTVFLocation() 
	{
		return mUnfilteredLTVFLocation;
	}
	
	public Location getUnfilteredSTVFLocation() 
	{
		return mUnfilteredSTVFLocation;
	}
	
	public Location getStandStillLocation()
	{
		return mStandStillLocation;
	}
	
	public Location getBeforeMovingLocation()
	{
		return mBeforeMovingLocation;
	}

	public float getStvfSpeed() 
	{
		return mAutoPauseDistanceSpeedDoubleFilter.getDistanceSpeed();
	}
	
	public float getLtvfSpeed() 
	{
		return mAutoPauseDistanceSpeedDoubleFilter.getLTVFSpeed();
	}
	
	/**
	 * While standing the speed is 0; otherwise it is the long-term mean of the double-window
	 * filter.
	 */
	private void setLocationLTVFFilteredSpeed(Location location, boolean standing)
	{
		if (standing)
		{
			location.setSpeed(0);
		}
		else
		{
			location.setSpeed(mAutoPauseDistanceSpeedDoubleFilter.getLTVFSpeed());
		}
	}
	
	private void setLocationSTVFFilteredSpeed(Location location, boolean standing)
	{
		if (standing)
		{
			location.setSpeed(0);
		}
		else
		{
			location.setSpeed(mAutoPauseDistanceSpeedDoubleFilter.getDistanceSpeed());
		}
	}	
		
	/**
	 * For example, 3 m/s or less gives 10 m, and 7 m/s gives 10 + (7-3)*5 = 30 m.
	 */
	public static double getDistanceThreshold(float avrSpeed)
	{
		double threshold = MIN_DISTANCE;

		//Above SPEED_TH the threshold grows with the speed
		if (avrSpeed < SPEED_TH)
		{
			threshold = MIN_DISTANCE;
		}
		else	
		{
			threshold = MIN_DISTANCE + (avrSpeed-SPEED_TH) * DURATION_TH; 
		}
		
		return threshold;
	}
}
