/*
 * SharedPreferences implementation backed by a content provider table of key, value and type rows.
 * Getters read the in-memory values map under the static LOCK. Until a LoadTask has replaced that
 * map, it is empty and every getter returns its default. An editor collects changes; writeChanges
 * applies them to the map at once and passes a ChangeSet to WriteTask, which inserts and deletes
 * rows in the background and then calls every registered listener for each changed key. Keys and
 * values pass through LanguageLocale encode and decode on the way to and from the provider.
 */
package app.prefs2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;


import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.locale.LanguageLocale;

public final class ProviderPreferences implements SharedPreferences
{
    /**
     * Static and shared by every instance and editor; it guards values and listeners. Editors take
     * it before their own lock.
     */
    public static final Object LOCK = new Object();
    /**
     * Called by LoadTask only if it is set when the load finishes; otherwise the loaded map is not
     * installed.
     */
    public LoadListener loadListener;
    /** Result of the last load handed to a load listener: 1 loaded, 2 failed, 0 none yet. */
    public int status;
    /**
     * Weak keys, so registering does not keep a listener alive; registering the same listener
     * twice leaves a single entry.
     */
    public final WeakHashMap<SharedPreferences.OnSharedPreferenceChangeListener, Object> listeners;
    public final ContentResolver resolver;
    /**
     * Replaced as a whole by LoadTask; editors update it in place under LOCK.
     */
    public Map<String, Object> values;
    // value stored for every registered listener
    public static final Object PRESENT = new Object();

    /**
     * Only the application context's ContentResolver is kept, not the context passed in. The map
     * starts empty.
     */
    public ProviderPreferences(Context context)
    {
        this.listeners = new WeakHashMap();
        this.resolver = context.getApplicationContext().getContentResolver();
        this.values = new HashMap();
    }

    /**
     * Volatile so that the double-checked test in getInstance sees a fully built instance.
     */
    public static volatile ProviderPreferences instance = null;

    /**
     * The context from the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static ProviderPreferences getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (ProviderPreferences.class)
            {
                if (instance == null)
                {
                    instance = new ProviderPreferences(context);
                }
            }
        }

        return instance;
    }

    /**
     * Each call returns a new editor with its own pending changes.
     */
    public final SharedPreferences.Editor edit()
    {
        synchronized(LOCK)
        {
            return new ProviderEditor(this);
        }
    }

    public final boolean contains(String key)
    {
        synchronized(LOCK)
        {
            return this.values.containsKey(key);
        }
    }

    /**
     * Returns a copy, so callers cannot change the internal map through it.
     */
    public final Map<String, ?> getAll()
    {
        synchronized(LOCK)
        {
            return new HashMap(this.values);
        }
    }

    /**
     * Each getter casts the stored object to the requested type. A key stored as another type
     * throws ClassCastException: for example, putInt("n", 3) followed by getLong("n", 0) fails the
     * cast to Long.
     */
    public final boolean getBoolean(String key, boolean defaultValue)
    {
        synchronized(LOCK)
        {
            Boolean value = (Boolean)this.values.get(key);
            if (value != null) defaultValue = value;
            return defaultValue;
        }
    }

    public final float getFloat(String key, float defaultValue)
    {
        synchronized(LOCK)
        {
            Float value = (Float)this.values.get(key);
            if (value != null) defaultValue = value;
            return defaultValue;
        }
    }

    public final int getInt(String key, int defaultValue)
    {
        synchronized(LOCK)
        {
            Integer value = (Integer)this.values.get(key);
            if (value != null) defaultValue = value;
            return defaultValue;
        }
    }

    public final long getLong(String key, long defaultValue)
    {
        synchronized(LOCK)
        {
            Long value = (Long)this.values.get(key);
            if (value != null) defaultValue = value;
            return defaultValue;
        }
    }

    public final String getString(String key, String defaultValue)
    {
        synchronized(LOCK)
        {
            String value = (String)this.values.get(key);
            if (value != null) defaultValue = value;
            return defaultValue;
        }
    }

    public final Set<String> getStringSet(String key, Set<String> defaultValue)
    {
        return null;
    }

