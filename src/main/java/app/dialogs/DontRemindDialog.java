package app.dialogs;

import app.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * This class displays some text (not selectable) and has an "Ok" button and a "Don't remind me again checkbox"
 * After the user presses Ok, it calls the action listener
 */
public final class DontRemindDialog extends DialogFragment implements
        DialogInterface.OnClickListener, View.OnClickListener {

    public interface DontRemindCallback {
        /**
         * Dont remind me again is true if the user has checked the "Don't remind me" again checkbox
         *
         * @param actionId        the action identifier passed to newInstance
         */
        void onActionSelected(int actionId, boolean save, boolean dontRemindMe);
    }

    public CheckBox checkBox;
    public boolean dontRemindMe;
    public int actionId;

    public DontRemindCallback callback;

    /**
     *
     * @param actionId the actionId action identifier so that received by the caller identifies which
     *                 action to perform
     * @return an instance of this dialog with check box
     */
    public static DontRemindDialog newInstance(int actionId) {
        // Create instances through this method. Without saved state, onCreateDialog reads actionId
        // from these arguments.
        DontRemindDialog f = new DontRemindDialog();
        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        f.setArguments(args);
        return f;
    }

    /**
     * The target fragment takes priority over the host activity. Whichever is used must implement
     * DontRemindCallback, or attaching throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // If fragment comes from fragment
            if (getTargetFragment() != null) {
                callback = (DontRemindCallback) getTargetFragment();
                // If fragment comes from activity
            } else {
                callback = (DontRemindCallback) activity;
            }

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement IOnDateAndTimeListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater factory =
                LayoutInflater.from(getActivity());

        final View view = factory.inflate(
                R.layout.dont_remind_me_check, null);

        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setOnClickListener(this);
        // After recreation, both the checkbox state and actionId come from the saved bundle, not
        // the arguments.
        if (savedInstanceState != null) {
            dontRemindMe = savedInstanceState.getBoolean("mDontRemindMe");
            checkBox.setChecked(dontRemindMe);
            actionId = savedInstanceState.getInt("mActionId");
        } else {
            Bundle args = getArguments();
            actionId = args.getInt("actionId");
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = this.getString(R.string.user_can_change_sensors);
        builder.setTitle(title)
                .setView(view);
        builder.setPositiveButton(android.R.string.ok, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // save is true here and false for the negative button. The positive button also
            // dismisses the dialog explicitly.
            callback.onActionSelected(actionId, true, dontRemindMe);
            this.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            callback.onActionSelected(actionId, false, dontRemindMe);
        }
    }


    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("mDontRemindMe", dontRemindMe);
        outState.putInt("mActionId", actionId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkbox:
                // Updated on every click, so dontRemindMe always matches the box and is what
                // onSaveInstanceState stores.
                dontRemindMe = ((CheckBox)view).isChecked();
                break;
            default:
                break;
        }
    }

}
