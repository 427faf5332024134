package com.google.api.client.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jalsarix.db.MatDbProvider;
import com.jalsarix.db.MatDb_PreferencesFields;

/**
 * The app's own store of recording keys (GOALID, GOALSTATUS, LASTWORKOUTID) in the provider's
 * preferences table. a holds the content resolver, or whatever object a caller parks there.
 * Type 2 values are read back as Long, all others as String.
 */
public final class RecordingKeyStore {
    public Object a;

    public RecordingKeyStore() {
    }

    public RecordingKeyStore(Context context) {
        a = context.getContentResolver();
    }

    /** The stored value of key, or null when there is none. */
    public static Object read(ContentResolver resolver, String key) {
        Cursor cursor = resolver.query(MatDbProvider.PREFERENCES_URI, null, MatDb_PreferencesFields.KEY + "=?", new String[]{key}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst() || cursor.isNull(MatDb_PreferencesFields.value)) {
                return null;
            }
            String value = cursor.getString(MatDb_PreferencesFields.value);
            return cursor.getInt(MatDb_PreferencesFields.type) == 2 ? Long.valueOf(value) : value;
        } finally {
            cursor.close();
        }
    }

    /** Forgets the stored goal status, so a newly chosen goal starts fresh. */
    public final void clearGoalStatus() {
        ((ContentResolver) a).delete(MatDbProvider.PREFERENCES_URI, MatDb_PreferencesFields.KEY + "=?", new String[]{"GOALSTATUS"});
    }

    /** Stores value under key with its type, replacing an earlier value. */
    public final void write(int type, String key, String value) {
        ContentResolver resolver = (ContentResolver) a;
        resolver.delete(MatDbProvider.PREFERENCES_URI, MatDb_PreferencesFields.KEY + "=?", new String[]{key});
        ContentValues values = new ContentValues();
        values.put(MatDb_PreferencesFields.KEY, key);
        values.put(MatDb_PreferencesFields.VALUE, value);
        values.put(MatDb_PreferencesFields.TYPE, type);
        resolver.insert(MatDbProvider.PREFERENCES_URI, values);
    }
}
