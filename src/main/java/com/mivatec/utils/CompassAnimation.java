package com.mivatec.utils;

import android.os.Handler;

/**
 * A filter to smooth the input from compass and prevent sensor jitter effects.
 * Filter 2nd order -> three filter coefficients.
 * 
 */
public class CompassAnimation {

	/**
	 * A Listener to get the compass bearing after filtering 
	 */
	public interface OnAnimationListener {
		public void onEvent(float phi);
	}

	protected OnAnimationListener mAnimationListener;

	/** 2nd order filter coefficients for the compass */
	private float filterCoeffA, filterCoeffB, filterCoeffC;
	private float currentBearing;
	private float targetBearing;
	private float previousBearing;
	private float olderBearing;
	/**
	 * Bound to the looper of the constructing thread, so the object must be built on a thread with
	 * a Looper; every tick and listener call runs there.
	 */
	private Handler mHandler = new Handler();
	
	//Animation is updated every dT milliseconds
	private int mDT = 25;
	private boolean isRunning = true;
	
	/**
	 * Constructor
	 * 
	 * @param T - Static gain of the filter.
	 * @param omega - This is the angular frequency given in rad/s.
	 * @param delta - Damping coefficient.
	 */
	public CompassAnimation(float T, float omega, float delta) {

		//Coefficients of the discrete 2nd order filter
		float x = (2 * omega * delta);
		float c = (omega * omega + mDT * x + mDT * mDT);
		// Recurrence y[n] = A*target + B*y[n-1] + C*y[n-2]. Since 1 - B - C = dT*dT/c, the output
		// settles at T times the target, so T = 1 ends exactly on the target.
		filterCoeffA = mDT * mDT * T / c; //a0
		filterCoeffB = (2 * omega * omega + (x * mDT)) / c; //a1 * -1
		filterCoeffC = (-1 * omega * omega) / c; //a2 * -1

		previousBearing = 0.0f;
		olderBearing = 0.0f;
	}
	
	/**
	 * Register a callback to be invoked when the compass is updated and filtered.
	 */
	public void setOnAnimationListener(OnAnimationListener listener) {
		mAnimationListener = listener;
	}
	
	/**
	 * Allow the animation to continue.
	 */
	public void startAnimation(){
		// Only clears the stop flag; a stopped loop resumes with the next setBearing().
		isRunning = true;
	}
	
	/**
	 * Stop the Animation process. 
	 */
	public void stopAnimation(){
		isRunning = false;
	}
	
	/**
	 * Set a new compass bearing
	 * 
	 * @param rawCompassValue - Value will normed to 0-360 degrees
	 */
	public void setBearing(float rawCompassValue){
		//Get normed currentBearing
		currentBearing = normPhi(currentBearing);

		//Calculate short animation path 
		if(normPhi(rawCompassValue - currentBearing) <= 180){
			
			//Turn right but we are over the 360 border -> target > 360
			if(rawCompassValue < currentBearing){
				// Right turn across north: current 350 and raw 10 give target 370, so the filter
				// climbs through 360 instead of sweeping back.
				rawCompassValue += 360;
				targetBearing = rawCompassValue;
			
			//Normal path - right turn
			}else{				
				targetBearing = rawCompassValue;
				currentBearing = normPhi(currentBearing);
			}
	
		}else{	
			//Turn left but we are under the 0 border -> current > 360
			if(rawCompassValue > currentBearing){
				targetBearing = rawCompassValue;
				// Left turn across north: current 10 and raw 350 lift current to 370, so it falls
				// to 350.
				currentBearing += 360;
				
			//Normal path - left turn
			}else{
				targetBearing = rawCompassValue;
			}
		}
		
		// Both history samples start at the current value, so the filter starts from rest without
		// a jump.
		previousBearing = currentBearing;
		olderBearing = currentBearing;
		
		mHandler.removeCallbacks(periodicTask);
		mHandler.post(periodicTask);
	}
	
	/**
	 * Calculate the new value for the animation.
	 */
    private Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
    		boolean finished = false;

    		//This is updated every dT milliseconds
			currentBearing = filterCoeffA * targetBearing + filterCoeffB * previousBearing + filterCoeffC * olderBearing;

			olderBearing = previousBearing;
			previousBearing = currentBearing;
			float c = Math.abs(targetBearing);
			float d1 = Math.abs(Math.abs(currentBearing) - c);
			float d2 = Math.abs(Math.abs(previousBearing) - c);
			float d3 = Math.abs(Math.abs(olderBearing) - c);
			// Done when the recent samples are within 0.1 degree of the target; this final sample
			// is not sent to the listener.
			finished = (d1 < 0.1f) && (d2 < 0.1f) && (d3 < 0.1f);

			if(!finished){
				//Call event
				if(mAnimationListener != null){
					mAnimationListener.onEvent(normPhi(currentBearing));
				}
				
				//Set timer again
				if(isRunning)
					mHandler.postDelayed(periodicTask, mDT);
			//Animation finished
			}else{
				//Get normed currentBearing
				currentBearing = normPhi(currentBearing);
			}
        }
    };

	/**
	 * Norm an angle from 0-360 degrees.
	 * 
	 * @param phi
	 * @return float
	 */
	private float normPhi(float phi) {
		float a = phi / 360;
		// The result lies in 0..360, e.g. -20 gives 340 and 370 gives 10.
		return 360 * (a  - (float) Math.floor(a));
	}
}
