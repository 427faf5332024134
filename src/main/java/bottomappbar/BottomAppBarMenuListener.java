/*
 * Completes a BottomAppBar menu animation unless it was cancelled. On end it reads h0; when
 * nonzero it resets h0 to 0, clears the menu and passes the old value to k, then calls C with the
 * stored menu view, position and visibility plus whether h0 was nonzero.
 */
package bottomappbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BottomAppBarMenuListener extends AnimatorListenerAdapter
{
    public final BottomAppBar appBar;
    public final ActionMenuView menuView;
    public final int menuPosition;
    public final boolean visible;
    public boolean cancelled;

    public BottomAppBarMenuListener(BottomAppBar appBar, ActionMenuView menuView, int menuPosition, boolean visible){
        this.appBar = appBar;
        this.menuView = menuView;
        this.menuPosition = menuPosition;
        this.visible = visible;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (!this.cancelled) {
            BottomAppBar bar = this.appBar;
            int targetMode = this.appBar.h0;
            // Captured before h0 is reset below, so the flag reflects the value at animation end.
            boolean shouldAnimateActionsOut = targetMode != 0;
            if (bar.h0 != 0) {
                this.appBar.h0 = 0;
                this.appBar.getMenu().clear();
                this.appBar.k(targetMode);
            }

            this.appBar.C(this.menuView, this.menuPosition, this.visible, shouldAnimateActionsOut);
        }

    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // Android delivers onAnimationEnd after a cancel as well, so this flag is what makes that
        // end callback do nothing.
        this.cancelled = true;
    }

}