    public final void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        synchronized(LOCK)
        {
            // The map is used as a set; PRESENT is just the shared value.
            this.listeners.put(listener, PRESENT);
        }
    }

    public final void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        synchronized(LOCK)
        {
            this.listeners.remove(listener);
        }
    }

    /**
     * changedKeys holds the raw keys for listener callbacks; values holds the rows to insert;
     * removedKeys holds encoded keys, used as delete arguments.
     */
    public static final class ChangeSet
    {
        public String[] changedKeys;
        public ContentValues[] values;
        public String[] removedKeys;
    }

    /**
     * Holds the preferences weakly, so a pending editor does not keep them alive. Within one
     * editor, a later put for a key replaces the earlier one.
     */
    public static final class ProviderEditor implements SharedPreferences.Editor
    {
        public final WeakReference<ProviderPreferences> preferences;
        public final HashMap<String, Object> changes;
        /**
         * Per-editor lock guarding changes.
         */
        public final Object lock;

        public ProviderEditor(ProviderPreferences pp)
        {
            this.changes = new HashMap();
            this.lock = new Object();
            this.preferences = new WeakReference(pp);
        }

        public final SharedPreferences.Editor putString(String key, String value)
        {
            synchronized(this.lock)
            {
                this.changes.put(key, value);
                return this;
            }
        }

        public final SharedPreferences.Editor putStringSet(String key, Set<String> values)
        {
            synchronized(this.lock)
            {
                // A copy of the set is stored. buildChangeSet builds rows only for String,
                // Boolean, Float, Integer and Long, so a set goes into the in-memory map but
                // produces no row.
                this.changes.put(key, values == null ? null : new HashSet<>(values));
                return this;
            }
        }

        public final SharedPreferences.Editor putInt(String key, int value)
        {
            synchronized(this.lock)
            {
                this.changes.put(key, value);
                return this;
            }
        }

        public final SharedPreferences.Editor putLong(String key, long value)
        {
            synchronized(this.lock)
            {
                this.changes.put(key, value);
                return this;
            }
        }

        public final SharedPreferences.Editor putFloat(String key, float value)
        {
            synchronized(this.lock)
            {
                this.changes.put(key, value);
                return this;
            }
        }

        public final SharedPreferences.Editor putBoolean(String key, boolean value)
        {
            synchronized(this.lock)
            {
                this.changes.put(key, value);
                return this;
            }
        }

        // the editor itself marks a removed key
        public final SharedPreferences.Editor remove(String key)
        {
            synchronized(this.lock)
            {
                // The editor itself serves as the removal marker, since no stored value can be the
                // same object.
                this.changes.put(key, this);
                return this;
            }
        }

        public final SharedPreferences.Editor clear()
        {
            synchronized(this.lock)
            {
                return this;
            }
        }

        /**
         * Returns true as soon as the write task is queued; the provider write completes later.
         */
        public final boolean commit()
        {
            this.writeChanges();
            return true;
        }

        public final void apply()
        {
            this.writeChanges();
        }

        public final void applyChanges()
        {
            this.writeChanges();
        }

        /**
         * If the preferences have been collected, nothing happens. The changes map is never
         * cleared, so committing the same editor again resends every earlier change as well.
         */
        public final void writeChanges()
        {
            ProviderPreferences pp = this.preferences.get();
            if (pp != null)
            {
                synchronized(ProviderPreferences.LOCK)
                {
                    synchronized(this.lock)
                    {
                        // buildChangeSet updates pp.values while LOCK is held, so getters see the
                        // new values before the provider write runs.
                        ChangeSet cs = this.buildChangeSet(pp.values, this.changes);
                        (new WriteTask(pp)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cs);
                    }
                }
            }
        }

        /**
         * For each pending key, a removal marker or null removes the key from the map and queues
         * its encoded form for deletion. A supported value is put into the map and turned into a
         * row with type code 0 for String, 1 Boolean, 2 Float, 3 Integer and 4 Long, matching
         * LoadTask's switch. For example, putInt("count", 5) gives a row with the encoded "count",
         * the encoded "5" and type 3.
         */
        public final ChangeSet buildChangeSet(Map<String, Object> map, HashMap<String, Object> changes)
        {
            ChangeSet cs = new ChangeSet();
            Set keys = changes.keySet();
            if (keys.size() > 0)
            {
                ArrayList values = new ArrayList();
                ArrayList keysToRemove = new ArrayList();
                for(Iterator i = keys.iterator(); i.hasNext();)
                {
                    String key = (String)i.next();
                    Object value = changes.get(key);
                    if (value == this || value == null)
                    {
                        map.remove(key);
                        keysToRemove.add(LanguageLocale.encode(key));
                    }
                    else
                    {
                        map.put(key, value);
                        ContentValues values2 = new ContentValues();
                        if (value instanceof String)
                        {
                            values2.put("key", LanguageLocale.encode(key));
                            values2.put("value", LanguageLocale.encode(value.toString()));
                            values2.put("type", 0);
                        }
                        else if (value instanceof Boolean)
                        {
                            values2.put("key", LanguageLocale.encode(key));
                            values2.put("value", LanguageLocale.encode(value.toString()));
                            values2.put("type", 1);
                        }
                        else if (value instanceof Float)
                        {
                            values2.put("key", LanguageLocale.encode(key));
                            values2.put("value", LanguageLocale.encode(value.toString()));
                            values2.put("type", 2);
                        }
                        else if (value instanceof Integer)
                        {
                            values2.put("key", LanguageLocale.encode(key));
                            values2.put("value", LanguageLocale.encode(value.toString()));
                            values2.put("type", 3);
                        }
                        else if (value instanceof Long)
                        {
                            values2.put("key", LanguageLocale.encode(key));
                            values2.put("value", LanguageLocale.encode(value.toString()));
                            values2.put("type", 4);
                        }

                        // A value of any other type leaves values2 empty and adds no row.
                        if (values2.size() > 0) values.add(values2);
                    }
                }
                cs.values = new ContentValues[values.size()];
                values.toArray(cs.values);
                cs.removedKeys = new String[keysToRemove.size()];
                keysToRemove.toArray(cs.removedKeys);
            }
            else
            {
                cs.values = new ContentValues[0];
                cs.removedKeys = new String[0];
            }

            // Every pending key is listed here, removed ones included, in unencoded form.
            cs.changedKeys = new String[keys.size()];
            keys.toArray(cs.changedKeys);
            return cs;
        }
    }

    public static final class LoadTask extends AsyncTask<Void, Map<String, ?>, Map<String, ?>>
    {
        public final WeakReference<ProviderPreferences> preferences;

        public LoadTask(ProviderPreferences pp)
        {
            this.preferences = new WeakReference(pp);
        }

        /**
         * Returns null when the preferences are gone or have no resolver. Otherwise it returns a
         * map, even when the query fails part way; the exception is logged and the rows read so
         * far are kept.
         */
        public final Map<String, ?> doInBackground(Void... params)
        {
            Map map = null;
            ProviderPreferences pp = this.preferences.get();
            if (pp != null && pp.resolver != null)
            {
                map = new HashMap();

                try {
                    // query table
                    Cursor c = pp.resolver.query(MatDbProvider.PREFERENCES_URI, null, null, null, null);
                    if (c != null)
                    {
                        try {
                            while (c.moveToNext())
                            {
                                // Columns are read by position: 0 key, 1 value, 2 type. Rows whose
                                // decoded key or value is null are skipped. An unknown type stores
                                // null, so contains() is true for that key while every getter
                                // returns its default.
                                String key = LanguageLocale.decode(c.getString(0));
                                String value = LanguageLocale.decode(c.getString(1));
                                if (key != null && value != null)
                                {
                                    int type = c.getInt(2);
                                    Object o;
                                    switch (type)
                                    {
                                        case 0:
                                            o = value;
                                            break;
                                        case 1:
                                            o = Boolean.valueOf(value);
                                            break;
                                        case 2:
                                            // A value that does not parse throws
                                            // NumberFormatException, which ends the loop; the
                                            // outer catch keeps the rows already read.
                                            o = Float.valueOf(value);
                                            break;
                                        case 3:
                                            o = Integer.valueOf(value);
                                            break;
                                        case 4:
                                            o = Long.valueOf(value);
                                            break;
                                        default:
                                            o = null;
                                    }

                                    map.put(key, o);
                                }
                            }
                        } catch (Throwable ex) {
                            // Closes the cursor before rethrowing, and attaches any failure from
                            // close to the original exception so the outer catch logs a single
                            // error.
                            try {
                                c.close();
                            } catch (Throwable closeEx) {
                                ex.addSuppressed(closeEx);
                            }
                            throw ex;
                        }

                        c.close();
                    }
                } catch (Exception ex) {

                    Log.e("u8.b", "LoadFromDatabaseAsync Exception");
                    ex.printStackTrace();

                }
            }

            return map;
        }

        /**
         * Runs on the main thread. The status is set, the map replaced and the listener called
         * only when a listener is present; without one, the loaded map is discarded.
         */
        public final void onPostExecute(Map<String, ?> result)
        {
            super.onPostExecute(result);
            ProviderPreferences pp = this.preferences.get();
            if (pp != null)
            {
                LoadListener loadListener = pp.loadListener;
                if (loadListener != null)
                {
                    // 1 = loaded, 2 = failed
                    int status = result == null ? 2 : 1;
                    pp.status = status;
                    Map data = result;
                    synchronized(ProviderPreferences.LOCK) {
                        pp.values = data;
                    }
                    loadListener.onResult(status);
                    // waits for any thread holding the lock
                    synchronized(ProviderPreferences.LOCK) {
                    }
                }
            }
        }
    }

    public static final class WriteTask extends AsyncTask<ProviderPreferences.ChangeSet, String[], String[]>
    {
        public final WeakReference<ProviderPreferences> preferences;

        public WriteTask(ProviderPreferences preferences)
        {
            this.preferences = new WeakReference(preferences);
        }

        /**
         * Inserts the new rows first, then deletes removed keys. changedKeys is returned even when
         * the preferences are gone, so the post step still receives the keys.
         */
        public final String[] doInBackground(ProviderPreferences.ChangeSet[] changeSet)
        {
            ProviderPreferences prefs = this.preferences.get();
            ProviderPreferences.ChangeSet cs = changeSet[0];
            if (prefs != null)
            {
                ContentResolver resolver = prefs.resolver;
                if (resolver != null)
                {
                    if (cs.values.length > 0)
                    {
                        // insert records
                        resolver.bulkInsert(MatDbProvider.PREFERENCES_URI, cs.values);
                    }

                    if (cs.removedKeys.length > 0)
                    {
                        // delete records
                        String query = "";
                        // Builds one "key=?" placeholder per removed key, joined by OR, so
                        // removedKeys can serve directly as the selection arguments; three keys
                        // give "key=? OR key=? OR key=?".
                        boolean isFirst = true;
                        for (String key : cs.removedKeys)
                        {
                            if (isFirst) {
                                query = "key=?";
                                isFirst = false;
                            } else {
                                query = query + " OR key=?";
                            }

                        }

                        resolver.delete(MatDbProvider.PREFERENCES_URI, query, cs.removedKeys);
                    }
                }
            }

            return cs.changedKeys;
        }

        /**
         * The listeners are copied under LOCK so callbacks can register or unregister without
         * disturbing the loop. Each listener is called once per changed key, with keys in the
         * outer loop: two keys and three listeners make six calls.
         */
        public final void onPostExecute(String[] result)
        {
            super.onPostExecute(result);
            ProviderPreferences prefs = this.preferences.get();
            if (prefs != null)
            {
                ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> registered;
                synchronized(ProviderPreferences.LOCK) {
                    registered = new ArrayList<>(prefs.listeners.keySet());
                }
                for (String k : result)
                {
                    for (SharedPreferences.OnSharedPreferenceChangeListener listener : registered)
                    {
                        // WeakHashMap accepts a null key, so a null registered listener can appear
                        // here and is skipped.
                        if (listener != null) {
                            listener.onSharedPreferenceChanged(prefs, k);
                        }
                    }
                }
            }
        }
    }
}
