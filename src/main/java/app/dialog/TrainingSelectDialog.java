/*
 * Asks the user to confirm a planned training and reports the answer to a TrainingSelectListener,
 * which is resolved in onAttach from the target fragment or else the activity. Both buttons call
 * onDialogResult with the same goalId, showNote and zoneId and differ only in the first argument:
 * 1 for OK and 0 for Cancel. The note text and the showNote flag are read from public fields when
 * the dialog is built. Only tagId and goalId are written to and restored from saved state.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mivatec.R;

public class TrainingSelectDialog extends DialogFragment {

    public Context appContext;
    public TrainingSelectListener listener;
    public int tagId;
    /**
     * -1 stands for no goal and is also the fallback when restoring.
     */
    public long goalId = -1;
    public boolean showNote;
    public String note;
    public int zoneId;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept for the color lookups in onStart.
        appContext = activity.getApplicationContext();
        try {
            if (getTargetFragment() != null) {
                listener = (TrainingSelectListener)getTargetFragment();
            }
            else {
                listener = (TrainingSelectListener)activity;
            }
        }
        catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() + " must implement SelectTrainingDialogListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Each key is checked separately, so a missing key leaves that field at its current
            // value.
            if (savedInstanceState.containsKey("GOALID_KEY")) {
                goalId = savedInstanceState.getLong("GOALID_KEY", -1);
            }
            if (savedInstanceState.containsKey("TAGID_KEY")) {
                tagId = savedInstanceState.getInt("TAGID_KEY", -1);
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.plan_training_type_dialog, null);

        TextView selectTitle = (TextView)view.findViewById(R.id.trainingTitle);

        TextView notes = (TextView)view.findViewById(R.id.trainingNotes);
        notes.setText(note);
        // showNote controls only the title view; the notes text is set whether or not the title is
        // shown.
        if (this.showNote) {
            selectTitle.setVisibility(View.VISIBLE);
        }
        else {
            selectTitle.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String title = getString(R.string.plan_training_dialog_title);
        // Title and content view are written straight into the builder's params
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener tells the two buttons apart only by this first argument: 1 here and
                // 0 for Cancel.
                listener.onDialogResult(1, goalId, showNote, zoneId);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onDialogResult(0, goalId, showNote, zoneId);
                dialog.dismiss();
            }
        });
        builder.setView(view);

        AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cleared only in onDestroy, so the listener stays set while the dialog's view is torn
        // down and rebuilt.
        listener = null;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Changes divider color. If omitted, the default android color is used
        final String packageName = "android";
        // Looked up by name in the platform package; a theme without this view leaves the default
        // divider color.
        int dividerId = getResources().getIdentifier("titleDivider", "id", packageName);
        View divider = getDialog().findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(appContext, 2131100523));
        }

        int iconId = android.R.id.icon;
        ImageView icon = (ImageView) getDialog().findViewById(iconId);
        // Tinted only when the dialog contains a view with the platform icon id.
        if (icon != null) {
            icon.setColorFilter(ContextCompat.getColor(appContext, 2131100512), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only these two values survive recreation; the note, showNote and zoneId are not written
        // here.
        state.putInt("TAGID_KEY", tagId);
        state.putLong("GOALID_KEY", goalId);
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
}
