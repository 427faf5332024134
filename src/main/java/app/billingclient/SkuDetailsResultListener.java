package app.billingclient;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;

/**
 * Receives the result of a product details query with the details found (an empty list when none).
 */
public interface SkuDetailsResultListener {
    void onSkuDetailsResult(BillingResult billingResult, ArrayList arrayList);
}
