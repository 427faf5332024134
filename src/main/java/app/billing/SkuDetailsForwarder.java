/*
 * Passes each product details result unchanged to the delegate, on the calling thread.
 */
package app.billing;

import app.billingclient.SkuDetailsResultListener;

import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;

public final class SkuDetailsForwarder implements SkuDetailsResultListener {
    public final SkuDetailsResultListener delegate;

    public SkuDetailsForwarder(SkuDetailsResultListener listener) {
        this.delegate = listener;
    }

    @Override
    public final void onSkuDetailsResult(BillingResult billingResult, ArrayList arrayList) {
        this.delegate.onSkuDetailsResult(billingResult, arrayList);
    }
}
