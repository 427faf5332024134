package app.billing;

import android.content.Context;
import android.util.Base64;

import app.prefs2.ProviderPreferences;
import app.userdata.ActivityTracker;
import base.BaseActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import org.robolectric.Robolectric;

/**
 * The test's own premium purchase, handed to billing as Play hands one over: signed with a key
 * pair the test makes, whose public key the test sets as the server's billing key (bpk). Tests
 * that use it drop BillingManager.instance afterwards.
 */
public final class SignedPurchase {
    public static final String PREMIUM =
            "{\"productId\":\"premium_monthly\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"autoRenewing\":true}";

    /** Billing as a shown screen starts it, then the purchase signed by the server's key or, if not, by another one. */
    public static BillingManager hand(Context context, boolean serversKey) throws Exception {
        // the app's activity tracker and billing for this test's application; billing starts when a screen shows
        BillingManager.instance = null;
        ActivityTracker.instance = null;
        ActivityTracker.getInstance(context);
        Robolectric.buildActivity(BaseActivity.class).setup();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();
        ProviderPreferences.getInstance(context).edit()
                .putString("bpk", Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP)).commit();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(serversKey ? server.getPrivate() : generator.generateKeyPair().getPrivate());
        signature.update(PREMIUM.getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(PREMIUM, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));

        BillingManager billing = BillingManager.getInstance(context);
        billing.handlePurchases(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(purchase));
        return billing;
    }
}
