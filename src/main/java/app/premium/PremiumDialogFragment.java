/*
 * Shows a frameless offer for the "premium_monthly" subscription and drives it from billing
 * broadcasts. onCreate builds a ServiceEventReceiver for "BC_SEND_PURCHASES". onStart registers
 * that receiver and onStop unregisters it. onResume makes this fragment its billingListener and
 * onPause clears it again. Each resume while registered broadcasts a request for subscription
 * purchases. Results arrive through onItemsReceived, which hides the progress bar, picks an error
 * message and dismisses the dialog when the monthly product is already owned. The purchase button
 * starts buying through BillingManager, and the price string survives recreation through the saved
 * instance state.
 */
package app.premium;

import app.billing.BillingManager;

import app.broadcast.ServiceEventReceiver;
import app.broadcast.ViewCompatUtils;
import app.broadcast.WorkoutEventListener;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivatec.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;



import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class PremiumDialogFragment extends DialogFragment
        implements View.OnClickListener,
        WorkoutEventListener {

    /**
     * Set in onCreate from getActivity(); the purchase click uses its application context to reach
     * BillingManager.
     */
    public FragmentActivity activity;

    public static final int DEFAULT_STATE = 0;

    public TextView errorText;

    public TextView titleView;

    public TextView priceText;

    public TextView descriptionText;

    public View progressBar;

    public Button purchaseButton;

    public ImageView scrollHint;

    public ScrollView scrollView;

    /**
     * Created in onCreate and set to null in onDestroy, so onStart, onResume, onPause and onStop
     * all rely on onCreate having run first.
     */
    public ServiceEventReceiver billing;

    /**
     * When non-null, onResume shows it with the per-month suffix; when null it shows loading text
     * and hides the purchase button.
     */
    public String skuPrice;

    /**
     * Saved and restored under "mSkuDetailsJson" together with skuPrice.
     */
    public String skuDetailsJson;

    @Override
    public final void onItemsReceived(int responseCode, String[] productIds) {
        // View updates are skipped once the activity is gone or finishing, but the ownership check
        // below still runs and can dismiss.
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i("c", "No need to show an error - activity is finishing already");
        } else {
            progressBar.setVisibility(View.GONE);
            // Success and known purchase-state codes hide the error; -1 and unknown codes show the fallback
            switch (responseCode) {
                case 0:
                case 60000:
                case 60051:
                case 60052:
                case 60053:
                    errorText.setVisibility(View.GONE);
                    break;
                case 3:
                    errorText.setText(getText(R.string.sub_subs_bill_not_active));
                    errorText.setVisibility(View.VISIBLE);
                    break;
                default:
                    errorText.setText(getText(R.string.sub_status_no_subs_fallback));
                    errorText.setVisibility(View.VISIBLE);
            }
        }

        // A null list leaves the dialog open; any entry equal to "premium_monthly" dismisses it,
        // even right after an error message was set above.
        if (productIds != null) {
            for (String id : productIds) {
                if (id.equals("premium_monthly")) {
                    dismiss();
                }
            }
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.purchase:
                // Captured before building the runnable, so a purchase started later, after
                // connecting, still uses the activity current at click time.
                FragmentActivity fragmentActivity = getActivity();
                try {
                    BillingManager billingManager = BillingManager.getInstance(activity.getApplicationContext());
                    Runnable runnable = () -> billingManager.startPurchase("premium_monthly", fragmentActivity);
                    // With a live connection the purchase starts at once; otherwise the same
                    // runnable is handed to connect.
                    if (billingManager.connected) {
                        runnable.run();
                    } else {
                        billingManager.connect(runnable);
                    }
                } catch (Exception e) {
                    // Purchase start failures are ignored
                }
                break;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = getActivity();
        // No frame and a no-action-bar theme; the inflated layout provides its own toolbar, set up
        // at the end of onCreateView.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBar);
        billing = new ServiceEventReceiver(activity,
                new String[]{"BC_SEND_PURCHASES"});
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.iap_layout, viewGroup, false);
        errorText = (TextView) view.findViewById(R.id.error);
        titleView = (TextView) view.findViewById(R.id.title);
        priceText = (TextView) view.findViewById(R.id.description);
        descriptionText = (TextView) view.findViewById(R.id.price);
        progressBar = view.findViewById(R.id.progressBar);
        view.findViewById(R.id.ll);
        purchaseButton = (Button) view.findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(this);
        Button cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        scrollHint = (ImageView)view.findViewById(R.id.scroll_hint);
        // Tapping the hint arrow scrolls the content to the bottom; the scroll listener below
        // hides the arrow once no further downward scroll is possible.
        scrollHint.setOnClickListener(new ScrollToBottomClickListener(this));
        scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollHintVisibilityListener(this));

        // Only a recreated fragment restores the price and details; a fresh one starts with both
        // null and so shows the loading state in onResume.
        if (savedInstanceState != null) {
            skuPrice = savedInstanceState.getString("mSkuPriceString");
            skuDetailsJson = savedInstanceState.getString("mSkuDetailsJson");
        }
        Toolbar myToolBar = (Toolbar)view.findViewById(R.id.toolbar);
        myToolBar.setNavigationIcon(R.drawable.ic_menu_back);
        myToolBar.setNavigationOnClickListener(v -> dismiss());
        myToolBar.setTitle(R.string.premium_features);
        myToolBar.setBackgroundColor(getResources().getColor(R.color.premium_features_title));
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        billing = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Detaches this fragment from the receiver while paused; onResume reattaches it before
        // asking for purchases.
        billing.billingListener = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        billing.billingListener = this;
        // The request goes out only while the receiver is registered, which onStart does before
        // every onResume, and asks for the "subs" type through the receiver's context.
        if (billing.registered) {
            Intent intent = new Intent("BC_REQUEST_PURCHASES");
            intent.putExtra("EX_SKUTYPE", "subs");
            LocalBroadcastManager.getInstance(billing.context).sendBroadcast(intent);
        }
        if (skuPrice != null) {
            titleView.setText(R.string.premium_features);
            // For example, a price of "1.99" with a per_month text of "month" shows "1.99
            // (month)".
            priceText.setText(skuPrice + " (" + getString(R.string.per_month) + ")");
            // API level 24 and up goes through ViewCompatUtils.fromHtmlFlags; older levels use the
            // single-argument Html.fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionText.setText(ViewCompatUtils.fromHtmlFlags(getString(R.string.premium_desc)));
            } else {
                descriptionText.setText(Html.fromHtml(getString(R.string.premium_desc)));
            }
        } else {
            titleView.setText(R.string.premium_features);
            priceText.setText(R.string.sub_loading);
            descriptionText.setText(R.string.sub_subs_bill_not_active);
            purchaseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("mSkuPriceString", skuPrice);
        bundle.putString("mSkuDetailsJson", skuDetailsJson);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the receiver listens only between start and stop.
        billing.register();
    }

    @Override
    public final void onStop() {
        super.onStop();
        billing.unregister();
    }

    /**
     * These WorkoutEventListener callbacks do nothing in this dialog; only onItemsReceived reacts.
     */
    @Override
    public final void onStart2() {

    }

    @Override
    public final void onMessage(String s) {

    }

    @Override
    public final void onResume2() {

    }

    @Override
    public final void onPause2() {

    }

    @Override
    public final void onFinish() {

    }

    @Override
    public final void onReady() {

    }

    @Override
    public final void onCancel() {

    }

    @Override
    public final void onError() {

    }
}
