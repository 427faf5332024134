/*
 * Tracks a workout goal by feeding the latest workout, location and heart-rate values into a
 * shared Trigger and asking the current Goal to evaluate it on a private background thread.
 * setData runs on the caller's thread: it stores the values in fields under the object lock and
 * then posts an evaluation to the worker thread. The evaluation only runs while the state is
 * RECORDING and a goal is set. start must be called before setRecordingState or setData, because
 * posts made while stopped are silently dropped. The goal reports back through the GoalCallback
 * methods, which are relayed to the outer Callback.
 */
package com.mivatec.services;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.jalsarix.db.MatDbWorkout;
import com.jalsarix.db.MatDbWorkoutHeader;
import com.jalsarix.db.MatDb_UserData;
import com.jalsarix.global.utils.MatGpsStatus;
import com.jalsarix.global.utils.RecordingState;
import com.mivatec.goals.Goal;
import com.mivatec.goals.GoalCallback;
import com.mivatec.goals.Trigger;
import com.mivatec.utils.Sport;
import com.mivatec.utils.Sports;

public class GoalTracer implements GoalCallback {

	/**
	 * Names the kind of event that prompted a setData call.
	 */
	public enum TriggerSource {
		TIMER, SENSOR_STATE, SENSOR_DATA, GPS_STATE, GPS_DATA, OTHER
	}

	private static final String TAG = "GoalTracer";

	/**
	 * Starts as NOTRECORDING, so no goal is evaluated until a posted setRecordingState(RECORDING)
	 * has run on the worker thread.
	 */
	private RecordingState mRecordingState = RecordingState.NOTRECORDING;

	/**
	 * These fields hold the latest workout values: setData writes them under the object lock, and
	 * the worker thread copies them into mTrigger under the same lock.
	 */
	private long mSegmentsDuration = 0;
	private double mDistsegments = 0;
	private double mToteleclimbing = 0;
	private double mHr;
	private double mSpeed;
	private double mEnergy;
	private int mHrMax;
	private double mSpeedTooFast;
	private double mSpeedSteadyFast;
	private double mSpeedSlowSteady;
	private double mSpeedTooSlow;
	private boolean mIsPacetype;
	private boolean mHasEnergy;
	private boolean mHasHr;
	private boolean mTTSOn;
	/**
	 * On by default, while the TTS flag starts off.
	 */
	private boolean mSpeedWarningOn = true;
	private Context mContext;
	private MatDb_UserData mMatDb_UserData;

	private Callback mCallback;

	private HandlerThread mHandlerThread;
	private Handler mHandler;
	private boolean mStarted;

	// goal
	private Goal mGoal;

	// trigger
	private Trigger mTrigger;

	public interface Callback {
		void onTTS(final String text);

		void onGoalChanged(Goal goal, Trigger trigger);

		void onSetup(String text);
	}

	/************************************************************************
	 * <p>
	 * methods
	 * </p>
	 ************************************************************************/

	public GoalTracer(Context context, Callback callback) {
		mContext = context;
		mMatDb_UserData = new MatDb_UserData(mContext);
		// A single Trigger is reused for every evaluation and is also handed out in onGoalChanged.
		mTrigger = new Trigger();

		mCallback = callback;
	}

	public void start() {
		// Repeated calls are ignored; calling start again after stop creates a fresh worker
		// thread.
		if (mStarted) {
			return;
		}
		mStarted = true;

		mHandlerThread = new HandlerThread("GoalTracerThread");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		if (mHandlerThread != null) {
			// Quitting the looper discards messages still queued, so pending evaluations and state
			// changes never run.
			mHandlerThread.getLooper().quit();
			mHandlerThread = null;
		}
		mHandler = null;
	}

	/************************************************************************
	 * <p>
	 * setter
	 * </p>
	 ************************************************************************/

	public void setTTSOn(boolean ttsOn) {
		mTTSOn = ttsOn;
	}

	public void setSpeedWarningOn(boolean speedWarningOn) {
		mSpeedWarningOn = speedWarningOn;
	}

