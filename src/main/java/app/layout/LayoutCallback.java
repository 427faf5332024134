package app.layout;

import android.view.View;
import android.view.ViewGroup;

import app.map.WorkoutMapFragment;
import app.workout2.LayoutWaiter;

/**
 * Takes the height of the live map's bottom panel once it is laid out (with its top margin above
 * and below) and lays the header out again for it. A zero height keeps the stored value.
 */
public final class LayoutCallback implements LayoutWaiter.ViewCallback {
    public final WorkoutMapFragment fragment;

    public LayoutCallback(WorkoutMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onViewReady(View view) {
        int height = view.getHeight();
        if (height > 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            fragment.mapViewToolHeight = height + params.topMargin + params.topMargin;
        }
        fragment.animateHeader(false);
    }
}
