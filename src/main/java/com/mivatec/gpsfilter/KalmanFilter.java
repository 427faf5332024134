/*
 * Smooths a time-ordered stream of Android locations. Each fix is projected into a local
 * east-north-up frame anchored at the first fix after construction or init. Two independent
 * constant-velocity Kalman filters smooth the first two frame components, and the result is
 * converted back to latitude, longitude and altitude. The first filter call builds the frame
 * matrices and seeds both axis filters, and later calls reuse them. The up component passes
 * through unfiltered. Every step also writes covariance, gain, correction and speed traces to
 * SeriesMemory series, keyed by elapsed time and by accumulated distance.
 */
package com.mivatec.gpsfilter;

import android.location.Location;

import com.jalsarix.db.MatDbWaypoint;
import com.sport2track.debug.SeriesMemory;

public class KalmanFilter {
	
	private Kalman1D_v mLatFilter;
	private Kalman1D_v mLonFilter;
	
	/**
	 * Measurement noise variance R in both axis filters' gain denominator; raising it lowers the
	 * gain and smooths more heavily.
	 */
	private double mAdaption = 50.0;
	
	/**
	 * False until the first filter call after construction or init; selects the anchoring branch
	 * in filter.
	 */
	private boolean mKalmaninit = false;
	
	/**
	 * Previous raw fix for distance accumulation, and previous filtered fix for the speed trace;
	 * both start as empty locations with time 0.
	 */
	private Location mPrevLocation;
	private Location mPrevKalmanLocation;
	
	/**
	 * Row-major 3x3 rotations between the Earth-centred frame and the local frame; Enu2Ecf is the
	 * transpose of Ecf2Enu.
	 */
	private double [] Ecf2Enu = new double [ 9 ];
	private double [] Enu2Ecf = new double [ 9 ];
	/**
	 * Earth-centred origin of the local frame, fixed at the anchoring fix.
	 */
	private double [] xRef = new double [ 3 ];
	private double [] z_k_ecef = new double [ 3 ];
	private double [] z_k = new double [ 3 ];
	private double [] p_res_ecef = new double [ 3 ];
	private double [] p_res_enu = new double [ 3 ];
	/**
	 * Metres of raw track accumulated since anchoring; used as the x-axis of the distance series.
	 */
	private double mDistance;
	
	private long mLocalStarttime;
	
