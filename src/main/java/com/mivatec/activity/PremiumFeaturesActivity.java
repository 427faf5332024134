/*
 * Shows the premium subscription offer and starts its purchase. onCreate wires the views, creates
 * a receiver for the BC_SEND_PURCHASES action and a price lookup, and restores the price string
 * after recreation. onStart and onStop register and unregister the receiver. onResume and onPause
 * attach and detach this activity as the receiver's listener; onResume also asks for the current
 * subscription purchases and fills the texts from the price. Results arrive in onItemsReceived,
 * which sets the error line from the result code and closes the screen once "premium_monthly" is
 * reported.
 */
package com.mivatec.activity;

import app.billing.BillingManager;

import app.broadcast.ServiceEventReceiver;
import app.broadcast.ViewCompatUtils;
import app.broadcast.WorkoutEventListener;

import app.ui2.PremiumScrollListener;
import app.ui2.ViewClickListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.workout2.PremiumManager;

import tasks.PurchaseTask;

import base.ActionBarController;
import base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mivatec.R;

public class PremiumFeaturesActivity extends BaseActivity implements View.OnClickListener,
        WorkoutEventListener {

    public Context appContext;
    /**
     * Registered from onStart to onStop and set to null in onDestroy, so it is only usable between
     * onCreate and onDestroy.
     */
    public ServiceEventReceiver billingClient;

    public ImageView helpImage;
    public Button buyButton;
    public View progressView;

    public TextView errorText;
    public TextView titleText;
    public TextView priceDetailText;
    public TextView descriptionText;

    public PremiumManager priceProvider;
    public ScrollView scrollView;

    /**
     * Price text for the premium SKU. A null value makes onResume show the unavailable-service
     * texts and hide the buy button.
     */
    public String skuPrice;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        setContentView(R.layout.activity_premium_fragment);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setToolbar(myToolbar);
        ActionBarController actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setHomeUpEnabled(true);
        }

        // onResume sends BC_REQUEST_PURCHASES through the local broadcast manager of this
        // receiver's context. The receiver itself is set up for BC_SEND_PURCHASES.
        billingClient = new ServiceEventReceiver(appContext,
                new String[]{"BC_SEND_PURCHASES"});
        priceProvider = new PremiumManager(this);

        errorText = (TextView) findViewById(R.id.premium_text_error);

        titleText = (TextView) findViewById(R.id.premium_text_title);
        priceDetailText = (TextView) findViewById(R.id.premium_text_price_detail);
        descriptionText = (TextView) findViewById(R.id.premium_text_description);

        progressView = findViewById(R.id.progress_container);

        buyButton = (Button) findViewById(R.id.button_buy);
        buyButton.setOnClickListener(this);

        ((Button) findViewById(R.id.button_close)).setOnClickListener(this);

        helpImage = (ImageView) findViewById(R.id.premium_image_help);
        helpImage.setOnClickListener(new ViewClickListener(this, 0));

        scrollView = (ScrollView) findViewById(R.id.premium_scrollview);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new PremiumScrollListener(this));

        // A recreated activity takes the price from the bundle written in onSaveInstanceState
        // instead of looking it up again.
        if (savedInstanceState != null) {
            skuPrice = savedInstanceState.getString("mSkuPriceString");
        } else {
            skuPrice = priceProvider.findPremiumSku();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The listener is set here and cleared in onPause, so it points at this activity only
        // while it is in the foreground.
        billingClient.billingListener = this;

        // The request goes out only while the receiver is registered, which onStart does before
        // every onResume.
        if (billingClient.registered) {
            // Request the current subscription purchases
            Intent purchaseRequest = new Intent("BC_REQUEST_PURCHASES");
            purchaseRequest.putExtra("EX_SKUTYPE", "subs");
            LocalBroadcastManager.getInstance(billingClient.context).sendBroadcast(purchaseRequest);
        }

        if (skuPrice != null) {
            titleText.setText(R.string.premium_features_title);
            // For example, a price of "4.99" gives "4.99 (" plus the perMonth string plus ")".
            String priceDetail = skuPrice + " (" + getString(R.string.perMonth) + ")";
            priceDetailText.setText(priceDetail);
            // From API level N the HTML text goes through the flags-taking helper; older versions
            // use the single-argument Html.fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionText.setText(ViewCompatUtils.fromHtmlFlags( getString(R.string.premium_cycle_set)));
            } else {
                descriptionText.setText(Html.fromHtml(getString(R.string.premium_cycle_set)));
            }
        } else {
            titleText.setText(R.string.premium_features_title);
            priceDetailText.setText(R.string.premium_safety_error_price);
            descriptionText.setText(R.string.premium_purchase_response_service_unavailable);
            buyButton.setVisibility(View.GONE);
        }
    }
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mSkuPriceString", skuPrice);
    }


    @Override
    public final void onPause() {
        super.onPause();
        billingClient.billingListener = null;
    }

    @Override
    public void onClick(View v) {
        try {

            int id = v.getId();
            if (id == R.id.button_buy) {
                // A purchase task for "premium_monthly" is built every time. It runs at once if
                // the manager is already connected; otherwise it is passed to connect.
                BillingManager manager = BillingManager.getInstance(appContext.getApplicationContext());
                // Trigger purchase
                PurchaseTask purchaseTask = new PurchaseTask(manager, "premium_monthly", this, 1);
                if (manager.connected) {
                    purchaseTask.run();
                } else {
                    manager.connect(purchaseTask);
                }

            } else if (id == R.id.button_close) {
                finish();
            }
        } catch (Exception e) {
            // the purchase could not be started
        }

    }


    @Override
    public final void onItemsReceived(int result, String[] arrayPurchaseSku) {
        // While finishing, the views are left alone, but the SKU check and the price refresh below
        // still run.
        if (isFinishing()) {
            Log.i("PremiumFeaturesActivity", "No need to show an error - activity is finishing already");
        } else {
            progressView.setVisibility(View.GONE);
            // Result codes 0, 60000 and 60051 to 60053 hide the error line. Code 3 shows the
            // service-unavailable text. Code -1 and every other value show the generic error.
            switch (result) {
                case 0:
                    errorText.setVisibility(View.GONE);
                    break;

                case 3:
                    errorText.setText(getText(R.string.premium_purchase_response_service_unavailable));
                    errorText.setVisibility(View.VISIBLE);
                    break;

                case 60000:
                    errorText.setVisibility(View.GONE);
                    break;

                case 60051:
                case 60052:
                case 60053:
                    errorText.setVisibility(View.GONE);
                    break;

                case -1:
                default:
                    // default error message
                    errorText.setText(getText(R.string.premium_purchase_response_error));
                    errorText.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Close
        if (arrayPurchaseSku != null) {
            for (String sku : arrayPurchaseSku) {
                if (sku.equals("premium_monthly")) {
                    finish();
                }
            }
        }
        // The price is looked up again after each result, but the texts only change on the next
        // onResume.
        skuPrice = priceProvider.findPremiumSku();
    }

    @Override
    public final void onStart() {
        super.onStart();
        billingClient.register();
    }

    @Override
    public final void onStop() {
        super.onStop();
        billingClient.unregister();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // After this point, any lifecycle call that touches the receiver would find it null.
        billingClient = null;
    }


    /**
     * The remaining listener callbacks are intentionally empty for this screen.
     */
    @Override
    public final void onMessage(String msg) {

    }

    @Override
    public final void onReady() {

    }

    @Override
    public final void onStart2() {

    }

    @Override
    public final void onPause2() {

    }

    @Override
    public final void onResume2() {

    }

    @Override
    public final void onFinish() {

    }

    @Override
    public final void onError() {

    }

    @Override
    public final void onCancel() {

    }
}
