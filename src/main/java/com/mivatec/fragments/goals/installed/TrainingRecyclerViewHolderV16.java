/*
 * Binds one training interval to a row of editor controls and writes each user edit back into that
 * interval. The duration/distance buttons, two size pickers and a relative-speed spinner change
 * the interval in place. After each such edit the holder calls onIntervalChanged with the interval
 * and its position; move, add and delete taps only pass the position on. Selecting the absolute
 * spinner entry shows a speed text, and tapping that text opens a dialog whose four framework
 * pickers hold a minimum and a maximum speed or pace, clamped to fixed bounds as they move. The
 * update and init methods redraw the row from vvInterval, which must be bound first.
 */
package com.mivatec.fragments.goals.installed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.goals.TrainingInterval;
import com.mivatec.goals.TrainingInterval.Indication;
import com.mivatec.goals.TrainingInterval.Speed;
import com.mivatec.utils.HighLightArrayAdpater;
import com.mivatec.utils.SpinnerItem;
import com.mivatec.utils.WorkoutFormater;
import com.mivatec.widget.NumberPicker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * An Implementation of {@link TrainingRecyclerViewHolderFactory}.<br>
 *
 */
public class TrainingRecyclerViewHolderV16 extends TrainingRecyclerViewHolderFactory implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        com.mivatec.widget.NumberPicker.OnValueChangeListener , android.widget.NumberPicker.OnValueChangeListener {

    private static final String TAG = "com.mivatec.fragments.goals.installed.TrainingRecyclerViewHolderV16";
    private static final boolean DEBUG = false;

    // Controll Elements
    private Button vTypeDurationButton;
    private Button vTypeDistanceButton;
    /**
     * Whole part of the interval size: minutes for a time interval, the integer distance for a
     * distance interval, 0 to 99 in both cases.
     */
    private com.mivatec.widget.NumberPicker vIntervalSizePreNumberPicker;
    /**
     * Fraction part of the size: seconds (0 to 59) for time, hundredths of the formatter's
     * distance unit (0 to 99) for distance. Its minimum is raised while the whole part is 0.
     */
    private com.mivatec.widget.NumberPicker vIntrevalSizePostNumberPicker;
    /**
     * Shows ':' for time and the locale decimal separator for distance; set in initNumberPickers.
     */
    private TextView vIntervalSizeSeparatorTextView;

    private Spinner vIntervalSpeedSpinner;
    private TextView vIntervalSpeedTextView;
    /**
     * Receives the same selection index as the spinner in updateSpeedSpinner, so the two stay in
     * step.
     */
    private HighLightArrayAdpater vIntervalSpeedHighLightArrayAdpater;

    private ImageView vButtonIntervalAddLeftImageView;
    private ImageView vButtonIntervalDeleteImageView;
    private ImageView vButtonIntervalAddRightImageView;

    /**
     * Helper value to save value before check for min/max levels is done.
     */
    private double vPickerPreValue;
    /**
     * Together with vPickerPreValue this is the input limitSizePicker uses to compute the size.
     * Both are re-read from the pickers at the end of initNumberPickers and limitNumberPickers, so
     * after a limit check they match what the pickers show.
     */
    private double vPickerPostValue;

    /**
     * Smallest time interval in milliseconds (the size is stored in ms, as the divisions by
     * 1000*60 in initNumberPickers show). That is 30 s, which is why the seconds picker starts at
     * 30 when minutes are 0. It is also the size a switch to TIME resets to.
     */
    private final double INTERVAL_MINDURATION = 30*1000;
    /**
     * Smallest distance in the interval's stored unit, passed through convertDistanceFrom before
     * it limits the pickers; also the size a switch to DISTANCE resets to.
     */
    private final double INTERVAL_MINDISTANCE = 100.0;

    // Pace Dialog
    private static final double MINSPEED = 0.554;
    /**
     * Upper bound for the dialog's maximum; it is compared with values from
     * getSpeedPickerGroupValue, so it is in their unit. MINSPEED, just above, is the lower bound
     * for the minimum.
     */
    private static final double MAXSPEED = 27.5;
    /**
     * Smallest gap kept between minimum and maximum. The minimum may rise at most to MAXSPEED -
     * MINDELTASPEED = 26.392 and the maximum fall at most to MINSPEED + MINDELTASPEED = 1.662, so
     * the bounds and the gap can always be met together.
     */
    private static final double MINDELTASPEED = 1.108;

