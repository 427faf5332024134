/*
 * Checks two helpers. AuthConfigStore keeps a provider's auth config in the default preferences
 * under the provider name plus _auth_config, in an encoded form that reads back unchanged.
 * LanguageLocale encodes keys deterministically and without line breaks, and reports the language
 * and locale of the JVM default.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import app.auth.AuthConfigStore;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageLocaleTest {

    @Test
    public void authConfigIsStoredEncodedAndReadBackUnchanged() {
        Context context = RuntimeEnvironment.getApplication();
        // The JSON has a slash, a plus and a non-ASCII letter, all characters the encoding must
        // carry through intact.
        String json = "{\"token\":\"a/b+c\",\"name\":\"Jörg\"}";
        AuthConfigStore.saveAuthConfig(context, json, "drive");

        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("drive_auth_config", null);
        assertNotEquals(json, stored);
        assertEquals(json, AuthConfigStore.loadAuthConfig(context, "drive"));
        // A provider with nothing stored reads as an empty config.
        assertEquals("", AuthConfigStore.loadAuthConfig(context, "none"));
    }

    @Test
    public void encodingIsStablePerKeySoStoredKeysCanBeFoundAgain() {
        assertEquals(LanguageLocale.encode("pref_units"), LanguageLocale.encode("pref_units"));
        assertNotEquals(LanguageLocale.encode("pref_units"), LanguageLocale.encode("pref_unit"));
        // indexOf returns -1 only when the encoded key has no newline. The 70-character input is
        // long enough that a line-wrapping encoder would break it.
        assertEquals(-1, LanguageLocale.encode("a long value that would wrap over several lines in plain Base64 output").indexOf('\n'));
    }

    @Test
    public void languageFollowsTheDefaultLocale() {
        // The default locale is process-wide, so it is restored in finally for the tests that run
        // after this one.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru", "RU"));
            assertEquals("ru", LanguageLocale.getLanguage());
            assertEquals(new Locale("ru", "RU"), LanguageLocale.getLocale());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
