/*
 * Animator listener that calls bar.c() on its bar once the attached animation ends, which for an
 * Animator also happens after a cancel.
 */
package app.snackbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class SnackbarDismissEndListener extends AnimatorListenerAdapter {

    public final BaseTransientBottomBar bar;

    public SnackbarDismissEndListener(BaseTransientBottomBar bar, int event) {
        this.bar = bar;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        bar.c();
    }
}
