/*
 * Toggles the premium screen's help image on each scroll change: it is visible while more content
 * lies below in the scroll view, and hidden otherwise.
 */
package app.ui2;

import android.view.View;
import android.view.ViewTreeObserver;

import com.mivatec.activity.PremiumFeaturesActivity;

public final class PremiumScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final PremiumFeaturesActivity activity;

    @Override
    public final void onScrollChanged() {
        PremiumFeaturesActivity premiumActivity = activity;

        // INVISIBLE keeps the layout space. The image hides once no further downward scroll is
        // possible.
        if (!premiumActivity.scrollView.canScrollVertically(1)) {
            premiumActivity.helpImage.setVisibility(View.INVISIBLE);
            return;
        }
        premiumActivity.helpImage.setVisibility(View.VISIBLE);
    }

    /**
     * The activity's scrollView and helpImage must be set before the listener first fires, or
     * onScrollChanged dereferences null.
     */
    public PremiumScrollListener(PremiumFeaturesActivity activityParam) {
        this.activity = activityParam;
    }
}
