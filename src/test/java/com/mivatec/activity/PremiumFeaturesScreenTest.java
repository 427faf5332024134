package com.mivatec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.mivatec.R;

import app.billing.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The premium screen: Play billing gives no price here, so the offer shows as unavailable with no
 * buy button, and a billing error keeps the screen open with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumFeaturesScreenTest {

    @After
    public void dropBilling() {
        BillingManager.instance = null;
    }

    @Test
    public void offerWithoutPlayBillingCannotBeBought() {
        PremiumFeaturesActivity activity = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();

        assertEquals(View.GONE, activity.buyButton.getVisibility());
        assertEquals(activity.getString(R.string.premium_safety_error_price), activity.priceDetailText.getText().toString());
        assertEquals(activity.getString(R.string.premium_purchase_response_service_unavailable),
                activity.descriptionText.getText().toString());

        activity.onItemsReceived(3, new String[0]);
        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
