/*
 * Keeps the premium dialog's scroll hint visible while its scroll view can still scroll down and
 * makes it invisible at the bottom, rechecking on every scroll change.
 */
package app.premium;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ScrollHintVisibilityListener implements ViewTreeObserver.OnScrollChangedListener {

    public final PremiumDialogFragment fragment;

    public ScrollHintVisibilityListener(PremiumDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onScrollChanged() {
        if (!fragment.scrollView.canScrollVertically(1)) {
            fragment.scrollHint.setVisibility(View.INVISIBLE);
        } else {
            fragment.scrollHint.setVisibility(View.VISIBLE);
        }
    }
}
