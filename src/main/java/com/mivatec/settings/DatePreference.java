/*
 * Edits a date stored as a "yyyy-MM-dd" string under the preference key. Opening the dialog parses
 * the stored value, or falls back to 1 January 1990, and limits the picker to the range from 1
 * January 1917 to five years, one month and one day before today; confirming writes the picked
 * date back.
 */
package com.mivatec.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.mivatec.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePreference extends DialogPreference {

    public DatePicker datePicker;
    public GregorianCalendar calendar;

    public DatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Result unused; the same layout is used on every device
        Build.MANUFACTURER.equalsIgnoreCase("samsung");
        setDialogLayoutResource(R.layout.settings_dialog_date);
    }

    @Override
    public final void onBindDialogView(View v) {
        datePicker = (DatePicker) v.findViewById(R.id.settings_datepicker_picker);
        final SharedPreferences sharedPreferences = getSharedPreferences();
        // Month 0 is January; the default stays when nothing is stored or parsing throws, because
        // setTime runs only after a successful parse.
        calendar = new GregorianCalendar(1990, 0, 1);
        try {
            DateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd");
            String value = sharedPreferences.getString(getKey(), "");
            if ((value != null) && (!value.isEmpty())) {
                Date _date = _sdf.parse(value);
                calendar.setTime(_date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        datePicker.updateDate(year, month, day);

        // set limits for datepicker
        Calendar selectedDate = Calendar.getInstance();
        // latest date: five years, one month and one day ago
        selectedDate.add(Calendar.YEAR, -5);
        selectedDate.add(Calendar.MONTH, -1);
        selectedDate.add(Calendar.DAY_OF_YEAR, -1);
        datePicker.setMaxDate(selectedDate.getTimeInMillis());

        // minimum year
        try {
            GregorianCalendar min = new GregorianCalendar(1917, 0, 1);
            datePicker.setMinDate(min.getTimeInMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBindDialogView(v);
    }

    /**
     * A cancel returns before super, leaving the stored string unchanged.
     */
    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if (!positiveResult)
            return;

        SharedPreferences.Editor editor = getEditor();

        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        // Only year, month and day are set and the format uses only date fields. For example, year
        // 1985, month 6 and day 3 give "1985-07-03", since %tm prints the zero-based month plus
        // one with two digits.
        calendar.set(year, month, day);

        String _birthday = String.format("%1$tY-%1$tm-%1$td", calendar);
        editor.putString(getKey(), _birthday + "");
        editor.commit();

        super.onDialogClosed(positiveResult);
    }
}
