/*
 * Edits one training interval shown as a row in the training editor. The row covers the interval's
 * type (time or distance), its size, and its speed, which is either relative (slow, medium, fast)
 * or an absolute min–max range. Each widget sends its callback back to this holder. The handler
 * writes the change into the inherited vvInterval and then reports it through onIntervalChanged
 * with vvPosition. Size pickers show time as minutes:seconds, and distance as whole units plus
 * hundredths in the formatter's unit. Absolute speed is edited in a dialog whose pickers are kept
 * inside a clamped range with a minimum gap between min and max.
 */
package com.mivatec.fragments.goals.installed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.goals.TrainingInterval;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.WorkoutFormater;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * One instance serves as the click, spinner-selection and picker-value listener for every view it
 * owns, including the dialog's views, and tells callbacks apart by view id.
 */
public class TrainingRecyclerViewHolderV21 extends TrainingRecyclerViewHolderFactory implements View.OnClickListener,AdapterView.OnItemSelectedListener, NumberPicker.OnValueChangeListener{

	private final static String TAG = TrainingRecyclerViewHolderV21.class.getName();
	private final static boolean DEBUG = false;
	/**
	 * Time sizes are handled in milliseconds throughout, so this is 30 seconds, matching the
	 * 30-second floor kept by limitNumberPickers.
	 */
	private final double INTERVAL_MINDURATION =30 * 1000;
	/**
	 * Distance floor in the interval's stored unit; limitNumberPickers converts it with
	 * convertDistanceFrom before comparing it with the picker hundredths.
	 */
	private final double INTERVAL_MINDISTANCE = 100.0;

	/*
		10min/km -> 1.666666m/s 
		5min/km -> 3,3333m/s
		2,5min/km -> 6,66m/s
 */
	private static final double MAXSPEED = 27.5;
	/**
	 * MINSPEED and MAXSPEED bound both ends of the absolute speed range, and the range must stay
	 * at least MINDELTASPEED wide. The lowest allowed max is therefore 0.554 + 1.108 = 1.662, and
	 * the highest allowed min is 27.5 - 1.108 = 26.392.
	 */
	private static final double MINSPEED = 0.554;
	private static final double MINDELTASPEED = 1.108;

	private TextView vIntervalSpeedTextView;

	private Button vTypeDurationButton;
	private Button vTypeDistanceButton;

	private NumberPicker vIntervalSizePreNumberPicker;
	private TextView vIntervalSizeSeparatorTextView;
	private NumberPicker vIntrevalSizePostNumberPicker;

	private Spinner vIntervalSpeedSpinner;

	private ImageView vButtonIntervalAddLeftImageView;
	private ImageView vButtonIntervalDeleteImageView;
	private ImageView vButtonIntervalAddRightImageView;

	/**
	 * Last accepted values of the two size pickers, refreshed from the pickers after every init or
	 * limit. limitSizePicker builds the interval size from them.
	 */
	private double vPickerPreValue;
	private double vPickerPostValue;

	private HighLightArrayAdpater vIntervalSpeedHighLightArrayAdpater;
	/**
	 * These dialog views are assigned only when openAbsoluteSpeedInputDialog runs, so setDialogUI
	 * and limitDialogNumberPickers must not run before the dialog has been opened.
	 */
	private NumberPicker mDialog_MinPre_NumberPicker;
	private NumberPicker mDialog_MinPost_NumberPicker;
	private TextView mDialog_MinSeparator_TextView;
	private NumberPicker mDialog_MaxPre_NumberPicker;
	private NumberPicker mDialog_MaxPost_NumberPicker;
	private TextView mDialog_MaxSeparator_TextView;
	private Button mDialog_Speed_Button;
	private Button mDialog_Pace_Button;

