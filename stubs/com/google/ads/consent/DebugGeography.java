/*
 * Stand-in for the consent library's DebugGeography (com.google.ads.consent), which no registry
 * serves: the location a test run pretends the user is in.
 */
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
