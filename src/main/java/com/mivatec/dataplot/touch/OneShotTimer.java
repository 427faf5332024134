package com.mivatec.dataplot.touch;

import android.os.Handler;

/**
* Simple timer which lets you later run code. Its postponed after an
* further input event
* 
*/
public class OneShotTimer {
	/**
	 * The Handler binds to the Looper of the constructing thread, so the listener runs there.
	 * Constructing on a thread without a Looper throws.
	 */
	private Handler mHandler = new Handler(); 		// @{link Handler} to run the task
	private int mTimeout=1000; 	// value fo the timer
	protected OnTimerListener mTimerListener;

	private Runnable OneShotTaskRunnable = new Runnable() {
        public void run() {
            // To look if there was a callback, call it
            if(mTimerListener!=null)
            	mTimerListener.onEvent();
        }
    };

	public void setOnTimerListener(OnTimerListener timerListener) {
		mTimerListener = timerListener;
	}
    /**
     * Starts the timer.
      * @param sleeptime
     */
	public void start(int sleeptime) {
		mTimeout = sleeptime;
		// An earlier post is not removed here, so calling start twice without stop queues two
		// runs.
		mHandler.postDelayed(OneShotTaskRunnable, mTimeout);
	}
    /**
     * Stops the task. Should be called f.x. when someone decides to ignore a onClick action.
     */
	public void stop() {
		mHandler.removeCallbacks(OneShotTaskRunnable);
	}
    /**
     * Reset the task and restarts it. You can put the task on the hold state by sending just events you don't
     * actually care about.
     */
	public void reset() {
		mHandler.removeCallbacks(OneShotTaskRunnable);
		// Reuses the last timeout, which is 1000 ms if start was never called.
		mHandler.postDelayed(OneShotTaskRunnable, mTimeout);
	}
	public interface OnTimerListener {
		abstract void onEvent() ;
	}
}
