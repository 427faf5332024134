package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivatec.fragments.preferences.SocialNetworkXPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Social network settings: ticking a service opens its login; back on the screen the row shows the
 * stored login state, not the tick.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkSettingsTest {

    @Test
    public void tickingSmashrunOpensItsLogin() {
        ActivityController<PreferenceSocialNetworkActivity> controller =
                Robolectric.buildActivity(PreferenceSocialNetworkActivity.class).setup();
        PreferenceSocialNetworkActivity activity = controller.get();
        SocialNetworkXPreferenceFragment screen = (SocialNetworkXPreferenceFragment)
                activity.getSupportFragmentManager().getFragments().get(0);
        assertFalse(screen.smashrunPreference.isChecked());

        screen.smashrunPreference.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProviderLoginAcivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Smashrun", login.getStringExtra("synchronizer_name"));

        // The login was not completed.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.smashrunPreference.isChecked());
    }
}
