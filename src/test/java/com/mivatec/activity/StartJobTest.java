/*
 * Follows the launch path from the splash screen and drives each activity it starts, using next()
 * to poll the main looper until an activity is started. The first-run test grants every requested
 * permission, clicks through the wizard and then checks the main screen's layout in a fixed
 * 1080x1920 window. The later-run test stores a version first so that the splash screen goes
 * straight to the main screen.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragment;

import app.goal.GoalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the launcher restores unfinished workouts, then opens the setup wizard on a first run
 * (its last page stores the version and opens the main screen) and the main screen on later runs;
 * the main screen shows the workout screen, the drawer's first: on a 1080x1920 window its header
 * shows one row of values (the second panel is out of view) and its goal page a select button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /** Runs the main looper, with time for the background restore, until the activity starts another. */
    private static Intent next(Activity activity) throws InterruptedException {
        // Tries up to 100 times with 20 ms sleeps, about two seconds in total, so background
        // restore work can post its result. It returns null when nothing was started in that time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void firstRunGoesThroughTheSetupWizardToTheWorkoutScreen() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // Grants every permission the manifest requests, so the start path meets no runtime
        // permission request.
        shadowOf((Application) app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        Intent setup = next(Robolectric.buildActivity(SplashscreenActivity.class).setup().get());
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        assertArrayEquals(new int[]{1, 2, 3}, setup.getIntArrayExtra("INPUTPARAMETER"));

        SetupActivity wizard = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        // Three clicks on continue, each after an idle so that the current page is ready; the last
        // click finishes the wizard and starts the main screen.
        for (int page = 0; page < 3; page++) {
            shadowOf(Looper.getMainLooper()).idle();
            wizard.findViewById(R.id.setup_continue).performClick();
        }
        Intent main = next(wizard);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Only checks that a version was stored, not its value.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("Version", null));

        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkoutFragment.class,
                screen.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());

        WorkoutFragment workout = (WorkoutFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Rect topRow = new Rect();
        Rect bottomRow = new Rect();
        assertTrue(screen.findViewById(R.id.bindableview1_textview1).getGlobalVisibleRect(topRow));
        // getGlobalVisibleRect returns false when the view is not on screen, so the check fails
        // only if the second row is drawn and overlaps the first.
        boolean bottomDrawn = screen.findViewById(R.id.bindableview4_textview1).getGlobalVisibleRect(bottomRow);
        assertFalse(topRow + " overlaps " + bottomRow, bottomDrawn && Rect.intersects(topRow, bottomRow));

        // Tab index 2 selects the goal page, which the child fragment manager holds under the tag
        // "tag_coach".
        workout.tabLayout.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        GoalFragment goalPage = (GoalFragment) workout.getChildFragmentManager().findFragmentByTag("tag_coach");
        assertEquals(goalPage, workout.viewPager.getCurrentFragment());
        View select = goalPage.getView().findViewById(R.id.goal_select_btn);
        // The message reports the measured size, and a width or height of zero means the button
        // was laid out empty.
        assertTrue(select.getWidth() + "x" + select.getHeight(), select.getWidth() > 0 && select.getHeight() > 0);
    }

    @Test
    public void laterRunsOpenTheMainScreen() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        // Any stored Version value makes this a later run; "1.0.0" is simply a non-null value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Version", "1.0.0").commit();

        Intent main = next(Robolectric.buildActivity(SplashscreenActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
