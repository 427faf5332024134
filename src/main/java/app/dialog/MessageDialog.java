/*
 * Shows the message field as text in the error_dialog layout under a fixed title, with a single OK
 * button that dismisses the dialog. onCreateDialog only inflates the view and keeps a reference to
 * its text view. The text itself is applied in onStart, so the dialog shows whatever message holds
 * when it starts. The fragment is its own click listener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mivatec.R;

public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public TextView messageView;
    public String message;
    /**
     * Set in onAttach to the activity the fragment is attached to.
     */
    public Activity host;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.host = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        int tagId = 0;
        if (bundle != null) {
            tagId = bundle.getInt("tagId", 0);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.error_dialog, null);

        messageView = (TextView)view.findViewById(R.id.errorMessage);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(2131951783);
        builder.setView(view);
        builder.setPositiveButton(R.string.action_ok, this);


        return builder.create();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Runs on every start, so a message changed before a restart is picked up; a null message
        // shows an empty text view.
        messageView.setText(message);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        if (getDialog() != null) {
            // For a retained instance this stops the dialog from being dismissed when its view is
            // destroyed on a configuration change.
            if (getRetainInstance()){
                getDialog().setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button is registered, so other button codes are ignored.
        if (which == Dialog.BUTTON_POSITIVE) {
            dismiss();
        }
    }
}
