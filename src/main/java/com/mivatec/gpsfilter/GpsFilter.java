/*
 * Cleans a stream of Android location fixes for workout recording and turns them into the points
 * reported to a GpsFilterCallback. filter() drops fixes that are invalid, come too soon after the
 * previous fix, jump implausibly far or are blocked by GPS-status rules. It smooths the remaining
 * fixes with Kalman filters and an altitude average, then lets AutoPauseSimplificationFilter
 * decide which locations are emitted. setLocationGpsStatus() reads satellite status to set mGpsOn
 * and the skip counters that filter() uses. trigger(), called repeatedly, advances the watchdogs
 * that the other two reset and derives the MatGpsError that setLocationGpsStatus() then checks.
 * Auto-pause settings go to AutoPauseState, which reports back through onAutomaticPauseState().
 */
package com.mivatec.gpsfilter;

import android.hardware.SensorEvent;
import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.global.utils.MatGpsError;
import com.jalsarix.global.utils.MatGpsStateEnum;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.MatGpsStatus.GpsSource;
import com.jalsarix.global.utils.MatGpsViewStatus;
import com.sport2track.debug.SeriesMemory;
import com.sport2track.debug.WorkoutMemory;
import com.mivatec.global_utils.Swatch;
import com.mivatec.gpsfilter.AutoPauseSimplificationFilter.SimplificationType;

/**
 * Receives auto-pause state changes from the AutoPauseState it owns and relays them to the filter
 * callback.
 */
public class GpsFilter implements AutoPauseState.AutoPauseStateCallback {

	private final static String TAG = "GpsFilter";
	/**
	 * Auto-pause state value that must be current for the STARTSTANDING and
	 * FIRSTMOVING_AND_LOCATION branches of filter() to report a pause or resume to the callback.
	 */
	private final static int RECORD_PAUSE = 2;

	private int mStandStillPoints = 0;
	private long mTimesyncDuration = 0;
	private boolean mGpsOnPrev;
	private boolean mGpsOn;
	private int mVisibleSatellites;
	private int mVisibleSatellitesPrev;
	private int mUsedSatellites;

	private boolean mIsLocationSourceValid;
	/**
	 * Incremented by trigger() up to LOCATIONWACHTCHDOGMAX and reset to 0 by every non-null fix
	 * passed to filter(), so reaching the maximum means six trigger calls without any fix.
	 */
	private int mLocationWachtchdog;
	/**
	 * Same as the location watchdog, but reset by setLocationGpsStatus() when a status update
	 * arrives.
	 */
	private int mLocationStatusWachtchdog;
	/**
	 * Written only by trigger(); it stays null until the first trigger call, so
	 * setLocationGpsStatus() leaves mGpsOn false until then, because null is not MatGpsError.NO.
	 */
	private MatGpsError mGpsError;

	private boolean mIsTimesyncSet = false;
	/**
	 * Both flags and the quality window are set together by setFilterMode().
	 */
	private boolean mIsRulesFilterOn = true;
	private boolean mIsKalmanFilterOn = true;
	private int mSpeedfilterdepth = 11;

	/**
	 * Number of fixes still to drop after GPS switched on; set to 5 by setLocationGpsStatus() and
	 * counted down in filter().
	 */
	private int mRule2SkipCounter;
	/**
	 * Set to 4 when the visible satellite count jumps, counted down in filter().
	 */
	private int mRule3SkipCounter;

	float mTachospeed = 0;

	private GpsFilterCallback mGpsFilterCallback;
	/**
	 * Running sum of distances between accepted fixes, in the unit MatDbWaypoint.getDistance
	 * returns (without the factor 1000 used for the speed check); also the x-axis of every "_d"
	 * debug series.
	 */
	private double mDistance;
	/**
	 * Fix time moved onto the workout time base. Example: first accepted fix at time 10000 with
	 * startTime 9000 gives an offset of 1000, so a later fix at 15000 gets synctime 14000.
	 */
	private long mSynctime;

	private FilterQuality mFilterQuality;

	/**
	 * Window handed to FilterQuality; starts at 1 until setFilterMode() picks a level.
	 */
	private int mFilterQualityWindow = 1;
	/**
	 * Last fix that got through every rule in filter(); the reference for the time-gap, jump and
	 * distance checks. It is cleared by resetTimesync().
	 */
	private Location mPrevUnskippedLocation;
	/**
	 * Last location emitted as filtered; it is given to the simplification filter as the previous
	 * point and read by getSpeed().
	 */
	private Location mPrevTakenLocation;
	/**
	 * Accuracy of the most recent fix, stored before validation, so rejected fixes also update the
	 * accuracy reported in GPS status.
	 */
	private float mLastKnownAccuracy;

	private DoubleBuffer mAltitudeFilter;
	private SimplificationFilter mSimplificationFilter;
	private RoseSpeedFilter mRoseSpeedFilter;
	private AutoPauseSimplificationFilter mAutoPauseSimplificationFilter;

	/**
	 * Counted down by one per accepted fix; trigger() marks the location source invalid when it
	 * equals LOCATIONERRORCOUNTERMAX.
	 */
	private int mLocationErrorCounter;
	/**
	 * Counts fixes whose computed speed exceeded MAX_VELOCITY_BEFORE_SKIP since the last fix that
	 * passed the jump check.
	 */
	private int mLocationLongDistanceErrorCounter;
	private AutoPauseState mAutoPauseState;

	private double mSTVF;
	private MatGpsStatus mMatGpsStatus;
	/**
	 * Both Kalman filters are created on the first fix that reaches the smoothing step, seeded
	 * with that fix.
	 */
	private SimpleKalmanFilter mKalmanLatLng;
	private SimpleKalmanFilter mKalmanAltitude;

