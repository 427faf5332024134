/*
 * Displays an alert dialog listing the checklist items still missing: onCreateDialog inflates the
 * layout and stores its four labels, then onResume, which follows it, hides each label whose
 * checkedStates flag is true. checkedStates must be assigned by the caller before the fragment
 * resumes, and activity, captured in onCreate, is read later by the OK button handler.
 */
package app.dialogs;

import app.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.userdata.ActivityTracker;

public class ChecklistInfoDialogFragment extends DialogFragment {

    public FragmentActivity activity;
    public boolean[] checkedStates;


    public TextView item3Label;
    public TextView item1Label;
    public TextView item2Label;
    public TextView item0Label;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.finishride_checklist_missing_header);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK only obtains the ActivityTracker for the application context; the
                // builder's positive button then closes the dialog.
                ActivityTracker.getInstance(activity.getApplicationContext());
            }
        });

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dlg_finishride_checklist_r, null);

        item3Label = view.findViewById(R.id.lbl_item_3);
        item1Label = view.findViewById(R.id.lbl_item_1);
        item2Label = view.findViewById(R.id.lbl_item_2);
        item0Label = view.findViewById(R.id.lbl_item_0);

        dialogBuilder.setView(view);

        return dialogBuilder.create();
    }

    @Override
    public void onResume() {

        // The four flags are applied only when the array is non-null and has exactly length 4;
        // otherwise the labels keep their layout visibility. Example: {false,true,true,false}
        // leaves item0Label and item3Label visible and hides the other two.
        if ((checkedStates != null) && (checkedStates.length == 4)) {

            if (checkedStates[3] == false) {
                item3Label.setVisibility(View.VISIBLE);
            } else {
                item3Label.setVisibility(View.GONE);
            }

            if (checkedStates[1] == false) {
                item1Label.setVisibility(View.VISIBLE);
            } else {
                item1Label.setVisibility(View.GONE);
            }

            if (checkedStates[2] == false) {
                item2Label.setVisibility(View.VISIBLE);
            } else {
                item2Label.setVisibility(View.GONE);
            }

            if (checkedStates[0] == false) {
                item0Label.setVisibility(View.VISIBLE);
            } else {
                item0Label.setVisibility(View.GONE);
            }

        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so tearing down the view across
        // a configuration change does not dismiss the retained dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     *  Colors the title divider of the dialog
     */
    @Override
    public void onStart() {
        super.onStart();

        // The divider is found by name among the platform ids; when the theme has none the view is
        // null and the color step is skipped.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // Set title divider color
        View divider = getDialog().findViewById(dividerId);


        if(divider != null){
            int themeColor = ContextCompat.getColor(activity, R.color.colorBack);
            divider.setBackgroundColor(themeColor);
        }
    }
}
