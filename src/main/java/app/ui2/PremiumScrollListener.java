package app.ui2;

import android.view.ViewTreeObserver;

import com.mivatec.activity.PremiumFeaturesActivity;

public final class PremiumScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final PremiumFeaturesActivity activity;

    @Override
    public final void onScrollChanged() {
        PremiumFeaturesActivity activityWithOwn1 = activity;

        // 4 is INVISIBLE, which keeps the layout space, and 0 is VISIBLE. The image hides once no
        // further downward scroll is possible.
        if (!activityWithOwn1.scrollView.canScrollVertically(1)) {
            activityWithOwn1.helpImage.setVisibility(4);
            return;
        }
        activityWithOwn1.helpImage.setVisibility(0);
    }

    public PremiumScrollListener(PremiumFeaturesActivity activityParam) {
        this.activity = activityParam;
    }
}
