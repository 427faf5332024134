/*
 * Stores one external Bluetooth device choice as three strings: the address under the preference
 * key, and the name and provider under that key with "_desc" and "_prov" added. The constructor
 * loads these into savedDevice, and saveDevice writes them back. Row clicks go first to a click
 * listener held in this class and reach the dialog only when that listener is absent or returns
 * false.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import ble.BluetoothDeviceInfo;

// preference to select an external device
public class SpXBluetoothDevicePreference extends DialogPreference {
    public final Context context;
    /**
     * The constructor and saveDevice both read and write this store directly.
     */
    public final SharedPreferences preferences;

    /**
     * Null when no address is stored; saveDevice does not update it, so callers must keep it in
     * step themselves.
     */
    public BluetoothDeviceInfo savedDevice;
    public Preference.OnPreferenceClickListener changeListener;

    public SpXBluetoothDevicePreference(Context context) {
        this(context, null);
    }

    public SpXBluetoothDevicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969102);
    }

    public SpXBluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public SpXBluetoothDevicePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        // getKey() already works here because the base constructor has read the key from the
        // attributes.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // load settings for the device on this preference
        String address = preferences.getString(getKey(), "");
        String name = preferences.getString(getKey() + "_desc", "");
        String provider = preferences.getString(getKey() + "_prov", "");

        // An empty address means no device; a name and provider alone never produce a savedDevice.
        if(address != null && !address.isEmpty())
            savedDevice = new BluetoothDeviceInfo(provider, name, address, -1);
        else
            savedDevice = null;
    }

    @Override
    public final int getDialogLayoutResource() {
        return 2131558675;
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    public final void saveDevice(String name, String address, String provider) {
        SharedPreferences.Editor editor = preferences.edit();
        String key = getKey();

        // With all three values, each is stored as given. With only an address, name and provider
        // are cleared. With no address, all three are cleared, which the constructor later reads
        // as no device.
        if(address != null && name != null && provider != null) {
            editor.putString(key, address);
            editor.putString((key + "_desc"), name);
            editor.putString((key + "_prov"), provider);
        }
        else if(address != null) {
            editor.putString(key, address);
            editor.putString((key + "_desc"), "");
            editor.putString((key + "_prov"), "");
        }
        else {
            editor.putString(key, "");
            editor.putString((key + "_desc"), "");
            editor.putString((key + "_prov"), "");
        }

        // apply updates the in-memory store at once and writes to disk in the background.
        editor.apply();
    }

    @Override
    public final void onClick() {
        // super.onClick() is skipped whenever a listener is set and consumes the click.
        if(changeListener == null || !changeListener.onPreferenceClick(this)) {
            super.onClick();
        }
    }

    @Override
    public final void setOnPreferenceClickListener(Preference.OnPreferenceClickListener changeListener) {
        // The base setter is not called, so the base class never sees this listener; it runs only
        // through onClick above.
        this.changeListener = changeListener;
    }

    /** The device dialog redraws the row after storing the picked device. */
    @Override
    public final void notifyChanged() {
        // Overridden only to widen the protected base method to public.
        super.notifyChanged();
    }
}
