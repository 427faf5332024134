/*
 * Runnable that copies new elevation bounds into an ElevationThresholdDialogFragment, hides its
 * progress bar and redraws the lower and upper labels. It changes views, so it must run on the
 * main thread.
 */
package app.dialog;

import android.view.View;

public final class SpeedUpdateTask implements Runnable {
    public final ElevationThresholdDialogFragment owner;
    public final double minValue;
    public final double maxValue;

    @Override
    public final void run() {
        ElevationThresholdDialogFragment owner = this.owner;
        double minValue = this.minValue;
        double maxValue = this.maxValue;
        // The fields are written first so the labels below are formatted from the owner's updated
        // bounds.
        owner.minValue = minValue;
        owner.maxValue = maxValue;
        owner.progressBar.setVisibility(View.INVISIBLE);
        owner.upperText.setText(owner.formatter.formatElevation(owner.maxValue, true, false));
        owner.lowerText.setText(owner.formatter.formatElevation(owner.minValue, true, false));
    }


    public SpeedUpdateTask(ElevationThresholdDialogFragment owner, double minValue, double maxValue) {
        this.owner = owner;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
