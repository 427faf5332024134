/*
 * Infers on every global layout pass whether the on-screen keyboard is showing, from how much of
 * the root view's height lies outside the visible window frame. It reports only changes to a
 * VisibilityListener. keyboardVisible remembers the last reported state, so repeated layouts with
 * the same state are ignored.
 */
package app.ui2;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Starts false, so the first layout without a keyboard reports nothing.
     */
    public boolean keyboardVisible;
    public final View rootView;
    public final VisibilityListener listener;
    public final int thresholdDp;
    public final Rect visibleFrame;

    @Override
    public final void onGlobalLayout() {
        float thresholdDpTyped = thresholdDp;
        View rootOwn = rootView;
        Resources resources = rootOwn.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The unit is dp, so the threshold scales with density: 148 dp becomes 296 px at a density
        // of 2.0.
        int thresholdPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDpTyped, displayMetrics);

        Rect displayRect = visibleFrame;
        rootOwn.getWindowVisibleDisplayFrame(displayRect);

        int frameVisibleHeight = displayRect.bottom - displayRect.top;
        // Example: a root view 2000 px tall with a visible frame of 1400 px leaves 600 px covered.
        // That is above the 296 px threshold at density 2.0, so the keyboard counts as visible.
        int coveredHeight = rootOwn.getRootView().getHeight() - frameVisibleHeight;

        boolean keyboardIsVisible;

        if(coveredHeight >= thresholdPx) {
            keyboardIsVisible = true;
        } else {
            keyboardIsVisible = false;
        }

        if(keyboardIsVisible == keyboardVisible) {
            Log.i("Keyboard state", "Ignoring global layout change...");
            return;
        }
        keyboardVisible = keyboardIsVisible;
        listener.onVisibilityChanged(keyboardIsVisible);
    }

    public KeyboardVisibilityListener(View rootView, VisibilityListener listener) {
        this.rootView = rootView;
        this.listener = listener;
        this.thresholdDp = 148;
        this.visibleFrame = new Rect();
    }

}
