/*
 * Wraps the click listener of a snackbar action so that the snackbar is notified of the action
 * after the caller's own handling has run.
 */
package app.snackbar;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public final class SnackbarActionClickListener implements View.OnClickListener {

    public final View.OnClickListener listener;
    public final Snackbar snackbar;

    public SnackbarActionClickListener(Snackbar snackbar, View.OnClickListener listener) {
        this.snackbar = snackbar;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        // Runs the action first, then dismisses the snackbar with the action event
        BaseTransientBottomBar par = snackbar;
        // If the wrapped listener throws, the call below is never reached.
        listener.onClick(view);
        par.b(Snackbar.BaseCallback.DISMISS_EVENT_ACTION);
    }
}
