/*
 * Repeats a callback at a fixed period on a Handler: the runnable re-posts itself before calling
 * the callback while isRunning holds. stop only clears the flag, so one already posted run still
 * fires but does not post again.
 */
package com.mivatec.utils;

import android.os.Handler;

public class PeriodicTimer
{

	private Handler mHandler = new Handler();
	private int mPeriod = 1000;
	private volatile boolean isRunning = false;
	
	
	protected ITimerCallback mTimerCallback;

	
	public PeriodicTimer( ITimerCallback callback )
	{
		mTimerCallback = callback;
	}

	public void setHandler( Handler handler )
	{
		mHandler = handler;
	}
	
	
	public interface ITimerCallback
	{
		public void onEvent();
	}
	
	
	private Runnable TimerRunnable = new Runnable()
	{
		@Override
        public void run()
        {
			if ( isRunning && mHandler != null )
				mHandler.postDelayed( TimerRunnable , mPeriod );
			
			if ( mTimerCallback != null )
				mTimerCallback.onEvent();

        }
	};
	
	
	public void start( int period )
	{
		// Calls are ignored while running; to change the period, call stop and then start.
		if ( isRunning )
			return;

		mPeriod = period;
		isRunning = true;

		if ( mHandler != null )
		{
			mHandler.removeCallbacks( TimerRunnable );
			// The first event fires right away, not after one period.
			mHandler.post( TimerRunnable );
		}
	}
	
	
	public void stop()
	{
		isRunning = false;
	}
	
	
	public boolean isRunning()
	{
		return isRunning;
	}

	
}
