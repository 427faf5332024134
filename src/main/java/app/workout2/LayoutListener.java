/*
 * Fires the owner's callback with its view on the first global layout, then unregisters itself so
 * later layout passes do not call it again.
 */
package app.workout2;

import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final LayoutWaiter owner;

    public LayoutListener(LayoutWaiter o) { owner = o; }

    @Override
    public void onGlobalLayout()
    {
        if (owner.callback != null)
            owner.callback.onViewReady(owner.view);

        owner.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
