package com.mivatec.gpsfilter;

import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;

/**
 * Simplification Filter 
 * detects
 * - "Stand Still" or "Not moving", see StandStillFilter.java
 * - decides, which points must be drawn
 * - "Start Standing" sets an artificial Point by repeating the last Location with 0 speed 
 * - "Stop Standing" sets a new speed to measure the speed over the last (FilterDeph) points
 */
public class SimplificationFilter {
	/**
	 * Result of addLocation. It tells the caller whether to store getDecidedLocation(),
	 * getStandStillLocation(), both, or nothing.
	 */
	public enum SimplificationType {
		NONE, LOCATION, STARTSTANDING, FIRSTMOVING, FIRSTMOVING_AND_LOCATION, FIRST_WORKOUTPOINT
	}
	
	/** Debug tag, for logging */
	private static final String TAG = 
				SimplificationFilter.class.getName();
			
	private Location mNewestLocation;		//----------------------------------
											// point from device
	private Location mLastTakenLocation;	// point as last taken location
	private Location mDecideOnLocation;		//----------------------------------
	
	
	private Location mArtificialLocation;
	
	private StandStillFilter mStandStillFilter;
	
	private boolean mFirstWorkoutPointInSegment;
	
	private boolean mAcceptPoint;			// save the last decision for point should be corrected.
	
	private int mStandStillPoints;
	
	private int mWriteIndex = 0;
	private int mFillstate;
	
	private SpeedFilter mSpeedFilter;
		
	/*-- a new point is drawn, if the distance is at least this value -------*/
	/*-- if at least 1 point is drawn, than accuracy is used ----------------*/
	private static final double MIN_DISTANCE = 10.0;
	
	
	/*-- a new point is drawn, if the distance is at least x times this value */
	/*-- which means, that if the distance is < POINTSPEED/POINTS then ------*/
	/*-- a measured point is never drawn -----------------------------------*/
	
	private static final double POINTS = 3.0;	// point in D_THR etc.
	
	/**
	 * Passed to StandStillFilter as its moving threshold; filtered speeds below it count as
	 * standing.
	 */
	private static double MAX_NO_MOVEMENT_SPEED = 0.277;	// m/s for not moving, value of filter 
	
	/*-- if a point is processed in mode normal mode, a new point must fullfil this threshold */
	/*-- for changes of speed, see SPEEDLIMIT, which multiplicates with POINTS ---------------*/
	private static final double SPEEDLIMIT = 2.2216;

	private static final double D_THR2 = 0.8;
	
	/*-- a new point is drawn, if the bearing difference is about GAMMA_THR degrees -*/
    private static final double GAMMA_THR1 = 25;
    
    private static final double GAMMA_THR2 = 45;

    /**
     * Degrees to radians, pi / 180.
     */
    private static final double DEG2RAD = 0.017453292; 
     
    // decision variables for rules
    
    private boolean mRule1;
    private boolean mRule1b;
    private boolean mRule2;
    private boolean mRule3;
    
    
    private int					testcounter;

	
    /**
     * Creates a new Simplification Filter object
     * 
	 * @param aFilterDepth
	 */
	public SimplificationFilter(int aFilterDepth) {
		
		// The stand-still window is 11 points with counter 5. reset() rebuilds it with the same
		// values, dropping its history.
		mStandStillFilter = new StandStillFilter(11,5,MAX_NO_MOVEMENT_SPEED);
		
		mSpeedFilter = new SpeedFilter(aFilterDepth);
		
		mFirstWorkoutPointInSegment = true;
		mWriteIndex = 2;
	}
	
	
	/**
	 * reset all to init status
	 */
	public void reset() {
		mLastTakenLocation 	= null;
		mDecideOnLocation 	= null;
		mNewestLocation 	= null;
		mArtificialLocation = null;
		
		mStandStillFilter = new StandStillFilter(11,5,MAX_NO_MOVEMENT_SPEED);
		mSpeedFilter.reset();
		mFirstWorkoutPointInSegment = true;
	}
	
	/**
	 * first call for segments
	 */
	public void startSegment()
	{
		mFirstWorkoutPointInSegment = true;
	}
	

