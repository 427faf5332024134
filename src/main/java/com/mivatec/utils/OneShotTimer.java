/*
 * Runs one delayed callback on an Android Handler bound to the creating thread: start schedules it
 * after the timeout, stop removes it, and reset reschedules it with the last timeout. The listener
 * receives the timer itself, so one listener can serve several timers told apart by getId.
 */
package com.mivatec.utils;

import android.os.Handler;

public class OneShotTimer
{

	/**
	 * Created at construction, so the timer must be built on a thread with a Looper, whose queue
	 * runs the callback.
	 */
	private Handler mHandler = new Handler();
	private int mTimeout = 1000;
	protected OnTimerListener mTimerListener;
	
	private Runnable OneShotTaskRunnable = new Runnable()
	{
			@Override
	        public void run()
	        {
				if ( mTimerListener != null )
					mTimerListener.onEvent( mOneShotTimer );
	        }
	};
	
	private OneShotTimer mOneShotTimer = this;

	
	private int mId;

	
	public OneShotTimer( int id )
	{
		mId = id;
	}
	
	
	public int getId()
	{
		return mId;
	}
	

	public interface OnTimerListener
	{
		public void onEvent( OneShotTimer oneShotTimer );
	}
	


	public void setOnTimerListener( OnTimerListener listener )
	{
		mTimerListener = listener;
	}

	
	public void start( int timeout )
	{
		mTimeout = timeout;
		// A pending post is not removed first, so calling start twice fires the listener twice.
		mHandler.postDelayed( OneShotTaskRunnable , mTimeout );
	}
	
	
	public void stop()
	{
		mHandler.removeCallbacks( OneShotTaskRunnable );
	}
	
	
	public void reset()
	{
		mHandler.removeCallbacks( OneShotTaskRunnable );
		mHandler.postDelayed( OneShotTaskRunnable , mTimeout );
	}
}
