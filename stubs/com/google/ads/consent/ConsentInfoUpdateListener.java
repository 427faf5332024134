/*
 * Stand-in for the consent library's ConsentInfoUpdateListener (com.google.ads.consent), which no
 * registry serves: the answer to a consent status request.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
