/*
 * Animates a view closed by shrinking its layout height in a straight line from targetHeight to
 * zero. It requests a new layout on every frame, and on the last frame (interpolated time 1) it
 * sets visibility 8 (GONE) instead of a height.
 */
package app.zalretec.backup;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public final class CollapseAnimation extends Animation {
    public final int targetHeight;
    public final View view;

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        View view = this.view;
        if (interpolatedTime == 1.0f) {
            view.setVisibility (8);
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int i = this.targetHeight;
        // Height left is the target minus the part already removed. For example, targetHeight 200
        // at time 0.25 gives 200 - 50 = 150.
        params.height = i - ((int) (((float) i) * interpolatedTime));
        view.requestLayout();
    }

    public CollapseAnimation(RelativeLayout v, int targetHeight) {
        this.view = v;
        this.targetHeight = targetHeight;
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
