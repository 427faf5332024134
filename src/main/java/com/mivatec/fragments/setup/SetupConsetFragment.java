/*
 * Setup page that asks the Google consent SDK for the user's ad consent status and, when the
 * request location is in the EEA or unknown, loads a consent form into its container. The info
 * update starts in onCreateView, and a form is built only after a successful update for such
 * locations. Every other outcome, whether an update failure, a form error or a closed form,
 * advances setup through the inherited callback's onNext. onAttach fixes the context and the
 * ad-free flag before any of this runs, and the form listener hides the progress bar once the form
 * opens or fails.
 */
package com.mivatec.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.ConsentView;
import com.google.ads.consent.DebugGeography;
import com.mivatec.R;

import java.net.MalformedURLException;
import java.net.URL;

public class SetupConsetFragment extends SetupGenericFragment {

	private static final String TAG = "SetupConsetFragment";

	private ConsentView consentView;
	/**
	 * Read from the WITH_ADD_FREE_OPTION argument in onAttach; false when there are no arguments
	 * or the key is absent.
	 */
	private boolean mWithAdFreeOption;
	private ProgressBar mProgressbar;
	private ViewGroup mContainer;
	/**
	 * The application context, so the consent form is built on it and not on the activity.
	 */
	private Context mContext;

	/**
	 * On MalformedURLException the trace is printed and null is returned, and that null is passed
	 * on to the builder.
	 */
	private URL getAppsPrivacyPolicy() {
		URL url = null;

		try {
			url = new URL("http://privacy.example/index.php?link=app_privacypolicy");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	private void displayConsentView() {
		ConsentView.Builder builder = new ConsentView.Builder(mContext, mContainer, getAppsPrivacyPolicy());

		builder.withListener(new ConsentFormListener() {
			public void onConsentFormLoaded() {
				// consentView is assigned before load() is called, so it is already set when this
				// callback fires.
				consentView.show();
			}

			public void onConsentFormOpened() {
				mProgressbar.setVisibility(View.GONE);
			}

			public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
				Log.d("Consent", "Status : " + consentStatus);

				if (mSetupActivityCallback != null) {
					// onNext comes before onConsentFormClosed, so the host advances first and then
					// receives the status and the ad-free choice.
					mSetupActivityCallback.onNext();
					mSetupActivityCallback.onConsentFormClosed(consentStatus, userPrefersAdFree);
				}
			}

			public void onConsentFormError(String errorDescription) {
				Log.e("Error", errorDescription);

				// A form error still advances setup, so a broken form does not stall the flow.
				mProgressbar.setVisibility(View.GONE);

				if (mSetupActivityCallback != null) {
					mSetupActivityCallback.onNext();
				}
			}
		});

		// Personalized and non-personalized choices are always offered; ad-free is offered only
		// when mWithAdFreeOption is set.
		builder.withPersonalizedAdsOption();
		builder.withNonPersonalizedAdsOption();

		if (mWithAdFreeOption) {
			builder.withAdFreeOption();
		}

		consentView = new ConsentView(builder);
		consentView.load();
	}

	/**
	 * Sets only currentPage; a caller that wants the ad-free choice must also put
	 * WITH_ADD_FREE_OPTION into the arguments before attach, since onAttach reads it there.
	 */
	public static SetupConsetFragment newInstance(Integer currentPage) {
		SetupConsetFragment fragment = new SetupConsetFragment();
		Bundle args = new Bundle();
		args.putInt("currentPage", currentPage);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Sets only the toolbar title; unlike the other setup pages, this one leaves the button
		// text as it is.
		super.onActivityCreated(savedInstanceState);

		if (mSetupActivityCallback != null) {
			mSetupActivityCallback.setToolbarTitle(this.getString(R.string.setup_welcome)
			                                       + " - "
			                                       + this.getString(R.string.setup_consent));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context.getApplicationContext();
		Bundle arguments = getArguments();

		if (arguments != null) {
			mWithAdFreeOption = arguments.getBoolean("WITH_ADD_FREE_OPTION", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_setup_consent2, container, false);
		mContainer = (ViewGroup) view.findViewById(R.id.consent_container);
		mProgressbar = (ProgressBar) view.findViewById(R.id.progressBar);
		// INVISIBLE keeps the bar's layout space; the form listener later switches it to GONE.
		mProgressbar.setVisibility(View.INVISIBLE);

		ConsentInformation consentInformation = ConsentInformation.getInstance(getContext());

		consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

		consentInformation.setConsentStatus(ConsentStatus.UNKNOWN, "programmatic");

		// youtr own ID
		String[] publisherIds = {"pub-0000000000000000"};

		// The update completes asynchronously, possibly after the fragment has left its host.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				// A fragment that is no longer added returns here without showing a form or
				// advancing.
				if (!isAdded()) {
					return;
				}
				if (ConsentInformation.getInstance(getContext()).isRequestLocationInEeaOrUnknown()) {
					displayConsentView();
				} else {
					// Outside the EEA no form is needed, so setup moves on directly.
					if (mSetupActivityCallback != null) {
						mSetupActivityCallback.onNext();
					}
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
				Log.e(TAG, errorDescription);

				// An update failure is logged, and setup continues without a consent form.
				if (mSetupActivityCallback != null) {
					mSetupActivityCallback.onNext();
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