	/**
	 * Posted rather than assigned directly, so the state is only written on the worker thread and
	 * changes in order with queued evaluations; if the tracer is stopped, the change is lost.
	 */
	public void setRecordingState(final RecordingState recordingState) {
		runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				mRecordingState = recordingState;
			}
		});
	}

	/**
	 * Runs on the caller's thread and passes a null trigger because no evaluation has happened; a
	 * null goal clears tracking.
	 */
	public void setGoal(Goal goal) {
		mGoal = goal;
		if (mGoal != null) {
			mGoal.setCallback(GoalTracer.this);
		}
		mCallback.onGoalChanged(mGoal, null);
	}

	public Goal getGoal() {
		return mGoal;
	}

	/************************************************************************
	 * <p>
	 * data
	 * </p>
	 ************************************************************************/

	public synchronized void setData(MatDbWorkout matDbWorkout, Location location, MatGpsStatus mMatGpsStatus, int sensorHeartrate, boolean sensorStatus, TriggerSource triggerSource) {

		// Header values and sport thresholds are refreshed only when a header is present;
		// otherwise the previous values stay in place. The maximum heart rate is re-read from user
		// data on each such call.
		if (matDbWorkout != null && matDbWorkout.getMatDbWorkoutHeader() != null) {
			MatDbWorkoutHeader matDbWorkoutHeader = matDbWorkout.getMatDbWorkoutHeader();
			mSegmentsDuration = matDbWorkoutHeader.getSegmentsDuration();
			mDistsegments = matDbWorkoutHeader.getDistsegments();
			mToteleclimbing = matDbWorkoutHeader.getToteleclimbing();
			mEnergy = matDbWorkoutHeader.getEnergy();
			mHasEnergy = matDbWorkoutHeader.hasEnergy();
			mHrMax = mMatDb_UserData.getMaxHr();
			Sport sport = Sports.getSport(mContext, matDbWorkoutHeader.getSport());
			mSpeedTooFast = sport.getSpeedTooFast();
			mSpeedSteadyFast = sport.getSpeedSteadyFast();
			mSpeedSlowSteady = sport.getSpeedSlowSteady();
			mSpeedTooSlow = sport.getSpeedTooSlow();
			mIsPacetype = sport.getIsPacetype();
		}

		// Location speed is in metres per second; without a location, the last speed is kept.
		if (location != null) {
			mSpeed = location.getSpeed();
		}

		// Heart rate and sensor status are overwritten on every call, even when no header or
		// location is given.
		mHr = sensorHeartrate;
		mHasHr = sensorStatus;

		runInHandlerThread(new Runnable() {

			@Override
			public void run() {
				if (mRecordingState == RecordingState.RECORDING && mGoal != null) {
					// Copies under the lock so that a concurrent setData cannot change fields
					// halfway through the copy.
					synchronized (GoalTracer.this) {
						mTrigger.setData(
								mSegmentsDuration, 
								mDistsegments, 
								mToteleclimbing, 
								mEnergy, 
								mHr, 
								mSpeed, 
								mHrMax, 
								mSpeedTooFast, 
								mSpeedSteadyFast,
								mSpeedSlowSteady,
								mSpeedTooSlow,
								mIsPacetype,
								mHasEnergy,
								mHasHr,
								mTTSOn,
								mSpeedWarningOn,
								mRecordingState
						);
					}
					// Evaluation runs outside the lock so setData callers are not blocked. Any
					// exception is logged at verbose level and swallowed, so the worker thread
					// keeps processing later posts.
					try {
						mGoal.trigger(mTrigger);
					} catch (Exception e) {
						if(e.getMessage() != null) {
							Log.v(TAG, e.getMessage());
						} else {
							Log.v(TAG, "unknown exception");
						}
					}
				}
			}
		});
	}

	/************************************************************************
	 * <p>
	 * internals
	 * </p>
	 ************************************************************************/

	private void runInHandlerThread(Runnable runnable) {
		// Reads the handler into a local first, so a stop that nulls mHandler between the check
		// and the post cannot cause a NullPointerException.
		Handler handler = mHandler;
		if (handler == null) {
			return;
		}
		handler.post(runnable);
	}

	/************************************************************************
	 * <p>
	 * Goal Callback
	 * </p>
	 ************************************************************************/

	@Override
	public void onTTS(String text) {
		mCallback.onTTS(text);
	}

	@Override
	public void onGoalChanged(Goal goal) {
		// Attaches mTrigger, which holds the values from the most recent evaluation.
		mCallback.onGoalChanged(goal, mTrigger);
	}

	@Override
	public void onSetup(String text) {
		mCallback.onSetup(text);
	}
}
