/*
 * Opens the social network settings the way a user reaches them, from the settings screen's
 * connected services row. It then checks that ticking the first service's preference starts the
 * login activity for that service, and that the tick is not kept when the login is left
 * unfinished.
 */
package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivatec.R;
import com.mivatec.fragments.preferences.SocialNetworkXPreferenceFragment;

import app.prefs.SettingsFragment;
import base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Social network settings, opened from the settings screen: ticking a service opens its login; back on the screen the row shows the
 * stored login state, not the tick.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkSettingsTest {

    @Test
    public void tickingSmashrunOpensItsLogin() {
        // Opened from the settings screen's connected services row.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        // commitNow attaches the settings fragment synchronously, so its preferences can be looked
        // up and clicked on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        settings.findPreference(host.getString(R.string.key_social_networks)).performClick();
        // Builds the social network settings activity from the intent the row click started, so it
        // receives the same extras a real navigation would pass.
        ActivityController<PreferenceSocialNetworkActivity> controller = Robolectric.buildActivity(
                PreferenceSocialNetworkActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        PreferenceSocialNetworkActivity activity = controller.get();
        SocialNetworkXPreferenceFragment screen = (SocialNetworkXPreferenceFragment)
                activity.getSupportFragmentManager().getFragments().get(0);
        assertFalse(screen.smashrunPreference.isChecked());

        screen.smashrunPreference.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProviderLoginAcivity.class.getName(), login.getComponent().getClassName());
        // The login screen is told which service to log in to through the synchronizer_name extra.
        assertEquals("Smashrun", login.getStringExtra("synchronizer_name"));

        // The login was not completed.
        controller.pause().resume();
        // After the pause and resume, the idle lets the screen reload the stored login state;
        // since no login was stored, the preference must be unticked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.smashrunPreference.isChecked());
    }
}
