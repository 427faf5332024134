/*
 * When its dialog is dismissed, it calls dismiss on the dialog again if it is non-null and
 * finishes the splash activity, so closing the dialog in any way ends the splash screen.
 */
package app.ui2;

import android.content.DialogInterface;

import com.mivatec.activity.SplashscreenActivity;

public final class SplashDismissListener implements DialogInterface.OnDismissListener {
    public final SplashscreenActivity activity;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int defaultState = SplashscreenActivity.DEFAULT_STATE;
        SplashscreenActivity splashActivity = activity;

        if(dialog != null) {
            dialog.dismiss();
        }
        splashActivity.finish();
    }

    public SplashDismissListener(SplashscreenActivity activityParam) {
        this.activity = activityParam;
    }

}
