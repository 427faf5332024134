/*
 * Handles taps on the premium dialog's scroll hint by scrolling its scroll view fully to the
 * bottom.
 */
package app.premium;

import android.view.View;

public final class ScrollToBottomClickListener implements View.OnClickListener {

    public final PremiumDialogFragment fragment;

    public ScrollToBottomClickListener(PremiumDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