	/**
	 * The filter mode is not applied here: until setFilterMode() is called, the rules and Kalman
	 * flags are on and the quality window is 1.
	 */
	public GpsFilter(GpsFilterCallback gpsFilterCallback) {
		mGpsFilterCallback = gpsFilterCallback;

		mFilterQuality = new FilterQuality();
		mFilterQuality.setWindow(mFilterQualityWindow);

		mAltitudeFilter = new DoubleBuffer(ALTITUDE_WINDOW);
		mSimplificationFilter = new SimplificationFilter(SPEED_WINDOW);
		mRoseSpeedFilter = new RoseSpeedFilter();
		mAutoPauseSimplificationFilter = new AutoPauseSimplificationFilter();
		mAutoPauseState = new AutoPauseState(this);
	}

	/**
	 * Clears the time base and both previous-location references, so the next accepted fix sets a
	 * new offset and skips the time-gap and jump checks. mDistance, the Kalman filters, the skip
	 * counters and the quality state are kept.
	 */
	public void resetTimesync(long elapsedRealtime) {
		mTimesyncDuration = 0;
		mIsTimesyncSet = false;
		mSynctime = 0;
		mPrevUnskippedLocation = null;
		mPrevTakenLocation = null;
		mLocationLongDistanceErrorCounter = 0;
		mSimplificationFilter.reset();
		mRoseSpeedFilter.reset();
	}
	
	/**
	 * Replaces the SimplificationFilter with a new one of the given depth, passes the pause type
	 * to AutoPauseState, and resets the speed filters.
	 */
	public void resetSpeedfilter(long elapsedRealtime, int depth, int autoPauseType) {
		mSpeedfilterdepth = depth;
		mSimplificationFilter = new SimplificationFilter(depth);
		mAutoPauseState.setAutoPauseType(autoPauseType);
		mRoseSpeedFilter.reset();
		
		mAutoPauseSimplificationFilter.resetSpeedfilter(elapsedRealtime, depth, autoPauseType);
		
	}
	
	/**
	 * Starts a new segment in both simplification filters.
	 */
	public void startSegment() {
		mSimplificationFilter.startSegment();
		mAutoPauseSimplificationFilter.startSegment();
	}
	
	/**
	 * Resets only the auto-pause simplification filter.
	 */
	public void startManually() {
		mAutoPauseSimplificationFilter.reset();
	}

