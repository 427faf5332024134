/*
 * Stores one configuration string per provider in the default shared preferences, under the key
 * providerID plus "_auth_config". Values pass through LanguageLocale.encode before saving and
 * LanguageLocale.decode after loading, so the two methods must be used as a pair.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.locale.LanguageLocale;

public final class AuthConfigStore {

    public static String loadAuthConfig(final Context context, final String providerID) {
        String preferencePrefix = providerID.concat("_auth_config");
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A provider with nothing saved yields an empty string, which is still passed to decode.
        String data = preferences.getString(preferencePrefix, "");
        return LanguageLocale.decode(data);
    }


    public static void saveAuthConfig(
            final Context context, final String AuthConfigJson, final String providerID) {
        String preferencePrefix = providerID + "_auth_config";
        final SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferencePrefix, LanguageLocale.encode(AuthConfigJson));
        editor.commit();
    }


}
