/*
 * Smooth-scrolls so the target item aligns with the start edge on both axes, and gets the
 * direction toward the target from the given SnappyLinearLayoutManager.
 */
package app.ui;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearSmoothScroller;

import com.mivatec.fragments.goals.installed.SnappyLinearLayoutManager;

public final class SnappyScroller extends LinearSmoothScroller {
    public final SnappyLinearLayoutManager manager;
    public SnappyScroller(final SnappyLinearLayoutManager manager, final Context context) {
        super(context);
        this.manager = manager;
    }

    @Override
    public int getHorizontalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    public int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // LinearSmoothScroller calls this to learn which way to move toward a target that is not
        // yet laid out.
        return manager.computeScrollVectorForPosition(targetPosition);
    }
}
