/*
 * Feeds MotionEvents straight into MultiTouchContoller.onTouch and records each callback as a
 * string in calls, so each test compares the whole order of gestures with one list. The main
 * looper's clock is advanced by hand to reach or pass the long-press delay.
 */
package com.mivatec.dataplot.touch;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import androidx.test.core.app.ApplicationProvider;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchContollerTest {

    /**
     * Callbacks in the order they fire; JUnit builds a new instance per test, so each test starts
     * with the list empty.
     */
    private final List<String> calls = new ArrayList<>();

    private MultiTouchContoller controller() {
        MultiTouchContoller controller = new MultiTouchContoller(ApplicationProvider.getApplicationContext());
        controller.setCallback(new MultiTouchContoller.Callback() {
            // Each entry keeps only what the assertions compare: click and long click record both
            // coordinates, move records only x.
            public void onClick(PointF p) { calls.add("click " + p.x + "," + p.y); }
            public void onMoveStart(PointF p) { calls.add("moveStart"); }
            public void onMove(PointF p) { calls.add("move " + p.x); }
            public void onMoveFinish(PointF p) { calls.add("moveFinish"); }
            public void onStretch(PointF a, PointF b) { calls.add("stretch"); }
            public void onStretchFinish(PointF a, PointF b) { calls.add("stretchFinish"); }
            public void onLongClick(PointF p) { calls.add("long " + p.x + "," + p.y); }
        });
        return controller;
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and meta state is 0; action and position are the only
        // inputs the tests vary.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void holdingAFingerGivesOneLongClickAndNoClick() {
        MultiTouchContoller controller = controller();
        controller.onTouch(null, event(MotionEvent.ACTION_DOWN, 10f, 20f));
        // At 499 ms after the down, no callback has fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, calls.size());
        // One more millisecond reaches 500 ms and the long click fires; the up that follows adds
        // no click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        controller.onTouch(null, event(MotionEvent.ACTION_UP, 10f, 20f));
        assertEquals(List.of("long 10.0,20.0"), calls);
    }

    @Test
    public void quickTapIsAClickAndDraggingIsAMove() {
        MultiTouchContoller controller = controller();
        controller.onTouch(null, event(MotionEvent.ACTION_DOWN, 3f, 4f));
        // Down and up at the same point with no time between them count as a click at that point.
        controller.onTouch(null, event(MotionEvent.ACTION_UP, 3f, 4f));
        controller.onTouch(null, event(MotionEvent.ACTION_DOWN, 1f, 1f));
        // The first move both starts the gesture and reports its own position, so moveStart comes
        // before move 5.0.
        controller.onTouch(null, event(MotionEvent.ACTION_MOVE, 5f, 1f));
        controller.onTouch(null, event(MotionEvent.ACTION_MOVE, 9f, 1f));
        controller.onTouch(null, event(MotionEvent.ACTION_UP, 9f, 1f));
        // Idling a second after the gestures shows that no delayed callback, such as a long click,
        // fires once they have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("click 3.0,4.0", "moveStart", "move 5.0", "move 9.0", "moveFinish"), calls);
    }
}
