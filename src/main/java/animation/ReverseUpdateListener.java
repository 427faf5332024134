/*
 * Turns each frame of a reversing animator into RecControlView's slide offset, scaled by step, and
 * redraws the view.
 */
package animation;

import android.animation.ValueAnimator;

import com.mivatec.widget.reccontrolview.RecControlView;

/**
 * Lets RecControlView's lock button fall back as the animator runs from 1 to 0.
 */
public final class ReverseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final RecControlView view;
    public final int step;

    public ReverseUpdateListener(RecControlView view, int step) {
        this.view = view;
        this.step = step;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // As the value falls, so does the offset: step 80 at 0.75 gives 60, and at the final value
        // 0 it gives 0.
        view.slideOffset = step * (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
