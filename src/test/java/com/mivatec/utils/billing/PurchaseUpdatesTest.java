/*
 * Checks that a purchase reported as OK by Play is withheld when there is no key to verify its
 * signature. Premium settings are first stored as on, and uploads are captured so they never run.
 * A local receiver records each purchases broadcast. The update is then fed to the DataHub's
 * billing manager and the main looper is drained. The test expects one broadcast with no
 * purchases, and both premium settings switched off.
 */
package com.mivatec.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.mivatec.R;
import com.mivatec.datahub.DataHub;
import com.mivatec.services.BroadcastCommunicator;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The application's billing manager (held by the DataHub): a purchase Play reports counts only
 * once its signature verifies; with no key from the server it stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUpdatesTest {

    @Test
    public void unverifiedPurchaseIsNotPassedOnAndPremiumSettingsAreCleared() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String autoPause = context.getString(R.string.settings_automatic_pause_key);
        String displayOn = context.getString(R.string.settings_display_always_on_key);
        // Both settings start as true, so the false values read at the end can only come from the
        // billing manager clearing them.
        prefs.edit().putBoolean(autoPause, true).putBoolean(displayOn, true).commit();
        // The upload to the purchase server is queued, not run.
        List<Runnable> uploads = new ArrayList<>();
        // Queued uploads are never run, so no server reply and no verification key ever arrive.
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);

        DataHub hub = DataHub.newInstance(context);
        Robolectric.buildActivity(BaseActivity.class).setup();
        List<String[]> sent = new ArrayList<>();
        // Records the EX_PURCHASES array of every BC_SEND_PURCHASES broadcast sent through the
        // local manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent.getStringArrayExtra("EX_PURCHASES"));
            }
        }, new IntentFilter(BroadcastCommunicator.Action.BC_SEND_PURCHASES));

        // purchaseState 0 and a signature string form a purchase that only the missing key could
        // verify.
        Purchase purchase = new Purchase("{\"productId\":\"" + BillingConstants.SKU_PREMIUM_MONTHLY
                + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        hub.getGlobalBillingManager().onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        // Idling the main looper delivers the queued work, including the local broadcast, before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        // One broadcast is sent, but its array is empty: the unverified purchase is left out.
        assertEquals(0, sent.get(0).length);
        // The default true means a false result was actually written by the billing manager.
        assertFalse(prefs.getBoolean(autoPause, true));
        assertFalse(prefs.getBoolean(displayOn, true));
    }
}
