/*
 * Wraps the API 34 BackEvent getters and constructor behind one stateless shared instance, so
 * callers read progress, swipe edge and touch position, or build a new event, through INSTANCE.
 */
package androidx.activity;

import android.window.BackEvent;

public final class Api34Impl {
    public static final Api34Impl INSTANCE = new Api34Impl();

    public final float progress(BackEvent backEvent) {
        return backEvent.getProgress();
    }

    public final int swipeEdge(BackEvent backEvent) {
        return backEvent.getSwipeEdge();
    }

    public final float touchX(BackEvent backEvent) {
        return backEvent.getTouchX();
    }

    public final float touchY(BackEvent backEvent) {
        return backEvent.getTouchY();
    }

    public final BackEvent createOnBackEvent(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }
}
