/*
 * Holds a date setting as a "yyyy-MM-dd" string. The initial value from XML or storage is checked
 * by parsing, then kept in dateValue and written back through persistString. The persisted-string
 * getter and setter and notifyChanged are widened to public so that a dialog can read and write
 * the value and refresh the row.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SpXDatePreference extends DialogPreference
{
    /**
     * Null until onSetInitialValue accepts a non-empty string.
     */
    public String dateValue; // stored value

    public SpXDatePreference(Context context) {
        this(context, null);
    }

    public SpXDatePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969102);
    }

    public SpXDatePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public SpXDatePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final int getDialogLayoutResource() {
        boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        return 2131558676;
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString( index );
    }

    @Override
    public final void onSetInitialValue(Object value) {
        // Null input does nothing, leaving dateValue and storage unchanged.
        if (value != null) {
            try {
                Calendar calendar = Calendar.getInstance();

                // determine current date from input string
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // A non-String value fails this cast and is caught below, with the same no-change
                // result.
                String input = (String)value;
                // An empty string is skipped without parsing or persisting.
                if (!input.isEmpty()) {
                    // An unparsable string throws ParseException, which is caught below. dateValue
                    // then keeps its previous value and nothing is persisted.
                    Date d = dateFormat.parse(input);
                    if (d != null)
                      calendar.setTime(d);

                    // store the date string
                    dateValue = input;

                    // persistString receives the raw input string, not a reformatted date.
                    persistString(dateValue);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // BirthdateDialog reads and stores the date through these.
    @Override
    public final String getPersistedString(String defaultReturnValue) {
        // Both overrides only widen the protected base methods to public and pass calls through
        // unchanged.
        return super.getPersistedString(defaultReturnValue);
    }

    @Override
    public final boolean persistString(String value) {
        return super.persistString(value);
    }

    @Override
    public final void notifyChanged() {
        // Also widened to public so that outside code can ask for the row to be redrawn.
        super.notifyChanged();
    }
}
