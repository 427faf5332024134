package app.locale;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The language the app speaks and formats in (the device's default locale), and the text form in
 * which preference keys and values are stored.
 */
public final class LanguageLocale {

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /** The two- or three-letter language code, e.g. "de" or "ru". */
    public static String getLanguage() {
        return getLocale().getLanguage();
    }

    /** Stored form of a preference key or value: UTF-8 bytes in URL-safe Base64 on one line. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The text that encode stored; an empty string stays empty. */
    public static String decode(String stored) {
        return new String(Base64.decode(stored, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
