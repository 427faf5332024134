/*
 * Turns a released touch on the recording control view into either a visual state change or a
 * callback report, depending on the view's recordingState. In states 1 and 3 a tap on the lock
 * area moves the view to 2 or 4 and schedules stateRunnable 5 s later, and a tap on either side
 * segment starts the animation. In states 2 and 4 the lock area switches back to 1 or 3, and the
 * segments report 2, 3 or 4 to the callback. In state 0 only the track area reports 1.
 */
package app.widget.touch;

import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.mivatec.widget.reccontrolview.RecControlView;

public final class RecControlTouchListener implements android.view.View.OnTouchListener {
    public final RecControlView recControl;

    public RecControlTouchListener(RecControlView recControlView) {
        this.recControl = recControlView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int startState = RecControlView.STATE_START;
        RecControlView recControlView = this.recControl;
        // The getClass call throws NullPointerException if the view reference is null.
        recControlView.getClass();
        float x = event.getX();
        float y = event.getY();
        // Only the release action (MotionEvent.ACTION_UP, value 1) is acted on. Down and move
        // events fall through but are still consumed.
        if (event.getAction() == 1) {
            view.performClick();
            int state = recControlView.recordingState;
            // A recordingState of -1 ignores taps entirely.
            if (state != -1) {
                RectF rightRect = recControlView.rightSegmentRect;
                Handler handler = recControlView.handler;
                RectF leftRect = recControlView.leftSegmentRect;
                RectF lockRect = recControlView.lockRect;
                Runnable runnable = recControlView.stateRunnable;
                if (state == 1) {
                    if (lockRect.contains(x, y)) {
                        // Removing the pending runnable before posting keeps at most one queued.
                        // Each lock tap therefore restarts the 5000 ms countdown instead of
                        // stacking runs.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 5000L);
                        recControlView.updateState(2);
                    } else if (leftRect.contains(x, y)) {
                        // The animation starts only when it is not already running, so repeated
                        // taps do not restart it midway.
                        if (!recControlView.animatorSet.isRunning()) {
                            recControlView.animatorSet.start();
                        }
                    } else if (rightRect.contains(x, y) && !recControlView.animatorSet.isRunning()) {
                        recControlView.animatorSet.start();
                    }
                } else if (state == 2) {
                    if (lockRect.contains(x, y)) {
                        recControlView.updateState(1);
                    } else if (leftRect.contains(x, y)) {
                        // With no callback registered, the tap is silently ignored.
                        RecControlView.RecordingCallback callback = recControlView.callback;
                        if (callback != null) {
                            callback.onStateChange(2);
                        }
                    } else if (rightRect.contains(x, y)) {
                        RecControlView.RecordingCallback callback = recControlView.callback;
                        if (callback != null) {
                            callback.onStateChange(3);
                        }
                    }
                } else if (state == 0) {
                    // In state 0 only taps inside trackRect respond. Taps on the lock and segment
                    // areas do nothing.
                    if (recControlView.trackRect.contains(x, y)) {
                        RecControlView.RecordingCallback callback = recControlView.callback;
                        if (callback != null) {
                            callback.onStateChange(1);
                        }
                    }
                } else if (state == 3) {
                    if (lockRect.contains(x, y)) {
                        // Same restart of the 5000 ms countdown as in state 1, but the view moves
                        // to state 4.
                        handler.removeCallbacks(runnable);
                        handler.postDelayed(runnable, 5000L);
                        recControlView.updateState(4);
                    } else if (leftRect.contains(x, y)) {
                        if (!recControlView.animatorSet.isRunning()) {
                            recControlView.animatorSet.start();
                        }
                    } else if (rightRect.contains(x, y) && !recControlView.animatorSet.isRunning()) {
                        recControlView.animatorSet.start();
                    }
                } else if (state == 4) {
                    if (lockRect.contains(x, y)) {
                        // A lock tap in state 4 returns the view to state 3 without touching the
                        // pending runnable.
                        recControlView.updateState(3);
                    } else if (leftRect.contains(x, y)) {
                        RecControlView.RecordingCallback callback = recControlView.callback;
                        if (callback != null) {
                            callback.onStateChange(2);
                        }
                    } else if (rightRect.contains(x, y)) {
                        RecControlView.RecordingCallback callback = recControlView.callback;
                        if (callback != null) {
                            // The right segment reports 4 here, where the same tap reports 3 in
                            // state 2.
                            callback.onStateChange(4);
                        }
                    }
                }
            }
        }
        // Returning true consumes every touch event, so the view's own touch handling does not see
        // any of them.
        return true;
    }
}
