package app.ui2;

import android.view.View;
import android.view.ViewTreeObserver;

import com.mivatec.activity.PremiumFeaturesActivity;

public final class PremiumScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final PremiumFeaturesActivity activity;

    @Override
    public final void onScrollChanged() {
        PremiumFeaturesActivity activityWithOwn1 = activity;

        // INVISIBLE keeps the layout space. The image hides once no further downward scroll is
        // possible.
        if (!activityWithOwn1.scrollView.canScrollVertically(1)) {
            activityWithOwn1.helpImage.setVisibility(View.INVISIBLE);
            return;
        }
        activityWithOwn1.helpImage.setVisibility(View.VISIBLE);
    }

    public PremiumScrollListener(PremiumFeaturesActivity activityParam) {
        this.activity = activityParam;
    }
}
