/*
 * Dialog fragment that lets the user pick a date and a time and reports the result to a listener.
 * All choices are kept in one shared Calendar: setTime can seed it before the view is created, the
 * pickers are filled from it in onCreateView, and each picker change writes back into it through
 * the change callbacks. Two tab buttons switch a ViewAnimator between the date picker (child 0)
 * and the time picker (child 1) with sliding animations. Save or cancel passes the Calendar's
 * millisecond value to the listener found in onAttach, flagged true or false, and then dismisses
 * the dialog.
 */
package com.mivatec.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ViewAnimator;

import com.mivatec.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateAndTimeDialog extends DialogFragment implements View.OnClickListener,
        TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener {

    /**
     * Receives the result. It is taken from the target fragment when one is set, otherwise from
     * the hosting activity.
     */
    private IOnDateAndTimeListener mOnDateAndTimeListener;

    private ViewAnimator mViewAnimator;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private Button mButtonDate;
    private Button mButtonTime;
    private Button mButtonCancel;
    private Button mButtonOk;
    /**
     * Holds the chosen moment. It starts at the current time, setTime overwrites it, and the
     * pickers update it field by field. The pickers never touch seconds or milliseconds, so those
     * keep the value they had at creation or from setTime.
     */
    private Calendar mCalendar = Calendar.getInstance();

    // member attribute for remembering currently visible view
    private int mDisplayedChild;

    /**
     * Affects what the pickers show only if called before onCreateView, because the pickers read
     * mCalendar there. A later call changes the reported value but not the display.
     */
    public void setTime(long time) {
        mCalendar.setTimeInMillis(time);
    }

    public interface IOnDateAndTimeListener {
        void onDateAndTime(boolean saved, long date);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here, at attach time, rather than
        // later on a button press.
        try {
            if (getTargetFragment() != null)
                mOnDateAndTimeListener = (IOnDateAndTimeListener) getTargetFragment();
            else
                mOnDateAndTimeListener = (IOnDateAndTimeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IOnDateAndTimeListener");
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_date_and_time, container, false);

        // dialog is shown without a title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // first define controls and set their state & appearance
        mViewAnimator = (ViewAnimator) view.findViewById(R.id.dialog_datetime_viewAnimator);
        mDatePicker = (DatePicker) view.findViewById(R.id.dialog_datetime_datePicker);
        mTimePicker = (TimePicker) view.findViewById(R.id.dialog_datetime_timePicker);
        mButtonDate = (Button) view.findViewById(R.id.dialog_datetime_button_date);
        mButtonTime = (Button) view.findViewById(R.id.dialog_datetime_button_time);
        mButtonCancel = (Button) view.findViewById(R.id.dialog_datetime_cancelbutton);
        mButtonOk = (Button) view.findViewById(R.id.dialog_datetime_savebutton);
        // defining in animations (only when first view is shown)
        mViewAnimator.setInAnimation(inFromLeftAnimation());
        mViewAnimator.setOutAnimation(outToRightAnimation());
        // initialize date and time pickers with actual Calendar
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), this);
        // end of the current day (not used further)
        Calendar endTime = new GregorianCalendar();
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);
        endTime.set(Calendar.MILLISECOND, 999);
        mTimePicker.setOnTimeChangedListener(this);
        // The clock style follows the device's 12/24-hour setting.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));

        // then register listeners
        mButtonDate.setOnClickListener(this);
        mButtonTime.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonOk.setOnClickListener(this);

        // set up initial view
        mDisplayedChild = 0;
        mButtonDate.setSelected(true);
        mButtonTime.setSelected(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        // clear the dismiss message of a retained dialog
        if (getDialog() != null && getRetainInstance()) {
            // Without this, destroying the view of a retained dialog during a configuration change
            // would send the dismiss message and close the dialog.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // A tab press animates only when it changes the shown child. The directions mirror each
        // other: going to time slides the time picker in from the right and the date picker out to
        // the left, and going back reverses both.
        switch(v.getId()) {
            case R.id.dialog_datetime_button_date:
                // show date
                if(mDisplayedChild != 0) {
                    mDisplayedChild = 0;
                    mButtonDate.setSelected(true);
                    mButtonTime.setSelected(false);
                    mViewAnimator.setInAnimation(inFromLeftAnimation());
                    mViewAnimator.setOutAnimation(outToRightAnimation());
                    mViewAnimator.setDisplayedChild(mDisplayedChild);
                }
                break;
            case R.id.dialog_datetime_button_time:
                // show time
                if(mDisplayedChild != 1) {
                    mButtonDate.setSelected(false);
                    mButtonTime.setSelected(true);
                    mDisplayedChild = 1;
                    mViewAnimator.setInAnimation(inFromRightAnimation());
                    mViewAnimator.setOutAnimation(outToLeftAnimation());
                    mViewAnimator.setDisplayedChild(mDisplayedChild);
                }
                break;
            case R.id.dialog_datetime_cancelbutton:
                // report cancel and dismiss
                mOnDateAndTimeListener.onDateAndTime(false, mCalendar.getTimeInMillis());
                dismiss();
                break;
            case R.id.dialog_datetime_savebutton:
                // saving and feedback
                mOnDateAndTimeListener.onDateAndTime(true, mCalendar.getTimeInMillis());
                dismiss();
                break;
        }

    }

    /**
     * Slides a view from one full parent width to the right into place over 500 ms, speeding up as
     * it goes. The other three builders differ only in start and end X, which are -1, 0 or +1
     * parent widths.
     */
    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outToLeft.setDuration(500);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        Animation outToRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outToRight.setDuration(500);
        outToRight.setInterpolator(new AccelerateInterpolator());
        return outToRight;
    }


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute are written; the date fields stay as the date picker left them.
        mCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
        mCalendar.set(Calendar.MINUTE,minute);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Month is zero-based in both DatePicker and Calendar, so February arrives as 1 and is
        // stored as 1 without conversion.
        mCalendar.set(Calendar.YEAR,year);
        mCalendar.set(Calendar.MONTH,monthOfYear);
        // day of month is set after month
        mCalendar.set(Calendar.DATE,dayOfMonth);
    }
}
