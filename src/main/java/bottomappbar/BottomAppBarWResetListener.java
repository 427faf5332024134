/*
 * Animator listener for a BottomAppBar that sets the bar's W field to null when the animation
 * ends. The getClass calls throw NullPointerException if the bar is null and otherwise have no
 * effect.
 */
package bottomappbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BottomAppBarWResetListener extends AnimatorListenerAdapter
{
    public final BottomAppBar bottomAppBar;

    public BottomAppBarWResetListener(BottomAppBar bottomAppBar){
        this.bottomAppBar = bottomAppBar;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        this.bottomAppBar.getClass();
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        BottomAppBar bar = this.bottomAppBar;
        bar.getClass();
        bar.W = null;
    }
}
