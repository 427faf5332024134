/*
 * Holds a dialog's travel-mode choice and avoid-tolls flag: options pairs localized driving,
 * walking and cycling labels with mode values 1, 2 and 3, and selectedIndex points into that
 * array. loadPreferences restores both settings from a semicolon-separated string, and
 * toPreferenceString writes them out.
 */
package app.map;

import com.mivatec.R;
import app.broadcast.SharedHelpers;
import app.workout2.KeyCount;

import android.content.Context;
import android.util.Log;

public final class DialogPrefs {
    public boolean avoidTolls;
    public final KeyCount[] options;
    public int selectedIndex;

    public DialogPrefs(Context context) {
        KeyCount[] keyCountArr = new KeyCount[3];
        this.options = keyCountArr;
        keyCountArr[0] = new KeyCount(context.getString(R.string.driving), 1);
        keyCountArr[1] = new KeyCount(context.getString(R.string.walking), 2);
        keyCountArr[2] = new KeyCount(context.getString(R.string.cycling), 3);
    }

    /**
     * An index outside the array falls back to mode value 1.
     */
    public final int getSelectedValue() {
        int i = this.selectedIndex;
        KeyCount[] keyCountArr = this.options;
        if (i < 0 || i >= keyCountArr.length) {
            return 1;
        }
        return keyCountArr[i].count;
    }

    public final String toPreferenceString() {
        return SharedHelpers.buildTagged("false;", getSelectedValue(), ";").append(this.avoidTolls).toString();
    }

    /**
     * Maps mode value 1, 2 or 3 to index 0, 1 or 2; any other value leaves selectedIndex
     * unchanged.
     */
    public final void setSelectedIndexFromValue(int i) {
        if (i == 1 || i == 2 || i == 3) {
            if (i != 1) {
                if (i != 2) {
                    if (i == 3) {
                        this.selectedIndex = 2;
                        return;
                    }
                    return;
                }
                this.selectedIndex = 1;
                return;
            }
            this.selectedIndex = 0;
        }
    }

    public final void loadPreferences(String str) {
        if (str == null || str.equals("")) {
            return;
        }
        // Exactly three fields are required: "false;3;true" selects cycling and avoids tolls,
        // while "false;3;" yields two fields, because split drops trailing empty strings, and is
        // ignored.
        String[] split = str.split(";");
        if (split.length == 3) {
            // A non-numeric mode field throws before avoidTolls is read, so neither setting
            // changes.
            try {
                setSelectedIndexFromValue(Integer.parseInt(split[1]));
                this.avoidTolls = Boolean.parseBoolean(split[2]);
            } catch (Exception e) {
                Log.d("S2tMapAdapter", "No preferences for dialog.");
            }
        }
    }
}
