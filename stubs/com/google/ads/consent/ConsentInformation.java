/*
 * Stand-in for the consent library's ConsentInformation (com.google.ads.consent), which no registry
 * serves. It keeps the consent status in the app's preferences; with no consent server here, a
 * status request answers with the stored status, and only a debug geography tells the location.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private static ConsentInformation instance;

    private final SharedPreferences preferences;
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    public void setDebugGeography(DebugGeography geography) {
        debugGeography = geography;
    }

    public void setConsentStatus(ConsentStatus status, String source) {
        preferences.edit().putString("status", status.name()).putString("source", source).apply();
    }

    private ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    /** True unless a debug geography outside the EEA is set: the location is unknown here. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }
}
