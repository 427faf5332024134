/*
 * Copies three values from the incoming window insets onto the bar as m, n and o, then calls
 * bar.f(). This happens each time the insets are applied.
 */
package app.snackbar;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;

public final class SnackbarInsetsListener implements OnApplyWindowInsetsListener {

    public final BaseTransientBottomBar bar;

    public SnackbarInsetsListener(BaseTransientBottomBar bar) {
        this.bar = bar;
    }

    @NonNull
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                                                        @NonNull WindowInsetsCompat insets) {
        bar.m = insets.b();
        bar.n = insets.c();
        bar.o = insets.d();
        // bar.f() runs only after all three fields are set, so it sees a consistent set.
        bar.f();
        // The insets are returned as received, so nothing is consumed here.
        return insets;
    }
}
