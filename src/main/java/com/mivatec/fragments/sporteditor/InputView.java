/*
 * Shows a speed on two number pickers with a separator and unit label, and reports user edits back
 * as a speed. In speed mode the pickers hold the whole part and two decimal digits; in pace mode
 * the first picker holds a combined value and the second holds one more pace component, both
 * converted through WorkoutFormater. setValue and setPaceMode push a value into the pickers, and
 * updateDisplay sets the labels and picker ranges for the current mode. onValueChange reads both
 * pickers back into a speed for the listener.
 */
package com.mivatec.fragments.sporteditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.utils.WorkoutFormater;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class InputView extends LinearLayout implements NumberPicker.OnValueChangeListener {
	
	private static final String TAG = InputView.class.getName();
	
	private TextView 		mSeparator;
	private TextView 		mUnit;
	private NumberPicker 	mPreNumberPicker;
	private NumberPicker	mPostNumberPicker;
	private OnValueChangedListener mOnValueChangedListener;
	private WorkoutFormater mWorkoutFormater;
	/**
	 * Chooses which conversion and picker ranges apply; false until setPaceMode is called.
	 */
	private boolean			mIsPacemode;
	/**
	 * Last value given to setValue, kept so setPaceMode can redisplay it in the other form; picker
	 * edits do not update it.
	 */
	private double			mSpeed;

	public void setOnValueChangedListener(
			OnValueChangedListener onValueChangedListener) {
		mOnValueChangedListener = onValueChangedListener;
	}



	public InputView(Context context) {
		super(context);
		init(context);
	}

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setMinValue(double minSpeed) {
	}
	
	public void setMaxValue(double maxSpeed) {
	}
	
	public void setValue(double speed) {
		mSpeed = speed;
		setValueInputView(speed);
		updateDisplay();
	}
	
	/**
	 * Ranges are changed before the value is written because NumberPicker clamps setValue to its
	 * current min and max. Writing first could cut a value such as 230 down to the pace maximum of
	 * 200 when switching into speed mode.
	 */
	public void setPaceMode(boolean isPacemode) {
		mIsPacemode = isPacemode;
		updateDisplay();
		setValueInputView(mSpeed);
	}
	
	private void setValueInputView(double speed) {
		int pre;
		int post;
		if (mIsPacemode) {
			int[] pace = mWorkoutFormater.convertPaceFromSpeed(speed);
			
			// The first two pace elements are merged as first*60+second. For example, {1, 5, 30}
			// gives pre 65 and post 30, and onValueChange splits 65 back into 1 and 5.
			pre = pace[1] + pace[0]*60;
			post = pace[2];
		} else {
			long hundredths = Math.round(mWorkoutFormater.convertSpeedFrom(speed)*100);
			// Rounded to hundredths. 12.344 gives pre 12 and post 34, 7.29 gives 7 and 29.
			pre = (int)(hundredths/100);
			post = (int)(hundredths%100);
		}
		
		mPreNumberPicker.setValue(pre);
		mPostNumberPicker.setValue(post);
	}
	
	private void updateDisplay() {
		// Pace mode joins the pickers with a colon; the first picker runs from 0 to 200 and the
		// second from 0 to 59.
		if (mIsPacemode) {
			mSeparator.setText(":");
			mUnit.setText(mWorkoutFormater.getUnitPace());
			mPreNumberPicker.setMaxValue(200);
			mPreNumberPicker.setMinValue(0);
			mPostNumberPicker.setMaxValue(59);
			mPostNumberPicker.setMinValue(0);
		} else {
			// Speed mode uses the default locale's decimal separator when the format is a
			// DecimalFormat, and a dot otherwise. The first picker runs from 0 to 250 and the
			// second from 0 to 99 hundredths.
			NumberFormat format = NumberFormat.getInstance();
			if (format instanceof DecimalFormat) {
				DecimalFormat decimalFormat = ((DecimalFormat) format);

				DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();

				char seperator = symbols.getDecimalSeparator();
				mSeparator.setText(Character.toString(seperator));
			} else {
				mSeparator.setText(".");
			}
			mUnit.setText(mWorkoutFormater.getUnitSpeed());
			mPreNumberPicker.setMaxValue(250);
			mPreNumberPicker.setMinValue(0);
			mPostNumberPicker.setMaxValue(99);
			mPostNumberPicker.setMinValue(0);
		}		
	}

	private void init(final Context context) {
		mWorkoutFormater = new WorkoutFormater(context);
		
		final LayoutInflater inflater = LayoutInflater.from(context);

		// Inflating with this as root attaches the layout's views to this LinearLayout, so the
		// lookups below search its children.
		final View contentView = inflater.inflate(R.layout.inputview, this);
		mSeparator = (TextView) contentView.findViewById(R.id.inputview_separator_textView);
		mUnit = (TextView) contentView.findViewById(R.id.inputview_unit_textView);
		mPreNumberPicker = (NumberPicker) contentView
				.findViewById(R.id.inputview_precomma_numberPicker);
		mPreNumberPicker.setOnValueChangedListener(this);
		mPostNumberPicker = (NumberPicker) contentView
				.findViewById(R.id.inputview_postcomma_numberPicker);
		mPostNumberPicker.setOnValueChangedListener(this);
		
		setDividerColor(mPreNumberPicker, context.getResources().getColor(
				R.color.mivatec20_orange_500));
		setDividerColor(mPostNumberPicker, context.getResources().getColor(
				R.color.mivatec20_orange_500));
		
		// Sets labels and ranges for speed mode, the initial mode, before any value is set.
		updateDisplay();

	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Callbacks that report no change are ignored. Both pickers are read whichever one fired,
		// so the result reflects the full displayed value.
		if (oldVal == newVal) {
			return;
		}
		double newSpeed = 0;
		if (mIsPacemode){
			int minutes = (mPreNumberPicker.getValue() / 60);
			int seconds = mPreNumberPicker.getValue() - minutes * 60;
			int pace[] = {minutes, seconds, mPostNumberPicker.getValue()};
			newSpeed = mWorkoutFormater.converPaceBackToSpeed(pace);
		} else {
			// The second picker counts hundredths, so pre 12 and post 34 give 12.34 before
			// convertSpeedBack.
			double value = mPreNumberPicker.getValue() + ((double)mPostNumberPicker.getValue())/100;
			newSpeed = mWorkoutFormater.convertSpeedBack(value);
		}
		
		// The listener is optional; without one, the edit is only shown.
		if (mOnValueChangedListener != null) {
			mOnValueChangedListener.onValueChanged(this, newSpeed);
		}
	}

	/**
	 * Set the divider color via reflection on the picker's private field.
	 */
	private void setDividerColor(final NumberPicker picker, final int color) {
		Field[] pickerFields = NumberPicker.class
				.getDeclaredFields();
		// Finds the field by name, and if none matches, nothing is changed. Errors while setting
		// it are printed, and the picker keeps its default divider.
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true); 
				try {
					pf.set(picker, new ColorDrawable(color));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	/**
	 * Receives the speed computed from the pickers after each user change.
	 */
	public interface OnValueChangedListener {
		public void onValueChanged(InputView v, double speed);
	}

}