	public TrainingRecyclerViewHolderV21(Context context, TrainingeditorIntervalAdapter.OnIntervalActionListener listener, WorkoutFormater workoutFormater, ViewGroup itemView) {
		super(context, listener,workoutFormater, itemView);

		// The array order fixes spinner positions 0–3. updateSpeedSpinner and onItemSelected both
		// rely on this mapping: 0 slow, 1 steady, 2 fast, 3 absolute.
		SpinnerItem[] speed_spinner_tab = new SpinnerItem[]{
			new SpinnerItem(mContext.getString(R.string.Slow), 0),
			new SpinnerItem(mContext.getString(R.string.Medium), 1),
			new SpinnerItem(mContext.getString(R.string.Fast), 2),
			new SpinnerItem(mContext.getString(R.string.Absolute), 3)
		};

		vIntervalSpeedHighLightArrayAdpater = new HighLightArrayAdpater(mContext.getApplicationContext(), R.layout.chart_spinner_item, speed_spinner_tab, true);

		vTypeDurationButton = (Button) itemView.findViewById(R.id.trainingeditor_duration_button);
		vTypeDistanceButton = (Button) itemView.findViewById(R.id.trainingeditor_distance_button);
		vTypeDistanceButton.setText(mWorkoutFormater.getUnitDistance());

		{
			vvImageViewLeft  = (ImageView) itemView.findViewById(R.id.trainingeditor_left_imageView);
			vvImageViewRight  = (ImageView) itemView.findViewById(R.id.trainingeditor_right_imageView);
			vIntervalSizePreNumberPicker = (NumberPicker) itemView.findViewById(R.id.trainingditor_intervalsizepre_numberpicker);
			vIntervalSizeSeparatorTextView = (TextView) itemView.findViewById(R.id.trainingeditor_intervalsizesep_textview);
			vIntrevalSizePostNumberPicker = (NumberPicker) itemView.findViewById(R.id.trainingeditor_intervalsizepost_numberpicker);
			vIntervalSpeedSpinner = (Spinner) itemView.findViewById(R.id.trainingeditor_intevalspeed_spinner);
			vIntervalSpeedSpinner.setAdapter(vIntervalSpeedHighLightArrayAdpater);
			vIntervalSpeedSpinner.setOnItemSelectedListener(this);

			vIntervalSpeedTextView = (TextView) itemView.findViewById(R.id.trainingeditor_intevalspeed_textView);
			vIntervalSpeedTextView.setOnClickListener(this);

			vButtonIntervalAddLeftImageView = (ImageView)itemView. findViewById(R.id.trainingeditor_intervaladdleft_imageView);
			vButtonIntervalDeleteImageView = (ImageView) itemView.findViewById(R.id.trainingeditor_intervaldelete_imageView);
			vButtonIntervalAddRightImageView = (ImageView) itemView.findViewById(R.id.trainingeditor_intervaladdright_imageView);
		}

		vvImageViewRight.setOnClickListener(this);
		vvImageViewLeft.setOnClickListener(this);

		vIntervalSizePreNumberPicker.setOnValueChangedListener(this);
		vIntrevalSizePostNumberPicker.setOnValueChangedListener(this);
		vTypeDurationButton.setOnClickListener(this);
		vTypeDistanceButton.setOnClickListener(this);

		vButtonIntervalAddLeftImageView.setOnClickListener(this);
		vButtonIntervalDeleteImageView.setOnClickListener(this);
		vButtonIntervalAddRightImageView.setOnClickListener(this);
	}

	@Override
	public void updateTypeButtons() {
		// Only DISTANCE selects the distance button; any other type, TIME included, selects the
		// duration button.
		if (vvInterval.getType() == TrainingInterval.Type.DISTANCE) {
			vTypeDurationButton.setSelected(false);
			vTypeDistanceButton.setSelected(true);
		} else {
			vTypeDurationButton.setSelected(true);
			vTypeDistanceButton.setSelected(false);
		}
	}

