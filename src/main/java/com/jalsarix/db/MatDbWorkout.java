/*
 * Records one workout by keeping a MatDbWorkoutHeader of running totals: distance, time split by
 * gradient, elevation, speed, bounding box, heart-rate statistics and energy. These totals are
 * updated as GPS waypoints and heart-rate datapoints arrive, and the points and header are written
 * through MatDbProviderUtils. Callers must run create() first so the header has a row id, then
 * start(); pause(), resume() and stop() move between the OFF, RECORDING and PAUSE states. Points
 * are accepted only while RECORDING, and addWaypointLocal computes each point's deltas against
 * mLastWaypoint. In bulk mode, points collect in DataBuffer and are written in batches of 1024 or
 * when stop() runs.
 */
package com.jalsarix.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.jalsarix.global.types.Gender;
import com.jalsarix.global.utils.RecordingState;
import com.jalsarix.global.utils.Weather;
import com.mivatec.global_utils.TimeConverter;

public class MatDbWorkout {
	
    /**
     * Log tag for the messages written in recoverWorkout and start.
     */
    private static final String TAG = MatDbWorkout.class.getName();
    
    /**
     * When true, the SQLite errors swallowed in the insert and update helpers print their stack
     * traces.
     */
    public static final boolean DEBUG = false;
     
    /**
     * Length of each DataBuffer array; an insert that fills an array flushes it in the same call.
     */
    private static final int MAX_BUFFERED_ITEMS = 1024;
    /**
     * Altitude band used to damp mPrevElevationThreshold. With a threshold of 100, a new altitude
     * of 102 keeps 100, while 104 moves the threshold to 104.
     */
    private static final double ELEVATION_THRESHOLD = 3; //in m
    private static final boolean THRESHOLDCALCULATION_ON = false; 
    
    /**
     * Builds the MatDbProviderUtils from the Context in init and is used for every database read
     * and write in this class.
     */
    private MatDbProviderUtils mMatDbProviderUtils;
    /**
     * Holds every running total; the header reaches the database when updateRecordingWorkout
     * passes this instance to the provider.
     */
    private MatDbWorkoutHeader mMatDbWorkoutHeader;
    /**
     * User profile values read once in init and passed to MatDbEnergyCalculator on each waypoint.
     */
    private int mUserAge;
    private Gender mUserGender;
    private float mUserSize;
    private float mUserWeight;
    /**
     * Subtracted from the GPS altitude only when no web altitude is used and the point is not a
     * repeated pause or stop point.
     */
    private double mAltitudeOffste;    
    /**
     * When non-empty, start() joins this with the workout id to form the header UUID.
     */
    private String mInstId;
    /**
     * Read from PackageInfo in init; if the package lookup fails it stays 0.
     */
    private int mVersionCode;
    
    /**
     * True until the first heart-rate sample, which seeds min, max and mean instead of comparing
     * against them.
     */
    private boolean mIsFirstDatapoint = true;
    /**
     * Marks that the next waypoint opens a segment, so it gets speed 0 and adds nothing to the
     * gradient buckets or the climb and descent totals.
     */
    private boolean mIsFirstWaypointInSegment;
    /**
     * Set only in start(); decides whether inserts go straight to the database or into
     * mDataBuffer.
     */
    private boolean mIsBulkWritingMode = false;
    
    /**
     * start() moves OFF to RECORDING, pause() moves RECORDING to PAUSE, resume() moves PAUSE to
     * RECORDING, and stop() moves either RECORDING or PAUSE to OFF.
     */
    private static enum State{OFF, RECORDING, PAUSE};
    private State mState = State.OFF;
    /**
     * Classification of a waypoint's step, which picks the distance and duration bucket it adds
     * to.
     */
    private static enum Gradient{FLAT, CLIMBING, DESCENT};
    
    /**
     * Set by start() and resume() so that the first fix afterwards also writes a point stamped at
     * the segment start time.
     */
    private boolean mUnsavedStartResumepoint = false;
    
    /**
     * Most recently built waypoint. pause() and stop() repeat its position at their own time, and
     * it is cleared on start and resume so no stale position is repeated before a new fix.
     */
    private MatDbWaypoint mPrevWaypoint = null;
    /**
     * Base for distance and elevation deltas. It is not cleared on resume, so a segment's first
     * point measures from the last point of the previous segment.
     */
    private MatDbWaypoint mLastWaypoint = null;
    /**
     * Damped altitude updated in addWaypointLocal; gradient and elevation totals use the undamped
     * waypoint altitude instead.
     */
    private double mPrevElevationThreshold;
 
    /**
     * Shared by both insert helpers and both flush methods; its counts are reset on start,
     * recovery and failed inserts.
     */
    private DataBuffer mDataBuffer = new DataBuffer();
    
    
    /**
     * Without an installation id, start() never sets a UUID.
     */
    public MatDbWorkout(Context context) {
    	init(context, null);
    }
    
    public MatDbWorkout(Context context, String instId) {
    	init(context, instId);
    }
    
    /**
     * Synchronized so readers see the header swapped in by setMatDbWorkoutHeader, for example
     * before recoverWorkout.
     */
    public synchronized MatDbWorkoutHeader getMatDbWorkoutHeader() {
    	return mMatDbWorkoutHeader;
    }
    