    /**
     * The dialog views from here down are looked up only in openAbsoluteSpeedInputDialog and stay
     * null until it runs. The methods that use them are reached only from that method or from
     * listeners registered on these same views.
     */
    private Button mDialog_Speed_Button;
    private Button mDialog_Pace_Button;

    /**
     * In each min/max pair, the first picker holds whole pace minutes or the integer speed, the
     * second holds seconds or hundredths.
     */
    private android.widget.NumberPicker mDialog_MinPre_NumberPicker;
    private android.widget.NumberPicker mDialog_MinPost_NumberPicker;
    private android.widget.NumberPicker mDialog_MaxPre_NumberPicker;
    private android.widget.NumberPicker mDialog_MaxPost_NumberPicker;

    private TextView mDialog_MinSeparator_TextView;
    private TextView mDialog_MaxSeparator_TextView;

    /**
     * Constructor.<br>
     * @param context {@link Context}
     * @param listener the {@link TrainingeditorIntervalAdapter.OnIntervalActionListener} to communicate with adapter
     * @param wf the {@link WorkoutFormater} to format workout values
     * @param parentView Recycler view
     */
    public TrainingRecyclerViewHolderV16(Context context, TrainingeditorIntervalAdapter.OnIntervalActionListener listener, WorkoutFormater wf, ViewGroup parentView){
        // mContext and mWorkoutFormater are read below only after this call has returned.
        super(context, listener, wf, parentView);

        // The item order fixes the spinner positions that updateSpeedSpinner sets and
        // onItemSelected maps back: 0 slow, 1 steady, 2 fast, 3 absolute.
        SpinnerItem[] speedSpinnerItemArray = {
                new SpinnerItem(mContext.getString(R.string.Slow), 0), // 0
                new SpinnerItem(mContext.getString(R.string.Medium), 1), // 1
                new SpinnerItem(mContext.getString(R.string.Fast), 2), // 2
                new SpinnerItem(mContext.getString(R.string.Absolute), 3)}; // 3

        vIntervalSpeedHighLightArrayAdpater = new HighLightArrayAdpater(mContext.getApplicationContext(), R.layout.chart_spinner_item, speedSpinnerItemArray, true);

        // Initialize the UI elements
        vTypeDurationButton = (Button) parentView.findViewById(R.id.trainingeditor_duration_button);
        vTypeDistanceButton = (Button) parentView.findViewById(R.id.trainingeditor_distance_button);
        // The distance button shows the formatter's distance unit instead of a fixed label.
        vTypeDistanceButton.setText(mWorkoutFormater.getUnitDistance());
        // vvImageViewLeft and vvImageViewRight are inherited fields; in onClick, taps on them
        // become move-left and move-right requests.
        vvImageViewLeft = (ImageView) parentView.findViewById(R.id.trainingeditor_left_imageView);
        vvImageViewRight = (ImageView) parentView.findViewById(R.id.trainingeditor_right_imageView);

        vIntervalSizePreNumberPicker = (com.mivatec.widget.NumberPicker) parentView.findViewById(R.id.trainingditor_intervalsizepre_numberpicker);
        vIntervalSizeSeparatorTextView = (TextView) parentView.findViewById(R.id.trainingeditor_intervalsizesep_textview);
        vIntrevalSizePostNumberPicker = (com.mivatec.widget.NumberPicker) parentView.findViewById(R.id.trainingeditor_intervalsizepost_numberpicker);

        vIntervalSpeedSpinner = (Spinner) parentView.findViewById(R.id.trainingeditor_intevalspeed_spinner);
        vIntervalSpeedSpinner.setAdapter(vIntervalSpeedHighLightArrayAdpater);
        // With this listener, selections made from code in updateSpeedSpinner can also reach
        // onItemSelected, not only user choices.
        vIntervalSpeedSpinner.setOnItemSelectedListener(TrainingRecyclerViewHolderV16.this);

        vIntervalSpeedTextView = (TextView) parentView.findViewById(R.id.trainingeditor_intevalspeed_textView);
        vIntervalSpeedTextView.setOnClickListener(this);

        vButtonIntervalAddLeftImageView = (ImageView) parentView.findViewById(R.id.trainingeditor_intervaladdleft_imageView);
        vButtonIntervalDeleteImageView = (ImageView) parentView.findViewById(R.id.trainingeditor_intervaldelete_imageView);
        vButtonIntervalAddRightImageView = (ImageView) parentView.findViewById(R.id.trainingeditor_intervaladdright_imageView);

        // attach listener
        vvImageViewRight.setOnClickListener(this);
        vvImageViewLeft.setOnClickListener(this);

        // Both size pickers report to the custom-picker overload of onValueChange; the dialog
        // pickers use the framework overload.
        vIntervalSizePreNumberPicker.setOnValueChangedListener(this);
        vIntrevalSizePostNumberPicker.setOnValueChangedListener(this);

        vTypeDurationButton.setOnClickListener(this);
        vTypeDistanceButton.setOnClickListener(this);

        vButtonIntervalAddLeftImageView.setOnClickListener(this);
        vButtonIntervalDeleteImageView.setOnClickListener(this);
        vButtonIntervalAddRightImageView.setOnClickListener(this);
    }

