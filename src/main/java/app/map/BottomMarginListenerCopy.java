/*
 * Sets the fragment bottom panel's bottom margin to each animated integer, with left, top and
 * right margins forced to zero.
 */
package app.map;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public final class BottomMarginListenerCopy implements ValueAnimator.AnimatorUpdateListener {
    public final WorkoutMapFragment panel;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int i = WorkoutMapFragment.INITIAL_VALUE;
        WorkoutMapFragment panel = this.panel;
        panel.getClass();
        // The animator must supply Integer values, for example from ValueAnimator.ofInt; anything
        // else fails this cast.
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) panel.bottomPanel.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, intValue);
        // Setting the params again is what triggers a new layout pass.
        panel.bottomPanel.setLayoutParams(marginLayoutParams);
    }

    public BottomMarginListenerCopy(WorkoutMapFragment panel) {
        this.panel = panel;
    }
}
