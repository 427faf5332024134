/*
 * Framework dialog fragment that lists which personal settings are still empty. The caller passes
 * four flags through setFlags before the dialog resumes. onResume then shows one explanation line
 * for each false flag and hides the rest. Pressing OK sets the settings-filled-out check on the
 * application's data hub, and onStart tints the title divider.
 */
package com.mivatec.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivatec.IApplicationData;
import com.mivatec.R;

public class InitialSettingsDialog extends DialogFragment {

    private TextView mTextView1Birthday;
    private TextView mTextView2Weight;
    private TextView mTextView3Size;
    private TextView mTextView4Gender;
    private Button mButtonOk;

    private Context mContext;

    // flags telling which settings are filled out: gender, weight, size, birthday
    private boolean[] mFlags;

    /**
     * Keeps the caller's array reference itself, so changes the caller makes before onResume are
     * seen.
     */
    public void setFlags(boolean[] flags) {
        mFlags = flags;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as the context for the icon drawable and the divider colour.
        mContext = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create and set new icon
        Drawable d = ContextCompat.getDrawable(mContext, R.drawable.ic_dlg_warning_bl);
        d.setColorFilter(ContextCompat.getColor(getActivity(), R.color.mivatec20_font_gray_dark),
                PorterDuff.Mode.SRC_ATOP);

        AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Initial_Settings).setIcon(d)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // set check box
                        ((IApplicationData) getActivity().getApplication()).getDataHub()
                                .getCheckSettingsFilledOut().setChecked(true);
                    }
                });

        // inflate content view
        final View dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_initialsettings, null);
        // bind controls
        mTextView1Birthday = (TextView) dialogView.findViewById(R.id.explanation_birthday);
        mTextView2Weight = (TextView) dialogView.findViewById(R.id.explanation_weight);
        mTextView3Size = (TextView) dialogView.findViewById(R.id.explanation_size);
        mTextView4Gender = (TextView) dialogView.findViewById(R.id.explanation_gender);
        // assign view
        alertDialog_Builder.setView(dialogView);

        return alertDialog_Builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // now color the title divider, that is set by Android SDK only
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // A zero id from getIdentifier finds no divider, so the null check skips colouring.
        View divider = getDialog().findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(
                    ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));
    }

    @Override
    public void onResume() {
        // Any other length, or no flags at all, leaves every line as the layout defines it.
        // Example: {true, false, true, true} shows only the weight line.
        if (mFlags != null && mFlags.length == 4) {
            if (!mFlags[3]) {
                mTextView1Birthday.setVisibility(View.VISIBLE);
            } else {
                mTextView1Birthday.setVisibility(View.GONE);
            }
            if (!mFlags[1]) {
                mTextView2Weight.setVisibility(View.VISIBLE);
            } else {
                mTextView2Weight.setVisibility(View.GONE);
            }
            if (!mFlags[2]) {
                mTextView3Size.setVisibility(View.VISIBLE);
            } else {
                mTextView3Size.setVisibility(View.GONE);
            }
            if (!mFlags[0]) {
                mTextView4Gender.setVisibility(View.VISIBLE);
            } else {
                mTextView4Gender.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // clear the dismiss message of a retained dialog
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
