/*
 * Mirror of the fade-in: when the bar's animation starts, its content children fade from full
 * opacity to none over bar.b milliseconds, and bar.c() is called when the animation ends.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class SnackbarFadeOutListener extends AnimatorListenerAdapter {

    public final BaseTransientBottomBar bar;

    public SnackbarFadeOutListener(BaseTransientBottomBar bar, int event) {
        this.bar = bar;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        int delay = bar.b;
        // A start delay of zero means the content starts fading at the same moment the bar's own
        // animation starts.
        int startDelay = 0;

        ((SnackbarContentLayout) bar.j).a.setAlpha(1.0f);
        ((SnackbarContentLayout) bar.j).a.animate()
                .alpha(0.0f)
                .setDuration(delay)
                .setInterpolator(((SnackbarContentLayout) bar.j).c)
                .setStartDelay(startDelay)
                .start();
        // Child b is faded only when it is visible, while child a always is.
        if (((SnackbarContentLayout) bar.j).b.getVisibility() == View.VISIBLE) {
            ((SnackbarContentLayout) bar.j).b.setAlpha(1.0f);
            ((SnackbarContentLayout) bar.j).b
                    .animate()
                    .alpha(0.0f)
                    .setDuration(delay)
                    .setInterpolator(((SnackbarContentLayout) bar.j).c)
                    .setStartDelay(startDelay)
                    .start();
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        bar.c();
    }
}
