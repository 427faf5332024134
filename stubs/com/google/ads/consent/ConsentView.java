/*
 * Stand-in for the consent form the app shows inside a container (com.google.ads.consent), which
 * no registry serves. The form's page comes from the ad network's server, which is not rebuilt
 * here: loading reports that the form is not available, so the setup page moves on.
 */
package com.google.ads.consent;

import android.content.Context;
import android.view.ViewGroup;

import java.net.URL;

public class ConsentView {

    private final Builder builder;

    public ConsentView(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        if (builder.listener != null) {
            builder.listener.onConsentFormError("The consent form is not available.");
        }
    }

    public void show() {
        if (builder.listener != null) {
            builder.listener.onConsentFormOpened();
        }
    }

    public static class Builder {
        final Context context;
        final ViewGroup container;
        final URL privacyPolicy;
        ConsentFormListener listener;
        boolean personalizedAdsOption;
        boolean nonPersonalizedAdsOption;
        boolean adFreeOption;

        public Builder(Context context, ViewGroup container, URL privacyPolicy) {
            this.context = context;
            this.container = container;
            this.privacyPolicy = privacyPolicy;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }
    }
}