	/**
	 * Both inner filters read mAdaption on each update, so a new value applies to both axes from
	 * the next fix on.
	 */
	public void setAdaption ( long timestamp, double value ) {
		mAdaption = value;
		SeriesMemory.logSeries().get("Adaption_d").addPoint( (float) mDistance, (float) mAdaption );
		SeriesMemory.logSeries().get("Adaption_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) mAdaption );
	}
	
	/**
	 * One-axis constant-velocity filter with state [position, velocity] and a 2x2 covariance
	 * stored row-major as [p00, p01, p10, p11].
	 */
	private class Kalman1D_v {
		
		// state vector
		double [] x_bar = { 0.0, 0.0 };
		/**
		 * x_bar is the prediction and x_hat the corrected estimate.
		 */
		double [] x_hat = { 0.0, 0.0 };
		
		// Uncertainity Covariance Matrix 
		double [] P_hat = { 0.0, 0.0, 0.0, 0.0 };
		double [] P_bar = { 0.0, 0.0, 0.0, 0.0 };
		
		// Noise
		double acceleration_var = 30.0;
		/**
		 * Recomputed from dt on every update before it is used.
		 */
		double [] Q = { 100.0,	0.0,
						0.0,	0.0 }; 
		
		// Kalman Gain
		double [] K = { 0.0, 0.0 };
		
		// timestamps
		boolean isInit = false;
		/**
		 * dt is in seconds and t_prev in milliseconds of fix time.
		 */
		double dt = 0.0;
		long t_prev = 0;
		
		/**
		 * The first call after init seeds the state and returns z_k unchanged; later calls
		 * predict, compute the gain, and correct. timestamp only keys the logged series, while
		 * kalman_t drives dt.
		 */
		public double filter ( long timestamp, double z_k, long kalman_t ) {
			
			if ( isInit ) {
			
		        // Fix times of 1000 and 2000 ms give dt = 1.0 s; equal times give dt = 0, so the
		        // prediction adds nothing.
		        dt = ((double) (kalman_t-t_prev))/1000.0;
		        t_prev = kalman_t;
		        
		        // Prediction with F = [[1, dt], [0, 1]]: position advances by velocity times dt.
		        x_bar[0] = x_hat[0] + x_hat[1] * dt;
		        x_bar[1] = x_hat[1];
		        
		    	// Discrete white-acceleration noise G·Gᵀ·var with G = [dt²/2, dt]; dt = 1 and var
		    	// = 30 give Q = [7.5, 15, 15, 30].
		    	Q [ 0 ] = 0.25 * dt*dt*dt*dt * acceleration_var;
		    	Q [ 1 ] = 0.5 * dt*dt*dt * acceleration_var;
		    	Q [ 2 ] = 0.5 * dt*dt*dt * acceleration_var;
		    	Q [ 3 ] = dt*dt * acceleration_var;
		    	
		        // P_bar = F·P_hat·Fᵀ + Q, expanded by element.
		        P_bar[0] = P_hat[0] + P_hat[1] * dt + P_hat[2] * dt + P_hat[3] * dt*dt + Q [ 0 ];
		        P_bar[1] = P_hat[1] + P_hat[3] * dt + Q [ 1 ];
		        P_bar[2] = P_hat[2] + P_hat[3] * dt + Q [ 2 ];
		        P_bar[3] = P_hat[3] + Q [ 3 ];
		        
		        // Only position is measured (H = [1, 0]), so the innovation variance is P_bar[0] +
		        // R. P_bar[0] = 50 and R = 50 give K[0] = 0.5, putting the estimate halfway
		        // between prediction and measurement.
		        K[0] = P_bar[0] / (P_bar[0] + mAdaption);
		        K[1] = P_bar[2] / (P_bar[0] + mAdaption);
		        
		        x_hat[0] = x_bar[0] + K[0] * (z_k-x_bar[0]);
		        x_hat[1] = x_bar[1] + K[1] * (z_k-x_bar[0]);
		        
		        // P_hat = (I − K·H)·P_bar, with I − K·H = [[1−K0, 0], [−K1, 1]].
		        P_hat[0] = P_bar[0] * (1-K[0]);
		        P_hat[1] = P_bar[1] * (1-K[0]);
		        P_hat[2] = P_bar[2] - K[1] * P_bar[0];
		        P_hat[3] = P_bar[3] - K[1] * P_bar[1];
		        
			}
	        else {
	        	// Seed from the measurement with zero velocity.
	        	x_hat[0] = z_k;
	        	x_hat[1] = 0.0;
		    	
	        	// Initial variance is 10 for position and for velocity, with no correlation.
	        	P_hat[0] = 10;
		    	P_hat[1] = 0;
		    	P_hat[2] = 0;
		    	P_hat[3] = 10;
		    	
	        	// prepare timestamps
	        	isInit = true;
	        	// Later dt values are measured from this fix time.
	        	t_prev = kalman_t;
	        }
			
			// On a seeding call, P_bar and K still hold values from before init, or zeros on first
			// use.
			SeriesMemory.logSeries().get("P_bar[0]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_bar[0] );
			SeriesMemory.logSeries().get("P_bar[1]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_bar[1] );
			SeriesMemory.logSeries().get("P_bar[2]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_bar[2] );
			SeriesMemory.logSeries().get("P_bar[3]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_bar[3] );
			
			SeriesMemory.logSeries().get("P_bar[0]_d").addPoint( (float) mDistance, (float) P_bar[0] );
			SeriesMemory.logSeries().get("P_bar[1]_d").addPoint( (float) mDistance, (float) P_bar[1] );
			SeriesMemory.logSeries().get("P_bar[2]_d").addPoint( (float) mDistance, (float) P_bar[2] );
			SeriesMemory.logSeries().get("P_bar[3]_d").addPoint( (float) mDistance, (float) P_bar[3] );
			
			SeriesMemory.logSeries().get("P_hat[0]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_hat[0] );
			SeriesMemory.logSeries().get("P_hat[1]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_hat[1] );
			SeriesMemory.logSeries().get("P_hat[2]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_hat[2] );
			SeriesMemory.logSeries().get("P_hat[3]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) P_hat[3] );
			
			SeriesMemory.logSeries().get("P_hat[0]_d").addPoint( (float) mDistance, (float) P_hat[0] );
			SeriesMemory.logSeries().get("P_hat[1]_d").addPoint( (float) mDistance, (float) P_hat[1] );
			SeriesMemory.logSeries().get("P_hat[2]_d").addPoint( (float) mDistance, (float) P_hat[2] );
			SeriesMemory.logSeries().get("P_hat[3]_d").addPoint( (float) mDistance, (float) P_hat[3] );
			
			SeriesMemory.logSeries().get("x_hat[0]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) x_hat[0] );
			SeriesMemory.logSeries().get("x_hat[1]_d").addPoint( (float) mDistance, (float) x_hat[1] );
			SeriesMemory.logSeries().get("x_hat[1]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) x_hat[1] );
			
			SeriesMemory.logSeries().get("K[0]_d").addPoint( (float) mDistance, (float) K[0] );
			SeriesMemory.logSeries().get("K[0]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) K[0] );
			SeriesMemory.logSeries().get("K[1]_d").addPoint( (float) mDistance, (float) K[1] );
			SeriesMemory.logSeries().get("K[1]_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) K[1] );
			
	        return x_hat[0];
		}
		
		/**
		 * Only clears the flag; the next filter call overwrites the state and covariance.
		 */
		public void init () {
			isInit = false;
		}
	}
	
	/**
	 * Locations with a null provider serve as reusable holders filled through set().
	 */
	public KalmanFilter () {
		mPrevLocation = new Location ( (String) null );
		mPrevKalmanLocation = new Location ( (String) null );
		mLatFilter = new Kalman1D_v ();
		mLonFilter = new Kalman1D_v ();
	}
	
	/**
	 * The result copies the input, so time and other fields are kept, and only the position is
	 * replaced.
	 */
	public Location filter ( long timestamp, Location location ) {
		
		if ( mLocalStarttime == 0 ) mLocalStarttime = timestamp;
		
		// filtered Location
		Location filteredLocation = new Location ( location );
		
		// The frame is anchored at this fix, so z_k is zero up to rounding and the seeded filters
		// return zero, which maps back to the fix itself.
		if ( !mKalmaninit ) {
			
			mPrevLocation.set(location);
			
			mDistance = 0;
			
			// build coordinate transformation matrices around the first location
			init_Ecf2Enu ( Ecf2Enu, location );
			init_Enu2Ecf ( Enu2Ecf, location );
			
			// Reference point and measurement are the same point, which makes their difference
			// zero.
			Loc2Ecef ( location, xRef );
			Loc2Ecef ( location, z_k_ecef );
			
			// z_k = Ecf2Enu · (measurement − xRef): east, north and up in metres.
			z_k[0] = Ecf2Enu[0] * (z_k_ecef[0] - xRef[0]) + Ecf2Enu[1] * (z_k_ecef[1] - xRef[1]) + Ecf2Enu[2] * (z_k_ecef[2] - xRef[2]);
			z_k[1] = Ecf2Enu[3] * (z_k_ecef[0] - xRef[0]) + Ecf2Enu[4] * (z_k_ecef[1] - xRef[1]) + Ecf2Enu[5] * (z_k_ecef[2] - xRef[2]);
			z_k[2] = Ecf2Enu[6] * (z_k_ecef[0] - xRef[0]) + Ecf2Enu[7] * (z_k_ecef[1] - xRef[1]) + Ecf2Enu[8] * (z_k_ecef[2] - xRef[2]);
			
			mKalmaninit = true;
			
			mLatFilter.init();
			mLonFilter.init();
			
			// The fix time drives dt, while timestamp only labels the traces.
			p_res_enu [ 0 ] = mLatFilter.filter( timestamp,  z_k[0], location.getTime() );
			p_res_enu [ 1 ] = mLonFilter.filter( timestamp, z_k[1], location.getTime() );
			p_res_enu [ 2 ] = z_k [ 2 ];
			
			// Back-transform: Enu2Ecf · p_enu + xRef.
			p_res_ecef [ 0 ] = Enu2Ecf[0] * p_res_enu[0] + Enu2Ecf[1] * p_res_enu[1] + Enu2Ecf[2] * p_res_enu[2] + xRef[0];
			p_res_ecef [ 1 ] = Enu2Ecf[3] * p_res_enu[0] + Enu2Ecf[4] * p_res_enu[1] + Enu2Ecf[5] * p_res_enu[2] + xRef[1];
			p_res_ecef [ 2 ] = Enu2Ecf[6] * p_res_enu[0] + Enu2Ecf[7] * p_res_enu[1] + Enu2Ecf[8] * p_res_enu[2] + xRef[2];
			
			ecf2Location ( p_res_ecef, filteredLocation );
			
		}
		else {
			
			// Accumulates raw step length for the distance-keyed series.
			double distance = (double) MatDbWaypoint.getDistance( location, mPrevLocation );
			mDistance += distance;
			
			Loc2Ecef ( location, z_k_ecef );
			
			z_k[0] = Ecf2Enu[0] * (z_k_ecef[0] - xRef[0]) + Ecf2Enu[1] * (z_k_ecef[1] - xRef[1]) + Ecf2Enu[2] * (z_k_ecef[2] - xRef[2]);
			z_k[1] = Ecf2Enu[3] * (z_k_ecef[0] - xRef[0]) + Ecf2Enu[4] * (z_k_ecef[1] - xRef[1]) + Ecf2Enu[5] * (z_k_ecef[2] - xRef[2]);
			z_k[2] = Ecf2Enu[6] * (z_k_ecef[0] - xRef[0]) + Ecf2Enu[7] * (z_k_ecef[1] - xRef[1]) + Ecf2Enu[8] * (z_k_ecef[2] - xRef[2]);
			
			mKalmaninit = true;
			
			p_res_enu [ 0 ] = mLatFilter.filter( timestamp, z_k[0], location.getTime() );
			p_res_enu [ 1 ] = mLonFilter.filter( timestamp, z_k[1], location.getTime() );
			p_res_enu [ 2 ] = z_k [ 2 ];
			
			p_res_ecef [ 0 ] = Enu2Ecf[0] * p_res_enu[0] + Enu2Ecf[1] * p_res_enu[1] + Enu2Ecf[2] * p_res_enu[2] + xRef[0];
			p_res_ecef [ 1 ] = Enu2Ecf[3] * p_res_enu[0] + Enu2Ecf[4] * p_res_enu[1] + Enu2Ecf[5] * p_res_enu[2] + xRef[1];
			p_res_ecef [ 2 ] = Enu2Ecf[6] * p_res_enu[0] + Enu2Ecf[7] * p_res_enu[1] + Enu2Ecf[8] * p_res_enu[2] + xRef[2];
			
			ecf2Location ( p_res_ecef, filteredLocation );
			// Keeps the raw altitude, so the round-trip altitude only appears on the anchoring
			// fix.
			filteredLocation.setAltitude( location.getAltitude() );
			
		}
		
		// Distance between the raw and filtered positions, logged as the correction.
		double diffOrg = (double) MatDbWaypoint.getDistance( location, filteredLocation );
		SeriesMemory.logSeries().get("Korrektur_d").addPoint( (float) mDistance, (float) diffOrg );
		SeriesMemory.logSeries().get("Korrektur_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) diffOrg );
		
		double diff = (double) MatDbWaypoint.getDistance(filteredLocation,mPrevKalmanLocation);
		// The speed is 0 when two filtered fixes share a time. It is logged in km/h, so 10 m in 2
		// s gives 5 m/s, or 18 km/h.
		double timediff = (double) (filteredLocation.getTime()-mPrevKalmanLocation.getTime())/1000.0;
		double speed = 0;
		if ( timediff != 0 ) speed = diff/timediff;
		
		SeriesMemory.logSeries().get("Speed_inside_nach_Kalmann_d").addPoint( (float) mDistance, (float) speed*3.6f );
		SeriesMemory.logSeries().get("Speed_inside_nach_Kalmann_t").addPoint( timestamp-SeriesMemory.logSeries().getStarttime(), (float) speed*3.6f );
		
		// Updated after logging so the next call compares against this fix.
		mPrevKalmanLocation.set(filteredLocation);
		mPrevLocation.set(location);
		
		return filteredLocation;
	}
	
	/**
	 * Forces re-anchoring of the frame on the next filter call, which also resets mDistance.
	 */
	public void init ( long timestamp ) {
		mLatFilter.init();
		mLonFilter.init();
		mKalmaninit = false;
		mLocalStarttime = 0;
	}
	
	/**
	 * Converts geodetic coordinates to Earth-centred coordinates on the ellipsoid given by REarth
	 * and E, using the prime-vertical radius N.
	 */
	private void Loc2Ecef ( Location sens, double [] ecf ) {
    	
		double REarth = 6378137.0;
		// first eccentricity of the earth ellipsoid
    	double E      = 0.0818191908426;

    	// Degrees to radians: π/180 truncated.
    	double D2R = 0.017453292;
    	
    	double slat = sens.getLatitude() * D2R;
    	double slon = sens.getLongitude() * D2R;
    	
    	double h = sens.getAltitude();
    	
    	double N = REarth / Math.sqrt(1-Math.pow(Math.sin(slat)*E,2));
    	
    	ecf[0] = (N + h) * Math.cos(slat) * Math.cos(slon);
    	ecf[1] = (N + h) * Math.cos(slat) * Math.sin(slon);
    	// The factor equals 1 − E² (E² ≈ 0.00669438).
    	ecf[2] = (0.9933056200098622*N + h) * Math.sin(slat);
    }
	
	/**
	 * Rows are the local east, north and up unit vectors expressed in the Earth-centred frame.
	 */
	private void init_Ecf2Enu ( double [] matrix, Location sens ) {
		
    	double D2R = 0.017453292;
    	
    	double lat0 = sens.getLatitude() * D2R;
    	double lon0 = sens.getLongitude() * D2R;
    	
    	matrix[0] = -1 * Math.sin(lon0);
    	matrix[1] = Math.cos(lon0);
    	matrix[2] = 0.0;
    	             
    	matrix[3] = -1 * Math.sin(lat0) * Math.cos(lon0);
    	matrix[4] = -1 * Math.sin(lat0) * Math.sin(lon0);
    	matrix[5] = Math.cos(lat0);
    	                                     
    	matrix[6] = Math.cos(lat0) * Math.cos(lon0);
    	matrix[7] = Math.cos(lat0) * Math.sin(lon0);
    	matrix[8] = Math.sin(lat0);
    	
	}
	
	/**
	 * Columns are the east, north and up unit vectors, so this matrix maps local offsets back to
	 * the Earth-centred frame.
	 */
	private void init_Enu2Ecf ( double [] matrix, Location sens ) {
		
    	double D2R = 0.017453292;
    	
    	double lat0 = sens.getLatitude() * D2R;
    	double lon0 = sens.getLongitude() * D2R;
    	
    	matrix[0] = -1 * Math.sin(lon0);
    	matrix[1] = -1 * Math.sin(lat0) * Math.cos(lon0);
    	matrix[2] = Math.cos(lat0) * Math.cos(lon0);
    	             
    	matrix[3] = Math.cos(lon0);
    	matrix[4] = -1 * Math.sin(lat0) * Math.sin(lon0);
    	matrix[5] = Math.cos(lat0) * Math.sin(lon0);
    	                                     
    	matrix[6] = 0.0;
    	matrix[7] = Math.cos(lat0);
    	matrix[8] = Math.sin(lat0);
    	
	}
	
	/**
	 * Inverse of Loc2Ecef. It takes the distance from the polar axis, a parametric latitude Theta,
	 * a Bowring latitude, altitude from Rho/cos(lat) − N, and longitude from atan2.
	 */
	private void ecf2Location ( double [] ecf, Location loc ) {
	 	
		double SEMI_MAJOR_AXIS = 6378137.0;
       	double SEMI_MINOR_AXIS = 6356752.3142;
       	// first eccentricity of the earth ellipsoid
       	double E = 0.0818191908426;
       	double R2D = 57.29577951;
       	
       	double x = ecf[0];
       	double y = ecf[1];
       	double z = ecf[2];
       	
       	double Rho = Math.sqrt ( (x*x) + (y*y) );
       	double Theta = Math.atan( (z*SEMI_MAJOR_AXIS) / (Rho*SEMI_MINOR_AXIS) );
       	// Bowring's approximation with precomputed eccentricity terms
       	double slat    = Math.atan( (z + 42841.311603977185 * Math.pow(Math.sin(Theta),3)) / (Rho - 42697.67279723605 * Math.pow(Math.cos(Theta),3)) );
       
       	double N = SEMI_MAJOR_AXIS / Math.sqrt(1-Math.pow(Math.sin(slat)*E,2));
       	
       	double altitude = (Rho/Math.cos(slat)) - N;
       	// atan2 resolves the longitude quadrant over the full ±180°.
       	double slon = Math.atan2(y,x);

       	loc.setLatitude( slat * R2D );
       	loc.setLongitude( slon * R2D );
       	loc.setAltitude( altitude );
       	
    }
}
