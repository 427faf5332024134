/*
 * Fades the two child views of the snackbar content in while the bar's own animation runs, then
 * calls bar.d() when that animation ends. Child a always fades, while child b fades only if it is
 * visible.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public final class SnackbarFadeInListener extends AnimatorListenerAdapter {

    public final BaseTransientBottomBar bar;

    public SnackbarFadeInListener(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        int duration = bar.c;
        int delay = bar.a;
        // The fade lasts delay milliseconds and starts after duration minus delay, so it finishes
        // at duration. With bar.c at 250 and bar.a at 180, it waits 70 and fades over 180. Alpha
        // is set to 0 first so the content stays hidden during that wait.
        int startDelay = duration - delay;

        ((SnackbarContentLayout) bar.j).a.setAlpha(0.0f);
        ((SnackbarContentLayout) bar.j).a.animate()
                .alpha(1.0f)
                .setDuration(delay)
                .setInterpolator(((SnackbarContentLayout) bar.j).c)
                .setStartDelay(startDelay)
                .start();
        // A hidden child b is left untouched and keeps its current alpha.
        if (((SnackbarContentLayout) bar.j).b.getVisibility() == View.VISIBLE) {
            ((SnackbarContentLayout) bar.j).b.setAlpha(0.0f);
            ((SnackbarContentLayout) bar.j).b
                    .animate()
                    .alpha(1.0f)
                    .setDuration(delay)
                    .setInterpolator(((SnackbarContentLayout) bar.j).c)
                    .setStartDelay(startDelay)
                    .start();
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        bar.d();
    }
}
