/*
 * A full-screen dialog that shows one subscription product's title, monthly price and HTML
 * description, and starts its purchase through the application's billing manager. The product must
 * be handed in with setSkuDetails before the dialog resumes, because onResume reads it without a
 * null check. refreshUI repeats the same filling and skips it while no product is set. The
 * purchase button passes the hosting activity and the stored product to the billing manager. The
 * cancel button and the toolbar's back arrow both dismiss the dialog.
 */
package com.mivatec.fragments.Billing;

import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.mivatec.R;
import com.mivatec.Sport2Track_Application;

public class PremiumFeaturesFragmentDialog extends DialogFragment implements View.OnClickListener {
	private static final String TAG = PremiumFeaturesFragmentDialog.class.getSimpleName();
	private TextView mSkuTitle;
	private TextView mSkuPrice;
	private TextView mSkuDescription;
	private TextView mErrorTextView;
	private View     mLoadingView;
	private View     mContentContainer;
	private Button   mPurchaseButton;
	private Button   mCancelButton;

	/**
	 * Supplied from outside through setSkuDetails. Read by onResume, refreshUI and the purchase
	 * click.
	 */
	private SkuDetails mSkuDetails;

	public void setSkuDetails(SkuDetails skuDetails) {
		mSkuDetails = skuDetails;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No frame style with the app's no-action-bar theme, so the inflated layout, including its
		// own toolbar, fills the dialog.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Mivatec20_noActionBar);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.billing_premiumfeatures_fragment, container, false);

		// These view references are only valid after onCreateView. refreshUI and
		// displayAnErrorIfNeeded rely on them being set.
		mErrorTextView = (TextView) view.findViewById(R.id.error_textview);
		mSkuTitle = (TextView) view.findViewById(R.id.sku_title);
		mSkuPrice = (TextView) view.findViewById(R.id.sku_price);
		mSkuDescription = (TextView) view.findViewById(R.id.sku_description);
		mLoadingView = view.findViewById(R.id.screen_wait);
		mContentContainer = view.findViewById(R.id.content_relativeLayout);

		mPurchaseButton = (Button) view.findViewById(R.id.purchase_button);
		mPurchaseButton.setOnClickListener(this);

		mCancelButton = (Button) view.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(this);

		final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_navigation_arrow_back_wh);
		// The toolbar's back arrow closes the dialog the same way the cancel button does.
		toolbar.setNavigationOnClickListener(view1 -> PremiumFeaturesFragmentDialog.this.dismiss());
		toolbar.setTitle(R.string.Premium_Features);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		mSkuTitle.setText(mSkuDetails.getTitle());
		// The period label is appended in brackets after the store price. For example, a price
		// "€4.99" and a Per_Month text "per month" give "€4.99 (per month)".
		final String subscriptionPeriod = PremiumFeaturesFragmentDialog.this.getString(R.string.Per_Month);
		final String subscriptionPeriodAsString = " (" + subscriptionPeriod + ")";
		final String priceInfoWithPerMonth = mSkuDetails.getPrice() + subscriptionPeriodAsString;
		mSkuPrice.setText(priceInfoWithPerMonth);

		// API 24 and newer call the two-argument Html.fromHtml. Older versions fall back to the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			mSkuDescription.setText(Html.fromHtml(getString(R.string.premiumfeatures_short_description), 0x0000003F));
		else mSkuDescription.setText(Html.fromHtml(getString(R.string.premiumfeatures_short_description)));
	}

	/**
	 * Refills the same views as onResume for a product set after the dialog is shown. It does
	 * nothing while mSkuDetails is null.
	 */
	public void refreshUI() {
		if (mSkuDetails != null) {
			mSkuTitle.setText(mSkuDetails.getTitle());
			final String subscriptionPeriod = PremiumFeaturesFragmentDialog.this.getString(R.string.Per_Month);
			final String subscriptionPeriodAsString = " (" + subscriptionPeriod + ")";
			final String priceInfoWithPerMonth = mSkuDetails.getPrice() + subscriptionPeriodAsString;
			mSkuPrice.setText(priceInfoWithPerMonth);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				mSkuDescription.setText(Html.fromHtml(getString(R.string.premiumfeatures_short_description), 0x0000003F));
			else mSkuDescription.setText(Html.fromHtml(getString(R.string.premiumfeatures_short_description)));
		}
	}

	private void setWaitScreen(boolean set) {
		// Both views are null before onCreateView, so calls made that early change nothing.
		if (mContentContainer != null && mLoadingView != null) {
			mContentContainer.setVisibility(set ? View.GONE : View.VISIBLE);
			mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Displays an error text if the activity is still available - otherwise ignores this action
	 */
	private void displayAnErrorIfNeeded() {
		if (getActivity() == null || getActivity().isFinishing()) {
			Log.i(TAG, "No need to show an error - activity is finishing already");
		}
		else {
			// Only the loading view is hidden here; the content container keeps its current
			// visibility.
			mLoadingView.setVisibility(View.GONE);
			mErrorTextView.setVisibility(View.VISIBLE);
			mErrorTextView.setText(getText(R.string.error_no_skus));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_button:
			dismiss();
			break;
		case R.id.purchase_button:
			final FragmentActivity activity = getActivity();
			// The application context is cast to the app's Application subclass, which gives
			// access to the shared data hub.
			final Sport2Track_Application application = (Sport2Track_Application) getContext().getApplicationContext();
			// The activity is passed so the billing manager can launch the purchase screen over
			// it. The third argument is passed as null.
			application.getDataHub().getGlobalBillingManager().initiatePurchaseFlow(activity, mSkuDetails, null);
			break;
		}
	}
}
