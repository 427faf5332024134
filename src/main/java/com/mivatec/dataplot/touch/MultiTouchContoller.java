package com.mivatec.dataplot.touch;

import android.content.Context;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touch events into click, long click, move and two-finger stretch callbacks.
 */
public class MultiTouchContoller implements View.OnTouchListener {
	private final String TAG = MultiTouchContoller.class.getSimpleName();

	/**
	 * Pointer ids at or above this are ignored, which bounds both arrays.
	 */
	private static final int MAX_POINTERS = 20;

	private Callback mCallback;

	// the last position of the pointers used on screen,
	// only tracked for pointerID < MAX_POINTERS
	private PointF mPoints[];

	// the last action of the pointers
	private int mLastActions[];
	// Used state.
	private State mState = State.UNDEFINED;

	private int mPointerCount;

	// OneShot timer to thrown an @{link onLongClick}
	private OneShotTimer mOneShotTimer = new OneShotTimer();

	// Vibrator to vibrate the phone, started onLongClick
	private Vibrator mVibrator;

	/**
	 * Creates the multi touch controller which translates the touch events
	 * into the calls of the {@link MultiTouchContoller.Callback}.
	 */
	public MultiTouchContoller(Context context) {
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mOneShotTimer.setOnTimerListener(new LongClickCallback());

		mPoints = new PointF[MAX_POINTERS];
		mLastActions = new int[MAX_POINTERS];
	}

	/**
	 * Set the callback method of the MultiTouchControler. The callback method is
	 * of type {@link MultiTouchContoller.Callback} where you can get the needed touch
	 * event.
	 * 
	 * @param callback
	 *            The callback of type {@link MultiTouchContoller.Callback} which
	 *            should be called on touch events
	 */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * This methode get the touch events and do the testing for the different
	 * modes. Currently are these modes detected:
	 * <ul>
	 * <li>CLICK_OR_MOVE: If we have currently one finger on the touchpanel we
	 * are here</li>
	 * <li>IS_MOVING: The finger moves on the touchpanel</li>
	 * <li>STRETCHING: After the first finger is down another finger comes down
	 * too.</li>
	 * </ul>
	 * Only pointers with an id below {@see MAX_POINTERS} are tracked.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// No path sets this to false, so every event is consumed and the view keeps receiving the
		// rest of the gesture.
		boolean consumed = true;
		final int aidx = event.getActionIndex();
		final int action = event.getActionMasked();
		int pid = event.getPointerId(aidx);
		if (pid < MAX_POINTERS) {
			// Only the acting pointer gets its action recorded, except MOVE, which is copied to
			// every tracked pointer below.
			mLastActions[pid] = action;
		}

		mPointerCount = event.getPointerCount();
		for (int i = 0; i < mPointerCount; i++) {
			pid = event.getPointerId(i);
			if(pid<MAX_POINTERS) {

				// Save the last touch positions
				mPoints[pid] = new PointF(event.getX(i), event.getY(i));

				// if we don't get the DOWN event, but a MOVE event (scrollin while touching an other area of the display)
				if(action==MotionEvent.ACTION_MOVE) {
					mLastActions[pid]=action;
				}

			}
		}
		// depending on the current state we
		// have to check the action
		mOneShotTimer.stop();

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				/**
				 * The intial action of down is always to set the state to
				 * CLICK_OR_MOVE
				 */
				mState = State.CLICK_OR_MOVE;

