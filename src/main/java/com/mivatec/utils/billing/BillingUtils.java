/*
 * Static helpers for billing screens and checks. One serialises SkuDetails fields into a JSON
 * string. One adds PremiumFeaturesFragmentDialog unless a fragment with its tag is already
 * present. One opens a subscription-management link for the monthly premium SKU through a VIEW
 * intent. isPremiumMonthlySubscribed() scans purchase JSON for that SKU, and BillingManager uses
 * it to decide whether to reset premium settings.
 */
package com.mivatec.utils.billing;

import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.mivatec.fragments.Billing.PremiumFeaturesFragmentDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {


    public static String SkuDetailsToJson(SkuDetails skuDetails) {

        JSONObject jsonObject = new JSONObject();
        // If a put throws JSONException, the keys added before it stay, and the partial object is
        // still returned as a string.
        try {
            jsonObject.put("description", skuDetails.getDescription());
            jsonObject.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
            jsonObject.put("introductoryPrice", skuDetails.getIntroductoryPrice());
            jsonObject.put("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
            jsonObject.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
            jsonObject.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());
            jsonObject.put("price", skuDetails.getPrice());
            // Amounts are in micros, millionths of the currency unit; a price of 2.99 is stored as
            // 2990000.
            jsonObject.put("price_amount_micros", skuDetails.getPriceAmountMicros());
            jsonObject.put("price_currency_code", skuDetails.getPriceCurrencyCode());
            jsonObject.put("productId", skuDetails.getSku());
            jsonObject.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
            jsonObject.put("title", skuDetails.getTitle());
            jsonObject.put("type", skuDetails.getType());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static void showPremiumFeaturesDialog(SkuDetails details, FragmentActivity activity) {
        String DIALOG_TAG = "DIALOG_TAG";
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment prev = fragmentManager.findFragmentByTag(DIALOG_TAG);
        // Skips when a fragment with this tag is already attached, so a second call while the
        // dialog is present adds nothing.
        if (prev == null) {
            try {
                PremiumFeaturesFragmentDialog fragmentDialog = new PremiumFeaturesFragmentDialog();
                fragmentDialog.setSkuDetails(details);

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragmentDialog, DIALOG_TAG);
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showUnSubscriptionDialog(FragmentActivity activity) {

        String packageId = activity.getPackageName();
        // The query names the monthly premium SKU and this app's package id, so the link points at
        // that subscription for this app.
        String uri = "https://play.google.com/store/account/subscriptions?sku=" + BillingConstants.SKU_PREMIUM_MONTHLY + "&package=" + packageId ;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(uri));
        // Throws ActivityNotFoundException if no installed app can handle the VIEW intent.
        activity.startActivity(i);

    }

    public static boolean isPremiumMonthlySubscribed(String[] purchaseJsons) {
        if(purchaseJsons != null) {
            for (String json : purchaseJsons) {
                try {
                    // Purchase is built here only to parse the JSON, and the signature argument is
                    // not verified. Example: a malformed entry is skipped with a stack trace and
                    // later entries are still checked, while a null array returns false.
                    Purchase purchase = new Purchase(json, "");
                    if (purchase.getSkus().contains(BillingConstants.SKU_PREMIUM_MONTHLY)) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
