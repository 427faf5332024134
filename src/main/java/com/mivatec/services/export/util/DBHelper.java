/*
 * Keeps one encrypted auth config string per synchronizer name in the app's default
 * SharedPreferences. Writers encrypt with Encrypt.encryptString and commit synchronously, and
 * getAuthConfig decrypts. Every method builds the same key from the name plus "_auth_config", so a
 * value written for a name is read and removed only under that exact name.
 */
package com.mivatec.services.export.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mivatec.global_utils.Encrypt;

import java.util.ArrayList;

public class DBHelper {

    private final static String AUTH_CONFIG = "auth_config";


    /**
     * Returns a new list holding one fixed name on each call, so callers may modify it.
     */
    @Deprecated
    public static ArrayList<String> getSynchronizerNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add("Smashrun");
        return names;
    }


    /**
     * Sets the auth config.
     * Only stored when what is "account".
     *
     * @param context       from where can be called
     * @param what          key value is set
     * @param contentValues data
     * @param sync_name     name of the synchronizer
     */
    @Deprecated
    public static void setAuthConfig(Context context, String what, ContentValues contentValues, String sync_name) {
        // The null check comes first so a null what writes nothing instead of throwing; any value
        // other than "account" also writes nothing.
        if (what != null && what.equals("account")) {
            String key = contentValues.getAsString(AUTH_CONFIG);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // The key joins the name and AUTH_CONFIG, e.g. sync_name "Smashrun" gives
            // "Smashrun_auth_config".
            editor.putString(sync_name + "_" + AUTH_CONFIG, Encrypt.encryptString(key));
            // commit persists synchronously before returning, so a following getAuthConfig sees
            // the new value.
            editor.commit();
        }
    }


    /**
     * Same write as the deprecated variant, but unconditional and taking the plain key string
     * directly.
     */
    public static void setAuthConfig(Context context, String key, String sync_name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(sync_name + "_" + AUTH_CONFIG, Encrypt.encryptString(key));
        editor.commit();
    }

    /**
     * Reads under the same key as the setters; a name never stored yields the empty default, which
     * goes through decryptString like a stored value.
     */
    public static String getAuthConfig(Context context, String sync_name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String authConfigString = preferences.getString(sync_name + "_" + AUTH_CONFIG, "");
        return Encrypt.decryptString(authConfigString);
    }


    /**
     * Removes the entry so a later getAuthConfig falls back to the default; removing an absent key
     * has no effect.
     */
    public static void delAuthConfig(Context context, String sync_name) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(sync_name + "_" + AUTH_CONFIG);
        editor.commit();
    }

}
