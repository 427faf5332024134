/*
 * Exercises the main screen's options menu by sending it service broadcasts through
 * LocalBroadcastManager and then clicking menu items. The voice test captures the request the
 * screen broadcasts back. The sport test finds a row in the dialog by id and tag, then checks both
 * the stored preference and the workout fragment's field. The route test reads the intent that the
 * click starts.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's options menu: voice on/off asks the recording service to switch speech, the
 * sport type dialog (only while the service is idle) sets the sport the workout screen records,
 * and the route item opens the route screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuJobTest {
    /**
     * The application context, shared by the broadcasts, the preference reads and the string
     * lookups.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What the recording service reports, as it broadcasts it. */
    private void serviceSends(String action, String extra, int value) {
        // Only receivers registered on this same LocalBroadcastManager instance see the intent,
        // and it is delivered through the main looper, so the idle is what hands it to the
        // activity before the method returns.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first, in pre-order, for a view with id 1234 whose tag equals the boxed sport
     * number, and returns null when no view matches. A tag that is null or is not an Integer (for
     * example the String "7") does not match, because Integer.equals is false for those.
     */
    private static View sportRow(View view, int sport) {
        if (view.getId() == 1234 && Integer.valueOf(sport).equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = sportRow(((ViewGroup) view).getChildAt(i), sport);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void voiceItemSwitchesSpeechOffWhileItIsOn() {
        MainActivity activity = start();
        List<Intent> sent = new ArrayList<>();
        // Records every speech request that the main screen broadcasts, so the test can count them
        // and read their extras.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("BC_SEND_SETTEXTTOSPEECH"));

        // Reports speech as on (status 1), so the menu item's click must ask for speech off.
        serviceSends("BC_SEND_TEXTTOSPEECHSTATUS", "EX_TEXTTOSPEECHSTATUS", 1);
        shadowOf(activity).clickMenuItem(R.id.action_aloud);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        // The default of true makes the assertion fail when the extra is missing, instead of
        // passing by accident.
        assertEquals(false, sent.get(0).getBooleanExtra("EX_ISTEXTTOSPEECH", true));
    }

    @Test
    public void sportPickedInTheDialogIsTheSportTheWorkoutScreenRecords() {
        MainActivity activity = start();
        // Puts the service in recording state 1 before the menu click, because the sport dialog is
        // offered only while the service is idle.
        serviceSends("BC_SEND_RECORDINGSTATE", "EX_RECORDINGSTATE", 1);

        shadowOf(activity).clickMenuItem(R.id.action_sport_type);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        // Searches the dialog's whole decor view, because the rows are nested at a depth the test
        // does not fix.
        View running = sportRow(dialog.getDialog().getWindow().getDecorView(), 7);
        assertNotNull(running);
        // the tabs say which sports they list; a row shows the sport's icon beside its name
        assertEquals(context.getString(R.string.Indoor), ((TextView) dialog.getDialog().findViewById(R.id.sportSelectDialogTab1Butt)).getText().toString());
        assertTrue(running.findViewById(R.id.sportNameView).getLeft() > running.findViewById(R.id.sportIconView).getLeft());
        running.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chosen sport is stored as the string "7" under the goal key, while the workout
        // fragment holds it as the int 7.
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_general_goal_key), null));
        WorkoutFragment workout = (WorkoutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(7, workout.selectedSportType);
    }

    @Test
    public void routeItemOpensTheRouteScreen() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_route);
        // clickMenuItem runs the handler synchronously, so the started intent is already there
        // without idling the looper. Only the class name's suffix is compared, so the route
        // screen's package is not pinned.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().endsWith("RouteActivity"));
    }
}
