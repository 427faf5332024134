package ui;

import android.view.View;

import app.overview.OverviewMapFragment;

/**
 * Posted to the UI thread by the OSM overview when the network state is known (mode 1): without a
 * connection the hint below the map shows, with one it hides, as on the Google map overview.
 */
public final class UiRunnable implements Runnable {
    public final OverviewMapFragment fragment;
    public final boolean result;
    public final int mode;

    public UiRunnable(OverviewMapFragment fragment, boolean result, int mode) {
        this.fragment = fragment;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 1 && fragment.hintView != null) {
            fragment.hintView.setVisibility(result ? View.GONE : View.VISIBLE);
        }
    }
}
