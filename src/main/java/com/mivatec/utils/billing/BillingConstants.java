/*
 * Holds the product identifiers that the billing code queries and maps each subscription SKU to an
 * array of SUBPRODUCT_ codes. getSkuList() returns the in-app list, which is empty, for the INAPP
 * type and the subscription list for any other type. getSubProducts() returns an empty array for
 * an unknown SKU.
 */
package com.mivatec.utils.billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {

    public static final int SUBPRODUCT_DISPLAY_ALWAYS_ON = 1001;
    public static final int SUBPRODUCT_AUTOMATIC_PAUSE = 1002;
    public static final int SUBPRODUCT_STOP_WHEN_GOAL_REACHED = 1003;

    public static final String SKU_PREMIUM_MONTHLY = "premium_monthly";

    public static final String SKU_PREMIUM_MONTHLY_STATE = "premium_monthly_state";

    private static final String[] IN_APP_SKUS = new String[] {

    };

    private static final String[] SUBSCRIPTIONS_SKUS = new String[] {
            SKU_PREMIUM_MONTHLY
    };

    /**
     * SUBPRODUCT_STOP_WHEN_GOAL_REACHED is not listed, so getSubProducts(SKU_PREMIUM_MONTHLY)
     * returns only 1001 and 1002.
     */
    private static final int[] SKU_PREMIUM_MONTHLY_SUBPRODUCTS = new int[] {
            SUBPRODUCT_DISPLAY_ALWAYS_ON,
            SUBPRODUCT_AUTOMATIC_PAUSE
    };

    private BillingConstants() {
        // empty
    }

    public static final List<String> getSkuList(String type) {
        return BillingClient.SkuType.INAPP.equals(type) ? Arrays.asList(IN_APP_SKUS) : Arrays.asList(SUBSCRIPTIONS_SKUS);
    }

    public static int[] getSubProducts(String sku) {
        // A null sku throws NullPointerException, because a String switch calls hashCode() on it.
        switch(sku) {
            case SKU_PREMIUM_MONTHLY : return SKU_PREMIUM_MONTHLY_SUBPRODUCTS;
            default: return new int[0];
        }
    }
}
