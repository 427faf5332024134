/*
 * Holds a body size or weight setting as a float, reading its kind from the same unit attribute
 * that NumericPreference2 uses, though only "size" and "weight" are recognised here. The
 * constructor reads that attribute and keeps the instance returned by UserSettings.getInstance.
 * onSetInitialValue copies the initial float into storedValue without persisting it, and
 * notifyChanged is public so that outside code can redraw the row.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.mivatec.R;

import app.workout.model.UserSettings;

public class SpXZalreTecPreference extends DialogPreference
{
    public final UserSettings measureHelper;
    /**
     * Set only from onSetInitialValue; this class never writes it to storage.
     */
    public float storedValue;
    /**
     * Stays 0 unless the unit is "size" (1) or "weight" (2); unlike NumericPreference2, "pulse" is
     * not recognised here.
     */
    public int unitType = 0;

    public SpXZalreTecPreference(Context context) {
        this(context, null);
    }

    public SpXZalreTecPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 2130969102);
    }

    public SpXZalreTecPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public SpXZalreTecPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumericPreference2Attributes );

        // read unit
        String unit = a.getString( R.styleable.NumericPreference2Attributes_num2Unit );
        if (unit != null && unit.equalsIgnoreCase("size")) {
            unitType = 1;
        } else if (unit != null && unit.equalsIgnoreCase("weight")) {
            unitType = 2;
        }

        a.recycle();

        measureHelper = UserSettings.getInstance(context);
    }

    @Override
    public final int getDialogLayoutResource() {
        return 2131558680;
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a float, 0.0 when the attribute gives none.
        return a.getFloat( index, 0.0f );
    }

    @Override
    public final void onSetInitialValue(Object value) {
        if (value != null) {
            // Unboxing cast; a null value keeps the previous storedValue.
            storedValue = (float) value;
        }
    }

    /** The body measure dialog redraws the row after storing a new value. */
    @Override
    public final void notifyChanged() {
        // Widens the protected base method to public.
        super.notifyChanged();
    }
}
