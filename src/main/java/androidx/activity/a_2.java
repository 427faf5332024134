package androidx.activity;

import android.window.BackEvent;

/**
 * Shared instance over BackEvent accessors. The platform BackEvent class exists only from API 34.
 */
public final class a_2 {
    public static final a_2 a = new a_2();

    public final float b(BackEvent backEvent) {
        return backEvent.getProgress();
    }

    public final int c(BackEvent backEvent) {
        return backEvent.getSwipeEdge();
    }

    public final float d(BackEvent backEvent) {
        return backEvent.getTouchX();
    }

    public final float e(BackEvent backEvent) {
        return backEvent.getTouchY();
    }

    /**
     * Arguments follow the BackEvent constructor order: touch coordinates, progress, then swipe
     * edge.
     */
    public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }
}
