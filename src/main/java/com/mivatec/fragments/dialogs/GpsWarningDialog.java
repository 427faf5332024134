/*
 * Warning dialog that explains a GPS or location problem and offers ways to go on. The caller puts
 * a numeric warning level, and optionally a flag forcing the continue button, into the fragment
 * arguments. layout maps the level to one explanation text and a set of visible buttons; it runs
 * in onCreateDialog and again in onResume once the arguments are read. Cancel and continue store
 * the don't-remind-me checkbox under a per-level preference key and report 0 or 1 to the target
 * fragment when it implements the listener. The settings button opens the system location settings
 * instead.
 */
package com.mivatec.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivatec.R;

/**
 * Alert dialog showing a GPS warning text chosen by the warning level passed in the arguments
 * (KEY_WARNINGLEVEL), with buttons to open the location settings, cancel or continue. The
 * continue button can be forced to show with KEY_FOCRECONTINUEBUTTON. The target fragment gets
 * the result if it implements GpsWarningDialogListener.
 */

public class GpsWarningDialog extends DialogFragment implements View.OnClickListener {

    // for passing information about the warning type
    public static final String KEY_WARNINGLEVEL = "KEY_WARNINGLEVEL";
    /**
     * Boolean argument. When true, levels 2 to 5 also show the continue button.
     */
    public static final String KEY_FOCRECONTINUEBUTTON = "KEY_FOCRECONTINUEBUTTON";

    /**
     * Stays 0 until onResume reads the arguments; layout treats 0 like any unknown level.
     */
    private int mWarningLevel;
    private boolean mForceContinueButton;

