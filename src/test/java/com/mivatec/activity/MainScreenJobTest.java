/*
 * Drives the main screen through its navigation drawer and its drawer header. The first test
 * checks which fragment fills the content frame for each menu item, and the second checks which
 * preference values a run of header taps writes. Each test gets a fresh activity from start(), so
 * no state carries over from one test to the other.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.mivatec.R;

import app.prefs2.ProviderPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's drawer opens each of its seven screens; ten taps on the drawer header turn
 * developer mode on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    /**
     * Builds, creates, starts and resumes the activity, then drains the main looper so that work
     * posted during setup, such as the first fragment transaction, has run before any test
     * inspects the screen.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity activity = start();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The two arrays are parallel: item i must open the fragment whose simple class name is
        // screens[i], so reordering one array means reordering the other.
        int[] items = {R.id.menu_workout_list, R.id.menu_zalretec, R.id.menu_statistics, R.id.menu_preferences,
                R.id.menu_help, R.id.menu_about, R.id.menu_workout};
        String[] screens = {"WorkoutListFragment", "ZalretecTabsFragment", "StatsFragment", "SettingsFragment",
                "HelpFragment", "AboutFragment", "WorkoutFragment"};
        for (int i = 0; i < items.length; i++) {
            // Calls the selection handler directly instead of clicking, so the drawer never has to
            // be opened; the idle that follows lets the fragment replacement commit.
            activity.onNavigationItemSelected(menu.findItem(items[i]));
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[i], shown.getClass().getSimpleName());
            // Checks that the fragment has reached the resumed state, not merely that it is
            // attached to the content frame.
            assertTrue(shown.isResumed());
        }
    }

    @Test
    public void tenTapsOnTheHeaderTurnDeveloperModeOn() {
        MainActivity activity = start();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.login_text_click);
        Context context = ApplicationProvider.getApplicationContext();
        // Nine taps must leave the flag off and the tenth must turn it on, which pins the
        // threshold at exactly ten taps.
        for (int i = 0; i < 9; i++) {
            header.performClick();
        }
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_developer_enable), false));
        header.performClick();
        assertEquals(true, PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.key_developer_enable), false));
        // The tenth tap also stores developer_status 1 in ProviderPreferences, a store separate
        // from the default shared preferences checked above.
        assertEquals(1, ProviderPreferences.getInstance(context).getInt("developer_status", 0));
    }
}
