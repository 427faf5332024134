/*
 * Decides whether movement has paused or resumed: setLocation records when the latest slow and
 * latest fast sample arrived, and setTrigger checks both against a five-second window, reporting
 * each state change once. It starts in the not-moving state with both times zero.
 */
package com.mivatec.gpsfilter;

import android.location.Location;

public class MotionDetector {

	private final static String TAG = MotionDetector.class.getSimpleName();
	private AutomaticPauseListener mAutomaticPauseListener;
	private final static double SPEED_THRESHOLD = 0.277778; // in m/s (about 1 km/h)
	private final static long WINDOW_DURATION = 5 * 1000; // 5 sec
	private long mLastTimeUnder;
	private long mLastTimeOverOrEqual;
	private boolean mIsMoving;
	private Location mPrevLocation;

	public interface AutomaticPauseListener {
		public void onAutomaticPauseDetected(
				long colorBackupAutoPauseTimestampShouldBe);

		public void onAutomaticResumeDetected(
				long colorBackupAutoResumeTimestampShouldBe);
	}

	public MotionDetector(AutomaticPauseListener automaticPauseListener) {
		mAutomaticPauseListener = automaticPauseListener;
	}

	public void setLocation(long timestamp, Location new_location) {

		if (mPrevLocation != null) {
			double distance = new_location.distanceTo(mPrevLocation);
			long time = new_location.getTime() - mPrevLocation.getTime();

			// locations closer than 90 ms apart are not evaluated
			if (time > 90) {
				// Metres times 1000 over milliseconds gives m/s; 2 m in 1000 ms is 2 m/s, so fast.
				if (distance * 1000.0 / time < SPEED_THRESHOLD) {
					mLastTimeUnder = timestamp;
				} else {
					mLastTimeOverOrEqual = timestamp;
				}
			}
		}
		mPrevLocation = new_location;
	}

	public void setTrigger(long timestamp) {
		if (mIsMoving) {
			// Pauses only when the last five seconds hold no fast sample and at least one slow
			// one; both methods' timestamps must share one clock.
			if (mLastTimeOverOrEqual < (timestamp - WINDOW_DURATION)
					&& mLastTimeUnder >= (timestamp - WINDOW_DURATION)) {
				mIsMoving = false;
				if (mAutomaticPauseListener != null)
					mAutomaticPauseListener
							.onAutomaticPauseDetected(timestamp);
			}
		} else {
			if (mLastTimeUnder < (timestamp - WINDOW_DURATION)
					&& mLastTimeOverOrEqual >= (timestamp - WINDOW_DURATION)) {
				mIsMoving = true;
				if (mAutomaticPauseListener != null)
					mAutomaticPauseListener
							.onAutomaticResumeDetected(timestamp);
			}
		}
	}
}