    /**
     * Update the Button of Duration or Distance Type
     */
    @Override
    public void updateTypeButtons(){
        // Any type other than DISTANCE, including TIME, selects the duration button.
        if(vvInterval.getType() == TrainingInterval.Type.DISTANCE){
            vTypeDurationButton.setSelected(false);
            vTypeDistanceButton.setSelected(true);
        }else{
            vTypeDurationButton.setSelected(true);
            vTypeDistanceButton.setSelected(false);
        }
    }

    /**
     * update speed spinner to display right indication
     */
    @Override
    public void updateSpeedSpinner(){

        // Relative intervals map their speed onto positions 0 to 2; a relative speed outside these
        // three cases leaves the selection as it was. Every absolute interval shows position 3.
        if(vvInterval.getIndication() == Indication.RELATIVE){

            switch (vvInterval.getSpeed()){
                case FAST: {
                    vIntervalSpeedHighLightArrayAdpater.setSelection(2);
                    vIntervalSpeedSpinner.setSelection(2);
                    break;
                }
                case STEADY: {
                    vIntervalSpeedHighLightArrayAdpater.setSelection(1);
                    vIntervalSpeedSpinner.setSelection(1);
                    break;
                }
                case SLOW: {
                    vIntervalSpeedHighLightArrayAdpater.setSelection(0);
                    vIntervalSpeedSpinner.setSelection(0);
                    break;
                }
                default:
            }
        }else{
            vIntervalSpeedHighLightArrayAdpater.setSelection(3);
            vIntervalSpeedSpinner.setSelection(3);
        }
    }

    /**
     * init the NumberPicker with the correct values considering the type of the inverval
     */
    @Override
    public void initNumberPickers(){
        // Time sizes are shown as minutes:seconds; every other type is treated as a distance.
        if(vvInterval.getType() == TrainingInterval.Type.TIME){

            vIntervalSizeSeparatorTextView.setText(":");
            int minutes;
            int seconds;
            double intervalSize = vvInterval.getSize();
            // Example: 95000 ms gives minutes = 95000 / 60000 = 1 and seconds = (95000 - 60000) /
            // 1000 = 35.
            minutes = (int)(intervalSize / (1000*60));
            seconds = (int)((intervalSize - minutes * (1000*60.0)) / 1000);

            repairNumberPickerBug(vIntervalSizePreNumberPicker, minutes, 0, 99);

            // limit seconds to not be less that 30s if it is top of minute
            if(minutes > 0){
                // From one minute up, any second count is allowed. At zero minutes the seconds
                // picker starts at 30, so the total cannot be set below INTERVAL_MINDURATION.
                repairNumberPickerBug(vIntrevalSizePostNumberPicker, seconds, 0, 59);
            }else{
                repairNumberPickerBug(vIntrevalSizePostNumberPicker, seconds, 30, 59);
            }

        }else{
            // The separator follows the default locale: a DecimalFormat instance supplies its
            // decimal separator, and any other NumberFormat falls back to '.'.
            NumberFormat numberFormat = NumberFormat.getInstance();
            if(numberFormat instanceof DecimalFormat){
                DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
                DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
                char seperator = decimalFormatSymbols.getDecimalSeparator();
                vIntervalSizeSeparatorTextView.setText(Character.toString(seperator));
            }else{
                vIntervalSizeSeparatorTextView.setText(".");
            }

            int pre;
            int post;
            double intervalSize = vvInterval.getSize();

            // round distance post 0.01 for display
            intervalSize = Math.round(mWorkoutFormater.convertDistanceFrom(intervalSize) * 100.0) / 100.0;
            // The size has already been converted to the display unit and rounded to two decimals.
            // Example: 2.456 becomes 2.46, so pre = 2. (2.46 - 2) * 100 may come out just below 46
            // in floating point, so Math.round rather than a plain cast is needed to get post =
            // 46.
            pre = (int)(intervalSize);
            post = (int)Math.round((intervalSize - pre) * 100);

            repairNumberPickerBug(vIntervalSizePreNumberPicker, pre, 0, 99);
            repairNumberPickerBug(vIntrevalSizePostNumberPicker, post, 0, 99);
        }

        // Init values to limit pickers
        vPickerPreValue = vIntervalSizePreNumberPicker.getValue();
        // Seeds both stored values, so a later change to one picker is combined with the value
        // currently shown in the other.
        vPickerPostValue = vIntrevalSizePostNumberPicker.getValue();
    }

