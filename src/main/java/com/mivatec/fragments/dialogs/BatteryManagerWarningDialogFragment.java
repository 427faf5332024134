/*
 * Shows a one-button warning about battery management, with an HTML-formatted message, a tinted
 * warning icon and a title supplied by the caller. newInstance stores the title in the arguments
 * and onCreate reads it back, so instances must come from newInstance or getArguments() is null
 * there. onAttach captures the application context that onCreateDialog and onStart use later. It
 * also takes the host activity as the listener that OK notifies before the dialog dismisses
 * itself.
 */
package com.mivatec.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivatec.R;

public class BatteryManagerWarningDialogFragment extends DialogFragment {
    private BatteryManagerWarningDialogListener mBatteryManagerWarningDialogListener;
    private String mTitle;

    /**
     * Application context rather than the activity, so holding it for the dialog's life does not
     * keep the activity alive; it is used only for colors and drawables.
     */
    private Context mContext;

    private TextView mTextView;

    /**
     * An empty public constructor lets the framework recreate the fragment, with the title
     * restored from its arguments rather than constructor parameters.
     */
    public BatteryManagerWarningDialogFragment() {
    }

    public interface BatteryManagerWarningDialogListener {
        void onBatteryManagerWarningDialogPositiveClick(DialogFragment dialog);
    }

    public static BatteryManagerWarningDialogFragment newInstance(String title) {
        BatteryManagerWarningDialogFragment frag = new BatteryManagerWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity.getApplicationContext();

        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            mBatteryManagerWarningDialogListener = (BatteryManagerWarningDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement DeleteWarningDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getArguments().getString("title");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The title divider is a framework view looked up by resource name; when it is absent
        // getIdentifier returns 0, findViewById then yields null, and the tint is skipped.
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
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dlgView = inflater.inflate(R.layout.dialog_batterymanagerwarning, null);

        mTextView = (TextView) dlgView.findViewById(R.id.dialog_batterywarning_textView);

        String dlgText = getString(R.string.batterymanager_warning);

        mTextView.setText(fromHtml(dlgText));

        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mTitle)
                .setView(dlgView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is null only if attachment never ran, and the dialog
                        // dismisses either way.
                        if (mBatteryManagerWarningDialogListener != null) {
                            mBatteryManagerWarningDialogListener.onBatteryManagerWarningDialogPositiveClick(BatteryManagerWarningDialogFragment.this);
                        }

                        dismiss();
                    }
                });

        AlertDialog alertDialog;
        alertDialog = builder.create();

        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_dlg_warning_bl);
        // SRC_ATOP keeps the icon's shape while replacing its colors with the dark gray.
        drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_ATOP);
        alertDialog.setIcon(drawable);
        return alertDialog;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY on API 24 and later matches what the deprecated single-argument
        // overload does on older releases, so the text renders the same on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

}