				mOneShotTimer.start(500); // long click delay in ms
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// set the stretching state
				switch (mState) {
					case CLICK_OR_MOVE:

						/**
						 * A second touch is detected on the display while the
						 * first finger is down.
						 */
						mState = State.STRETCHING;
                        consumed =true;
					default:
						/**
						 * Any other forms of pointer downs, for ex. a third one is
						 * discarded and nothing happpens
						 */
						break;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				switch (mState) {
					case STRETCHING:
						/**
						 * The STRETCHING is finished as the pointer_up is called
						 */
						mState = State.UNDEFINED;
						// The lifting pointer is still part of this event, so indexes 0 and 1 are
						// both valid.
						if (mCallback != null)
							mCallback.onStretchFinish(
                                    new PointF(event.getX(0), event.getY(0)),
                                    new PointF(event.getX(1), event.getY(1))
                            );
					default:
						break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (mState) {
					case CLICK_OR_MOVE:
						// The state stays CLICK_READY until the next ACTION_DOWN, so later moves
						// of this gesture are ignored.
						mState = State.CLICK_READY;
						mOneShotTimer.stop();
						/**
						 * The finger was let go before the long click fired,
						 * so this is a click.
						 */
                        if(mCallback!=null) {
                            mCallback.onClick(new PointF(event.getX(0), event.getY(0)));
                        }
						break;
					case IS_MOVING:
						/**
						 * After a mode runs on the moving mode, ending with an
						 * up action is the end of the movement.
						 */
						mState = State.MOVING_READY;
						if(mCallback!=null)
							mCallback.onMoveFinish(new PointF(event.getX(0), event.getY(0)));
                        consumed = true;
						break;
					default:
						break;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				switch (mState) {
					// The first MOVE after a DOWN sends both onMoveStart and onMove with the same
					// position.
					case CLICK_OR_MOVE:
                            /**
                             * This code block get called if movement starts.
                             */
                            mState = State.IS_MOVING;

                            if (mCallback != null) {
                                mCallback.onMoveStart(new PointF(event.getX(0), event.getY(0)));
                                mCallback.onMove(new PointF(event.getX(0), event.getY(0)));
                            }
                            consumed = true;
						break;
					case IS_MOVING:
						if(mCallback!=null)
							mCallback.onMove(new PointF(event.getX(0), event.getY(0)));
                        consumed = true;
						break;
					case STRETCHING:
						if(mCallback!=null)
							mCallback.onStretch(new PointF(event.getX(0), event.getY(0)), new PointF(event.getX(1), event.getY(1)));
                        consumed = true;
						break;
					default:
						break;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				switch (mState) {
					case IS_MOVING:
						mState = State.MOVING_READY;
						if(mCallback!=null)
							mCallback.onMoveFinish(new PointF(event.getX(0), event.getY(0)));
						break;
					case STRETCHING:
						mState = State.UNDEFINED;
						if (mCallback != null)
							mCallback.onStretchFinish(
                                    new PointF(event.getX(0), event.getY(0)),
                                    new PointF(event.getX(1), event.getY(1))
                            );
						break;
					default:
						mState = State.UNDEFINED;
						break;
				}
				break;
		}
		return consumed;
	}

	/**
	 * The states of the touch handling:
	 * <ul>
	 * <li> UNDEFINED: Initial state and the state after a stretching</li>
	 * <li> CLICK_OR_MOVE: If we have currently one finger on the touchpanel we
	 * are here</li>
	 * <li> CLICK_READY: The click or long click was thrown</li>
	 * <li> IS_MOVING: The finger has moved on the panel, an earlier state was CLICK_OR_MOVE</li>
	 * <li> MOVING_READY: The moving finger was let go</li>
	 * <li> STRETCHING: After the first finger is down another finger comes down
	 * too.</li>
	 * <li> STRETCHING_READY: Currently not used</li>
	 * </ul>
	 * 
	 */
	private enum State {
		UNDEFINED,
		CLICK_OR_MOVE,
		CLICK_READY,
		IS_MOVING,
		MOVING_READY,
		STRETCHING,
		STRETCHING_READY
	};

    /**
     * Allows to have an interface of MultiTouchController Callback methods
     */
	public interface Callback {
		/**
		 * @param point
		 *            the point where was a click event
		 * 
		 */
		public void onClick(PointF point);

		public void onMoveStart(PointF point);

		public void onMove(PointF point);

		public void onMoveFinish(PointF point);

		public void onStretch(PointF point1, PointF point2);

		public void onStretchFinish(PointF point1, PointF point2);

		public void onLongClick(PointF point);
	}
	/**
	 * call the {@link Callback#onLongClick} when the {@link OneShotTimer} fires an event.
	 * The onLongClick call is only done in the CLICK_OR_MOVE state.
	 */
	private class LongClickCallback implements OneShotTimer.OnTimerListener {

		@Override
		public void onEvent() {
			if (mState == State.CLICK_OR_MOVE) {
				if(mCallback!=null) {
					// The timer event carries no MotionEvent, so the stored position of pointer id
					// 0 is used.
					mCallback.onLongClick(mPoints[0]);
					try {
						if (mVibrator != null) {
							mVibrator.vibrate(50);
						}
					} catch (Exception e) {
						// Vibration failures, such as a missing permission, are only logged.
						Log.v(TAG, "No Vibration");
					}
				}
				/**
				 * When the callback are done set the LongClick to ready
				 */
				mState = State.CLICK_READY;
			}
		}
	}

}