    /**
     * This function limit the number pickers with respect to set limits
     */
    private void limitNumberPickers(){

        // Re-applies the lower size limit after either picker moves; the fraction picker's minimum
        // depends on whether the whole part is 0.
        if(vvInterval.getType() == TrainingInterval.Type.TIME){

            // limit the minimum to at least limit INTERVAL_MIN_DURATION
            if(vIntervalSizePreNumberPicker.getValue() == 0){
                // When minutes reach 0, a seconds value under 30 is raised to 30 before the
                // minimum is set, so the size never drops below 30 s. From one minute up, the full
                // 0..59 range returns.
                if(vIntrevalSizePostNumberPicker.getValue() < 30){
                    vIntrevalSizePostNumberPicker.setValue(30);
                }
                vIntrevalSizePostNumberPicker.setMinValue(30);
            }else{
                vIntrevalSizePostNumberPicker.setMinValue(0);
            }

        }else{

            // Minimum distance in display units. Times 100 and truncated, it becomes the smallest
            // hundredths value allowed while the whole part is 0. Example: if the conversion
            // returns 0.125, the post picker is held at 12 or more.
            double distanceLimit = mWorkoutFormater.convertDistanceFrom(INTERVAL_MINDISTANCE);

            // limit the minimum to at least INTERVAL_MINDISTANCE
            if(vIntervalSizePreNumberPicker.getValue() == 0){
                if(vIntrevalSizePostNumberPicker.getValue() < (int)(distanceLimit * 100)){
                    vIntrevalSizePostNumberPicker.setValue((int)(distanceLimit * 100));
                }
                vIntrevalSizePostNumberPicker.setMinValue((int)(distanceLimit * 100));
            }else{
                vIntrevalSizePostNumberPicker.setMinValue(0);
            }
        }
        // Reading back after the limits may have moved the post value keeps the stored values
        // equal to the pickers. This overwrites the newVal that onValueChange stored.
        vPickerPreValue = vIntervalSizePreNumberPicker.getValue();
        vPickerPostValue = vIntrevalSizePostNumberPicker.getValue();
    }