	@Override
	public void updateSpeedSpinner() {
		// Relative intervals map their speed to positions 0–2. Any other indication is shown as
		// position 3, the absolute entry. The adapter highlight and the spinner selection are set
		// together so both show the same item.
		if (vvInterval.getIndication() == TrainingInterval.Indication.RELATIVE) {
			switch (vvInterval.getSpeed()) {
			case SLOW: {
				vIntervalSpeedHighLightArrayAdpater.setSelection(0);
				vIntervalSpeedSpinner.setSelection(0);
				break;
			}
			case STEADY: {
				vIntervalSpeedHighLightArrayAdpater.setSelection(1);
				vIntervalSpeedSpinner.setSelection(1);
				break;
			}
			case FAST: {
				vIntervalSpeedHighLightArrayAdpater.setSelection(2);
				vIntervalSpeedSpinner.setSelection(2);
				break;
			}
			// A relative speed outside the three cases leaves the current selection untouched.
			default:
				break;
			}
		}else{
			vIntervalSpeedHighLightArrayAdpater.setSelection(3);
			vIntervalSpeedSpinner.setSelection(3);
		}
	}

	@Override
	public void initNumberPickers() {

		// Time sizes are in milliseconds. For example, 95000 gives minutes 1 and seconds 35, and
		// 30000 gives minutes 0 and seconds 30.
		if (vvInterval.getType() == TrainingInterval.Type.TIME) {
			vIntervalSizeSeparatorTextView.setText(":");
			double size = vvInterval.getSize();
			int minutes = (int) (size / 60000.0);
			int seconds = (int) ((size - minutes * 60000.0) / 1000.0);
			repairNumberPickerBug(vIntervalSizePreNumberPicker, minutes, 0, 99);
			// Under one minute, the seconds picker starts at 30 so the displayed size cannot drop
			// below the 30-second floor.
			if (minutes > 0) {
				repairNumberPickerBug(vIntrevalSizePostNumberPicker,seconds,0, 59);
			}else{
				repairNumberPickerBug(vIntrevalSizePostNumberPicker,seconds,30, 59);
			}
		} else {
			// The separator follows the default locale's decimal mark, so the two pickers read
			// like one decimal number; a plain dot is the fallback.
			NumberFormat numberFormat = NumberFormat.getInstance();
			if (numberFormat instanceof DecimalFormat) {
				char decimal = ((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator();
				vIntervalSizeSeparatorTextView.setText(Character.toString(decimal));
			} else {
				vIntervalSizeSeparatorTextView.setText(".");
			}
			
			double sizeDouble = vvInterval.getSize();
			double sizeConverted = mWorkoutFormater.convertDistanceFrom(sizeDouble);
			// Rounding to hundredths first keeps pre and post consistent. For example, 1.237
			// becomes 1.24, giving pre 1 and post 24.
			sizeConverted = Math.round(sizeConverted * 100) / 100.0;

			int pre = (int) (sizeConverted);
			// Math.round rather than a cast avoids losing a hundredth to floating error, where
			// (1.24 - 1) * 100 can come out as 23.999….
			int post = (int) Math.round((sizeConverted - pre) * 100);
			repairNumberPickerBug(vIntervalSizePreNumberPicker, pre, 0, 99);
			repairNumberPickerBug(vIntrevalSizePostNumberPicker, post, 0, 99);
		}
		// Reading the values back from the pickers caches whatever each picker actually accepted,
		// including the fallback from repairNumberPickerBug.
		vPickerPreValue = vIntervalSizePreNumberPicker.getValue();
		vPickerPostValue = vIntrevalSizePostNumberPicker.getValue();
	}

	/**
	 * Raises the post picker's minimum while the pre picker is 0, and lowers it back to 0
	 * otherwise. This keeps the combined size at or above the time or distance floor, and it also
	 * bumps a current value that sits below the floor.
	 */
	private void limitNumberPickers(){
		if (vvInterval.getType() == TrainingInterval.Type.TIME) {
			if (vIntervalSizePreNumberPicker.getValue() == 0) {
				// time should be at least 30 sec.
				if (vIntrevalSizePostNumberPicker.getValue() < 30) {
					vIntrevalSizePostNumberPicker.setValue(30);
				}
				vIntrevalSizePostNumberPicker.setMinValue(30);
			}else{
				vIntrevalSizePostNumberPicker.setMinValue(0);
			}
		} else {
			// The distance floor is converted into the display unit and expressed in hundredths.
			// For example, a conversion result of 0.1 gives a post minimum of 10.
			double minConverted = mWorkoutFormater.convertDistanceFrom(INTERVAL_MINDISTANCE);			
			
			if (vIntervalSizePreNumberPicker.getValue() == 0) {
				// distance should be at least the minimum interval distance.
				if (vIntrevalSizePostNumberPicker.getValue() < (int)  (minConverted * 100)) {
					vIntrevalSizePostNumberPicker.setValue((int) (minConverted * 100));
				}
				vIntrevalSizePostNumberPicker.setMinValue((int) (minConverted * 100));
			}else{
				vIntrevalSizePostNumberPicker.setMinValue(0);
			}
		}
		// Re-caching after the limit makes limitSizePicker use the clamped values rather than the
		// raw callback value.
		vPickerPreValue = vIntervalSizePreNumberPicker.getValue();
		vPickerPostValue = vIntrevalSizePostNumberPicker.getValue();
	}

	@Override
	public void updateAbsolutSpeedTextView() {
		if (vvInterval.getIndication() == TrainingInterval.Indication.ABSOLUTE) {
			vIntervalSpeedTextView.setVisibility(View.VISIBLE);
			
			String bottom;
			String top;
			// In pace mode both range ends are formatted as pace from the same stored speeds; only
			// the display form changes.
			if (vvInterval.getIsPacetype()) {
				bottom =mWorkoutFormater.formatPacefromSpeed(vvInterval.getSpeedMin(), true);
				top =mWorkoutFormater.formatPacefromSpeed(vvInterval.getSpeedMax(), true);
			} else {
				bottom =mWorkoutFormater.formatSpeed((vvInterval.getSpeedMin()), true);
				top =mWorkoutFormater.formatSpeed((vvInterval.getSpeedMax()), true);
			}
			vIntervalSpeedTextView.setText(bottom+" - "+top);
		} else {
			// INVISIBLE keeps the text view's layout space, so the row does not shift when
			// switching between relative and absolute.
			vIntervalSpeedTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The speed and pace buttons only toggle how the dialog shows the range. The stored speeds
		// are re-rendered in the new form, then clamped as if the min pickers had been edited.
		case R.id.absoultspeed_speed_button: {
			vvInterval.setIsPacetype(false);
			setDialogUI();
			limitDialogNumberPickers(true);
			break;
		}
		case R.id.absoultspeed_pace_button: {
			vvInterval.setIsPacetype(true);
			setDialogUI();
			limitDialogNumberPickers(true);
			break;
		}
		case R.id.trainingeditor_left_imageView: {
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onMoveLeftClick(vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_right_imageView: {
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onMoveRightClick(vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_distance_button: {
			// Switching type resets the size to that type's floor (100 for distance, 30000 ms for
			// time) before rebuilding the pickers. The old size would mean something different
			// under the new type.
			vvInterval.setType(TrainingInterval.Type.DISTANCE);
			updateTypeButtons();
			vvInterval.setSize(100);
			initNumberPickers();
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onIntervalChanged(vvInterval,	vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_duration_button: {
			vvInterval.setType(TrainingInterval.Type.TIME);
			updateTypeButtons();
			vvInterval.setSize(30000);
			initNumberPickers();
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onIntervalChanged(vvInterval,	vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_intervaladdleft_imageView: {
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onAddIntervalLeft(vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_intervaldelete_imageView: {
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onDeleteInterval(vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_intervaladdright_imageView: {
			if (mOnIntervalActionListener != null) {
				mOnIntervalActionListener.onAddIntervalRight(vvPosition);
			}
			break;
		}
		case R.id.trainingeditor_intevalspeed_textView: {
			openAbsoluteSpeedInputDialog();
			break;
		}
		default: {
			break;
		}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// No interval is bound yet, so there is nothing to update or report.
		if (vvInterval == null) { return; }

		if (parent.getId() == R.id.trainingeditor_intevalspeed_spinner) {
			switch (position) {
			case 0:
				vvInterval.setSpeed(TrainingInterval.Speed.SLOW);
				vvInterval.setIndication(TrainingInterval.Indication.RELATIVE);
				break;
			case 1:
				vvInterval.setSpeed(TrainingInterval.Speed.STEADY);
				vvInterval.setIndication(TrainingInterval.Indication.RELATIVE);
				break;
			case 2:
				vvInterval.setSpeed(TrainingInterval.Speed.FAST);
				vvInterval.setIndication(TrainingInterval.Indication.RELATIVE);
				break;
			// Choosing absolute changes only the indication. The previously stored min and max
			// speeds are kept and displayed.
			case 3:
				vvInterval.setIndication(TrainingInterval.Indication.ABSOLUTE);
				break;
			default:
				break;
			}
			// Refreshing the text view here shows or hides the absolute range as soon as the
			// indication changes.
			updateAbsolutSpeedTextView();
		}

		if (mOnIntervalActionListener != null) {
			mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

		switch (picker.getId()) {
		case R.id.trainingditor_intervalsizepre_numberpicker: {
			// The cached value set here is overwritten from the picker inside limitNumberPickers;
			// limitSizePicker then uses the clamped result.
			vPickerPreValue = newVal;
			limitSizePicker();
			break;
		}
		case R.id.trainingeditor_intervalsizepost_numberpicker: {
			vPickerPostValue = newVal;
			limitSizePicker();
			break;
		}
		// Edits to the min group clamp with the min side leading, and edits to the max group clamp
		// with the max side leading.
		case R.id.absoultspeed_min_post_numberpicker:
		case R.id.absoultspeed_min_pre_numberpicker:{
			limitDialogNumberPickers(true);
			break;
		}
		case R.id.absoultspeed_max_post_numberpicker:
		case R.id.absoultspeed_max_pre_numberpicker:{
			limitDialogNumberPickers(false);
			break;
		}
		default:
			break;
		}

	}

	private void limitSizePicker(){
		// Limiting must come first so the size is built from values that respect the floor.
		limitNumberPickers();
		if (vvInterval.getType() == TrainingInterval.Type.TIME) {
			// For example, pre 2 and post 15 give 2 × 60000 + 15 × 1000 = 135000 ms.
			double minutes = vPickerPreValue * 60 * 1000;
			double seconds = vPickerPostValue * 1000;
			double size = minutes+seconds;
			vvInterval.setSize(size);
		} else {
			// For example, pre 1 and post 5 give 1.05 display units, which convertDistanceBack
			// turns into the stored unit.
			double size = vPickerPreValue + vPickerPostValue / 100.0;
			double converted = mWorkoutFormater.convertDistanceBack(size);
			vvInterval.setSize(converted);

		}
		if (mOnIntervalActionListener != null) {
			mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
		}
	}

	/**
	 * Reads both picker groups as speeds. The group named by minValue is clamped into its allowed
	 * band, and the other end is pushed to keep the MINDELTASPEED gap. The result is stored on the
	 * interval, and the pickers are redrawn from it.
	 */
	private void limitDialogNumberPickers(boolean minValue){
		double minSpeed = getSpeedPickerGroupValue(mWorkoutFormater,mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker, vvInterval.getIsPacetype());
		double maxSpeed = getSpeedPickerGroupValue(mWorkoutFormater,mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, vvInterval.getIsPacetype());
		
		// Min-led example: a min of 26.9 exceeds 26.392 and is cut to 26.392. A max below 27.5 is
		// then raised to 27.5.
		if (minValue) {
			if (minSpeed < MINSPEED) {
				minSpeed = MINSPEED;
			}else if(minSpeed > MAXSPEED - MINDELTASPEED){
				minSpeed = MAXSPEED - MINDELTASPEED;
			}
			if (minSpeed+MINDELTASPEED > maxSpeed) {
				maxSpeed = minSpeed+MINDELTASPEED;
			}
		}else{
			if (maxSpeed > MAXSPEED) {
				maxSpeed = MAXSPEED;
			}else if (maxSpeed < MINSPEED + MINDELTASPEED) {
				maxSpeed = MINSPEED + MINDELTASPEED;
			}
			if (minSpeed+MINDELTASPEED > maxSpeed) {
				minSpeed = maxSpeed-MINDELTASPEED;
			}
		}
		
		// The interval's range is updated on every dialog edit, not only when OK is pressed.
		vvInterval.setSpeedMin(minSpeed);
		vvInterval.setSpeedMax(maxSpeed);
		setDialogUI();
	}
	
	/**
	 * Both branches redraw both picker groups from the stored speeds; only the button selection
	 * differs by mode.
	 */
	private void setDialogUI(){
		if (vvInterval.getIsPacetype()) {
			mDialog_Pace_Button.setSelected(true);
			mDialog_Speed_Button.setSelected(false);
			setSpeedPickerGroup(mWorkoutFormater,mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker,mDialog_MinSeparator_TextView, vvInterval.getIsPacetype(),vvInterval.getSpeedMin());
			setSpeedPickerGroup(mWorkoutFormater,mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, mDialog_MaxSeparator_TextView, vvInterval.getIsPacetype(),vvInterval.getSpeedMax());
		}else{
			mDialog_Pace_Button.setSelected(false);
			mDialog_Speed_Button.setSelected(true);
			setSpeedPickerGroup(mWorkoutFormater,mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker,mDialog_MinSeparator_TextView, vvInterval.getIsPacetype(),vvInterval.getSpeedMin());
			setSpeedPickerGroup(mWorkoutFormater,mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, mDialog_MaxSeparator_TextView, vvInterval.getIsPacetype(),vvInterval.getSpeedMax());
		}
		
	}
	
	private void openAbsoluteSpeedInputDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.Speed));
		builder.setIcon(R.drawable.ic_sel_speed_bl);

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Passing no parent is intended here, because the dialog supplies the container for the
		// view.
		@SuppressLint("InflateParams")
		final View clusterdialog = inflater.inflate(R.layout.dialog_absolute_interval_speedinput, null);

		mDialog_Speed_Button = (Button) clusterdialog.findViewById(R.id.absoultspeed_speed_button);
		mDialog_Speed_Button.setOnClickListener(this);
		mDialog_Pace_Button = (Button) clusterdialog.findViewById(R.id.absoultspeed_pace_button);
		mDialog_Pace_Button.setOnClickListener(this);
		mDialog_MinPre_NumberPicker =(NumberPicker)clusterdialog.findViewById(R.id.absoultspeed_min_pre_numberpicker);
		mDialog_MinPre_NumberPicker.setOnValueChangedListener(this);
		mDialog_MinPost_NumberPicker = (NumberPicker) clusterdialog.findViewById(R.id.absoultspeed_min_post_numberpicker);
		mDialog_MinPost_NumberPicker.setOnValueChangedListener(this);
		mDialog_MinSeparator_TextView = (TextView)clusterdialog.findViewById(R.id.absoultspeed_min_intervalsizesep_textview);
		mDialog_MaxPre_NumberPicker = (NumberPicker) clusterdialog.findViewById(R.id.absoultspeed_max_pre_numberpicker);
		mDialog_MaxPre_NumberPicker.setOnValueChangedListener(this);
		mDialog_MaxPost_NumberPicker = (NumberPicker) clusterdialog.findViewById(R.id.absoultspeed_max_post_numberpicker);
		mDialog_MaxPost_NumberPicker.setOnValueChangedListener(this);
		mDialog_MaxSeparator_TextView = (TextView)clusterdialog.findViewById(R.id.absoultspeed_max_intervalsizesep_textview);

		mDialog_Speed_Button.setText(mWorkoutFormater.getUnitSpeed());
		mDialog_Pace_Button.setText(mWorkoutFormater.getUnitPace());
		setDialogUI();
		// Clamping once at open time makes the first view of the dialog already show a valid,
		// wide-enough range.
		limitDialogNumberPickers(true);
		builder.setView(clusterdialog);
		builder.setPositiveButton(mContext.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK re-reads both groups from the pickers, stores them, marks the interval
				// absolute and reports the change. Cancel does nothing further.
				double speedMin = getSpeedPickerGroupValue(mWorkoutFormater,mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker,vvInterval.getIsPacetype());
				double speedMax = getSpeedPickerGroupValue(mWorkoutFormater,mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, vvInterval.getIsPacetype());
				vvInterval.setSpeedMin(speedMin);
				vvInterval.setSpeedMax(speedMax);
				vvInterval.setIndication(TrainingInterval.Indication.ABSOLUTE);
				updateAbsolutSpeedTextView();

				if (mOnIntervalActionListener != null) {
					mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
				}

			}
		});
		builder.setNegativeButton(mContext.getResources().getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Sets max before min and value. If any step throws, the stack trace is printed and the picker
	 * falls back to the range 1–99 with value 1.
	 */
	public void repairNumberPickerBug(NumberPicker numberpicker, int value, int minValue, int maxvalue) {
		try {
			numberpicker.setMaxValue(maxvalue);
			numberpicker.setMinValue(minValue);
			numberpicker.setValue(value);
		} catch (Exception e) {
			e.printStackTrace();
			numberpicker.setMaxValue(99);
			numberpicker.setMinValue(1);
			numberpicker.setValue(1);
		}
	}

	private static void setSpeedPickerGroup(WorkoutFormater workoutFormater,NumberPicker pre, NumberPicker post, TextView separator, boolean isPaceType, double value) {
		if (isPaceType) {
			// The pace array's first element, multiplied by 60, is folded into the second, so the
			// pre picker shows one count. getSpeedPickerGroupValue reverses this by building {0,
			// pre, post}.
			int[] pace = workoutFormater.convertPaceFromSpeed(value);
			pre.setMaxValue(99);
			pre.setMinValue(0);
			pre.setValue(pace[0] * 60 + pace[1]);
			post.setMaxValue(59);
			post.setMinValue(0);
			post.setValue(pace[2]);
			separator.setText(":");
		} else {
			value =workoutFormater.convertSpeedFrom(value);
			// Rounding once to hundredths keeps post within 0–99. For example, 12.345 becomes
			// 1235, giving pre 12 and post 35.
			long hundredths = Math.round(value * 100);
			pre.setMinValue(0);
			pre.setMaxValue(99);
			pre.setValue((int) (hundredths / 100));
			post.setMinValue(0);
			post.setMaxValue(99);
			post.setValue((int) (hundredths % 100));

			
			NumberFormat numberFormat = NumberFormat.getInstance();
			if (numberFormat instanceof DecimalFormat) {
				char decimal = ((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator();
				separator.setText(Character.toString(decimal));
			} else {
				separator.setText(".");
			}
		}
	}

	private static double getSpeedPickerGroupValue(WorkoutFormater workoutFormater,NumberPicker numberpickerPre, NumberPicker numberpickerPost, boolean isPace) {
		if (isPace) {
			// The first slot is always 0 because the pre picker already holds the folded count.
			int[] pace = { 0, numberpickerPre.getValue(), numberpickerPost.getValue() };
			return workoutFormater.converPaceBackToSpeed(pace);
		} else {
			// The pickers are read as whole plus hundredths in display units, then converted back
			// to the stored speed unit.
			double speed = workoutFormater.convertSpeedBack(numberpickerPre.getValue() + numberpickerPost.getValue() / 100.0);
			return speed;
		}
	}

}
