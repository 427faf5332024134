/*
 * Lets a setup page set its host's toolbar title and button text, advance, and report the consent
 * result.
 */
package com.mivatec.fragments.setup;

import com.google.ads.consent.ConsentStatus;

public interface SetupActivityCallback {

	void setToolbarTitle(String title);

	void setButtonText(String text);

	void onNext();

	void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

}
