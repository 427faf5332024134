package androidx.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import app.billing.BillingManager;
import app.billing.SignedPurchase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Premium stays locked without a verified purchase: a purchase counts only when its signature
 * verifies against the key the server supplies, and the licence check passes only while billing
 * holds such a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVerificationTest {

    @Test
    public void onlyAPurchaseSignedForTheServersKeyVerifies() throws Exception {
        // The test's own key pair stands for the server's key and Play's signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair play = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        String serverKey = Base64.encodeToString(play.getPublic().getEncoded(), Base64.NO_WRAP);
        String purchase = "{\"productId\":\"premium_monthly\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";

        assertTrue(MiscHelpers.K(serverKey, purchase, sign(play, purchase)));
        // Signed by another key, or the purchase changed after signing.
        assertFalse(MiscHelpers.K(serverKey, purchase, sign(other, purchase)));
        assertFalse(MiscHelpers.K(serverKey, purchase.replace("t1", "t2"), sign(play, purchase)));
        // No key from the server, no signature, or a signature that isn't Base64.
        assertFalse(MiscHelpers.K("", purchase, sign(play, purchase)));
        assertFalse(MiscHelpers.K(serverKey, purchase, ""));
        assertFalse(MiscHelpers.K(serverKey, purchase, "not base64 !"));
        // A key that decodes but is no RSA key is an error, not a pass.
        try {
            MiscHelpers.K(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP), purchase, sign(play, purchase));
            fail();
        } catch (IOException expected) {
        }
    }

    /** The licence check opens for a premium purchase billing verified, and not for one signed by another key. */
    @Test
    public void licenceCheckOpensOnlyForAVerifiedPurchase() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        assertFalse(AppHelpers.L(context));
        SignedPurchase.hand(context, false);
        assertFalse(AppHelpers.L(context));
        SignedPurchase.hand(context, true);
        assertTrue(AppHelpers.L(context));
    }

    @After
    public void dropBilling() {
        BillingManager.instance = null;
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
