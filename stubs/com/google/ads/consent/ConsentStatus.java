/*
 * Stand-in for the consent library's ConsentStatus (com.google.ads.consent), which no registry
 * serves: the user's answer to the ads consent form.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
