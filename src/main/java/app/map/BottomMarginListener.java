/*
 * Applies each animated integer as the fragment bottom panel's bottom margin, zeroing the other
 * three margins.
 */
package app.map;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public final class BottomMarginListener implements ValueAnimator.AnimatorUpdateListener {
    public final WorkoutMapFragment panel;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int i = WorkoutMapFragment.INITIAL_VALUE;
        WorkoutMapFragment panel = this.panel;
        panel.getClass();
        // Needs an animator producing Integer values, such as ValueAnimator.ofInt; other value
        // types fail this cast.
        int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) panel.bottomPanel.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, intValue);
        // Reassigning the params makes the panel lay out again with the new margin.
        panel.bottomPanel.setLayoutParams(marginLayoutParams);
    }

    public BottomMarginListener(WorkoutMapFragment panel) {
        this.panel = panel;
    }
}
