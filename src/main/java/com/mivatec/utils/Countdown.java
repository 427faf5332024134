/*
 * Counts an integer down once per second on the Handler's thread and reports each new value to the
 * callback. Each run decrements before reporting, so start(3) reports 2 at once, then 1, 0 and -1
 * a second apart, then stops.
 */
package com.mivatec.utils;

import android.os.Handler;

public class Countdown {
	
	/**
	 * Callback for changes of the countdown number
	 */
	public interface ContdownCallback {
		public void onStatusChanged(int number);
	}
	
	private Handler mHandler = new Handler();
	
	private ContdownCallback mContdownCallback;
	
	private volatile  boolean isRunning = false;
	
	/* milliseconds */
	private final int PERIODE = 1000; 
	
	private volatile int mContdownNumber;
	
	public Countdown(ContdownCallback callback) {
		mContdownCallback = callback;
	}

	/**
	 * Start the countdown
	 * @param number 
	 */
	public void start(int number){
		// A start call during a countdown is ignored, so two task chains never run at once.
		if(isRunning) return;

		isRunning = true;
		mContdownNumber = number;
		mHandler.post(CountdownRunnable);
	}
	
	public void stop(){
		// Only clears the flag. A task already posted still runs once, decrements and reports, but
		// does not post again.
		isRunning = false;
	}
	
	public void restart(int number){
		
	}

    private Runnable CountdownRunnable = new Runnable() {
        @Override
        public void run() {
        	mContdownNumber -= 1;
        
	        if(mContdownCallback != null){
	        	mContdownCallback.onStatusChanged(mContdownNumber);
	        }
	        
	        //Set timer again while countdown number >= 0
	        if(isRunning && mContdownNumber >= 0){
	        	mHandler.postDelayed(CountdownRunnable, PERIODE);
	        } else {
	        	// Clearing the flag here lets start begin a new countdown once this one ends.
	        	isRunning = false;
	        }
        }
    };
}
