/*
 * Animates a view open by growing its layout height in a straight line from zero towards
 * targetHeight, requesting a layout on every frame.
 */
package app.zalretec.backup;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public final class ExpandAnimation extends Animation {
    public final int targetHeight;
    public final View view;

    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t) {
        View view = this.view;
        // On the last frame the height becomes -2 (WRAP_CONTENT) rather than the fixed target.
        // Before that, targetHeight 300 at time 0.5 gives 150.
        view.getLayoutParams().height = interpolatedTime == 1.0f ? -2 : (int) (((float) this.targetHeight) * interpolatedTime);
        view.requestLayout();
    }

    public ExpandAnimation(RelativeLayout v, int targetHeight) {
        this.view = v;
        this.targetHeight = targetHeight;
    }

    @Override
    public final boolean willChangeBounds() {
        return true;
    }
}
