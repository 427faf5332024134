package com.mivatec.fragments.workout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;

/** 
 * Retained fragment that runs a countdown on a handler.
 */
public class CountdownTaskFragment extends Fragment {

	/**
	 * timer periode in milliseconds
	 */
	private static final int PERIODE = 1000;
	
	/**
	 * Application context, so the retained fragment holds no activity.
	 */
	private Context mApplicationContext;
	
	/**
	 * Null between onDetach and the next onAttach, so the runnable checks it before each call.
	 */
	private volatile CountdownCallbacks mCountdownCallbacks;
	
	/**
	 * Each call is atomic on its own, but a decrement followed by a get is not atomic as a pair.
	 */
	public static class SynchronizedInteger {
	    private int value;

	    public synchronized int get() {
	        return value;
	    }

	    public synchronized void set(int newValue) {
	        value = newValue;
	    }
	    
	    public synchronized void decrement() {
	    	// decrement never goes below zero, but set and add can.
	    	if (value > 0) {
	    		value--;
	    	}
	    }

		public synchronized void add(int amount) {
			value += amount;
		}
	}
	
	private Handler mHandler = new Handler();
	
	/**
	 * flag that indicates if the countdown is running
	 */
	private volatile boolean isRunning = false;
	
	/**
	 * counter
	 */
	private SynchronizedInteger mCounter = new SynchronizedInteger();
	
	/**
	 * callbacks for countdown progress and completion
	 */
	public interface CountdownCallbacks {
		public void onFinished(int counter);
		public void onCountdown(int counter);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mApplicationContext = activity.getApplicationContext();
		// The activity must implement CountdownCallbacks, or this cast throws.
		mCountdownCallbacks = (CountdownCallbacks)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Indicates that the fragment should be retained across Activity
		 * re-creation events such as orientation changes.
		 */
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCountdownCallbacks = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(TimerRunnable);
		}
	}
	
	/**
	 * One tick per PERIODE. It decrements, reports, and posts itself again while running and above
	 * zero; otherwise it reports onFinished once.
	 */
	private Runnable TimerRunnable = new Runnable(){
		@Override
		public void run() {
			mCounter.decrement();
			
			if(mCountdownCallbacks != null)
				mCountdownCallbacks.onCountdown(mCounter.get());
			
			if (isRunning == true && mCounter.get() > 0) {
				if(mHandler != null)
					mHandler.postDelayed(TimerRunnable, PERIODE);
			} else {
				isRunning = false;
				if(mCountdownCallbacks != null)
					mCountdownCallbacks.onFinished(mCounter.get());
			}
		}
		
	};
	
	public int getCounter() {
		return mCounter.get();
	}
	
	/**
	 * Starts the countdown.
	 */
	public void startCountdown() {
		// A second start while running keeps the current counter.
		if (isRunning) {
			return;
		}
		isRunning = true;
		// 100 ticks at 1000 ms last about 100 s. The first tick runs at once and reports 99.
		mCounter.set(100);
		if (mHandler != null) {
			mHandler.removeCallbacks(TimerRunnable);
			mHandler.post(TimerRunnable);
		}
	}
	
	/**
	 * Changes the counter by the given amount.
	 * A negative amount decreases it, a positive amount increases it.
	 */
	public void refreshCountdown(int amount) {
		// A negative amount can drop the counter to zero or below, and the next tick then
		// finishes.
		mCounter.add(amount);
	}
	
	/**
	 * A tick that is already posted still runs once and reports onFinished(0).
	 */
	public void stopCountdown() {
		isRunning = false;
		mCounter.set(0);
	}
	
}