    public synchronized void setMatDbWorkoutHeader(MatDbWorkoutHeader matDbWorkoutHeader) {
    	this.mMatDbWorkoutHeader = matDbWorkoutHeader;
    }
    
    public MatDbProviderUtils getMatDbProviderUtils() {
    	return mMatDbProviderUtils;
    }
    
    public void setAltitudeOffset(double altitudeOffset) {
    	this.mAltitudeOffste = altitudeOffset;
    }

    
    /**
     * Rebuilds the in-memory state for a header already loaded with its id, for example after a
     * process restart. NOTRECORDING, COUNTDOWN and any other state map to OFF.
     */
    public synchronized void recoverWorkout(RecordingState recordingState) {
    	 
    	switch (recordingState) {
    	case RECORDING:
    		this.mState = State.RECORDING;
    		break;
    	case NOTRECORDING:
    		this.mState = State.OFF;
    		break;
    	case PAUSE:
    		this.mState = State.PAUSE;
    		break;
    	case COUNTDOWN:
    		this.mState = State.OFF;
    		break;
    	default:
    		this.mState = State.OFF;
    		break;
    	}
    	
    	long workoutId = mMatDbWorkoutHeader.getId();
    	// A zero heart-rate count means no sample was stored yet, so the next one must seed min,
    	// max and mean.
    	mIsFirstDatapoint = (mMatDbWorkoutHeader.getHr() == 0);
    	// Reloads the last stored waypoint so the next point continues the distance from it
    	// instead of from zero.
    	mPrevWaypoint = mMatDbProviderUtils.getLastWaypoint(workoutId); 
    	mLastWaypoint = mPrevWaypoint;
    	
    	// With no stored waypoint, the next point takes the first-in-segment path.
    	if(mPrevWaypoint == null) {
    		this.mIsFirstWaypointInSegment = true;
    	} else {
    		this.mIsFirstWaypointInSegment = false;
    	}
    	
    	// Zeroes both buffer counts; entries buffered before recovery are not written.
    	mDataBuffer.numberBufferedDatapoints = 0;
    	mDataBuffer.numberBufferedWaypoints = 0;
    	
    	Log.v(TAG, "Workout = "+this.toString());
    	
    }
    

