/*
 * Runs a listener once after a delay by posting a Runnable to a Handler bound to the constructing
 * thread's Looper, so the timer must be built on a thread with a Looper, and the listener runs
 * there. start posts without removing an earlier post, so callers stop first. reset re-posts with
 * the last timeout, which is 1000 ms if start was never called.
 */
package com.mivatec.svdataplot.touch;

import android.os.Handler;

public class OneShotTimer {

	private Handler mHandler;
	protected OnTimerListener mTimerListener;
	private int mTimeout = 1000;


	public interface OnTimerListener {
		public void onEvent();
	}

	public OneShotTimer() {
		mHandler = new Handler();
	}


	public void setOnTimerListener(OnTimerListener timerListener) {
		mTimerListener = timerListener;
	}


	public void start(int timeOut) {
		mTimeout = timeOut;
		mHandler.postDelayed(OneShotTaskRunnable, mTimeout);
	}


	public void stop() {
		mHandler.removeCallbacks(OneShotTaskRunnable);
	}


	public void reset() {
		mHandler.removeCallbacks(OneShotTaskRunnable);
		mHandler.postDelayed(OneShotTaskRunnable, mTimeout);
	}

	private Runnable OneShotTaskRunnable = new Runnable() {
		public void run() {
			if (mTimerListener != null) {
				mTimerListener.onEvent();
			}
		}
	};
}
