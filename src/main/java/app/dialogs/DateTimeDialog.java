/*
 * Lets the user pick a date and a time on two tabs of one dialog, then returns the result as epoch
 * milliseconds. The shared calendar starts at the moment the fragment is created. The date and
 * time pickers are seeded from it in onCreateDialog and write each change back into it through
 * their listeners. The tab buttons switch between the two pickers inside a ViewAnimator with
 * sliding animations. The positive and negative buttons both report the calendar's time to the
 * callback chosen in onAttach, flagged as confirmed or not.
 */
package app.dialogs;

import app.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This shows a dialog that lets the user chose a date and time
 */
public class DateTimeDialog extends DialogFragment implements View.OnClickListener,
		TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener,
		DialogInterface.OnClickListener {
	/**
	 * Taken in onAttach from the target fragment, or otherwise from the host activity.
	 */
	public DateTimeCallback callback;
	/**
	 * Starts at the current time; since the listeners only set date fields, hour and minute, the
	 * seconds and milliseconds stay as they were at creation.
	 */
	public final Calendar calendar = Calendar.getInstance();
	public Button dateTab;
	public Button timeTab;
	public TimePicker timePicker;
	public DatePicker datePicker;
	public ViewAnimator animator;
	/**
	 * 0 means the date tab and 1 the time tab; the value also serves as the ViewAnimator child
	 * index, so the date picker must be the animator's first child.
	 */
	public int currentTab;

	public interface DateTimeCallback {
		/**
		 * Called when the dialog is finished
		 * 
		 * @param dateAndTime
		 *            a date represented by its unix time in milliseconds
		 * @param confirmed
		 *            true if the user pressed the positive button
		 */
		void onDateTimeSelected(long dateAndTime, boolean confirmed);
	}

	/**
	 * Moves the incoming view from one parent width to the left into place over 500 ms, speeding
	 * up as it goes.
	 */
	public static TranslateAnimation createSlideInFromLeft() {
		TranslateAnimation slide;
		slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	/**
	 * Moves the outgoing view from its place to one parent width to the right over 500 ms.
	 */
	public static TranslateAnimation createSlideOutToRight() {
		TranslateAnimation slide;
		slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f);
		slide.setDuration(500);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// If fragment comes from fragment
			if (getTargetFragment() != null) {
				callback = (DateTimeCallback) getTargetFragment();
				// If fragment comes from activity
			} else {
				callback = (DateTimeCallback) activity;
			}

		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement IOnDateAndTimeListener");
		}
	}

	/**
	 * Handles the tab buttons; the DialogInterface overload below handles the dialog buttons. Each
	 * branch does nothing when its tab is already shown, so a repeated tap does not replay the
	 * slide.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();

		switch (id) {
		case R.id.date_tab_button:
			if (currentTab != 0) {
				currentTab = 0;
				dateTab.setSelected(true);
				timeTab.setSelected(false);
				// Going to the date tab, the date view enters from the left while the time view
				// leaves to the right.
				animator.setInAnimation(createSlideInFromLeft());
				animator.setOutAnimation(createSlideOutToRight());
				animator.setDisplayedChild(currentTab);
			}
			break;
		case R.id.time_tab_button:
			if (currentTab != 1) {
				dateTab.setSelected(false);
				timeTab.setSelected(true);
				currentTab = 1;
				// Mirror of the date-tab slides: the time view enters from the right (+1) and the
				// date view leaves to the left (-1).
				Animation slideIn = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 1f,
						Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
						0f, Animation.RELATIVE_TO_PARENT, 0f);
				slideIn.setDuration(500);
				slideIn.setInterpolator(new AccelerateInterpolator());
				animator.setInAnimation(slideIn);
				Animation slideOut = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT,
						0f, Animation.RELATIVE_TO_PARENT, 0f);
				slideOut.setDuration(500);
				slideOut.setInterpolator(new AccelerateInterpolator());
				animator.setOutAnimation(slideOut);
				animator.setDisplayedChild(currentTab);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.datetime_dialog, null);
		animator = (ViewAnimator) view.findViewById(R.id.time_date_animator);

		datePicker = (DatePicker) view.findViewById(R.id.datepicker);

		timePicker = (TimePicker) view.findViewById(R.id.timepicker);

		dateTab = (Button) view.findViewById(R.id.date_tab_button);
		timeTab = (Button) view.findViewById(R.id.time_tab_button);

		// Sets the date-tab slides up front so the animator has animations before the first tab
		// switch.
		animator.setInAnimation(createSlideInFromLeft());
		animator.setOutAnimation(createSlideOutToRight());

		// Passing this as the listener keeps the calendar updated through onDateChanged.
		datePicker
				.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), this);

		final Calendar cal = new GregorianCalendar();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		timePicker.setOnTimeChangedListener(this);
		// Shows 24-hour or AM/PM mode according to the device's time-format setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

		// HOUR_OF_DAY is 0–23, the range setCurrentHour expects.
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		dateTab.setOnClickListener(this);
		timeTab.setOnClickListener(this);

		// Each new dialog view opens on the date tab, in line with the animator's first child.
		currentTab = 0;
		dateTab.setSelected(true);
		timeTab.setSelected(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title = getString(R.string.confirm) + " " + getString(R.string.select_date_time);
		builder.setTitle(title).setView(view);
		builder.setPositiveButton(android.R.string.yes, this);
		builder.setNegativeButton(android.R.string.no, this);
		// Returns the dialog without showing it, leaving display to the DialogFragment.
		return builder.create();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based, the same as Calendar.MONTH, so it is copied unchanged.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	}

	@Override
	public void onDestroyView() {
		// Keep a retained dialog from being dismissed when its view is destroyed
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both buttons send the same calendar time and differ only in the confirmed flag; each
		// dismisses the fragment after the callback.
		Calendar c = calendar;

		if (which == Dialog.BUTTON_POSITIVE) {
			callback.onDateTimeSelected(c.getTimeInMillis(), true);
			this.dismiss();
		} else if (which == Dialog.BUTTON_NEGATIVE) {
			callback.onDateTimeSelected(c.getTimeInMillis(), false);
			this.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
