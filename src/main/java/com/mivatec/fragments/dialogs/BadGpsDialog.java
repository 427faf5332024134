/*
 * Warns the user about GPS trouble before continuing and reports the user's choice back. The
 * host's listener is resolved in onAttach, preferring a target fragment over the activity, and
 * must be in place before any button is pressed. setMatGpsStatus must be called before the view is
 * built, because onCreateView reads that status once. It uses it to pick the message and to decide
 * whether the GPS-settings button and its separator show. Cancel and Continue report 0 and 1 to
 * the listener; the settings button opens the system location settings and reports nothing.
 */
package com.mivatec.fragments.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalsarix.global.utils.MatGpsStateEnum;
import com.jalsarix.global.utils.MatGpsStatus;
import com.mivatec.R;

public class BadGpsDialog extends DialogFragment  implements OnClickListener {

    
    private TextView mTextView1Explanation;
    private Button mButtonGPS_Settings;
    private Button mButtonContinue;
    private Button mButtonCancel;
    private View mViewSeparator; 
    /**
     * Snapshot of the GPS state, read only in onCreateView; null is handled the same way as GPS
     * off.
     */
    private MatGpsStatus mMatGpsStatus;
    private IOnBadGpsDialogListener mOnBadGpsDialogListener;

    public void setMatGpsStatus(MatGpsStatus theMatGpsStatus) {
        mMatGpsStatus = theMatGpsStatus;
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // A target fragment takes precedence so that a fragment can host the dialog; otherwise
            // the activity must implement the interface, and a failing cast aborts attachment.
            if (getTargetFragment() != null) {
                mOnBadGpsDialogListener =  (IOnBadGpsDialogListener)getTargetFragment();
            } 
            else {
                mOnBadGpsDialogListener =  (IOnBadGpsDialogListener)activity;
            }
        } 
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IOnBadGpsDialogListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
        View theView = inflater.inflate(R.layout.dialog_badgps, container, false);

        mTextView1Explanation = (TextView)theView.findViewById(R.id.badgps_textview_explanation);
        mButtonGPS_Settings = (Button)theView.findViewById(R.id.badgps_button_startgps);
        mButtonCancel = (Button)theView.findViewById(R.id.badgps_button_cancel);
        mButtonContinue = (Button)theView.findViewById(R.id.badgps_button_continue);
        mViewSeparator = theView.findViewById(R.id.badgps_saparator_startgps);
        
        mButtonGPS_Settings.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonContinue.setOnClickListener(this);
        
        // A state that matches none of the three branches leaves the layout's default visibility
        // and text untouched.
        if (mMatGpsStatus == null) {
            mButtonGPS_Settings.setVisibility(View.VISIBLE);
            mViewSeparator.setVisibility(View.VISIBLE);
            mTextView1Explanation.setText(R.string.Dialog_Warning_GPS_Off);
        }
        else if (mMatGpsStatus != null && mMatGpsStatus.getGpsState() == MatGpsStateEnum.GPSOFF) {
            mButtonGPS_Settings.setVisibility(View.VISIBLE);
            mViewSeparator.setVisibility(View.VISIBLE);
            mTextView1Explanation.setText(R.string.Dialog_Warning_GPS_Off);
        }
        else if (mMatGpsStatus != null && mMatGpsStatus.getGpsState() == MatGpsStateEnum.GPSON) {
            mButtonGPS_Settings.setVisibility(View.GONE);
            mViewSeparator.setVisibility(View.GONE);
            mTextView1Explanation.setText(R.string.Dialog_Warning_GPS_NoSignal);
        }
        else if (mMatGpsStatus != null && mMatGpsStatus.getGpsState() == MatGpsStateEnum.GPSBADFIX) {
            mButtonGPS_Settings.setVisibility(View.GONE);
            mViewSeparator.setVisibility(View.GONE);
            mTextView1Explanation.setText(R.string.Dialog_Warning_GPS_PoorSignal);
        }
            
        // FEATURE_NO_TITLE has to be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns, so this call cannot move later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
    
        return theView;
    }
   
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops view teardown during a
        // configuration change from dismissing the dialog that is being kept.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        
            // Opening settings dismisses the dialog without notifying the listener, so the host
            // gets no result for this path.
            case R.id.badgps_button_startgps:
                getActivity().startActivity( new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS) );
                dismiss();
                break;
                
            case R.id.badgps_button_cancel:
                mOnBadGpsDialogListener.onBadGpsDialogResult(0);
                dismiss();
                break;
                
            case R.id.badgps_button_continue:
                mOnBadGpsDialogListener.onBadGpsDialogResult(1);
                dismiss();
                break;
        }
    }
    
}
