/*
 * Shows a warning dialog about battery optimization with a title from its arguments,
 * HTML-formatted text, a tinted warning icon and a checkbox. On OK it writes a timestamp, or 0
 * when the box is unchecked, to the default shared preferences. It then notifies the host found in
 * onAttach, which is either the target fragment or the activity. The host must implement
 * PowerManagerManagerWarningDialogListener. mContext is set in onAttach and is needed later by
 * onStart and onCreateDialog for colors and the icon.
 */
package com.mivatec.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivatec.R;

public class BatteryOptimizingWarningDialogFragment extends DialogFragment {
	private SharedPreferences mSharedPreferences;
	private Context mContext;
	private CheckBox mBatteryWarningCheckBox;
	private String mTitle;
	
	//Interface for Callback
    public interface PowerManagerManagerWarningDialogListener {
        public void onPowerManagerWarningDialogPositiveClick(DialogFragment dialog);
    }

    //Callback to the host
    private PowerManagerManagerWarningDialogListener mPowerManagerWarningDialogListener;

    // Empty Constructor
    public BatteryOptimizingWarningDialogFragment() {
    }

    /**
     * Stores the title under "title" for onCreate to read; onCreate needs these arguments, so
     * instances should come from here.
     */
    public static BatteryOptimizingWarningDialogFragment newInstance(String title) {

    	BatteryOptimizingWarningDialogFragment f = new BatteryOptimizingWarningDialogFragment();

        //Pass variables to the DialogFragment as an argument
        final Bundle args = new Bundle();
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives this dialog and is used for color and drawable lookups.
        mContext = activity.getApplicationContext();
        // Verify that the host implements the PowerManagerManagerWarningDialogListener
        try {
            // Instantiate the listener so we can send events to the host
            if (getTargetFragment() != null) {
                mPowerManagerWarningDialogListener = (PowerManagerManagerWarningDialogListener) getTargetFragment();
            } else {
                //The calling class is not a Fragment
                mPowerManagerWarningDialogListener = (PowerManagerManagerWarningDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // The calling class doesn't implement the PowerManagerManagerWarningDialogListener
            throw new ClassCastException(activity.toString() + " must implement PowerManagerManagerWarningDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString("title");
    }
    
    public void onStart() {
        super.onStart();
        
        // Looks up the platform's title divider by name; when no such view is found, the divider
        // color is left unchanged.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
        	divider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));

        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with a null root since AlertDialog places the view into its own layout.
        final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_batteryoptimizingwarning, null);
        
        TextView textView = (TextView) dialogLayout.findViewById(R.id.dialog_batteryoptimizingwarning_textView);
        // The warning text is parsed as HTML by fromHtml before it is shown.
        textView.setText(fromHtml(getString(R.string.Warning_Battery_Optimizing)));
        
        mBatteryWarningCheckBox = (CheckBox) dialogLayout.findViewById(R.id.batteryoptimizingwarning_checkBox);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // The box starts unchecked each time the dialog is built, so the stored value depends only
        // on the state of the box at the latest OK.
        mBatteryWarningCheckBox.setChecked(false);
       
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                
        builder.setTitle(mTitle)
                .setView(dialogLayout)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// A checked box stores the current time in milliseconds under the
                    	// warning-date key and an unchecked one stores 0, so every OK overwrites
                    	// the earlier value; apply() writes in the background and reports no
                    	// failure.
                    	if (mBatteryWarningCheckBox.isChecked()) {
                    		SharedPreferences.Editor editor = mSharedPreferences.edit();
                			editor.putLong(getString(R.string.batteryoptimizerwarning_date_key), System.currentTimeMillis());
                			editor.apply();
                    	} else {
                    		SharedPreferences.Editor editor = mSharedPreferences.edit();
                			editor.putLong(getString(R.string.batteryoptimizerwarning_date_key), 0);
                			editor.apply();
                    	}
                    	
                        // Send the positive button event back to the host
                        if (mPowerManagerWarningDialogListener != null) {
                            mPowerManagerWarningDialogListener.onPowerManagerWarningDialogPositiveClick(BatteryOptimizingWarningDialogFragment.this);
                        }
                        BatteryOptimizingWarningDialogFragment.this.dismiss();
                    }
                });
       

        AlertDialog dialog = builder.create();
        // SRC_ATOP replaces the icon's colors with dark gray while keeping its alpha shape.
        Drawable d = ContextCompat.getDrawable(mContext, R.drawable.ic_dlg_warning_bl);
		d.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP);
        dialog.setIcon(d);
        
        return dialog;
    }
    
    /**
     * Picks the Html.fromHtml overload by platform level: from Android N the flagged form with
     * FROM_HTML_MODE_LEGACY, and before it the deprecated one-argument form, so both parse in the
     * legacy manner.
     */
    @SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html){
	    Spanned result;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
	    } else {
	        result = Html.fromHtml(html);
	    }
	    return result;
	}
}
