/*
 * Turns a view's raw touch events into click, long-click, one-finger move and two-finger stretch
 * callbacks through a small state machine. onTouch records each pointer's latest position by
 * pointer id and stops the long-click timer on every event. It then switches on the action to
 * advance mState and call the Callback. A down arms a 500 ms OneShotTimer. If no other event
 * arrives before it fires, LongClickCallback reports a long click and sets CLICK_READY, so the
 * later up is not also reported as a click.
 */
package com.mivatec.svdataplot.touch;

import android.content.Context;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class MultiTouchContoller implements View.OnTouchListener {

	final private String TAG = "MultiTouchContoller";

	private Vibrator mVibrator;

	private enum State {
		UNDEFINED,
		CLICK_OR_MOVE,
		CLICK_READY,
		IS_MOVING,
		MOVING_READY,
		STRETCHING,
		STRETCHING_READY,
	}

	private OneShotTimer mOneShotTimer;

	private static final int MAX_POINTERS = 20;

	private int mPointerCount;
	private PointF[] mPoints;
	private int[] mLastActions;

	private State mState;


	private Callback mCallback;

	/**
	 * Acts only while the gesture is still undecided. It reads the stored position of pointer id
	 * 0, buzzes for 50 ms, and ignores any exception the vibrator call throws.
	 */
	private class LongClickCallback implements OneShotTimer.OnTimerListener {
		public void onEvent() {
			if (mState == State.CLICK_OR_MOVE) {
				if (mCallback != null) {
					mCallback.onLongClick(mPoints[0]);
					try {
						if (mVibrator != null) {
							mVibrator.vibrate(50);
						}
					} catch (Exception e) {
						Log.v(TAG, "No Vibration Exception");
					}
				}
				mState = State.CLICK_READY;
			}
		}
	}

	public MultiTouchContoller(Context context) {
		mState = State.UNDEFINED;
		mOneShotTimer = new OneShotTimer();
		// The vibrator may be null, and the long-click handler checks for that before using it.
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mOneShotTimer.setOnTimerListener(new LongClickCallback());
		mPoints = new PointF[MAX_POINTERS];
		mLastActions = new int[MAX_POINTERS];
	}

	public interface Callback {
		public void onClick(PointF p);
		public void onLongClick(PointF p);
		public void onMoveStart(PointF p);
		public void onMove(PointF p);
		public void onMoveFinish(PointF p);
		public void onStretch(PointF p0, PointF p1);
		public void onStretchFinish(PointF p0, PointF p1);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pid;
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		pid = event.getPointerId(actionIndex);

		// Pointer ids index the fixed arrays, so ids of 20 or more are not recorded.
		if (pid < MAX_POINTERS) {
			mLastActions[pid] = action;
		}

		mPointerCount = event.getPointerCount();
		for (int i = 0; i < mPointerCount; i++) {
			pid = event.getPointerId(i);
			if (pid < MAX_POINTERS) {
				mPoints[pid] = new PointF(event.getX(i), event.getY(i));
				if (action == MotionEvent.ACTION_MOVE) {
					mLastActions[pid] = action;
				}
			}
		}

		// Every event cancels a pending long click, so a single move event within 500 ms of the
		// down prevents it. This also keeps start below from queuing a second run while one is
		// still pending.
		mOneShotTimer.stop();

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			mState = State.CLICK_OR_MOVE;
			mOneShotTimer.start(500);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a stretch only before any move, so a finger added during a
			// drag is ignored.
			if (mState == State.CLICK_OR_MOVE) {
				mState = State.STRETCHING;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mState == State.CLICK_OR_MOVE) {
				mState = State.IS_MOVING;
				if (mCallback != null) {
					mCallback.onMoveStart(new PointF(event.getX(0), event.getY(0)));
					mCallback.onMove(new PointF(event.getX(0), event.getY(0)));
				}
			} else if (mState == State.IS_MOVING) {
				if (mCallback != null) {
					mCallback.onMove(new PointF(event.getX(0), event.getY(0)));
				}
			} else if (mState == State.STRETCHING) {
				if (mCallback != null) {
					// Uses event indices 0 and 1, which are the first two pointers currently down.
					mCallback.onStretch(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mState == State.CLICK_OR_MOVE) {
				mOneShotTimer.stop();
				mState = State.CLICK_READY;
				if (mCallback != null) {
					mCallback.onClick(new PointF(event.getX(0), event.getY(0)));
				}
			} else if (mState == State.IS_MOVING) {
				mState = State.MOVING_READY;
				if (mCallback != null) {
					mCallback.onMoveFinish(new PointF(event.getX(0), event.getY(0)));
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancel ends a move as an up does, and falls through to end a stretch as a pointer up does.
			if (mState == State.IS_MOVING) {
				mState = State.MOVING_READY;
				if (mCallback != null) {
					mCallback.onMoveFinish(new PointF(event.getX(0), event.getY(0)));
				}
			}
		// With three fingers, the first pointer up ends the stretch and resets the state to
		// UNDEFINED, so later moves produce no callbacks. A pointer-up event still contains the
		// lifting pointer, so indices 0 and 1 both exist here.
		case MotionEvent.ACTION_POINTER_UP:
			if (mState == State.STRETCHING) {
				if (mCallback != null) {
					mCallback.onStretchFinish(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
				}
				mState = State.UNDEFINED;
			}
			break;
		}
		// Consuming every event, including the down, makes the view keep delivering the rest of
		// the gesture.
		return true;
	}
}
