package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import base.BaseActivity;
import androidx.preference.Preference;
import androidx.test.core.app.ApplicationProvider;

import com.mivatec.R;
import com.mivatec.activity.ProviderLoginAcivity;

import app.billing.BillingManager;
import app.billing.SignedPurchase;
import app.prefs2.ProviderPreferences;
import app.workout.model.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen's premium rows: billing answers unpaid here, so the backup row stays
 * locked; only a purchase the test itself hands to the billing manager opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPremiumRowsTest {

    @After
    public void dropBilling() {
        BillingManager.instance = null;
        UserSettings.instance = null;
    }

    private BaseActivity open(SettingsFragment fragment) {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void backupRowOpensOnlyWithAPurchase() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ProviderPreferences.getInstance(context).edit().putString("bilpdi1", "premium_monthly").commit();

        SettingsFragment fragment = new SettingsFragment();
        BaseActivity activity = open(fragment);
        Preference backup = fragment.findPreference(context.getString(R.string.key_backup));
        backup.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(fragment.billing.isPremiumEnabled());

        // The test's own purchase, verified by a billing manager that Play answered.
        SignedPurchase.hand(context, true).connected = true;
        backup.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProviderLoginAcivity.class.getName(), started.getComponent().getClassName());
        // Premium itself stays off until its setting is switched on.
        assertFalse(fragment.billing.isPremiumEnabled());
        assertTrue(fragment.billing.hasBackupAccess());
    }
}