	/**
	 * Loads the user profile once, so changes made later are not seen by the energy calculation.
	 */
	private void init(Context context, String instId) {
		mMatDbWorkoutHeader = new MatDbWorkoutHeader();
	    mMatDbProviderUtils = new MatDbProviderUtils(context);
	    MatDb_UserData userData = new MatDb_UserData(context);
	    mUserAge = userData.getCurrentUserAge();
	    mUserSize = userData.getUserHeight();
	    mUserWeight = userData.getUserWeight();
	    mUserGender = userData.getUserGender();
	    
        try {
        	final String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			this.mVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        this.mInstId = instId;

	}
	
    /**
     * Inserts the row, takes its id from the last path segment of the returned URI, and stores the
     * local time-zone offset divided by 1000 and truncated to int.
     */
    public synchronized long create() {
    	String lastpathSegment = mMatDbProviderUtils.insertRecordingWorkout(this).getLastPathSegment();
    	long workoutId = Long.parseLong(lastpathSegment);
    	mMatDbWorkoutHeader.setId(workoutId);
    	
    	int tzo = (int) (TimeConverter.getLocalDateOffset() / 1000);
    	mMatDbWorkoutHeader.setTzo(tzo);
    	mMatDbWorkoutHeader.setHasTzo(true);
    	
    	updateRecordingWorkout();
    	return workoutId;
    }
    
    
    
	/**
	 * Works only after create() has replaced the id -1, and only from OFF, so a second start()
	 * while recording or paused does nothing.
	 */
	public synchronized void start(long when, boolean isBulkWritingMode) {
		if(mMatDbWorkoutHeader.getId() == -1) {
			Log.e(TAG, "MatDbWorkout.start() called before create()");
			return;
		}
		if(mState == State.OFF) {
			this.mIsBulkWritingMode = isBulkWritingMode;
			
    		this.mState = State.RECORDING;
    		mIsFirstWaypointInSegment = true;
    		
    		mMatDbWorkoutHeader.setSegments(1);
    		mMatDbWorkoutHeader.setStarttime(when);
    		// Produces a name such as t_<when>_<n>, where n is Math.random() scaled to 64000 and
    		// rounded, so it runs from 0 to 64000.
    		mMatDbWorkoutHeader.setFilename("t_" + when + "_"
					+ Math.round(Math.random() *  64000));
    		mMatDbWorkoutHeader.setActSegmentStarttime(when);
    		mUnsavedStartResumepoint = true;
    		
    		mPrevWaypoint = null;
    		mIsFirstDatapoint = true;
    		mDataBuffer.numberBufferedDatapoints = 0;
    		mDataBuffer.numberBufferedWaypoints = 0;

    		// Web altitude starts enabled. The first ordinary waypoint that arrives without one
    		// disables it for the rest of the workout, and status -1 holds until a waypoint sets 2
    		// or 0.
    		mMatDbWorkoutHeader.setHasWebaltitude(true);
    		mMatDbWorkoutHeader.setElevationStatus(-1);
    		mMatDbWorkoutHeader.setAppVersionCode(this.mVersionCode);
    		mMatDbWorkoutHeader.setWorkoutVersion(when);
    		
    		// An id of 42 with installation id X gives the UUID X_42.
    		if(mInstId != null && !mInstId.isEmpty()) {
    			String uuid = mInstId + "_" + mMatDbWorkoutHeader.getId();
    			mMatDbWorkoutHeader.setUUID(uuid);
    		}

			mMatDbWorkoutHeader.setStatus(0);

    		updateRecordingWorkout();
		}
	}
    
	/**
	 * Sets the recording state to off, saves the last waypoint if the last waypoint
	 * time stamp is < 'when' 
	 * @param when
	 */
    public synchronized void stop(long when) {
    	// From RECORDING this closes the segment time, repeats the last position at 'when',
    	// flushes the buffers and sets status 3. From PAUSE no point is added, because pause()
    	// already wrote one.
    	if(mState == State.RECORDING) {
    		mState = State.OFF;
   
    		mMatDbWorkoutHeader.updateSegmentsDuration(when);

    		mMatDbWorkoutHeader.setEndtime(when);
    		
    		//Save last waypoint if the last received gps time stamp < 'when'
    		if(mPrevWaypoint != null && mPrevWaypoint.getTimeRelative() < (when - mMatDbWorkoutHeader.getStarttime())) {
    			addWaypointLocal(mPrevWaypoint.getLat(), mPrevWaypoint.getLon(), mPrevWaypoint.getAltitude(), 
    					when, when, 0.0, mPrevWaypoint.getAccuracy(), mPrevWaypoint.getBearing(), true, mPrevWaypoint.getAltitude(), true);
    		}
    		// In direct mode every point is already stored, so only bulk mode needs a flush here.
    		if(mIsBulkWritingMode) {
    			flushWaypoints(mDataBuffer);
    			flushDatapoints(mDataBuffer);
    		}

    		mMatDbWorkoutHeader.setStatus(3);
    		
    		updateRecordingWorkout();
    	}  else if(mState == State.PAUSE){
    		mState = State.OFF;
    		
    		if(mIsBulkWritingMode) {
    			flushWaypoints(mDataBuffer);
    			flushDatapoints(mDataBuffer);
    		}
    		mMatDbWorkoutHeader.setStatus(3);
    		
    		updateRecordingWorkout();
    		
    	}
    }
    
    
    /**
     * Only acts while RECORDING. The repeated point is added before updateSegmentsDuration, so the
     * segment time runs up to 'when'.
     */
    public synchronized void pause(long when) {
    	if(mState == State.RECORDING) {
    		mState = State.PAUSE;
    		
    		//Save last waypoint if the last received gps time stamp < 'when'
    		if(mPrevWaypoint != null && mPrevWaypoint.getTimeRelative() < (when - mMatDbWorkoutHeader.getStarttime())) {
    			addWaypointLocal(mPrevWaypoint.getLat(), mPrevWaypoint.getLon(), mPrevWaypoint.getAltitude(), 
    					when, when, 0.0, mPrevWaypoint.getAccuracy(), mPrevWaypoint.getBearing(), true, mPrevWaypoint.getAltitude(), true);
    		}
    		mMatDbWorkoutHeader.updateSegmentsDuration(when);
    		
    		// Stores the segment time accumulated up to the pause.
    		mMatDbWorkoutHeader.setLastSegmentDuration(mMatDbWorkoutHeader.getSegmentsDuration());
			mMatDbWorkoutHeader.setStatus(2);

    		mMatDbWorkoutHeader.setEndtime(when);
    		
    		updateRecordingWorkout();
    	}
    }
    
    /**
     * Only acts from PAUSE. It opens segment n+1 from 'when', and the next fix becomes the
     * segment's first point.
     */
    public synchronized void resume(long when) {
    	if(mState == State.PAUSE) {
    		mState = State.RECORDING;
    		
    		int segments = mMatDbWorkoutHeader.getSegments();
    		segments += 1;
    		mMatDbWorkoutHeader.setSegments(segments);
    		mIsFirstWaypointInSegment = true;
    		mMatDbWorkoutHeader.setActSegmentStarttime(when);
    		mUnsavedStartResumepoint = true;
    		mPrevWaypoint = null;

			mMatDbWorkoutHeader.setStatus(0);
    		updateRecordingWorkout();    		
    	}
    }
    

	/**
	 * Periodic update. In RECORDING it recomputes the mean speed and writes the header; in PAUSE
	 * it only advances the overall duration in memory, and in OFF it does nothing.
	 */
	public synchronized void updateOverAllDuration(long when, int gpsRateOn, int gpsRateOff) {
		long duration = 0;
		double evrv = 0;
		
		switch(mState) {
		case RECORDING:
			duration = when - mMatDbWorkoutHeader.getStarttime();
			mMatDbWorkoutHeader.setOverAllDuration(duration);
			
			if(mMatDbWorkoutHeader.getSegmentsDuration() != 0) {
				// Example: 1500 over a segment duration of 600000 gives 1500 / 600000 * 1000 =
				// 2.5, capped at maxv. The value uses the duration from before the
				// updateSegmentsDuration call below.
				evrv = mMatDbWorkoutHeader.getDistsegments() / 
					mMatDbWorkoutHeader.getSegmentsDuration() * 1000;
				
				if(evrv > mMatDbWorkoutHeader.getMaxv()) {
					evrv = mMatDbWorkoutHeader.getMaxv();
				}
			}
			mMatDbWorkoutHeader.setEvrv(evrv);

			mMatDbWorkoutHeader.updateSegmentsDuration(when);
			mMatDbWorkoutHeader.setGpsRateDisplayOn(gpsRateOn);
			mMatDbWorkoutHeader.setGpsRateDisplayOff(gpsRateOff);
			
			updateRecordingWorkout();
			break;
		case PAUSE:
			duration = when - mMatDbWorkoutHeader.getStarttime();
			mMatDbWorkoutHeader.setOverAllDuration(duration);
			break;
		default:
			break;
		}
	}
	

	/**
	 * A null or invalid weather value leaves the header and the database unchanged.
	 */
	public synchronized void setWeather(Weather weather) {
		if (weather == null || !weather.valid)
			return;
		mMatDbWorkoutHeader.setWeather(weather.weatherId);
		mMatDbWorkoutHeader.setTemperature(weather.temperature);
		mMatDbWorkoutHeader.setHasTemperature(true);
		updateRecordingWorkout();
	}
	
	/**
	 * Ignored unless RECORDING; addWaypointLocal does the calculations, and this method then
	 * advances the segment duration to 'when'.
	 */
	public synchronized void addWayPoint(double lat, double lon, double altitude, long gpsTime, long when, double speed, double accuracy, double bearing, Double webaltitude) {
		if(mState != State.RECORDING) {
			return;
		}

		if(mUnsavedStartResumepoint) {
			// Example: after a resume at 10000 with the first fix at 13000, a point at 10000 with
			// speed 0 is written first, then the real point at 13000 with zero horizontal distance
			// from it.
			if(mMatDbWorkoutHeader.getActSegmentStarttime() != when) {
				addWaypointLocal(lat, lon, altitude, gpsTime, mMatDbWorkoutHeader.getActSegmentStarttime(), 0.0, 
						accuracy, bearing, true, webaltitude, false);
	
			}
			mUnsavedStartResumepoint = false;
		}
		
		addWaypointLocal(lat, lon, altitude, gpsTime, when, speed, accuracy, 
				bearing, false, webaltitude, false);

		mMatDbWorkoutHeader.updateSegmentsDuration(when);
		
	}

	/**
	 * Ignored unless RECORDING. The sample takes its duration from the workout start and its
	 * distance from the last waypoint, or 0 if there is none yet.
	 */
	public synchronized void addDataPoint(int heartRate, long when) {
		if(mState != State.RECORDING) {
			return;
		}

		long absTimeToStart = when - mMatDbWorkoutHeader.getStarttime();
		
		double distance = 0;
		if(mLastWaypoint != null) {
			distance = mLastWaypoint.getDistance();
		}
	
		MatDbDatapoint dp = new MatDbDatapoint();
		dp.setId(-1);
		dp.setWorkoutId(getMatDbWorkoutHeader().getId());
		dp.setHeartrate(heartRate);
		dp.setDuration(absTimeToStart);
		dp.setDistance(distance);
		dp.setSegment(mMatDbWorkoutHeader.getSegments());

		
		if(mIsFirstDatapoint) {
			 mMatDbWorkoutHeader.setMinhr(heartRate);
			 mMatDbWorkoutHeader.setMaxhr(heartRate);
			 mMatDbWorkoutHeader.setEvrhr(heartRate);
			 mIsFirstDatapoint = false;
		} else {
			if(mMatDbWorkoutHeader.getMinhr() > heartRate) mMatDbWorkoutHeader.setMinhr(heartRate);
			if(mMatDbWorkoutHeader.getMaxhr() < heartRate) mMatDbWorkoutHeader.setMaxhr(heartRate);
			
			// The running mean uses the prior sample count: a mean of 120 over 3 samples plus a
			// new 140 gives (360 + 140) / 4 = 125.
			double meanHeartRate = mean(mMatDbWorkoutHeader.getEvrhr(), mMatDbWorkoutHeader.getHr(), heartRate);
			mMatDbWorkoutHeader.setEvrhr(meanHeartRate);
		}
		insertDatapoint(dp);
		
		// The count is raised after the mean, so the mean always weighs only the earlier samples.
		mMatDbWorkoutHeader.setHr( mMatDbWorkoutHeader.getHr() + 1);

	}
	
	/**
	 * Multi-line summary of the header timing fields, used in the log line of recoverWorkout.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("starttime="		+ mMatDbWorkoutHeader.getStarttime()		+System.getProperty("line.separator"));
		sb.append("mTotdist="		+ mMatDbWorkoutHeader.getTotdist()			+System.getProperty("line.separator"));
		sb.append("mId="			+ mMatDbWorkoutHeader.getId()					+System.getProperty("line.separator"));
		sb.append("mEndtime="		+ mMatDbWorkoutHeader.getEndtime()			+System.getProperty("line.separator"));
		sb.append("mSegmentsDuration="					+ mMatDbWorkoutHeader.getSegmentsDuration()				+System.getProperty("line.separator"));
		sb.append("mActSegmentStarttime="				+ mMatDbWorkoutHeader.getActSegmentStarttime()			+System.getProperty("line.separator"));
		sb.append("mLastSegmentDuration="			+ mMatDbWorkoutHeader.getLastSegmentDuration()	+System.getProperty("line.separator"));
		sb.append("mSegments="			+ mMatDbWorkoutHeader.getSegments()			);

		return sb.toString();
	}

	
	/**
	 * Builds one waypoint, picks its altitude, computes 2D and 3D steps from mLastWaypoint,
	 * updates each header total and the energy, then stores the point. Every path except the very
	 * first point of the workout reads mLastWaypoint.
	 */
	private void addWaypointLocal(double lat, double lon, double altitude, long gpsTime, long when,
			double speed, double accuracy, double bearing, boolean inActive, Double webaltitude, boolean checkAltitude) {
		Gradient grad = Gradient.FLAT;
		MatDbWaypoint waypoint = new MatDbWaypoint();
		waypoint.setId(getMatDbWorkoutHeader().getId());
		waypoint.setAccuracy(accuracy);
		waypoint.setBearing(bearing);
		waypoint.setLat(lat);
		waypoint.setLon(lon);
		waypoint.setAltitude(altitude);
		waypoint.setGpsaltitude(altitude);
		waypoint.setSegment(mMatDbWorkoutHeader.getSegments());
		waypoint.setGpsTime(gpsTime);

		//set altitude
		if(webaltitude != null && mMatDbWorkoutHeader.hasWebaltitude()) {
			waypoint.setAltitude(webaltitude);
			mMatDbWorkoutHeader.setElevationStatus(2);
		} else if(checkAltitude){
			waypoint.setAltitude(altitude);
		} else {
			waypoint.setAltitude(altitude - mAltitudeOffste );
			waypoint.setHasWebaltitude(false);
			mMatDbWorkoutHeader.setHasWebaltitude(false);
			mMatDbWorkoutHeader.setElevationStatus(0);
		}
		
		double newAltitude = waypoint.getAltitude();
		
		//*****************************************************************
		//Errechnung workoutdaten
		double distance3d = 0;
		double distance2d = 0;
		long durationSinceLastPoint = 0;
		double delta_elevation = 0;
		
		// Set before any calculation, so pause() and stop() repeat this point even if a later step
		// throws.
		mPrevWaypoint = waypoint;

		//Set distance and duration if first waypoint in segment
		if(mIsFirstWaypointInSegment) {
			// A GPS count of 0 means this is the workout's first point, so it starts at distance
			// 0. A later segment's first point adds the straight-line step across the pause
			// instead.
			if(getMatDbWorkoutHeader().getGps() == 0) {
				waypoint.setDistance(0);
				waypoint.setTimeRelative(when - mMatDbWorkoutHeader.getStarttime());	
				waypoint.setSpeed(0);
			} else {
				distance2d = MatDbWaypoint.getDistance(waypoint,mLastWaypoint);
				delta_elevation = waypoint.getAltitude() - mLastWaypoint.getAltitude();
				// The 3D step is the hypotenuse of the 2D step and the altitude change: 3 m level
				// and 4 m up gives 5 m.
				distance3d = Math.sqrt(Math.pow(distance2d, 2) + Math.pow(delta_elevation, 2));
				waypoint.setDistance( mLastWaypoint.getDistance() + distance3d );
				waypoint.setTimeRelative(when - mMatDbWorkoutHeader.getStarttime());	
				waypoint.setSpeed(0);
			}
			//Set distance and duration if not first waypoint in Segment
		} else {
			distance2d = MatDbWaypoint.getDistance(waypoint,mLastWaypoint);
			delta_elevation = waypoint.getAltitude() - mLastWaypoint.getAltitude();
			distance3d = Math.sqrt(Math.pow(distance2d, 2) + Math.pow(delta_elevation, 2));
			waypoint.setDistance( mLastWaypoint.getDistance() + distance3d );

			// Example: last point at relative time 25000 and this one at 30000 gives 5000, which
			// is added to the bucket for this step's gradient.
			durationSinceLastPoint = when - mMatDbWorkoutHeader.getStarttime() - mLastWaypoint.getTimeRelative();
			waypoint.setTimeRelative(when - mMatDbWorkoutHeader.getStarttime());		
			waypoint.setSpeed(speed);

			if(Math.abs(newAltitude - this.mPrevElevationThreshold) > ELEVATION_THRESHOLD) {
				mPrevElevationThreshold = newAltitude;
			} else {
				newAltitude = mPrevElevationThreshold;
			}
			mPrevElevationThreshold = newAltitude;
		} 
		
		//Calculating the gradient
		if(!mIsFirstWaypointInSegment) {
			if(distance2d > 0) {
				double gradient = delta_elevation / distance2d;
				if(gradient > 0.1) {
					grad = Gradient.CLIMBING;
				} else if(gradient < -0.1) {
					grad = Gradient.DESCENT;
				} else {
					grad = Gradient.FLAT;
				}
			} else {
				if(delta_elevation > 0) {
					grad = Gradient.CLIMBING;
				} else if(delta_elevation < 0) {
					grad = Gradient.DESCENT;
				} else {
					grad = Gradient.FLAT;
				}
				
			}
		}
		
		//Calculate the distance
		if(mIsFirstWaypointInSegment) {
			// The first point of the workout resets every distance. A later segment's first point
			// adds the gap across the pause to the total distances but not to the gradient buckets
			// or distsegments.
			if(getMatDbWorkoutHeader().getGps() == 0) {
				mMatDbWorkoutHeader.setTotdist(0);
				mMatDbWorkoutHeader.setTotdistflat(0);
				mMatDbWorkoutHeader.setDistflat(0);
				mMatDbWorkoutHeader.setDistclimbing(0);
				mMatDbWorkoutHeader.setDistdescent(0);
				mMatDbWorkoutHeader.setDistsegments(0);
			
			} else {
				mMatDbWorkoutHeader.setTotdist(mMatDbWorkoutHeader.getTotdist() + distance3d);
				mMatDbWorkoutHeader.setTotdistflat(mMatDbWorkoutHeader.getTotdistflat() + distance2d);
		    }
		} else {
				mMatDbWorkoutHeader.setTotdist(mMatDbWorkoutHeader.getTotdist() + distance3d);
				mMatDbWorkoutHeader.setTotdistflat(mMatDbWorkoutHeader.getTotdistflat() + distance2d);
				// Gradient buckets collect 2D distance, while distsegments collects 3D distance
				// and feeds the mean speed.
				switch(grad) {
				case FLAT:
					mMatDbWorkoutHeader.setDistflat(mMatDbWorkoutHeader.getDistflat() + distance2d);
					break;
				case CLIMBING:
					mMatDbWorkoutHeader.setDistclimbing(mMatDbWorkoutHeader.getDistclimbing() + distance2d);
					break;
				case DESCENT:
					mMatDbWorkoutHeader.setDistdescent(mMatDbWorkoutHeader.getDistdescent() + distance2d);
					break;
				}
				mMatDbWorkoutHeader.setDistsegments(mMatDbWorkoutHeader.getDistsegments() + distance3d);
       }
		
		
		//Calculate the duration
		if(mIsFirstWaypointInSegment) {
			// The first point of the workout zeroes the gradient durations; the gap before a later
			// segment's first point goes into no bucket, because durationSinceLastPoint stays 0.
			if(getMatDbWorkoutHeader().getGps() == 0) {
				mMatDbWorkoutHeader.setEndtime(when);
				mMatDbWorkoutHeader.setOverAllDuration(when - mMatDbWorkoutHeader.getStarttime());
				
				mMatDbWorkoutHeader.updateSegmentsDuration(when);
				mMatDbWorkoutHeader.setDurationclimbing(0);
				mMatDbWorkoutHeader.setDurationdescent(0);
				mMatDbWorkoutHeader.setDurationflat(0);
			} else {
				mMatDbWorkoutHeader.setEndtime(when);
				mMatDbWorkoutHeader.setOverAllDuration(when - mMatDbWorkoutHeader.getStarttime());
				mMatDbWorkoutHeader.updateSegmentsDuration(when);
			}
		} else {
				mMatDbWorkoutHeader.setEndtime(when);
				mMatDbWorkoutHeader.setOverAllDuration(when - mMatDbWorkoutHeader.getStarttime());
				mMatDbWorkoutHeader.updateSegmentsDuration(when);
				switch(grad) {
				case FLAT:
					mMatDbWorkoutHeader.setDurationflat(mMatDbWorkoutHeader.getDurationflat() + durationSinceLastPoint);
					break;
				case CLIMBING:
					mMatDbWorkoutHeader.setDurationclimbing(mMatDbWorkoutHeader.getDurationclimbing() + durationSinceLastPoint);
					break;
				case DESCENT:
					mMatDbWorkoutHeader.setDurationdescent(mMatDbWorkoutHeader.getDurationdescent() + durationSinceLastPoint);
					break;
				}
		} 

		//Calculate the elevation
		if(mIsFirstWaypointInSegment) {
			// The first point of the workout seeds all the elevation fields. After that, the mean
			// uses the GPS count of earlier points as its weight.
			if(getMatDbWorkoutHeader().getGps() == 0) {
				mMatDbWorkoutHeader.setMinele(waypoint.getAltitude());
				mMatDbWorkoutHeader.setMaxele(waypoint.getAltitude());
				mMatDbWorkoutHeader.setStartele(waypoint.getAltitude());
				mMatDbWorkoutHeader.setEndele(waypoint.getAltitude());
				mMatDbWorkoutHeader.setMeanele(waypoint.getAltitude());
				mMatDbWorkoutHeader.setToteleclimbing(0);
				mMatDbWorkoutHeader.setToteledescent(0);
			} else {
				if(mMatDbWorkoutHeader.getMaxele() < waypoint.getAltitude()) 
					mMatDbWorkoutHeader.setMaxele(waypoint.getAltitude());
				if(mMatDbWorkoutHeader.getMinele() > waypoint.getAltitude()) 
					mMatDbWorkoutHeader.setMinele( waypoint.getAltitude());

				double meanElevation = mean(mMatDbWorkoutHeader.getMeanele(), 
						mMatDbWorkoutHeader.getGps(), waypoint.getAltitude());
				mMatDbWorkoutHeader.setMeanele(meanElevation);
				mMatDbWorkoutHeader.setEndele(waypoint.getAltitude());
				
			}
		} else {
			if(mMatDbWorkoutHeader.getMaxele() < waypoint.getAltitude()) 
				mMatDbWorkoutHeader.setMaxele(waypoint.getAltitude());
			if(mMatDbWorkoutHeader.getMinele() > waypoint.getAltitude()) 
				mMatDbWorkoutHeader.setMinele( waypoint.getAltitude());

			double meanElevation = mean(mMatDbWorkoutHeader.getMeanele(), 
					mMatDbWorkoutHeader.getGps(), waypoint.getAltitude());
			mMatDbWorkoutHeader.setMeanele(meanElevation);
			mMatDbWorkoutHeader.setEndele(waypoint.getAltitude());

				
			// Climb and descent are summed only from steps within a segment, and descent is stored
			// as a positive amount.
			if(delta_elevation > 0) {
				mMatDbWorkoutHeader.setToteleclimbing(mMatDbWorkoutHeader.getToteleclimbing() + delta_elevation);
			} else if(delta_elevation < 0){
				mMatDbWorkoutHeader.setToteledescent(mMatDbWorkoutHeader.getToteledescent() - delta_elevation);
			}
		}



		
		//Calculate the speed
		if(mIsFirstWaypointInSegment) {
			// A segment's first point leaves the speed totals alone unless it is the workout's
			// first point, which zeroes them.
			if(getMatDbWorkoutHeader().getGps() == 0) {
				mMatDbWorkoutHeader.setMaxv(0);
				mMatDbWorkoutHeader.setEvrv(0);
				
				mMatDbWorkoutHeader.setMeanvclimbing(0);
				mMatDbWorkoutHeader.setMeanvdescent(0);
			}
		} else {		
			if(mMatDbWorkoutHeader.getMaxv() < waypoint.getSpeed()) {
				mMatDbWorkoutHeader.setMaxv(waypoint.getSpeed());
			}
			

			double evrv = 0;
			// The mean speed is capped at the highest reported speed, so a distance spike cannot
			// push it above maxv.
			if(mMatDbWorkoutHeader.getSegmentsDuration() > 0) {
				evrv = mMatDbWorkoutHeader.getDistsegments() / 
					mMatDbWorkoutHeader.getSegmentsDuration() * 1000;
				
				if(evrv > mMatDbWorkoutHeader.getMaxv()) {
					evrv = mMatDbWorkoutHeader.getMaxv();
				}
			}
			mMatDbWorkoutHeader.setEvrv(evrv);

			double meanVClimbing = 0;
			double meanVDescent = 0;
			double distance = 0;
			switch(grad) {
			case FLAT:
				break;
			case CLIMBING:
				// Only the mean speed of the current gradient is refreshed. It is the hypotenuse
				// of the bucket's 2D distance and total climb or descent, divided by the bucket
				// duration and multiplied by 1000.
				distance = Math.sqrt(
						Math.pow(mMatDbWorkoutHeader.getDistclimbing(), 2) + 
						Math.pow(mMatDbWorkoutHeader.getToteleclimbing(), 2));
				
				if(mMatDbWorkoutHeader.getDurationclimbing() > 0) {
					meanVClimbing = distance / mMatDbWorkoutHeader.getDurationclimbing() * 1000;
					mMatDbWorkoutHeader.setMeanvclimbing(meanVClimbing);
				}

				break;
			case DESCENT:
				distance = Math.sqrt(
						Math.pow(mMatDbWorkoutHeader.getDistdescent(), 2) + 
						Math.pow(mMatDbWorkoutHeader.getToteledescent(), 2));
				
				if(mMatDbWorkoutHeader.getDurationdescent() > 0) {
					meanVDescent = distance / mMatDbWorkoutHeader.getDurationdescent() * 1000;
					mMatDbWorkoutHeader.setMeanvdescent(meanVDescent);
				}
				break;
			}
		}
	
		//Calculate geolocation
		if(mIsFirstWaypointInSegment) {
			// The bounding box starts as the first point of the workout and then widens to each
			// new point; the end position always follows the newest point.
			if(getMatDbWorkoutHeader().getGps() == 0) {
				mMatDbWorkoutHeader.setStartlat(waypoint.getLat());
				mMatDbWorkoutHeader.setStartlon(waypoint.getLon());
				mMatDbWorkoutHeader.setMinlat(waypoint.getLat());
				mMatDbWorkoutHeader.setMinlon(waypoint.getLon());
				mMatDbWorkoutHeader.setMaxlat(waypoint.getLat());
				mMatDbWorkoutHeader.setMaxlon(waypoint.getLon());
				mMatDbWorkoutHeader.setEndlat(waypoint.getLat());
				mMatDbWorkoutHeader.setEndlon(waypoint.getLon());
			} else {
				if(mMatDbWorkoutHeader.getMinlat() > waypoint.getLat()) 
					mMatDbWorkoutHeader.setMinlat(waypoint.getLat());
				if(mMatDbWorkoutHeader.getMaxlat() < waypoint.getLat())
					mMatDbWorkoutHeader.setMaxlat( waypoint.getLat());
			
				if(mMatDbWorkoutHeader.getMinlon() > waypoint.getLon()) 
					mMatDbWorkoutHeader.setMinlon(waypoint.getLon());
				if(mMatDbWorkoutHeader.getMaxlon() < waypoint.getLon())
					mMatDbWorkoutHeader.setMaxlon( waypoint.getLon());
			
				mMatDbWorkoutHeader.setEndlat(waypoint.getLat());
				mMatDbWorkoutHeader.setEndlon(waypoint.getLon());
			}
		} else {
			if(mMatDbWorkoutHeader.getMinlat() > waypoint.getLat()) 
				mMatDbWorkoutHeader.setMinlat(waypoint.getLat());
			if(mMatDbWorkoutHeader.getMaxlat() < waypoint.getLat())
				mMatDbWorkoutHeader.setMaxlat( waypoint.getLat());
		
			if(mMatDbWorkoutHeader.getMinlon() > waypoint.getLon()) 
				mMatDbWorkoutHeader.setMinlon(waypoint.getLon());
			if(mMatDbWorkoutHeader.getMaxlon() < waypoint.getLon())
				mMatDbWorkoutHeader.setMaxlon( waypoint.getLon());
			
			mMatDbWorkoutHeader.setEndlat(waypoint.getLat());
			mMatDbWorkoutHeader.setEndlon(waypoint.getLon());
		}
		
		
		
		// calculate energy
		double s_kcal = MatDbEnergyCalculator.getEnergy(getMatDbWorkoutHeader(), mUserAge, mUserGender, mUserSize, mUserWeight);
		mMatDbWorkoutHeader.setEnergy((int) s_kcal);
		
		
		insertWaypoint(waypoint);
				

		
		// Raised only after the mean elevation is computed, so that mean weighs the earlier points
		// only.
		mMatDbWorkoutHeader.setGps(mMatDbWorkoutHeader.getGps() + 1);
		if(mIsFirstWaypointInSegment) {
			mIsFirstWaypointInSegment = false;
		}

		// This point becomes the base for the next step, and its damped altitude carries forward.
		mLastWaypoint = waypoint;
		this.mPrevElevationThreshold = newAltitude;
		
		
	}


	/**
	 * Bulk mode fills a fixed buffer and writes it once it holds `MAX_BUFFERED_ITEMS`. Otherwise
	 * each item is inserted at once. SQLite errors are swallowed, and the point, or the failed
	 * batch, is lost.
	 */
	private void insertWaypoint(MatDbWaypoint waypoint) {
    	try {
    		if(mIsBulkWritingMode) {
    			// The fill count stays below the array length because a full buffer flushes in the
    			// same call, and a failed flush resets the count through the catch.
    			mDataBuffer.waypointbuffer[mDataBuffer.numberBufferedWaypoints] = waypoint;
    			mDataBuffer.numberBufferedWaypoints++;
    			if(mDataBuffer.numberBufferedWaypoints >= MAX_BUFFERED_ITEMS) {
    				flushWaypoints(mDataBuffer);
    			}
    		} else {
    	    	mMatDbProviderUtils.insertWaypoint(waypoint);
    		}
    	} catch(SQLiteException e) {
    		if(DEBUG) e.printStackTrace();
    		mDataBuffer.numberBufferedWaypoints = 0;
    	}
	}
	
	/**
	 * Same buffering and error handling as insertWaypoint, applied to heart-rate datapoints.
	 */
	private void insertDatapoint(MatDbDatapoint dp) {

    	try {
    		if(mIsBulkWritingMode) {
    			mDataBuffer.datapointbuffer[mDataBuffer.numberBufferedDatapoints] = dp;
    			mDataBuffer.numberBufferedDatapoints++;
    			if(mDataBuffer.numberBufferedDatapoints >= MAX_BUFFERED_ITEMS) {
    				flushDatapoints(mDataBuffer);
    			}
    		} else {
    	    	mMatDbProviderUtils.insertDatapoint(dp);
    		}
    	} catch(SQLiteException e) {
    		if(DEBUG) e.printStackTrace();
    		mDataBuffer.numberBufferedDatapoints = 0;
    	}
	}
	
	/**
	 * A failed write is only swallowed, so the stored header may lag until the next update
	 * succeeds.
	 */
	private void updateRecordingWorkout() {
    	try {
    		mMatDbProviderUtils.updateRecordingWorkout(this);
    	} catch(SQLiteException e) {
    		if(DEBUG) e.printStackTrace();
    	}

	}


	/**
	 * Does nothing when the buffer is empty. The count is reset only after the bulk insert
	 * returns, so an exception leaves it unchanged.
	 */
	private void flushWaypoints(DataBuffer dataBuffer) {
		if(dataBuffer.numberBufferedWaypoints <= 0) {
			return;
		}
		mMatDbProviderUtils.bulkInsertWaypoint(dataBuffer.waypointbuffer, dataBuffer.numberBufferedWaypoints);
		dataBuffer.numberBufferedWaypoints = 0;	
	}

	
	/**
	 * Datapoint counterpart of flushWaypoints, with the same empty check and reset order.
	 */
	private void flushDatapoints(DataBuffer dataBuffer) {
		if(dataBuffer.numberBufferedDatapoints <= 0) {
			return;
		}
		mMatDbProviderUtils.bulkInsertDatapoint(dataBuffer.datapointbuffer, dataBuffer.numberBufferedDatapoints);
		dataBuffer.numberBufferedDatapoints = 0;
	}

	/**
	 * Adds one value to a mean of 'vals' values: a mean of 10 over 2 values plus 16 gives (20 +
	 * 16) / 3 = 12.
	 */
	private double mean(double mean, int vals, double valNew){
		return (mean * vals + valNew ) / (vals + 1);
	}
	
	

	
	
	/**
	 * Two fixed arrays with fill counts. Only the first count entries are written by a flush, and
	 * older entries past the count are overwritten later.
	 */
	private static class DataBuffer{
		
		MatDbWaypoint[] waypointbuffer = new MatDbWaypoint[MAX_BUFFERED_ITEMS];
		int numberBufferedWaypoints = 0;
		
		MatDbDatapoint[] datapointbuffer = new MatDbDatapoint[MAX_BUFFERED_ITEMS];
		int numberBufferedDatapoints = 0;
	}


}
