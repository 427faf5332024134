/*
 * Reports the device's manufacturer, model and API level as strings; each getter passes its build
 * value through one formatter that either returns it raw or returns a capitalized, URL-encoded
 * form.
 */
package com.mivatec.global_utils;

import android.os.Build;

import app.prefs2.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceUtils {

    public static String getManufacturerName(boolean encoded) {
        return format(Build.MANUFACTURER, encoded);
    }

    public static String getModelName(boolean encoded) {
        return format(Build.MODEL, encoded);
    }

    public static String getApi(boolean encoded) {
        return format(String.valueOf(Build.VERSION.SDK_INT), encoded);
    }

    /** With encoded set, the words are capitalized and the text URL-encoded for a request. */
    private static String format(String text, boolean encoded) {
        // A null build field gives an empty string in both modes, so these getters never return
        // null.
        if (text == null) return "";
        if (!encoded) return text;
        try {
            return URLEncoder.encode(AppUtils.capitalizeWords(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