	/**
	 * Points are decided one call late. The candidate is the newest point of the previous call,
	 * judged against the caller's last taken point and the point that came after it. On the first
	 * call the candidate is null.
	 */
	public SimplificationType addLocation(Location aOldLocation, Location aNewLocation) {
		
		mLastTakenLocation			= aOldLocation;		// the last drawn point
		mDecideOnLocation 			= mNewestLocation;	// all three points, than Location ...
		mNewestLocation 			= aNewLocation;		// the newest point

		SimplificationType type 	= SimplificationType.NONE;
		
		// setting the new point as workoutpoint
		mStandStillFilter.addLocation(aNewLocation);
		
		if (mStandStillFilter.isMoving()) {				// !!!!m Moving!!!!
			
			//------------------------------------------------------------------------------
			// check last point and new point
			//------------------------------------------------------------------------------
			if (mLastTakenLocation != null && mDecideOnLocation != null && mNewestLocation != null) {
				
				// A zero time gap gives speed 0, which selects the low-speed thresholds below.
				double distance = MatDbWaypoint.getDistance(mDecideOnLocation,mLastTakenLocation);
				double dt = (mDecideOnLocation.getTime() - mLastTakenLocation.getTime())/1000.0;
				double speed = 0;
				if (dt != 0) {
					speed = distance / dt;
				}
				double minDistance ;
				double minSecond ;
				
				// At 5 m/s: minDistance max(10, 15) = 15 m and minSecond max(30, 15) = 30 m. Below
				// SPEEDLIMIT both use 6.6648 m, giving 10 m and 30 m. minSecond is never under 30
				// m.
				if (speed >= SPEEDLIMIT) {
					minDistance = Math.max(MIN_DISTANCE, speed * POINTS);
					minSecond   = Math.max(MIN_DISTANCE * POINTS, minDistance );
				} 
				else 
				{
					minDistance = Math.max(MIN_DISTANCE, SPEEDLIMIT * POINTS);
					minSecond   = Math.max(MIN_DISTANCE * POINTS, SPEEDLIMIT * POINTS);
				}
				
				// A poor fix raises both thresholds, e.g. accuracy 20 m makes minDifference 20 m.
				double minDifference = Math.max(mDecideOnLocation.getAccuracy(), minDistance);
				
				double minDifference2 = Math.max(mDecideOnLocation.getAccuracy(), minSecond);
				
				// Rule 1
				if (distance > minDifference)
				{
					mRule1 = true;
				}
				else
				{
					mRule1 = false;
				}
				// Rule 1b
				if (distance > minDifference2)
				{
					mRule1b = true;
				}
				else
				{
					mRule1b = false;
				}
				// Rule 2
				double gamma = Math.abs(MatDbWaypoint.getBearing(mLastTakenLocation, mDecideOnLocation) - MatDbWaypoint.getBearing(mDecideOnLocation, mNewestLocation)) % 360.0;
				if (gamma > 180.0) {
					gamma = 360.0 - gamma;
				}
                
                // Only bearing changes strictly between 25 and 45 degrees set rule 2.
                if (gamma > GAMMA_THR1 && gamma < GAMMA_THR2)
                {
                    mRule2 = true;
                }
                else
                {
                	mRule2 = false;
                }
                
                // Rule 3
                double d = distance(mDecideOnLocation, mLastTakenLocation, mNewestLocation);
                // d is how far the candidate lies from the segment between the last taken point
                // and the newest point, in metres.
                if (d > D_THR2) {
                    mRule3 = true;
                }else{
                    mRule3 = false;
                }
                
                // Until the speed filter is full, only the distance rule decides. Afterwards the
                // point must also be far, turning, or off the line.
                if (mSpeedFilter.isFilled()) {
                	mAcceptPoint = mRule1 && (mRule1b || mRule2 || mRule3);
                } else {
                	mAcceptPoint = mRule1;	
                }
                
				
                
                
				
			}
			else
			{
				// With fewer than three points known, the candidate is always accepted.
				mAcceptPoint = true;
			}
			
			// First moving point after a standstill. A zero-speed copy of the last taken point,
			// stamped with the candidate's time, closes the standing period.
			if (mStandStillPoints > 0 )
			{
				// the first point in moving status
				if (mLastTakenLocation != null)
				{
					// Also insert last taken location, because it lost, 
	                // if the moving starts, and it should be added before
					
					mArtificialLocation = new Location(mLastTakenLocation);
					mArtificialLocation.setSpeed(0);
					mArtificialLocation.setTime(mDecideOnLocation.getTime());
					mStandStillPoints =0;
					// weitere Auswahl, ob diese gesetzt wird oder dieser Punkte
					if (mAcceptPoint)
					{
						type = SimplificationType.FIRSTMOVING_AND_LOCATION;
						setDecideOnLocationSpeed();
					}
					else
					{
						type = SimplificationType.FIRSTMOVING;
						setDecideOnLocationSpeed();
					}
				}
				else 
				{
					// With no last taken point there is nothing to repeat, so the candidate is
					// written as normal.
					type = SimplificationType.LOCATION;
					setDecideOnLocationSpeed();
				}
				
				/*-- if this point is accepted, generate an artificial startstanding-location --------*/
				/*-- always add this point to complete the circle of circular polygons ---------------*/
				
			}
			else
			{
				// no stop moving, if accpteable to write point normally
				// this is not the first point in moving status
				if (mAcceptPoint)
				{
					
				type = SimplificationType.LOCATION;
				setDecideOnLocationSpeed();
				}
					
				
			}
			mStandStillPoints = 0;
			
		}
		else {										// !!!!Standing!!!!
			
			// First standing call with a full window. The zero-speed copy marks where standing
			// began. The speed filter is reset, so the speed after restarting is not averaged over
			// the pause.
			if (mLastTakenLocation != null && mDecideOnLocation != null && mNewestLocation != null && mStandStillPoints == 0)
			{
				type = SimplificationType.NONE;
				// the startstanding - location is equal to lastlocation and has zero speed
				mArtificialLocation = new Location(mLastTakenLocation);
				mArtificialLocation.setSpeed(0);
			
				mStandStillPoints += 1;
			
				type = SimplificationType.STARTSTANDING;
				mSpeedFilter.reset();
				
			} 
			else 
			{
				// While standing, the first point of a segment is still emitted once, with speed
				// 0. startSegment() or reset() enables it again.
				if (mFirstWorkoutPointInSegment) {
					mFirstWorkoutPointInSegment = false;
					mArtificialLocation = new Location(mNewestLocation);
					mArtificialLocation.setSpeed(0);
					type = SimplificationType.FIRST_WORKOUTPOINT;
				} else {
					type = SimplificationType.NONE;
				}
				// Any non-zero count sends the next moving call down the first-moving path.
				mStandStillPoints += 1;
			}
		}
		testcounter++;
		return type;
	}