	/**
	 * Each fix passes, in order, through validation, the timing and jump checks, the status rules,
	 * smoothing, time sync and distance accumulation, and then the simplification filter. Every
	 * early return logs a miss to mFilterQuality and leaves mPrevUnskippedLocation unchanged.
	 */
	public void filter(long elapsedRealtime, long startTime, Location location) {
		if (location == null) {return;}
		
		// Any non-null fix counts as a sign of life for the watchdog, including one that is
		// rejected below.
		mLocationWachtchdog = 0;
		// Logs the raw fix before this method changes its time, position or altitude; the fix
		// object passed in is itself modified below.
		WorkoutMemory.logWorkout().get("GPSFilter_FilterOriginal").addWayPoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime(), elapsedRealtime, location.getSpeed(), 0, location.getBearing(), location.getAltitude());
		SeriesMemory.logSeries().get("GPSFilter_FilterOriginal_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), location.getSpeed()*3.6f);
		
		
		// A fix without a timestamp gets the synced clock time, so the time-gap check and time
		// sync below have a real value.
		if (location.getTime() == 0){
			location.setTime(Swatch.getInstance().syncedTimeMillis());
		}
		mLastKnownAccuracy = location.getAccuracy();
		
		// Rejected fixes count as a miss in mFilterQuality.
		if (!isValidLocation(location)) {
			mFilterQuality.calculate(false);
			return;
		}

		long timedelta_mPrevTakenLocation;
		// The timing and jump checks run only once a previous accepted fix exists; the first fix
		// after a reset skips them.
		if (null != mPrevUnskippedLocation) {
			timedelta_mPrevTakenLocation = location.getTime() - mPrevUnskippedLocation.getTime();
			
			// A fix older than the reference means time went backwards: the time base and
			// references are cleared and this fix is dropped, so the next fix is handled like a
			// first one.
			if (timedelta_mPrevTakenLocation < 0) {
				mIsTimesyncSet = false;
				resetTimesync(elapsedRealtime);
				return;
			}
			
			// Fixes closer than MAX_JITTER_BEFORE_SKIP to the reference are dropped. Example:
			// reference at 1000, new fix at 1300 gives 300 < 500, so it is dropped and the next
			// fix is still compared with 1000.
			if (timedelta_mPrevTakenLocation < MAX_JITTER_BEFORE_SKIP) {
				mFilterQuality.calculate(false);
				return;
			}
			
			// Distance in metres divided by the time gap in milliseconds from Location.getTime().
			double distance = MatDbWaypoint.getDistance(location, mPrevUnskippedLocation) * 1000; // Meter
			double computedSpeed = distance / (timedelta_mPrevTakenLocation);

			if (computedSpeed > MAX_VELOCITY_BEFORE_SKIP) {
				mLocationLongDistanceErrorCounter++;
			}
			
			// A fix is dropped if either its reported speed or the computed speed is too high,
			// unless the counter has reached MAX_LONGDISTANCERERRORS. Example: nine too-fast fixes
			// in a row are dropped; the tenth brings the counter to 10, passes, and the counter is
			// reset.
			if ((location.getSpeed() > MAX_VELOCITY_BEFORE_SKIP)||(computedSpeed > MAX_VELOCITY_BEFORE_SKIP)) {
				if (mLocationLongDistanceErrorCounter < MAX_LONGDISTANCERERRORS) {
					mFilterQuality.calculate(false);
					return;
				}
			}
			mLocationLongDistanceErrorCounter = 0;
		}

		// With the rules filter on, fixes are dropped while setLocationGpsStatus() does not
		// consider GPS on.
		if ((!mGpsOn) && (mIsRulesFilterOn)) {
			mFilterQuality.calculate(false);
			return;
		}

		// Drops the fixes that follow GPS switching on, one per call, until the counter set by
		// setLocationGpsStatus() reaches zero.
		if ((mRule2SkipCounter > 0) && (mIsRulesFilterOn)) {
			mRule2SkipCounter--;
			SeriesMemory.logSeries().get("GPSFilter_FilterRule2SkipCounter_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mRule2SkipCounter);
			SeriesMemory.logSeries().get("GPSFilter_FilterRule2SkipCounter_d").addPoint((float) mDistance, mRule2SkipCounter);
			mFilterQuality.calculate(false);
			return;
		}

		// The fix is dropped only while the counter is still above 3 after this decrement.
		// Starting from the 4 set in setLocationGpsStatus(), the first decrement gives 3, so the
		// fix continues.
		if ((mRule3SkipCounter > 0) && (mIsRulesFilterOn)) {
			mRule3SkipCounter--;			
			SeriesMemory.logSeries().get("GPSFilter_FilterRule3SkipCounter_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mRule3SkipCounter);
			SeriesMemory.logSeries().get("GPSFilter_FilterRule3SkipCounter_d").addPoint((float) mDistance, mRule3SkipCounter);			
			
			if (mRule3SkipCounter > 3) {
				mFilterQuality.calculate(false);
				return;
			}
		}

		// The first fix seeds each filter and later fixes are processed with their accuracy and
		// time as inputs. The altitude filter reuses the two-coordinate filter with altitude as
		// the first value and a constant second value, so getLat() returns the smoothed altitude.
		if (mIsKalmanFilterOn) {
			if (null == mKalmanLatLng) {
				mKalmanLatLng = new SimpleKalmanFilter(KALMAN_FILTER);
				mKalmanLatLng.setState(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
			} else {
				mKalmanLatLng.process(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime());
			}
			
			if (null == mKalmanAltitude) {
				mKalmanAltitude  = new SimpleKalmanFilter(KALMAN_ALTITUDE_FILTER);
				mKalmanAltitude.setState(location.getAltitude(), KALMAN_METERS_IN_KILOMETER, location.getAccuracy(), location.getTime());
			} else {
				mKalmanAltitude.process(location.getAltitude(), KALMAN_METERS_IN_KILOMETER, location.getAccuracy(), location.getTime());
			}
			
			location.setAltitude(mKalmanAltitude.getLat());
			location.setLatitude(mKalmanLatLng.getLat());
			location.setLongitude(mKalmanLatLng.getLng());
			// The reported accuracy becomes the Kalman estimate, so later status and logging see
			// the smoothed value.
			location.setAccuracy(mKalmanLatLng.getAccuracy());
		}

		// The altitude goes into a buffer of ALTITUDE_WINDOW (45) entries and is replaced by the
		// buffer's average, on top of any Kalman smoothing.
		mAltitudeFilter.setNext(location.getAltitude());
		location.setAltitude(mAltitudeFilter.getAverage());
		// Only fixes that reach this point count as a hit in mFilterQuality.
		mFilterQuality.calculate(true);

		// Counts the error counter down by one for each accepted fix, stopping at zero.
		if (mLocationErrorCounter > 0) {
			mLocationErrorCounter--;
		}
		
		// The time offset is fixed by the first accepted fix after a reset and kept until
		// resetTimesync() clears it.
		if (false == mIsTimesyncSet) {
			mTimesyncDuration = location.getTime() - startTime;
			mIsTimesyncSet = true;
		}
		mSynctime = location.getTime() - mTimesyncDuration;

		if (null != mPrevUnskippedLocation) {
			mDistance += MatDbWaypoint.getDistance(location, mPrevUnskippedLocation);
		}

		SeriesMemory.logSeries().get("GPSFilter_FilterInputAltitude_t").addPoint(mSynctime - SeriesMemory.logSeries().getStarttime(), (float) location.getAltitude());
		SeriesMemory.logSeries().get("GPSFilter_FilterInputAltitude_d").addPoint((float) mDistance, (float) location.getAltitude());
		SeriesMemory.logSeries().get("GPSFilter_FilterAccuracy_t").addPoint(mSynctime - SeriesMemory.logSeries().getStarttime(), location.getAccuracy());
		SeriesMemory.logSeries().get("GPSFilter_FilterAccuracy_d").addPoint((float) mDistance, location.getAccuracy());
		SeriesMemory.logSeries().get("GPSFilter_FilterLocationBearing_t").addPoint(mSynctime - SeriesMemory.logSeries().getStarttime(), location.getBearing());
		SeriesMemory.logSeries().get("GPSFilter_FilterLocationBearing_d").addPoint((float) mDistance, location.getBearing());
		SeriesMemory.logSeries().get("GPSFilter_FilterLocationHasBearing_t").addPoint(mSynctime - SeriesMemory.logSeries().getStarttime(), location.hasBearing()?1f:0f);
		SeriesMemory.logSeries().get("GPSFilter_FilterLocationHasBearing_d").addPoint((float) mDistance, location.hasBearing()?1f:0f);		
		
		WorkoutMemory.logWorkout().get("RosenKalman").addWayPoint(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime(), elapsedRealtime, location.getSpeed(), location.getAccuracy(), location.getBearing(), location.getAltitude());

		// The simplification filter gets the smoothed fix and the last emitted point; its returned
		// type selects which of the branches below emits points.
		SimplificationType simType = mAutoPauseSimplificationFilter.addLocation(elapsedRealtime, mSynctime, mDistance, mPrevTakenLocation, location);
		
		// The short-term filtered location is passed to onLocationChanged on every accepted fix
		// whenever the filter supplies one, whatever type was returned.
		setUnfilteredSTVFLoaction(elapsedRealtime, mAutoPauseSimplificationFilter.getUnfilteredSTVFLocation());

		// Normal movement: emit the simplified location and make it the new last emitted point.
		if (simType == SimplificationType.LOCATION ) {
			Location simLocation = mAutoPauseSimplificationFilter.getLocation();
			if (simLocation != null) {
				mGpsFilterCallback.onFilteredLocationChanged(elapsedRealtime, simLocation, mSynctime);


				setUnfilteredLTVFLoaction(elapsedRealtime, simLocation);
				debuglogger(mSynctime, mDistance, simLocation);
				mPrevTakenLocation = simLocation;
				WorkoutMemory.logWorkout().get("RoseSimplification").addWayPoint(simLocation.getLatitude(), simLocation.getLongitude(), simLocation.getAltitude(), simLocation.getTime(), elapsedRealtime, simLocation.getSpeed(), simLocation.getAccuracy(), simLocation.getBearing(), simLocation.getAltitude());

			}
		}
		else if (simType == SimplificationType.STARTSTANDING) {
			Location standStillLocation = mAutoPauseSimplificationFilter.getStandStillLocation();
			if (standStillLocation != null) {
				mGpsFilterCallback.onFilteredLocationChanged(elapsedRealtime, standStillLocation, mSynctime);
				setUnfilteredLTVFLoaction(elapsedRealtime, standStillLocation);
				WorkoutMemory.logWorkout().get("RoseSimplification").addWayPoint(standStillLocation.getLatitude(), standStillLocation.getLongitude(), standStillLocation.getAltitude(), standStillLocation.getTime(), elapsedRealtime, standStillLocation.getSpeed(), standStillLocation.getAccuracy(), standStillLocation.getBearing(), standStillLocation.getAltitude());
			
				if (mGpsFilterCallback != null && mAutoPauseState.getAutoPauseState() == RECORD_PAUSE) {
					mGpsFilterCallback.onAutomaticPauseDetected(elapsedRealtime);
				}
			}
		} 
		else if (simType == SimplificationType.FIRSTMOVING_AND_LOCATION) {
			Location firstMovingLocation = mAutoPauseSimplificationFilter.getBeforeMovingLocation();
			Location simLocation = mAutoPauseSimplificationFilter.getLocation();
			
			if (mGpsFilterCallback != null && mAutoPauseState.getAutoPauseState() == RECORD_PAUSE) {
				mGpsFilterCallback.onAutomaticResumeDetected(firstMovingLocation.getTime());
			}
			
			if (simLocation != null && firstMovingLocation != null) {
				if (mGpsFilterCallback != null) {mGpsFilterCallback.onFilteredLocationChanged(elapsedRealtime, firstMovingLocation, firstMovingLocation.getTime());}
				setUnfilteredLTVFLoaction(elapsedRealtime, firstMovingLocation);
				WorkoutMemory.logWorkout().get("RoseSimplification").addWayPoint(firstMovingLocation.getLatitude(), firstMovingLocation.getLongitude(), firstMovingLocation.getAltitude(), firstMovingLocation.getTime(), elapsedRealtime, firstMovingLocation.getSpeed(), firstMovingLocation.getAccuracy(), firstMovingLocation.getBearing(), firstMovingLocation.getAltitude());
				if (mGpsFilterCallback != null) {mGpsFilterCallback.onFilteredLocationChanged(elapsedRealtime, simLocation, mSynctime);}
				setUnfilteredLTVFLoaction(elapsedRealtime, simLocation);
				WorkoutMemory.logWorkout().get("RoseSimplification").addWayPoint(simLocation.getLatitude(), simLocation.getLongitude(), simLocation.getAltitude(), simLocation.getTime(), elapsedRealtime, simLocation.getSpeed(), simLocation.getAccuracy(), simLocation.getBearing(), simLocation.getAltitude());

			}
			// Set even when the simplified location is null.
			mPrevTakenLocation = simLocation;
		}
		else if (simType == SimplificationType.FIRST_WORKOUTPOINT) {
			Location simLocation = mAutoPauseSimplificationFilter.getLocation();
			if (simLocation != null ) {
				mGpsFilterCallback.onFilteredLocationChanged(elapsedRealtime, simLocation, mSynctime);

				setUnfilteredLTVFLoaction(elapsedRealtime, simLocation);

				WorkoutMemory.logWorkout().get("RoseSimplification").addWayPoint(simLocation.getLatitude(), simLocation.getLongitude(), simLocation.getAltitude(), simLocation.getTime(), elapsedRealtime, simLocation.getSpeed(), simLocation.getAccuracy(), simLocation.getBearing(), simLocation.getAltitude());

			}
			mPrevTakenLocation = simLocation;
		}

		// Logs both filter speeds, multiplied by 3.6 to convert metres per second to km/h.
		SeriesMemory.logSeries().get("GPSFilter_final_LtvfSpeed_t").addPoint(mSynctime - SeriesMemory.logSeries().getStarttime(), mAutoPauseSimplificationFilter.getLtvfSpeed() * 3.6f);
		SeriesMemory.logSeries().get("GPSFilter_final_LtvfSpeed_d").addPoint((float) mDistance, mAutoPauseSimplificationFilter.getLtvfSpeed() * 3.6f);
		SeriesMemory.logSeries().get("GPSFilter_final_StvfSpeed_t").addPoint(mSynctime - SeriesMemory.logSeries().getStarttime(), mAutoPauseSimplificationFilter.getStvfSpeed() * 3.6f);
		SeriesMemory.logSeries().get("GPSFilter_final_StvfSpeed_d").addPoint((float)mDistance, mAutoPauseSimplificationFilter.getStvfSpeed() * 3.6f);
		
		// Only fixes that passed every rule become the new reference, whether or not a point was
		// emitted.
		mPrevUnskippedLocation = location;
	}
	
	/**
	 * Only records the emitted location's speed in km/h to the debug series; no callback is made.
	 */
	private void setUnfilteredLTVFLoaction(long elapsedRealtime, Location location) {
		if (location != null ) {
			Location loc = new Location(location);
			SeriesMemory.logSeries().get("GPSFilter_Filter_UnfilteredLTVFLocationSpeed_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), location.getSpeed() * 3.6f);
			SeriesMemory.logSeries().get("GPSFilter_Filter_UnfilteredLTVFLocationSpeed_d").addPoint((float) mDistance, location.getSpeed() * 3.6f);
		}
	}
	
	/**
	 * Passes a copy made with Location's copy constructor, so the callback does not get the
	 * simplification filter's own instance, and logs its speed.
	 */
	private void setUnfilteredSTVFLoaction(long elapsedRealtime, Location location) {
		if (location != null ) {
			Location loc = new Location(location);
			mGpsFilterCallback.onLocationChanged(elapsedRealtime, loc, mSynctime);
			SeriesMemory.logSeries().get("GPSFilter_Filter_UnfilteredSTVFLocationSpeed_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), location.getSpeed() * 3.6f);
			SeriesMemory.logSeries().get("GPSFilter_Filter_UnfilteredSTVFLocationSpeed_d").addPoint((float) mDistance, location.getSpeed() * 3.6f);
		}
	}

	/**
	 * Both speed getters read the auto-pause simplification filter's current values.
	 */
	public double getStvfSpeed(){
		return mAutoPauseSimplificationFilter.getStvfSpeed();
	}
	
	public double getLtvfSpeed(){
		return mAutoPauseSimplificationFilter.getLtvfSpeed();
	}
	
	/**
	 * If the simplification filter reports movement, emits its current long-term location as a
	 * filtered point and makes it the last emitted point.
	 */
	public void flush(long elapsedRealTime) {
		if (mAutoPauseSimplificationFilter.isMoving()) {
			Location loc = mAutoPauseSimplificationFilter.getUnfilteredLTVFLocation();
			mGpsFilterCallback.onFilteredLocationChanged(elapsedRealTime, loc, mSynctime);
			debuglogger(mSynctime, mDistance, loc);
			mPrevTakenLocation = loc;
		}
	}

	/**
	 * Updates the GPS-on decision and skip counters from a status update, fills in quality,
	 * accuracy and view state on the given object (it is modified, not copied), stores it, and
	 * passes it to the callback.
	 */
	public void setLocationGpsStatus(long elapsedRealtime, MatGpsStatus matGpsStatus) {
		if (matGpsStatus == null) {return;}
		
		// A status update resets the status watchdog that trigger() counts up.
		mLocationStatusWachtchdog = 0;
		mVisibleSatellites = matGpsStatus.satInView();
		mUsedSatellites = matGpsStatus.satUsedInFix();
		
		SeriesMemory.logSeries().get("GPSFilter_FilterVisibleSatellites_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mVisibleSatellites);
		SeriesMemory.logSeries().get("GPSFilter_FilterVisibleSatellites_d").addPoint((float) mDistance, mVisibleSatellites);
		SeriesMemory.logSeries().get("GPSFilter_FilterUsedSatellites_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mUsedSatellites);
		SeriesMemory.logSeries().get("GPSFilter_FilterUsedSatellites_d").addPoint((float) mDistance, mUsedSatellites);
		SeriesMemory.logSeries().get("GPSFilter_FilterGpsState_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), matGpsStatus.getGpsState().ordinal());
		SeriesMemory.logSeries().get("GPSFilter_FilterGpsState_d").addPoint((float) mDistance, matGpsStatus.getGpsState().ordinal());
		
		// GPS counts as on only with at least 3 satellites used, a FIX or BADFIX state, and no
		// watchdog error from the last trigger() call. Otherwise the caller's status is downgraded
		// to GPSON.
		if ((mUsedSatellites >= 3) && ((matGpsStatus.getGpsState() == MatGpsStateEnum.GPSFIX)||(matGpsStatus.getGpsState() == MatGpsStateEnum.GPSBADFIX)) && (mGpsError == MatGpsError.NO)) {
			mGpsOn = true;
			SeriesMemory.logSeries().get("GPSFilter_FilterGpsOn_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), 1f);
			SeriesMemory.logSeries().get("GPSFilter_FilterGpsOn_d").addPoint((float) mDistance, 1f);
		} else {
			mGpsOn = false;
			matGpsStatus.setGpsState(MatGpsStateEnum.GPSON);
			SeriesMemory.logSeries().get("GPSFilter_FilterGpsOn_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), 0f);
			SeriesMemory.logSeries().get("GPSFilter_FilterGpsOn_d").addPoint((float) mDistance, 0f);
		}

		// Only the off-to-on transition arms the rule-2 counter, so the first five fixes after
		// acquiring GPS are dropped by filter().
		if ((mGpsOnPrev != mGpsOn) && (mGpsOn)) {
			mRule2SkipCounter = 5;
		}
		mGpsOnPrev = mGpsOn;
		matGpsStatus.setHasValidGpsValues(mGpsOnPrev);
		
		SeriesMemory.logSeries().get("GPSFilter_FilterRule2SkipCounter_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mRule2SkipCounter);
		SeriesMemory.logSeries().get("GPSFilter_FilterRule2SkipCounter_d").addPoint((float) mDistance, mRule2SkipCounter);		
		
		// A change of more than 2 visible satellites between two status updates arms the rule-3
		// counter. Example: 8 to 5 is a change of 3.
		if (Math.abs(mVisibleSatellites - mVisibleSatellitesPrev) > 2) {
			mRule3SkipCounter = 4;
		}
		mVisibleSatellitesPrev = mVisibleSatellites;

		matGpsStatus.setWildPointFilterQuality(mFilterQuality.getQuality());
		matGpsStatus.setAccuracy(mLastKnownAccuracy);
		
		// With the rules filter off, the reported status is forced to an error-free fix whatever
		// was decided above; mGpsOn is not changed.
		if(!mIsRulesFilterOn) {
			matGpsStatus.setGpsError(MatGpsError.NO);
			matGpsStatus.setGpsState(MatGpsStateEnum.GPSFIX);
		}
		
		// Kept for getServiceMatGpsStatus().
		mMatGpsStatus = matGpsStatus;

		SeriesMemory.logSeries().get("GPSFilter_Filter_Filterquality_d").addPoint((float) mDistance, (float)mMatGpsStatus.getWildPointFilterQuality());
		SeriesMemory.logSeries().get("GPSFilter_Filter_Filterquality_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), (float)mMatGpsStatus.getWildPointFilterQuality());
		
		// The view state is computed only when there is a callback to receive it.
		if (null != mGpsFilterCallback) {
			calcGpsViewState(mMatGpsStatus);
			mGpsFilterCallback.onMatGpsStatus(elapsedRealtime, mMatGpsStatus);
		}
		
		SeriesMemory.logSeries().get("GPSFilter_Filter_GpsViewState_d").addPoint((float) mDistance, mMatGpsStatus.getMatGpsViewStatus().ordinal());
		SeriesMemory.logSeries().get("GPSFilter_Filter_GpsViewState_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mMatGpsStatus.getMatGpsViewStatus().ordinal());	
	}

	/**
	 * Advances both watchdogs, derives the error state, and on a timeout sends the callback a
	 * status it builds itself.
	 */
	public void trigger(long elapsedRealtime, boolean isGpsProviderEnabled) {
		// Both watchdogs stop at LOCATIONWACHTCHDOGMAX, so the checks below can test for equality.
		if (mLocationWachtchdog < LOCATIONWACHTCHDOGMAX) {
			mLocationWachtchdog++;
		}
		if (mLocationStatusWachtchdog < LOCATIONWACHTCHDOGMAX) {
			mLocationStatusWachtchdog++;
		}
		
		// The source counts as invalid once the error counter is at its limit or either watchdog
		// has run out.
		if ((mLocationErrorCounter == LOCATIONERRORCOUNTERMAX) || (mLocationWachtchdog == LOCATIONWACHTCHDOGMAX)
				|| (mLocationStatusWachtchdog == LOCATIONWACHTCHDOGMAX)) {
			mIsLocationSourceValid = false;
		} else {
			mIsLocationSourceValid = true;
		}

		MatGpsError error = MatGpsError.NO;

		// Only fixes missing gives GEOTIMEOUT, only status missing gives STATUSTIMEOUT, and both
		// missing gives COMPLETETIMEOUT. Example: six trigger calls with status updates but no
		// fixes give GEOTIMEOUT.
		if ((mLocationWachtchdog >= LOCATIONWACHTCHDOGMAX) && (mLocationStatusWachtchdog < LOCATIONWACHTCHDOGMAX)) {
			error = MatGpsError.GEOTIMEOUT;
		} else if ((mLocationWachtchdog < LOCATIONWACHTCHDOGMAX) && (mLocationStatusWachtchdog >= LOCATIONWACHTCHDOGMAX)) {
			error = MatGpsError.STATUSTIMEOUT;
		} else if ((mLocationWachtchdog >= LOCATIONWACHTCHDOGMAX) && (mLocationStatusWachtchdog >= LOCATIONWACHTCHDOGMAX)) {
			error = MatGpsError.COMPLETETIMEOUT;
		}
		
		// Read by the next setLocationGpsStatus(); any value other than NO keeps mGpsOn false
		// there.
		mGpsError = error;
		MatGpsStatus matWatchdog = null;
		if (null != mGpsFilterCallback) {
			mGpsFilterCallback.onErrorStateChanged(elapsedRealtime, error);
			SeriesMemory.logSeries().get("GPSFilter_Filter_Watchdog_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), error.ordinal());	
			SeriesMemory.logSeries().get("GPSFilter_Filter_Watchdog_d").addPoint((float) mDistance, error.ordinal());	
			SeriesMemory.logSeries().get("GPSFilter_Filter_LocationErrorCounter_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), mLocationErrorCounter);	
			SeriesMemory.logSeries().get("GPSFilter_Filter_LocationErrorCounter_d").addPoint((float) mDistance, mLocationErrorCounter);	
			
			switch (error) {
			// Nothing arrives at all: builds a status with accuracy 1000 and no valid values, in
			// state GPSON or GPSOFF depending on whether the provider is enabled, so the view
			// shows searching or off.
			case COMPLETETIMEOUT:
				mGpsOn = false;
				matWatchdog = new MatGpsStatus();
				matWatchdog.clear(GpsSource.LOCATION);
				matWatchdog.setAccuracy(1000);
				matWatchdog.setGpsError(error);
				if (isGpsProviderEnabled) {
					matWatchdog.setGpsState(MatGpsStateEnum.GPSON);
				} else {
					matWatchdog.setGpsState(MatGpsStateEnum.GPSOFF);
				}
				matWatchdog.setWildPointFilterQuality(mFilterQuality.getQuality());
				matWatchdog.setHasValidGpsValues(false);
				matWatchdog.setInternetConnection(mGpsFilterCallback.getInternetStatus());
				matWatchdog.setIsGpsProviderEnabled(isGpsProviderEnabled);
				calcGpsViewState(matWatchdog);
				mGpsFilterCallback.onMatGpsStatus(elapsedRealtime, matWatchdog);
				break;
			// Fixes are missing but status still arrives: only the current quality window is
			// applied again.
			case GEOTIMEOUT:
				mFilterQuality.setWindow(mFilterQualityWindow);
				break;
			// Fixes still arrive but status does not: GPS is treated as on and a FIX status is
			// built from the last known accuracy.
			case STATUSTIMEOUT:
				mGpsOn = true;
				matWatchdog = new MatGpsStatus();
				matWatchdog.clear(GpsSource.LOCATION);
				matWatchdog.setAccuracy(mLastKnownAccuracy);
				matWatchdog.setGpsError(error);
				matWatchdog.setGpsState(MatGpsStateEnum.GPSFIX);
				matWatchdog.setWildPointFilterQuality(mFilterQuality.getQuality());
				matWatchdog.setHasValidGpsValues(true);
				matWatchdog.setInternetConnection(mGpsFilterCallback.getInternetStatus());
				matWatchdog.setIsGpsProviderEnabled(isGpsProviderEnabled);
				calcGpsViewState(matWatchdog);
				mGpsFilterCallback.onMatGpsStatus(elapsedRealtime, matWatchdog);	
				break;
			default:
				break;
			}
		}
		
		SeriesMemory.logSeries().get("GPSFilter_Filter_Filterquality_d").addPoint((float) mDistance, (float)mFilterQuality.getQuality());
		SeriesMemory.logSeries().get("GPSFilter_Filter_Filterquality_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), (float)mFilterQuality.getQuality());	
		
		SeriesMemory.logSeries().get("GPSFilter_Filter_ErrorState_d").addPoint((float) mDistance, error.ordinal());
		SeriesMemory.logSeries().get("GPSFilter_Filter_ErrorState_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), error.ordinal());		

		// The view state is logged only when a status was built above.
		if (matWatchdog != null) {
			SeriesMemory.logSeries().get("GPSFilter_Filter_GpsViewState_d").addPoint((float) mDistance, matWatchdog.getMatGpsViewStatus().ordinal());
			SeriesMemory.logSeries().get("GPSFilter_Filter_GpsViewState_t").addPoint(elapsedRealtime - SeriesMemory.logSeries().getStarttime(), matWatchdog.getMatGpsViewStatus().ordinal());	
		}
	}

	/**
	 * Rejects a fix at exactly (0,0), with altitude outside -100 to 8000, or with missing accuracy
	 * or accuracy outside 0 to 80. Example: accuracy 85 returns false.
	 */
	public static boolean isValidLocation(Location location) {
		if (null == location) {
			return false;
		}

		if ((location.getLatitude() == 0) && (location.getLongitude() == 0)) {
			return false;
		}

		if (location.getAltitude() > MAX_ALTITUDE_BEFORE_SKIP) {
			return false;
		}

		if (location.getAltitude() < MIN_ALTITUDE_BEFORE_SKIP) {
			return false;
		}

		if (!location.hasAccuracy()
				|| (location.getAccuracy() > MAX_ACCURACY_BEFORE_SKIP)
				|| (location.getAccuracy() < 0)) {
			return false;
		}

		return true;
	}

	/**
	 * Maps provider state, GPS state, filter quality and accuracy to a view status. Example:
	 * provider on, GPSFIX, quality above 0 and accuracy 35 gives MODERATE. A disabled provider
	 * gives OFF whatever the state.
	 */
	private void calcGpsViewState(MatGpsStatus matWatchdog) {
		if (null == matWatchdog) {return;}
		
		if (matWatchdog.isGpsProviderEnabled()) {
			switch (matWatchdog.getGpsState()) {
			case GPSBADFIX:
			case GPSON:
				matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.SEARCHING);
				break;
			case GPSFIX:
				// A fix with no filter quality is shown as INACCURATE, whatever its accuracy.
				if (matWatchdog.getWildPointFilterQuality() > 0) {
					if (matWatchdog.getAccuracy() <= 20) {
						matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.GOOD);
					} else if (matWatchdog.getAccuracy() <= 50) {
						matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.MODERATE);
					} else {
						matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.POOR);
					}
				} else {
					matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.INACCURATE);
				}
				break;
			case GPSOFF:
				matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.OFF);
				break;
			default:
				break;
			}
		} else {
			matWatchdog.setMatGpsViewStatus(MatGpsViewStatus.OFF);
		}
	}

	/**
	 * Level 0 enables rules and Kalman with window 6, level 1 enables only Kalman with window 1,
	 * and level 2 enables neither, also with window 1. Any other value keeps the flags and applies
	 * the current window again.
	 */
	public void setFilterMode(int filterMode) {
		switch (filterMode) {
		case 0:
			mIsRulesFilterOn = true;
			mIsKalmanFilterOn = true;
			mFilterQualityWindow = FILTER_LEVEL_0_WINDOW;
			break;

		case 1:
			mIsRulesFilterOn = false;
			mIsKalmanFilterOn = true;
			mFilterQualityWindow = FILTER_LEVEL_1_WINDOW;
			break;
			
		case 2:
			mIsRulesFilterOn = false;
			mIsKalmanFilterOn = false;
			mFilterQualityWindow = FILTER_LEVEL_2_WINDOW;
			break;

		}
		
		if (null != mFilterQuality) {
			mFilterQuality.setWindow(mFilterQualityWindow);
		}
	}

	/**
	 * The last status processed by setLocationGpsStatus(), or null before the first one.
	 */
	public MatGpsStatus getServiceMatGpsStatus() {
		return mMatGpsStatus;
	}

	public MatGpsError getGpsError() {
		return mGpsError;
	}
	
	/**
	 * Speed of the last emitted location.
	 */
	public double getSpeed() {
		return mPrevTakenLocation.getSpeed();
	}
	
	public void setAutomaticPauseOn(boolean currentState) {
		mAutoPauseState.setAutomaticPauseOn(currentState);
	}

	public void setSensorEvent(long elapsedRealTime, SensorEvent sensorEvent){
		mAutoPauseSimplificationFilter.setSensorEvent(elapsedRealTime, sensorEvent);
	}

	public void blockAutoPauseByLockbutton(boolean lockbuttonOn) {
		mAutoPauseState.setBlockAutoPauseByLockbutton(lockbuttonOn);
	}

	/**
	 * Each of these auto-pause setters only forwards its value to AutoPauseState.
	 */
	public void blockAutpauseByManualPause(boolean manuelPauseOn) {
		mAutoPauseState.setBlockAutpauseByManualPause(manuelPauseOn);
	}

	public void setIsRecording(boolean isRecordingOn) {
		mAutoPauseState.setIsRecording(isRecordingOn);
	}

	public void getAutoPauseStateAsync() {
		mAutoPauseState.getAutoPauseStateAsync();
	}

	/**
	 * Logs an emitted location's speed in km/h against time and distance.
	 */
	private void debuglogger(long synctime, double distance, Location location) {
		SeriesMemory.logSeries().get("GPSFilter_Filter_FilteredSpeed_t").addPoint(synctime - SeriesMemory.logSeries().getStarttime(), location.getSpeed() * 3.6f);
		SeriesMemory.logSeries().get("GPSFilter_Filter_FilteredSpeed_d").addPoint((float) distance, location.getSpeed() * 3.6f);

	}

	private final static int ALTITUDE_WINDOW = 45;
	/**
	 * Limit for both the reported speed and the computed distance-per-time value in filter().
	 */
	private final static double MAX_VELOCITY_BEFORE_SKIP = 83.10000000000001;
	private final static double MAX_ALTITUDE_BEFORE_SKIP = 8000;
	private final static double MIN_ALTITUDE_BEFORE_SKIP = -100;
	private final static double MAX_ACCURACY_BEFORE_SKIP = 80;
	/**
	 * Minimum gap, in Location time milliseconds, between a fix and the last accepted fix.
	 */
	private final static long MAX_JITTER_BEFORE_SKIP = 500;
	private static final int HIGH_QUALITY_WINDOW = 6;
	private static final int MEDIUM_QUALITY_WINDOW = 1;
	private static final int LOW_QUALITY_WINDOW = 1;
	/**
	 * Passed to the Kalman filter constructors; the altitude filter gets its own value.
	 */
	private static final float KALMAN_FILTER = 5;
	private static final float KALMAN_ALTITUDE_FILTER = 1;
	/**
	 * Constant second coordinate fed to the altitude Kalman filter alongside the altitude.
	 */
	private static final double KALMAN_METERS_IN_KILOMETER = 1 * 1000;
	
	private static final boolean NEWAUTOPAUSEFILTER = true;
	
	private static final boolean DEBUG = false;
	private static final boolean DEBUGROSE = true;

	/**
	 * Initial simplification depth; the same as the default mSpeedfilterdepth.
	 */
	private static final int SPEED_WINDOW = 11;

	private static final int FILTER_LEVEL_0_WINDOW = HIGH_QUALITY_WINDOW;
	private static final int FILTER_LEVEL_1_WINDOW = MEDIUM_QUALITY_WINDOW;
	private static final int FILTER_LEVEL_2_WINDOW = LOW_QUALITY_WINDOW;
	
	/**
	 * Number of trigger() calls without input after which a watchdog reports a timeout.
	 */
	private static final int LOCATIONWACHTCHDOGMAX = 6;
	private static final int LOCATIONERRORCOUNTERMAX = 10;
	/**
	 * Number of too-fast fixes in a row after which filter() accepts the jump.
	 */
	private static final int MAX_LONGDISTANCERERRORS = 10;

	/**
	 * Passes AutoPauseState's new state to the filter callback, if one is set.
	 */
	@Override
	public void onAutomaticPauseState(int autoPauseState) {
		if (mGpsFilterCallback != null) {
			mGpsFilterCallback.onAutomaticPauseState(autoPauseState);
		}
		
	}

}