    private TextView mTextViewExplanation;
    private Button mButtonGPS_Settings;
    private Button mButtonGPS_Continue;
    private CheckBox mCheckBox;
    private View mViewSeparator;

    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for the icon drawable, colors and preferences.
        mContext = getContext().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The defaults 0 and false apply when a key is missing. A null Bundle leaves the
            // previous values in place.
            mWarningLevel = arguments.getInt(KEY_WARNINGLEVEL, 0);
            mForceContinueButton = arguments.getBoolean(KEY_FOCRECONTINUEBUTTON, false);
        }
        // layout runs again here because the call in onCreateDialog happens before the arguments
        // are read.
        layout();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_gpswarning, null);

        mTextViewExplanation = (TextView) dialogView.findViewById(R.id.badgps_textview_explanation);
        mButtonGPS_Settings = (Button) dialogView.findViewById(R.id.badgps_button_startgps);
        mButtonGPS_Continue = (Button) dialogView.findViewById(R.id.badgps_button_continue);
        Button cancelButton = (Button) dialogView.findViewById(R.id.badgps_button_cancel);
        Button continueButton = (Button) dialogView.findViewById(R.id.badgps_button_continue);
        mViewSeparator = dialogView.findViewById(R.id.badgps_saparator_startgps);
        mButtonGPS_Settings.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        mCheckBox = (CheckBox) dialogView.findViewById(R.id.badgps_dontremindme_checkBox);
        // Checkbox clicks reach onClick but match no case. Its state is read only when cancel or
        // continue is pressed.
        mCheckBox.setOnClickListener(this);

        // set warning text and button visibility
        layout();

        AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(getActivity());
        alertDialog_Builder.setView(dialogView)
                .setTitle(getString(R.string.Warning));

        AlertDialog dialog = alertDialog_Builder.create();

        // create and set new icon
        Drawable d = ContextCompat.getDrawable(mContext, R.drawable.ic_dlg_warning_bl);
        // SRC_ATOP repaints the icon's drawn pixels in dark gray and keeps its transparent areas.
        d.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark),
                PorterDuff.Mode.SRC_ATOP);
        dialog.setIcon(d);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // now color the title divider, that is set by Android SDK only
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        @SuppressWarnings("ConstantConditions")
        View divider = getDialog().findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(
                    ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));
    }

    /**
     * Maps the warning level to text and buttons. Levels 2 to 5 show settings and separator, with
     * continue only when forced. Levels 6 and 7 make settings INVISIBLE (it keeps its space),
     * remove the separator and show continue. Level 8 hides settings, shows the separator and
     * leaves continue as it was. Level 9 shows all three. Any other level shows a fallback text
     * with the number and leaves the buttons unchanged. Example: level 3 without the force flag
     * shows the location text, settings and separator, with continue GONE.
     */
    private void layout() {
        String gpsWarning;
        switch (mWarningLevel) {
            case 2:
                gpsWarning = getString(R.string.GpsDialogue_location_internet);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.VISIBLE);
                mViewSeparator.setVisibility(View.VISIBLE);
                if (mForceContinueButton) {
                    mButtonGPS_Continue.setVisibility(View.VISIBLE);
                } else {
                    mButtonGPS_Continue.setVisibility(View.GONE);
                }
                break;
            case 3:
                gpsWarning = getString(R.string.GpsDialogue_location);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.VISIBLE);
                mViewSeparator.setVisibility(View.VISIBLE);
                if (mForceContinueButton) {
                    mButtonGPS_Continue.setVisibility(View.VISIBLE);
                } else {
                    mButtonGPS_Continue.setVisibility(View.GONE);
                }
                break;
            case 4:
                gpsWarning = getString(R.string.GpsDialogue_mode_internet);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.VISIBLE);
                mViewSeparator.setVisibility(View.VISIBLE);
                if (mForceContinueButton) {
                    mButtonGPS_Continue.setVisibility(View.VISIBLE);
                } else {
                    mButtonGPS_Continue.setVisibility(View.GONE);
                }
                break;
            case 5:
                gpsWarning = getString(R.string.GpsDialogue_mode);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.VISIBLE);
                mViewSeparator.setVisibility(View.VISIBLE);
                if (mForceContinueButton) {
                    mButtonGPS_Continue.setVisibility(View.VISIBLE);
                } else {
                    mButtonGPS_Continue.setVisibility(View.GONE);
                }
                break;
            case 6:
                gpsWarning = getString(R.string.GpsDialogue_receive_internet);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.INVISIBLE);
                mViewSeparator.setVisibility(View.GONE);
                mButtonGPS_Continue.setVisibility(View.VISIBLE);
                break;
            case 7:
                gpsWarning = getString(R.string.GPSDialogue_receive);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.INVISIBLE);
                mViewSeparator.setVisibility(View.GONE);
                mButtonGPS_Continue.setVisibility(View.VISIBLE);
                break;
            case 8:
                gpsWarning = getString(R.string.GPSDialogue_internet_warning);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.INVISIBLE);
                mViewSeparator.setVisibility(View.VISIBLE);
                break;
            case 9:
                gpsWarning = getString(R.string.GPSDialogue_unknown);
                mTextViewExplanation.setText(fromHtml(gpsWarning));
                // buttons
                mButtonGPS_Settings.setVisibility(View.VISIBLE);
                mViewSeparator.setVisibility(View.VISIBLE);
                mButtonGPS_Continue.setVisibility(View.VISIBLE);
                break;
            default:
                // unexpected warning level
                gpsWarning = "This dialogue should not have been shown: " + mWarningLevel;
                mTextViewExplanation.setText(fromHtml(gpsWarning));
        }
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // API 24 and later use the overload with the legacy flag; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.badgps_button_startgps:
                // calling locations settings without giving feedback
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(intent);
                dismiss();
                break;
            // The preference key joins a prefix with the level. For example, level 3 with the box
            // ticked stores HideWarningDialogue_3 = true, and continue writes the same key.
            case R.id.badgps_button_cancel:
                // return 0 (cancel)
                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                        .putBoolean("HideWarningDialogue_" + mWarningLevel, mCheckBox.isChecked()).apply();
                // instanceof is false for a null target fragment, so no result is sent when none
                // is set.
                if (getTargetFragment() instanceof GpsWarningDialogListener) {
                    ((GpsWarningDialogListener) getTargetFragment()).onGpsWarningDialogResult(0);
                }
                dismiss();
                break;
            case R.id.badgps_button_continue:
                // return 1 (continue)
                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                        .putBoolean("HideWarningDialogue_" + mWarningLevel, mCheckBox.isChecked()).apply();
                if (getTargetFragment() instanceof GpsWarningDialogListener) {
                    ((GpsWarningDialogListener) getTargetFragment()).onGpsWarningDialogResult(1);
                }
                dismiss();
                break;
        }
    }

    /**
     * Implemented by the target fragment to receive the result. The settings button sends none.
     */
    public interface GpsWarningDialogListener {
        // dialog result values: 0 = cancel, 1 = continue
        void onGpsWarningDialogResult(int result);
    }

}
