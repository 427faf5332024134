package settings.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.mivatec.R;
import com.mivatec.settings.SpXDatePreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BirthdateDialog extends PreferenceDialogFragmentCompat {

    public DatePicker datePicker;
    public GregorianCalendar calendar;

    public static BirthdateDialog newInstance(String key) {
        BirthdateDialog dialog = new BirthdateDialog();
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public final void onBindDialogView(View view) {
        datePicker = view.findViewById(R.id.pinned_7f0a0571);
        String defDate = "1990-01-01";
        String date = defDate;
        DialogPreference pref = this.getPreference();
        if (pref instanceof SpXDatePreference) {
            SpXDatePreference dbp = (SpXDatePreference)pref;
            defDate = dbp.getPersistedString("");
            date = defDate;
            dbp.dateValue = date;
        }
        // The default is 1990-01-01. It is kept when the stored date is null, empty or fails to
        // parse as yyyy-MM-dd.
        calendar = new GregorianCalendar(1990, Calendar.JANUARY, 1);
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            if (defDate != null && !defDate.isEmpty()) {
                Date d = formatter.parse(defDate);
                if (d != null) {
                    calendar.setTime(d);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        // MONTH is 0-based, as DatePicker expects.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        datePicker.updateDate(year, month, day);
        // The latest pickable date is today minus 5 years, 1 month and 1 day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -5);
        cal.add(Calendar.MONTH, -1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        datePicker.setMaxDate(cal.getTimeInMillis());
        try {

            // The earliest pickable date is 1917-01-01.
            long mindate = new GregorianCalendar(1917, Calendar.JANUARY, 1).getTimeInMillis();
            datePicker.setMinDate(mindate);
        } catch (Exception x) {
            x.printStackTrace();
        }
        super.onBindDialogView(view);
    }

    /**
     * @param positiveResult true if the positive button was clicked
     */
    @Override
    public final void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        DialogPreference pref = this.getPreference();
        if (!(pref instanceof SpXDatePreference)) {
            return;
        }
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        // Reuses the calendar, so its time of day stays; only the date is formatted.
        calendar.set(year, month, day);
        // Zero-padded yyyy-MM-dd, for example 1985-03-07, the same pattern onBindDialogView
        // parses.
        String date = String.format(Locale.US, "%1$tY-%1$tm-%1$td", calendar);

        SpXDatePreference dbp = (SpXDatePreference)pref;
        if (!dbp.callChangeListener(date)) {
            return;
        }
        dbp.dateValue = date;

        dbp.persistString(date);

        dbp.notifyChanged();
    }

    /**
     * Setup Members
     * @param bundle Bundle containing onCreate args
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Create the Dialogs Content View
     *
     * @param context {@code null} if the method is called by the
     *         dialog itself, otherwise must be the context
     * @return the {@code View} to be displayed in this dialog
     */
    @Override
    public final View onCreateDialogView(Context context) {
        return super.onCreateDialogView(context);
    }

    /**
     * Prepare the dialog builder.
     *
     * @param builder the builder to supply a dialog style
     */
    @Override
    public final void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // take default looks
    }
}
