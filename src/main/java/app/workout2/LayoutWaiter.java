/*
 * Runs a callback once the given ViewGroup has been laid out: constructing this object registers a
 * LayoutListener, which reads back this object's view and callback.
 */
package app.workout2;

import android.view.View;
import android.view.ViewGroup;

public final class LayoutWaiter
{
    public interface ViewCallback { void onViewReady(View view); }

    public final ViewCallback callback;
    public final View view;

    public LayoutWaiter(ViewGroup view, ViewCallback callback)
    {
        this.view = view;
        this.callback = callback;

        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
    }
}
