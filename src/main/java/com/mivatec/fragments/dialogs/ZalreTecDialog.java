/*
 * Lets the user pick one body measurement, chosen by Type, on one or two number pickers and
 * returns it to a host callback. The value and the type's ordinal travel in the arguments, and
 * onCreate turns them back into mValue and mType. onCreateDialog sets up the pickers in display
 * units through WorkoutFormater, and the positive button converts the picked numbers back and
 * calls BodySizeDialogCallback. The instance is retained across configuration changes, and
 * onDestroyView keeps the retained dialog from being dismissed when its view is rebuilt.
 */
package com.mivatec.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.utils.WorkoutFormater;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class ZalreTecDialog extends DialogFragment {
	private SharedPreferences mSharedPreferences;
	private WorkoutFormater mWorkoutFormater;
	private NumberPicker mNumberpicker1 = null;
	private NumberPicker mNumberpicker2 = null;
	private TextView mTextViewSeperator;
	/**
	 * The value as passed in, before conversion to display units; for ADIPOSE it is a fraction, so
	 * 0.25 shows as 25 on the picker.
	 */
	private double mValue;
	private Type mType;
	
	/**
	 * Passed through the arguments by ordinal, so reordering these constants changes how stored
	 * arguments are read back.
	 */
	static public enum Type {WEIGHT, HEIGHT, WAIST, NECK, HIP, ADIPOSE}
	
	
    //Interface for Callback when value is changed
    public interface BodySizeDialogCallback {
    	/**
    	 * Called only from the positive button, with ok set to true; the negative button does not
    	 * call it.
    	 */
    	public void onResume(boolean ok, double value, Type type);
    }

    private BodySizeDialogCallback mBodySizeDialogCallback;

    /**
     * Factory constructor method where you can pass parameters to the DialogFragment as an argument
     */
    public static ZalreTecDialog newInstance(double value, Type type) {
    	ZalreTecDialog f = new ZalreTecDialog();

        // Supply value and type as arguments.
        final Bundle args = new Bundle();
        args.putDouble("value", value);
        // The type goes in as its ordinal, and onCreate maps it back to a constant.
        args.putInt("type", type.ordinal());
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	mWorkoutFormater = new WorkoutFormater(getActivity());
        // Keeps this instance, and with it mValue, mType and the callback, across activity
        // recreation.
        setRetainInstance(true);
        mValue = getArguments().getDouble("value");
        
        int typeInt = getArguments().getInt("type");
        // An ordinal that matches no constant falls back to WEIGHT.
        if (typeInt == Type.WEIGHT.ordinal()){
        	mType = Type.WEIGHT;
        } else if (typeInt == Type.HEIGHT.ordinal()){
        	mType = Type.HEIGHT;
        } else if (typeInt == Type.WAIST.ordinal()){
        	mType = Type.WAIST;
        } else if (typeInt == Type.NECK.ordinal()){
        	mType = Type.NECK;
        } else if (typeInt == Type.HIP.ordinal()){
        	mType = Type.HIP;
        } else if (typeInt == Type.ADIPOSE.ordinal()){
        	mType = Type.ADIPOSE;
        } else {
        	mType = Type.WEIGHT;
        }
        
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the mBodySizeDialogCallback so we can send events to the host
            if (getTargetFragment() != null) {
                mBodySizeDialogCallback = (BodySizeDialogCallback) getTargetFragment();
            } else {
                //The calling class is not a Fragment
                mBodySizeDialogCallback = (BodySizeDialogCallback) activity;
            }
        } catch (ClassCastException e) {
            // The calling class doesn't implement the callback interface
            throw new ClassCastException(activity.toString() + " must implement mBodySizeDialogCallback");
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed during a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = null;
        String title = null;
    	switch (mType){
			case ADIPOSE:
				dialogLayout = inflater.inflate(R.layout.zalretec_1_dialog_input, null);
				mNumberpicker1 =  (NumberPicker) dialogLayout.findViewById(R.id.zalretec_dialog_input_numberPicker);
				mNumberpicker1.setMinValue(0);
				mNumberpicker1.setMaxValue(100);
				// BigDecimal moves the decimal point exactly: 0.29 * 100 in double arithmetic is
				// 28.999999999999996, which intValue would cut to 28, while this gives 29.
				// intValue still truncates, so 0.255 gives 25. A value of 0 or less shows 20.
				if (mValue > 0){
					mNumberpicker1.setValue(BigDecimal.valueOf(mValue).movePointRight(2).intValue());
				} else {
					//Setting default value
					mNumberpicker1.setValue(20);
				}
				title = getString(R.string.Adipose_Measurement);
				break;
			case WAIST:
				dialogLayout = inflater.inflate(R.layout.zalretec_1_dialog_input, null);
				mNumberpicker1 =  (NumberPicker) dialogLayout.findViewById(R.id.zalretec_dialog_input_numberPicker);
				// Limits and value go through the length conversion and are rounded to whole
				// picker steps. The range is given as 0.4 to 2.0 in the unit mValue uses, and 0.7
				// is the default when mValue is not positive.
				mNumberpicker1.setMinValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.4)));
				mNumberpicker1.setMaxValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(2.0)));
				if (mValue > 0){
					mNumberpicker1.setValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(mValue)));
				} else {
					//Setting default value
					mNumberpicker1.setValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.7)));
				}
				title = getString(R.string.Waist_Measurement);
				break;
			case NECK:
				dialogLayout = inflater.inflate(R.layout.zalretec_1_dialog_input, null);
				mNumberpicker1 =  (NumberPicker) dialogLayout.findViewById(R.id.zalretec_dialog_input_numberPicker);
				// Neck uses the narrower range 0.2 to 0.6 and a default of 0.4 in the same input
				// unit.
				mNumberpicker1.setMinValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.2)));
				mNumberpicker1.setMaxValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.6)));
				if (mValue > 0){
					mNumberpicker1.setValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(mValue)));
				} else {
					//Setting default value
					mNumberpicker1.setValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.4)));
				}
				title = getString(R.string.Neck_Measurement);
				break;
			case HIP:
				dialogLayout = inflater.inflate(R.layout.zalretec_1_dialog_input, null);
				mNumberpicker1 =  (NumberPicker) dialogLayout.findViewById(R.id.zalretec_dialog_input_numberPicker);
				// Hip uses the same range and default as waist.
				mNumberpicker1.setMinValue( (int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.4)));
				mNumberpicker1.setMaxValue( (int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(2.0)));
				if (mValue > 0){
					mNumberpicker1.setValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(mValue)));
				} else {
					//Setting default value
					mNumberpicker1.setValue((int) Math.round(mWorkoutFormater.convertBodymeasuerLengthFrom(0.7)));
				}
				title = getString(R.string.Hip_Measurement);
				break;
			case HEIGHT:
				
				break;
			case WEIGHT:
				dialogLayout = inflater.inflate(R.layout.zalretec_2_dialog_input, null);
				// These defaults show 60.0 in display units when the converted value is not
				// positive.
				int intFromValue = 60;
				int decimalFromValue = 0;
				double converted = mWorkoutFormater.convertBodymeasuerWeightFrom(mValue);
				// A converted value is split into whole and tenth pickers. For example, 72.46
				// rounds to 725 tenths, giving 72 and 5. A non-positive value keeps the default 60.0.
				if (converted > 0){
					long tenths = Math.round(10 * converted);
					intFromValue = (int) (tenths / 10);
					//Calculating decimal 
					decimalFromValue = (int) (tenths % 10);
				}
				mNumberpicker1 =  (NumberPicker) dialogLayout.findViewById(R.id.zalretec_dialog_input_numberPicker);
				mNumberpicker1.setMinValue(0);
				// The whole-number picker runs from 0 up to 200 in the input unit, converted and
				// rounded to display units; the tenths picker runs from 0 to 9.
				mNumberpicker1.setMaxValue((int) Math.round(mWorkoutFormater.convertBodymeasuerWeightFrom(200)));
				mNumberpicker1.setValue(intFromValue);
				
				mNumberpicker2 =  (NumberPicker) dialogLayout.findViewById(R.id.zalretec_dialog_input_numberPicker2);
				mNumberpicker2.setMinValue(0);
				mNumberpicker2.setMaxValue(9);
				//Setting default value
				mNumberpicker2.setValue(decimalFromValue);
				
				//Get deviceDecimal
				mTextViewSeperator = (TextView) dialogLayout.findViewById(R.id.zalretec_dialog_input_textView);
				DecimalFormat df = new DecimalFormat();
			    // The separator shown between the two pickers comes from the default locale, for
			    // example a comma where that locale writes 72,5.
			    char deviceDecimalSeparator = df.getDecimalFormatSymbols().getDecimalSeparator();
			    mTextViewSeperator.setText(Character.toString(deviceDecimalSeparator));
			    
			    title = getString(R.string.Weight_Measurement);
	            break;
	        default:
	        	dialogLayout = inflater.inflate(R.layout.zalretec_2_dialog_input, null);
	        	mNumberpicker1 = null;
				mNumberpicker2 = null;
				break;
    	}
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(title);
    	builder.setView(dialogLayout);
    
		// Add action buttons
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int id) {
			   if (mBodySizeDialogCallback != null){
				   double value = 0;
				   switch (mType){
						case ADIPOSE:
							// A picker value of 25 gives 0.25.
							value = (double) mNumberpicker1.getValue() / 100;
							break;
						case WAIST:
						case NECK:
						case HIP:
							value = mWorkoutFormater.convertBodymeasuerLengtheBack(mNumberpicker1.getValue());
							break;
						case HEIGHT:
							break;
						case WEIGHT:
							// The whole and tenths pickers are recombined before converting back,
							// so 72 and 5 give 72.5.
							double tempDouble = mNumberpicker1.getValue() + 0.1*mNumberpicker2.getValue();
							value = mWorkoutFormater.convertBodymeasuerWeightBack(tempDouble);
					        break;
				   		default:
				   			break;
				   }
				   mBodySizeDialogCallback.onResume(true, value, mType);
			   } 
		   }
		});
		
		// The negative button only closes the dialog, and the callback is not called.
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int id) {
			   //NOP
		   }
		});
		// show() builds and displays the dialog, which is then returned to DialogFragment as its
		// dialog.
		return builder.show();
  }
}
