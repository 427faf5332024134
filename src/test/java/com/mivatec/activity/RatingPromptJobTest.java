package com.mivatec.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.dialog.FeedbackDialog;
import app.workout.model.MatDbProviderUtils;
import app.workout.model.WorkoutSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The rating prompt: once the app has been used three hours in this rating window, with a workout
 * stored and on Wi-Fi, the main screen asks for a rating when the recording service turns idle;
 * after a "remind me later" within the last day it does not.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    private Object promptShown(long remindLater) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("FM_OPERATIONVERSION", 124).putLong("FM_OPERATIONTIME", 4 * 3600000L)
                .putLong("FM_REMINDMELATERDATE", remindLater).commit();
        WorkoutSummary workout = new WorkoutSummary();
        workout.status = 1;
        workout.title = "Run";
        workout.note = "";
        new MatDbProviderUtils(context).insertWorkout(workout);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("BC_SEND_RECORDINGSTATE").putExtra("EX_RECORDINGSTATE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        Object dialog = activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        return dialog instanceof FeedbackDialog ? dialog : null;
    }

    @Test
    public void askedAfterThreeHoursOfUse() {
        assertNotNull(promptShown(0L));
    }

    @Test
    public void notAskedWithinADayOfRemindMeLater() {
        assertNull(promptShown(System.currentTimeMillis() - 3600000L));
    }
}
