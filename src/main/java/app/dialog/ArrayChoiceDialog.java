/*
 * Shows a titled list of choices loaded from a string-array resource, then reports the tapped
 * index together with tagId to a listener and closes. The listener comes from the target fragment
 * if one is set, otherwise from the host activity. It is resolved both on attach and again on
 * create, and a host of the wrong type makes either step throw. Taps are routed through
 * SelectDialogClickListener, which reads listener and tagId from this fragment at click time.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.core.content.ContextCompat;

public class ArrayChoiceDialog extends DialogFragment {
    /**
     * Application context set in onCreate and used by onStart to resolve the divider color.
     */
    public Context context;
    public OnValuesChangedListener listener;
    /**
     * Sent back unchanged with every choice; this class never assigns it, so it keeps the value a
     * caller set, or 0.
     */
    public int tagId;

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            if(this.getTargetFragment() != null) {
                // A target fragment takes precedence over the activity, so a dialog shown for a
                // fragment reports to that fragment.
                this.listener = (OnValuesChangedListener)this.getTargetFragment();
            } else {
                this.listener = (OnValuesChangedListener)activity;
            }
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the host, so the wrong host shows
            // up in the crash.
            throw new ClassCastException(activity + " must implement OnSelectDialogDoneListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.getActivity().getApplicationContext();

        try {
            if(this.getTargetFragment() != null) {
                this.listener = (OnValuesChangedListener)this.getTargetFragment();
            } else {
                this.listener = (OnValuesChangedListener)this.getActivity();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(this.getActivity().toString() + " must implement OnSelectDialogDoneListener");
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this.getActivity())).setTitle(2131952149);
        SelectDialogClickListener cl = new SelectDialogClickListener(this);
        // The index reported is the item's position in the array resource: tapping the first entry
        // reports which = 0.
        builder.setItems(builder.getContext().getResources().getTextArray(2130903088), cl);
        return builder.create();
    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroyView() {
        // Dropped when the view goes so the fragment holds no listener afterwards; onAttach and
        // onCreate set it again on the next attach.
        this.listener = null;
        // For a retained instance, clearing the dismiss message keeps the view teardown from
        // closing the fragment along with its dialog.
        if(this.getDialog() != null && this.getRetainInstance()) {
            this.getDialog().setDismissMessage((Message)null);
        }

        super.onDestroyView();
    }

    public void onStart() {
        super.onStart();
        // Looks up the platform title divider by name; on themes without it no view is found and
        // nothing is colored.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = this.getDialog().findViewById(dividerId);
        if(divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this.context, 2131100523));
        }

    }
}
