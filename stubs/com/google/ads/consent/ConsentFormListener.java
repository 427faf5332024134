/*
 * Stand-in for the consent library's ConsentFormListener (com.google.ads.consent), which no
 * registry serves: the consent form's events; a listener overrides the ones it needs.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String errorDescription) {
    }
}
