package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import app.notice.ParameterSync;
import app.prefs2.ProviderPreferences;
import app.report.ApprovedReports;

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

    /**
     * The text that encode stored; an empty string stays empty. Text not in the stored form (the
     * recording service's plain rows in the same table) gives null, which the readers skip.
     */
    public static String decode(String stored) {
        try {
            String text = new String(Base64.decode(stored, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
            return encode(text).equals(stored) ? text : null;
        } catch (IllegalArgumentException notStored) {
            return null;
        }
    }

    /**
     * DataWorker's "err" job: posts each crash report ACRA stored (oldest first) to the backend's
     * /v1/errors and deletes the ones it accepted. Nothing is sent without a backend URL or instId.
     */
    public static void sendErrors(Context context, SharedPreferences prefs, ProviderPreferences store, String instId)
            throws Exception {
        String beu = store.getString("beu", "");
        if (beu.isEmpty() || instId == null || instId.isEmpty())
            return;
        for (File report : new ApprovedReports(context).listApprovedReports()) {
            String json = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            if (ParameterSync.postJson(beu + "/v1/errors", instId, json) != null)
                report.delete();
        }
    }
}
