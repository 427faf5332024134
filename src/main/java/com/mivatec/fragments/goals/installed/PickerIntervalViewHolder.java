/*
 * A final interval view holder that is, in one object, the listener for view clicks, adapter-view
 * item selection and value changes from both the app's NumberPicker and the platform NumberPicker.
 * It keeps no fields of its own: context, callbacks, formatter, position and interval all come
 * from IntervalViewHolder.
 */
package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mivatec.widget.NumberPicker;

import app.workout2.UnitFormatter;

public final class PickerIntervalViewHolder extends IntervalViewHolder implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, NumberPicker.OnValueChangeListener,
        android.widget.NumberPicker.OnValueChangeListener {

    public final void refreshPickers() {
        throw null;
    }

    /**
     * The constructor is protected, but the class is final, so only code in this package can
     * create one. All four arguments go unchanged to the base constructor.
     */
    protected PickerIntervalViewHolder(Context context, GoalsAdapter.Callbacks listener,
                                       UnitFormatter unitConverter, ViewGroup parent) {
        super(context, listener, unitConverter, parent);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

    @Override
    public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
    }

    @Override
    public void updateValues() {

    }

    @Override
    public void bindHeader() {

    }

    @Override
    public void bindDetails() {

    }

    @Override
    public void bindActions() {

    }
}
