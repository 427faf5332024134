/*
 * Turns each animator frame into RecControlView's slide offset, scaled by step, and redraws the
 * view.
 */
package animation;

import android.animation.ValueAnimator;

import com.mivatec.widget.reccontrolview.RecControlView;

/**
 * Moves RecControlView's lock button up as the animator runs from 0 to 1.
 */
public final class ForwardUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final RecControlView view;
    public final int step;

    public ForwardUpdateListener(RecControlView view, int step) {
        this.view = view;
        this.step = step;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The offset is step times the animated fraction, so step 80 at 0.25 gives 20; invalidate
        // makes the view draw with the new offset.
        view.slideOffset = step * (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
