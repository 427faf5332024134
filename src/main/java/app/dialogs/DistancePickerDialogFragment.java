/*
 * Lets the user enter a distance on five decimal digit wheels in the display unit reported by
 * UnitFormatter, while the fragment's value, arguments and listener callbacks all use meters.
 * newInstance packs id, title and value into the arguments; onCreate picks them up (saved state
 * first), onCreateDialog converts value to display units and spreads it over the wheels, and
 * onClick reads them back through getDistance and reports to the target fragment or activity found
 * in onAttach.
 */
package app.dialogs;

import app.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.workout2.UnitFormatter;

public class DistancePickerDialogFragment extends DialogFragment
				implements DialogInterface.OnClickListener {


	/**
	 * The id is not interpreted here; it is echoed back in each onDistancePicked call so one
	 * listener can tell several pickers apart.
	 */
	public static DistancePickerDialogFragment newInstance(int id, String title, double value) {

		DistancePickerDialogFragment rv = new DistancePickerDialogFragment();
		// Send input params
		Bundle data = new Bundle();
		data.putDouble("value", value);
		data.putString("title", title);
		data.putInt("id", id);
		rv.setArguments(data);

		return rv;
	}
	
	public interface DistancePickerListener {
		void onDistancePicked(double value, int id, boolean wasChanged);
	}	
	
	public UnitFormatter formatter;
	public String title;
	public double value;
	public DistancePickerListener listener = null;
	public int id;
	
	public NumberPicker    onesPicker = null;
	public NumberPicker   tensPicker = null;
	public NumberPicker hundredsPicker = null;
	public NumberPicker thousendsPicker = null;
	public NumberPicker tenThousendsPicker = null;
	
	/**
	 * Sums the wheels by place value, then converts to meters; wheels 1,2,3,4,5 from ten-thousands
	 * down give 12345 display units. The pickers are only assigned in onCreateDialog, so this must
	 * not be called before the dialog is built.
	 */
	public double getDistance() {
		
		double distanceInUserUnit = 
				tenThousendsPicker.getValue() * 10000. + 
				thousendsPicker.getValue() * 1000. + 
				hundredsPicker.getValue() * 100. +
				tensPicker.getValue() * 10. +
				onesPicker.getValue() * 1.;
				
		double distanceInMeters = formatter.displayDistanceToMeters(distanceInUserUnit);
		
		return distanceInMeters;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			
			// A target fragment takes priority over the hosting activity; whichever is chosen must
			// implement DistancePickerListener, otherwise the cast fails and a ClassCastException
			// with a descriptive message is thrown.
			if (this.getTargetFragment() != null) {
				listener = (DistancePickerListener) getTargetFragment();
			}
			else {
				listener = (DistancePickerListener) activity;
			}
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DistancePickerDialogListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed by onCreateDialog, which runs after onCreate, for the unit label and the
		// conversion.
		formatter = new UnitFormatter(getActivity());

		// Sources are tried in order: saved state, then arguments, then defaults of 0 meters, id
		// -1 and a resource title; the arguments are ignored once saved state exists.
		Bundle data = getArguments();

		// Get input params
		if (savedInstanceState != null) {
			// Restore state.
			value = savedInstanceState.getDouble("si_value");
			title = savedInstanceState.getString("si_title");
			id = savedInstanceState.getInt("si_id");
			
		}
		else if ( data != null ) {
			// Create dialog
			value   = data.getDouble("value");
			title= data.getString("title");
			id = data.getInt("id");
			
		}
		else {
			// Set defaults.
			value   = 0;
			title    = getString(R.string.picker_title_distance);
			id = -1;
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the last accepted value and the current wheel reading, both in meters, so the
		// restored values have the same unit as the arguments.
		outState.putDouble("si_value", value);
		outState.putDouble("si_wheels", getDistance());
		outState.putString("si_title", title);
		outState.putInt("si_id", id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the destroyed fragment holds no reference to its listener; onClick checks for
		// null before each callback.
		listener = null;
	}
	
	@Override
	public void onDestroyView() {
		// For a retained instance the dismiss message is cleared, so destroying the view on a
		// configuration change does not dismiss the retained dialog.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}	

	@Override
	public void onResume() {
		super.onResume();
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater factory = LayoutInflater.from(this.getActivity());
        final View dialogLayout = factory.inflate(R.layout.dialog_view_distance, null);
        
        onesPicker = (NumberPicker)dialogLayout.findViewById(R.id.number_picker_ones);
        onesPicker.setMinValue(0);
        onesPicker.setMaxValue(9);
        
        tensPicker = (NumberPicker)dialogLayout.findViewById(R.id.number_picker_tens);
        tensPicker.setMinValue(0);
        tensPicker.setMaxValue(9);
        
        hundredsPicker = (NumberPicker)dialogLayout.findViewById(R.id.number_picker_hundreds);
        hundredsPicker.setMinValue(0);
        hundredsPicker.setMaxValue(9);
        
        thousendsPicker = (NumberPicker)dialogLayout.findViewById(R.id.number_picker_thousends);
        thousendsPicker.setMinValue(0);
        thousendsPicker.setMaxValue(9);
        
        tenThousendsPicker = (NumberPicker)dialogLayout.findViewById(R.id.number_picker_ten_thousends);
        tenThousendsPicker.setMinValue(0);
        tenThousendsPicker.setMaxValue(9);
        
        // Unit
        String unit;
        
	    
	    unit  = formatter.getDistanceUnit();
	    
    	TextView unit_tv = (TextView)dialogLayout.findViewById(R.id.Unit_Label);
    	
    	unit_tv.setText(unit);
        
        
        // Convert value to user metric
        double uservalue = formatter.metersToDisplayDistance(savedInstanceState != null
        		? savedInstanceState.getDouble("si_wheels", value) : value);
        
        // On recreation the saved wheel reading (si_wheels) is shown, falling back to value, so
        // unconfirmed wheel changes survive; anything above the five-digit maximum is clamped to
        // 99999.
        if (uservalue > 99999.) {
        	uservalue = 99999.;
        }
        
        // Each step takes the integer quotient for one place and subtracts it: 12345.6 gives 1,
        // then 2345.6 gives 2, 345.6 gives 3, 45.6 gives 4 and 5.6 gives 5, so the final cast
        // drops the fraction.
        int tenthousends = (int)  (uservalue / 10000.);
        double valueFromLeft = uservalue - tenthousends * 10000.;

      
        int thousends = (int)  (valueFromLeft / 1000.);
        valueFromLeft = valueFromLeft - thousends * 1000.;
        
        
        int hundreds = (int)  (valueFromLeft / 100.);
        valueFromLeft = valueFromLeft - hundreds * 100.;
        
        
        int tens = (int)  (valueFromLeft / 10.);
        valueFromLeft = valueFromLeft - tens * 10.;
        
        
        int ones = (int)  (valueFromLeft / 1.);
        
        // Set values
        tenThousendsPicker.setValue(tenthousends);
        
        thousendsPicker.setValue(thousends);
        
        hundredsPicker.setValue(hundreds);
        
        tensPicker.setValue(tens);
        
        onesPicker.setValue(ones);
        
        
        AlertDialog.Builder dialogBuilder = 
        	       new AlertDialog.Builder(this.getActivity());
        
        // Set dialog title, view
        dialogBuilder.setTitle(title);
        dialogBuilder.setView(dialogLayout);

        // Add action buttons
        dialogBuilder.setPositiveButton(android.R.string.yes, this);
        // Both buttons route to this fragment's onClick, which tells them apart by the which
        // argument.
        dialogBuilder.setNegativeButton(android.R.string.no, this);

        // Create and show the AlertDialog, then return it
        return dialogBuilder.show();	
	}
	
			
	/**
	 * Handler for the positive/negative buttons.
	 * 
	 * @param dialog Dialog the button was clicked in.
	 * @param which ID of the button.
	 */
	 @Override
	 public void onClick(DialogInterface dialog, int which) {
		 double distance;
		 switch (which){
		 case DialogInterface.BUTTON_POSITIVE:
			 //Yes button clicked
			 distance = getDistance();
			 // Keeping the accepted distance means a later negative click or saved state reports
			 // this value instead of the original argument.
			 value = distance;
			 if (listener != null)
				 listener.onDistancePicked(distance, id, true);
			 break;

		 case DialogInterface.BUTTON_NEGATIVE:
			 
			 //No button clicked
			 if (listener != null)
				 listener.onDistancePicked(value, id, false);
			 break;
		 }
	}
}