	/**
	 * This is the candidate judged by the last addLocation, or null before a second call.
	 */
	public Location getDecidedLocation() {
		return mDecideOnLocation;
	}
	
	/**
	 * Keeps the value from the last call that built an artificial point; other types leave it
	 * unchanged.
	 */
	public Location getStandStillLocation() {
		return mArtificialLocation;
	}
	
	/**
	 * Needs at least one addLocation since reset, because mNewestLocation is dereferenced.
	 */
	public Location flush() {
		// if there is one point in points, push sthis to filter
		if (mNewestLocation != null) {
			mSpeedFilter.addLocation(mNewestLocation);
		}
		mNewestLocation.setSpeed((float) mSpeedFilter.getSpeed());
		return mNewestLocation;
	}
	
	public boolean checkPoints() {	
		return mAcceptPoint;
	}
	
	public double getStandStillSpeed() {
		return mStandStillFilter.getStandStillSpeed();
	}
	
	public boolean isMoving() {
		return mStandStillFilter.isMoving();
	}
	

	/**
	 * The candidate enters the speed filter before its speed is read, so the speed includes the
	 * step ending at it.
	 */
	private void setDecideOnLocationSpeed() {
		if (mDecideOnLocation != null) {
			mSpeedFilter.addLocation(mDecideOnLocation);
		}
		mDecideOnLocation.setSpeed((float) mSpeedFilter.getSpeed());
	}
	
	/**
	 * Distance in metres from P to the segment P1-P2. u is computed on lat/lon treated as a plane:
	 * u <= 0 means P1 is nearest, u >= 1 means P2 is nearest.
	 */
	private static double distance(Location  P, Location  P1, Location  P2)
    {
	    
	       
        // Equal endpoints would make the denominator of u zero.
        if (P1.getLatitude() == P2.getLatitude() && P1.getLongitude() == P2.getLongitude())
        {
            return P2.distanceTo(P); // in meters
        }

        
        

        final double dblP1Lat = P1.getLatitude() * DEG2RAD;
        final double dblP1Lon = P1.getLongitude() * DEG2RAD;
        
        final double dblP2Lat = P2.getLatitude() * DEG2RAD;
        final double dblP2Lon = P2.getLongitude() * DEG2RAD;
        
        final double dblPLat = P.getLatitude() * DEG2RAD;
        final double dblPLon = P.getLongitude() * DEG2RAD;

        final double diffLat = dblP2Lat - dblP1Lat;
        final double diffLon = dblP2Lon - dblP1Lon;

        // projection parameter of P onto the segment P1-P2
        final double u =
            (((dblPLat - dblP1Lat) * diffLat) + ((dblPLon - dblP1Lon) * diffLon))
            / ((diffLat * diffLat) + (diffLon * diffLon));

        

        if (u <= 0.0)
        {
        	return P.distanceTo(P1);
        }
        else if (u >= 1.0)
        {
        	return P.distanceTo(P2);
        }
        else
        {
        	
        	
            // Inside the segment, X is P and Y is its projection onto P1-P2, so their distance
            // approximates the perpendicular offset.
            Location X = new Location("");
           		X.setLatitude(P.getLatitude());
           		X.setLongitude(P.getLongitude());
           		
            Location Y = new Location("");
           
           		Y.setLatitude(P1.getLatitude() + (P2.getLatitude() - P1.getLatitude())*u);
                Y.setLongitude(P1.getLongitude() + (P2.getLongitude() - P1.getLongitude())*u);
            
              return X.distanceTo(Y);
        }
    }
    
    
    
}
