package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.broadcast.ServiceEventReceiver;
import app.dialog.FeedbackDialog;
import app.dialog.FeedbackDialog2;
import app.dialogs.RateAppDialogFragment;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import com.mivatec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The rating prompt: once three hours of recording (counted by the main screen from the live
 * screen's start to its stop) are used in this rating window, with a workout stored and on Wi-Fi,
 * the main screen asks for a rating when the recording service turns idle. "Rate the app" opens the
 * rating dialog, whose button opens the store page; "Send feedback" opens the feedback dialog, whose
 * OK opens the help screen; "Remind me later" keeps the prompt away for a day.
 * The program's clock (TimeSource) runs on Robolectric's clock here, set to today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.prefs2.TimeSource")
public class RatingPromptJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private MainActivity activity;
    private ServiceEventReceiver service;

    @Before
    public void threeHoursRecorded() throws Exception {
        // receivers an earlier test left on the shared broadcast manager would see these broadcasts first
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // the device's clock shows today
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        WorkoutSummary workout = new WorkoutSummary();
        workout.status = 1;
        workout.title = "Run";
        workout.note = "";
        new MatDbProviderUtils(context).insertWorkout(workout);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        service = new ServiceEventReceiver(context, null);
        service.register();
        service.sendRecordingState(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prompt());
        record(Duration.ofHours(3));
    }

    /** The live screen starts a recording, the clock runs, it stops it and the service turns idle. */
    private void record(Duration time) {
        service.sendStartRecording(1, -1L);
        service.sendRecordingState(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(time);
        shadowOf(Looper.getMainLooper()).idle();
        service.sendStopRecording();
        service.sendRecordingState(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment prompt() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }

    private DialogFragment tap(int choice) {
        assertTrue(prompt() instanceof FeedbackDialog);
        View area = prompt().getDialog().findViewById(choice);
        assertTrue(area.isShown() && area.getHeight() > 0);
        area.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt();
    }

    @Test
    public void rateOpensTheStorePage() {
        DialogFragment rate = tap(R.id.feedbackNeutralButton);
        assertTrue(rate instanceof RateAppDialogFragment);
        rate.getDialog().findViewById(R.id.btn_rateapp).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void feedbackOpensTheHelpScreen() {
        DialogFragment feedback = tap(R.id.feedbackPositiveButton);
        assertTrue(feedback instanceof FeedbackDialog2);
        ((AlertDialog) feedback.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HelpFragment", activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getClass().getSimpleName());
    }

    @Test
    public void laterAsksAgainAfterADay() {
        assertNull(tap(R.id.feedbackNegativeButton));
        record(Duration.ofHours(1));
        assertNull(prompt());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        record(Duration.ofHours(1));
        assertTrue(prompt() instanceof FeedbackDialog);
    }
}
