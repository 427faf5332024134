/*
 * Small static helpers. capitalizeWords upper-cases the first letter after each run of whitespace.
 * sdkVersionEncoded turns the running API level into text by way of capitalizeWords and URL
 * encoding. isNightMode reads the night bits of an activity's configuration.
 */
package app.prefs2;

import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AppUtils
{
    /**
     * A letter is upper-cased only if it is the first letter since the start or since the last
     * whitespace. Other non-letters keep the flag set, so "1st big-day" becomes "1St Big-day": the
     * hyphen does not reset it. Null or "" is returned unchanged.
     */
    public static String capitalizeWords(String text)
    {
        if (TextUtils.isEmpty(text)) return text;
        char[] chars = text.toCharArray();

        StringBuilder capitalizedText = new StringBuilder();
        boolean capNext = true;
        for (char c : chars)
        {
            if (capNext && Character.isLetter(c))
            {
                capitalizedText.append(Character.toUpperCase(c));
                capNext = false;
            }
            else
            {
                if (Character.isWhitespace(c)) capNext = true;
                capitalizedText.append(c);
            }
        }

        return capitalizedText.toString();
    }

    /**
     * SDK_INT becomes its decimal text, so 33 becomes "33". Digits pass unchanged through
     * capitalizeWords and URL encoding, so the result is the plain number. "" is returned only if
     * UTF-8 is reported as unsupported.
     */
    public static String sdkVersionEncoded()
    {
        int version = Build.VERSION.SDK_INT;
        String sdk = "";
        sdk += version;

        String encodedSdk = capitalizeWords(sdk);
        try {
            // Encoding the string
            encodedSdk = URLEncoder.encode(encodedSdk, "UTF-8");
            return encodedSdk;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * uiMode is masked down to its night bits. Any value other than UI_MODE_NIGHT_YES gives false,
     * including UI_MODE_NIGHT_UNDEFINED and a null activity.
     */
    public static boolean isNightMode(FragmentActivity activity) {
        if (activity == null) return false;
        int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                return true;
        }

        return false;
    }
}