    /**
     * Displays the maximum and minimum speed or pace in a textview when the user set up absolute speed.
     */
    @Override
    public void updateAbsolutSpeedTextView(){
        // Only absolute intervals show the text; INVISIBLE rather than GONE keeps its space in the
        // layout.
        if(vvInterval.getIndication() == Indication.ABSOLUTE){
            vIntervalSpeedTextView.setVisibility(View.VISIBLE);
            String min;
            String max;
            // The stored limits are speeds either way; pace-type intervals only format them as
            // pace.
            if(vvInterval.getIsPacetype()){
                min = mWorkoutFormater.formatPacefromSpeed(vvInterval.getSpeedMin(), true);
                max = mWorkoutFormater.formatPacefromSpeed(vvInterval.getSpeedMax(), true);
            }else{
                min = mWorkoutFormater.formatSpeed(vvInterval.getSpeedMin(), true);
                max = mWorkoutFormater.formatSpeed(vvInterval.getSpeedMax(), true);
            }
            vIntervalSpeedTextView.setText(min + " - " + max);
        }else{
            vIntervalSpeedTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches taps by view id, both for the row and for the two unit buttons of the speed
     * dialog, which register this holder as well. Every listener call here is guarded by a null
     * check on the listener.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.trainingeditor_duration_button:{
                vvInterval.setType(TrainingInterval.Type.TIME);
                updateTypeButtons();
                // Switching type resets the size to that type's minimum, so a time in ms is never
                // shown as a distance or the reverse. initNumberPickers then redraws the pickers
                // and the separator for the new type.
                vvInterval.setSize(INTERVAL_MINDURATION);
                initNumberPickers();
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
                }
                break;
            }
            case R.id.trainingeditor_distance_button:{
                vvInterval.setType(TrainingInterval.Type.DISTANCE);
                updateTypeButtons();
                vvInterval.setSize(INTERVAL_MINDISTANCE);
                initNumberPickers();
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
                }

                break;
            }
            case R.id.trainingeditor_left_imageView:{
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onMoveLeftClick(vvPosition);
                }
                break;
            }
            case R.id.trainingeditor_right_imageView:{
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onMoveRightClick(vvPosition);
                }
                break;
            }

            // The speed text is visible only for absolute intervals, so the dialog opens only from
            // that state.
            case R.id.trainingeditor_intevalspeed_textView:{
                openAbsoluteSpeedInputDialog();
                break;
            }
            case R.id.trainingeditor_intervaladdleft_imageView:{
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onAddIntervalLeft(vvPosition);
                }
                break;
            }
            case R.id.trainingeditor_intervaldelete_imageView:{
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onDeleteInterval(vvPosition);
                }
                break;
            }
            case R.id.trainingeditor_intervaladdright_imageView:{
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onAddIntervalRight(vvPosition);
                }
                break;
            }

            // Switching between pace and speed in the dialog redraws the stored limits in the new
            // format. It then reads them back and clamps them, so the rounding from the format
            // change is written to the interval at once.
            case R.id.absoultspeed_pace_button:{
                vvInterval.setIsPacetype(true);
                setDialogUI();
                limitDialogNumberPickers(true);
                break;
            }

            case R.id.absoultspeed_speed_button:{
                vvInterval.setIsPacetype(false);
                setDialogUI();
                limitDialogNumberPickers(true);
                break;
            }

            default:break;
        }
    }

    /**
     * Maps the spinner position onto the interval, using the order fixed in the constructor.
     * Choosing absolute keeps the stored speed limits and changes only the indication; the limits
     * themselves are edited in the dialog.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner can report a selection before an interval is bound; nothing is written or
        // notified in that case.
        if(vvInterval == null){
            return;
        }

        if(parent.getId() == R.id.trainingeditor_intevalspeed_spinner){
            switch (position) {
                case 0: {// SLOW
                    vvInterval.setSpeed(Speed.SLOW);
                    vvInterval.setIndication(Indication.RELATIVE);
                    break;
                }
                case 1: {// STEADY
                    vvInterval.setSpeed(Speed.STEADY);
                    vvInterval.setIndication(Indication.RELATIVE);
                    break;
                }
                case 2: {// FAST
                    vvInterval.setSpeed(Speed.FAST);
                    vvInterval.setIndication(Indication.RELATIVE);
                    break;
                }
                case 3: {// ABSOLUTE
                    vvInterval.setIndication(Indication.ABSOLUTE);
                    break;
                }
            }
            updateAbsolutSpeedTextView();
        }

        // The listener is notified for any parent, even one that is not the speed spinner.
        if(mOnIntervalActionListener != null){
            mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * For size-picker changes, the new value is stored for its half, then limitSizePicker clamps,
     * recomputes the size and notifies the listener. Ids other than the two size pickers are
     * ignored.
     */
    @Override
    public void onValueChange(com.mivatec.widget.NumberPicker picker, int oldVal,
            int newVal) {

        switch (picker.getId()) {
            case R.id.trainingditor_intervalsizepre_numberpicker:{
                vPickerPreValue = newVal;
                limitSizePicker();
                break;
            }
            case R.id.trainingeditor_intervalsizepost_numberpicker:{
                vPickerPostValue = newVal;
                limitSizePicker();
                break;
            }
        }
    }

    /**
     * A move in either min picker clamps with the minimum as the side that was edited; a move in
     * either max picker clamps with the maximum as that side.
     */
    @Override
    public void onValueChange(android.widget.NumberPicker numberPicker, int oldVal,
                              int newVal) {
        switch (numberPicker.getId()) {
            case R.id.absoultspeed_min_pre_numberpicker:
            case R.id.absoultspeed_min_post_numberpicker:{
                limitDialogNumberPickers(true);
                break;
            }
            case R.id.absoultspeed_max_pre_numberpicker:
            case R.id.absoultspeed_max_post_numberpicker: {
                limitDialogNumberPickers(false);
                break;
            }
        }
    }

    /**
     * After value of number picker changed limits are checked and same size value is written to data object.
     */
    private void limitSizePicker(){

        // Must run first: it may raise the post picker and re-reads both stored values, so the
        // size below is built from the limited values.
        limitNumberPickers();

        if(vvInterval.getType() == TrainingInterval.Type.TIME){
            // Example: 1 min and 35 s give 1 * 60000 + 35 * 1000 = 95000 ms.
            double intervalSize = (vPickerPreValue * 60 * 1000) + (vPickerPostValue * 1000);
            vvInterval.setSize(intervalSize);
        }else{
            // Example: pre 2 and post 46 give 2.46 display units, which convertDistanceBack turns
            // back into the stored unit.
            double distance = (vPickerPreValue + vPickerPostValue / 100.0);
            vvInterval.setSize(mWorkoutFormater.convertDistanceBack(distance));
        }

        // notify listener about changed
        if(mOnIntervalActionListener != null){
            mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
        }
    }

    /**
     * After value of number picker changed limits are checked and same size value is written to data object.
     * @param min true for minimum, false for maximum
     */
    private void limitDialogNumberPickers(boolean min){
        // Both limits are read from the pickers in the current format, so values entered as pace
        // become speeds before clamping.
        double minSpeed = getSpeedPickerGroupValue(mWorkoutFormater, mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker, vvInterval.getIsPacetype());
        double maxSpeed = getSpeedPickerGroupValue(mWorkoutFormater, mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, vvInterval.getIsPacetype());

        // When the minimum was edited, it is clamped into [MINSPEED, 26.392] and the maximum is
        // pushed up if the gap is too small. Example: min 5.0 and max 5.5 give 5.0 + 1.108 = 6.108
        // > 5.5, so max becomes 6.108.
        if(min){
            if(minSpeed < MINSPEED){
                minSpeed = MINSPEED;
            }else if(minSpeed > (MAXSPEED - MINDELTASPEED)){
                minSpeed = (MAXSPEED - MINDELTASPEED);
            }
            if((minSpeed + MINDELTASPEED) > maxSpeed){
                maxSpeed = minSpeed + MINDELTASPEED;
            }
        }else{
            // When the maximum was edited, it is clamped into [1.662, MAXSPEED] and the minimum is
            // pushed down. Example: max 1.0 rises to 1.662; a minimum of 1.5 then fails 1.5 +
            // 1.108 <= 1.662, so it becomes 0.554.
            if(maxSpeed > MAXSPEED){
                maxSpeed = MAXSPEED;
            }else if(maxSpeed < (MINSPEED + MINDELTASPEED)){
                maxSpeed = (MINSPEED + MINDELTASPEED);
            }
            if((minSpeed + MINDELTASPEED) > maxSpeed){
                minSpeed = maxSpeed - MINDELTASPEED;
            }
        }

        // The clamped limits are written to the interval while the dialog is still open; the
        // negative button does not change them back.
        vvInterval.setSpeedMin(minSpeed);
        vvInterval.setSpeedMax(maxSpeed);

        // The redraw shows any adjustment. Setting framework NumberPicker values from code does
        // not call onValueChange, so this does not recurse.
        setDialogUI();
    }

    /**
     * Set Data from {@link TrainingInterval} to Dialogue UI.
     */
    private void setDialogUI(){
        // Only the button states differ by format; setSpeedPickerGroup picks the minutes:seconds
        // or integer:hundredths split from the same flag.
        if(vvInterval.getIsPacetype()){
            mDialog_Pace_Button.setSelected(true);
            mDialog_Speed_Button.setSelected(false);
            setSpeedPickerGroup(mWorkoutFormater, mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker, mDialog_MinSeparator_TextView, vvInterval.getIsPacetype(), vvInterval.getSpeedMin());
            setSpeedPickerGroup(mWorkoutFormater, mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, mDialog_MaxSeparator_TextView, vvInterval.getIsPacetype(), vvInterval.getSpeedMax());
        }else{
            mDialog_Pace_Button.setSelected(false);
            mDialog_Speed_Button.setSelected(true);
            setSpeedPickerGroup(mWorkoutFormater, mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker, mDialog_MinSeparator_TextView, vvInterval.getIsPacetype(), vvInterval.getSpeedMin());
            setSpeedPickerGroup(mWorkoutFormater, mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, mDialog_MaxSeparator_TextView, vvInterval.getIsPacetype(), vvInterval.getSpeedMax());
        }
    }

    /**
     * 	Open custom Dialog to insert a minimum and a maximum value for the speed or the pace.<br>
     * 	Sets a flag that this is an absolute speed value to the interval object.<br>
     */
    private void openAbsoluteSpeedInputDialog(){
        // Each call inflates a new dialog view and rebinds the dialog fields to it, so those
        // fields refer to the most recently opened dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.Speed));
        builder.setIcon(R.drawable.ic_sel_speed_bl);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.dialog_absolute_interval_speedinput, null);

        mDialog_Speed_Button = (Button) dialogView.findViewById(R.id.absoultspeed_speed_button);
        mDialog_Speed_Button.setOnClickListener(this);

        mDialog_Pace_Button = (Button) dialogView.findViewById(R.id.absoultspeed_pace_button);
        mDialog_Pace_Button.setOnClickListener(this);

        mDialog_MinPre_NumberPicker = (android.widget.NumberPicker) dialogView.findViewById(R.id.absoultspeed_min_pre_numberpicker);
        mDialog_MinPre_NumberPicker.setOnValueChangedListener(this);

        mDialog_MinPost_NumberPicker = (android.widget.NumberPicker) dialogView.findViewById(R.id.absoultspeed_min_post_numberpicker);
        mDialog_MinPost_NumberPicker.setOnValueChangedListener(this);

        mDialog_MinSeparator_TextView = (TextView) dialogView.findViewById(R.id.absoultspeed_min_intervalsizesep_textview);

        mDialog_MaxPre_NumberPicker = (android.widget.NumberPicker) dialogView.findViewById(R.id.absoultspeed_max_pre_numberpicker);
        mDialog_MaxPre_NumberPicker.setOnValueChangedListener(this);

        mDialog_MaxPost_NumberPicker = (android.widget.NumberPicker) dialogView.findViewById(R.id.absoultspeed_max_post_numberpicker);
        mDialog_MaxPost_NumberPicker.setOnValueChangedListener(this);

        mDialog_MaxSeparator_TextView = (TextView) dialogView.findViewById(R.id.absoultspeed_max_intervalsizesep_textview);

        // UI will be set in setDialogUI

        mDialog_Speed_Button.setText(mWorkoutFormater.getUnitSpeed());
        mDialog_Pace_Button.setText(mWorkoutFormater.getUnitPace());
        // The pickers are filled from the stored limits and clamped once before the dialog shows,
        // so limits outside the bounds are corrected and written to the interval right away.
        setDialogUI();
        limitDialogNumberPickers(true);

        // Attach to dialog
        builder.setView(dialogView);

        // Add action buttons
        builder.setPositiveButton(mContext.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The pickers are read again here. Since every clamp ends with setDialogUI, they
                // hold the clamped limits rounded to the pickers' resolution.
                double minSpeed = getSpeedPickerGroupValue(mWorkoutFormater, mDialog_MinPre_NumberPicker, mDialog_MinPost_NumberPicker, vvInterval.getIsPacetype());
                double maxSpeed = getSpeedPickerGroupValue(mWorkoutFormater, mDialog_MaxPre_NumberPicker, mDialog_MaxPost_NumberPicker, vvInterval.getIsPacetype());

                vvInterval.setSpeedMin(minSpeed);
                vvInterval.setSpeedMax(maxSpeed);
                // Only the positive button marks the interval absolute, refreshes the row text and
                // notifies the listener.
                vvInterval.setIndication(Indication.ABSOLUTE);
                updateAbsolutSpeedTextView();
                if(mOnIntervalActionListener != null){
                    mOnIntervalActionListener.onIntervalChanged(vvInterval, vvPosition);
                }
            }
        });

        builder.setNegativeButton(mContext.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // nothing to do here
            }
        });

        // create and open dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Helper function to set range and value of a number picker.<br>
     * If setting fails, the picker falls back to a range of 1..99 with value 1.
     *
     * @param picker NumberPicker to fix
     * @param value value to set
     * @param min minimum value
     * @param max maximum value
     */
    public void repairNumberPickerBug(com.mivatec.widget.NumberPicker picker, int value, int min, int max){
        // The value is set last, against the range that has just been applied.
        try {
            picker.setMaxValue(max);
            picker.setMinValue(min);
            picker.setValue(value);
        } catch (Exception e) {
            e.printStackTrace();

            // An exception from any of the three setters is printed, and the picker then gets the
            // fallback range and value instead of staying partly set.
            picker.setMaxValue(99);
            picker.setMinValue(1);
            picker.setValue(1);
        }

        picker.getMaxValue();
        picker.getMinValue();
        picker.getValue();
    }

    /**
     * Set given speed or pace to the two attached NumberPickers and the separator.<br>
     * Pace is split into minutes and seconds, speed into integer part and hundredths.<br>
     * Unit conversion is done by the WorkoutFormater class.<br>
     *
     * @param wF WorkoutFormater for format conversions
     * @param prePicker NumberPicker to display speed or pace in pre separator picker
     * @param postPicker NumberPicker to display speed or pace in post separator picker
     * @param separator TextView to display separator between pre and post separator picker
     * @param isPace Boolean if speed is in pace format
     * @param speedorPace speedorPace in m/s
     */
    private static void setSpeedPickerGroup(WorkoutFormater wF, android.widget.NumberPicker prePicker, android.widget.NumberPicker postPicker, TextView separator, boolean isPace, double speedorPace){
        if(isPace){
            // pace[0] is weighted by 60 and added to pace[1] to give the single pre-picker value.
            // Example: [1, 5, 20] sets the pre picker to 65 and the post picker to 20.
            int[] pace = wF.convertPaceFromSpeed(speedorPace);

            prePicker.setMaxValue(99);
            prePicker.setMinValue(0);
            prePicker.setValue(pace[0]*60 + pace[1]);

            postPicker.setMaxValue(59);
            postPicker.setMinValue(0);
            postPicker.setValue(pace[2]);

            separator.setText(":");
        }else{
            // The speed is converted to display units and rounded once to hundredths, then split
            // by integer division and remainder, so the two pickers always share one rounding.
            double speed = wF.convertSpeedFrom(speedorPace);
            long hundredths = Math.round(speed * 100);

            double lowerLimit = 0;
            double upperLimit = 99;

            prePicker.setMinValue((int) lowerLimit);
            prePicker.setMaxValue((int) upperLimit);
            prePicker.setValue((int) (hundredths / 100));

            postPicker.setMinValue((int) lowerLimit);
            postPicker.setMaxValue(99);
            // The speed is rounded to hundredths. Example: 12.3399 gives pre 12, post 34.
            postPicker.setValue((int) (hundredths % 100));

            // Same locale rule as the interval-size separator in initNumberPickers.
            NumberFormat numberFormat = NumberFormat.getInstance();
            if(numberFormat instanceof DecimalFormat){
                DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
                DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
                char seperator = decimalFormatSymbols.getDecimalSeparator();
                separator.setText(Character.toString(seperator));
            }else{
                separator.setText(".");
            }
        }
    }

    /**
     * Helping method to get speed or pace value from the two attached NumberPickers.<br>
     * Pace is read as minutes and seconds, speed as integer part and hundredths.<br>
     * Unit conversion is done by the WorkoutFormater class.<br>
     *
     * @param wF WorkoutFormater for format conversions
     * @param prePicker NumberPicker to get speed or pace value in pre separator picker
     * @param postPicker NumberPicker to get speed or pace value in post separator picker
     * @param isPace Boolean if speed is in pace format
     * @return speed in m/s
     */
    private static double getSpeedPickerGroupValue(WorkoutFormater wF, android.widget.NumberPicker prePicker, android.widget.NumberPicker postPicker, boolean isPace){
        if(isPace){
            int min = prePicker.getValue();
            int sec = postPicker.getValue();

            // pace as [0, min, sec]
            int[] pace = {0, min, sec};
            // The pre-picker count goes in the middle slot with 0 before it, the reverse of how
            // setSpeedPickerGroup folded the first two pace parts into one picker.
            return wF.converPaceBackToSpeed(pace);
        }else{
            int pre = prePicker.getValue();
            int post = postPicker.getValue();

            // Example: pre 12 and post 34 give 12.34 display units, which convertSpeedBack turns
            // into the stored speed.
            double speed = (pre + ((double)post / 100.0));
            return wF.convertSpeedBack(speed);
        }
    }
}
