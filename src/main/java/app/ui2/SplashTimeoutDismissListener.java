/*
 * On dialog dismissal, finishes the splash activity if startTime is positive and the time source's
 * now() is already past it. Otherwise it marks the activity as able to proceed and calls
 * proceedIfReady.
 */
package app.ui2;

import android.content.DialogInterface;

import com.mivatec.activity.SplashscreenActivity;

import app.prefs2.TimeSource;

public final class SplashTimeoutDismissListener implements DialogInterface.OnDismissListener {

    public final SplashscreenActivity activity;
    public final long startTime;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        long startTimeDeps = startTime;
        SplashscreenActivity splashActivity = activity;

        // A startTime of 0 or less skips the check, so the activity always proceeds.
        if(startTimeDeps > 0L) {
            int defaultState = SplashscreenActivity.DEFAULT_STATE;
            long nowCurrent = TimeSource.getInstance2().now();
            if(nowCurrent > startTimeDeps) {
                splashActivity.finish();
                return;
            }
        }

        splashActivity.canProceed = true;
        splashActivity.proceedIfReady();
    }

    public SplashTimeoutDismissListener(SplashscreenActivity activityParam, long startTime) {
        activity = activityParam;
        this.startTime = startTime;
    }
}
