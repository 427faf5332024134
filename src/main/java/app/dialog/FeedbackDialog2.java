/*
 * Shows a titled feedback prompt whose body text is rendered from an HTML string resource, and
 * reports which button was pressed to a FeedbackDialogListener. The report is a fixed code: 3 for
 * the positive button and 4 for the negative one. The listener and an application context are both
 * taken in onAttach, the listener from the target fragment when one is set, otherwise from the
 * activity. onStart recolors the platform title divider when the theme has one.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.core.content.ContextCompat;

public class FeedbackDialog2 extends DialogFragment {
    public FeedbackDialogListener listener;
    public Context context;

    public FeedbackDialog2() {
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Application context kept for onStart, which needs it to resolve the divider color.
        this.context = activity.getApplicationContext();

        try {
            if(this.getTargetFragment() != null) {
                this.listener = (FeedbackDialogListener)this.getTargetFragment();
            } else {
                this.listener = (FeedbackDialogListener)activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement FeedbackDialogListener");
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(2131558504, (ViewGroup)null);
        TextView textView = (TextView)dialogView.findViewById(2131362409);
        // Html.fromHtml turns the markup in the string into styled text, so tags in the resource
        // appear as formatting rather than literally.
        textView.setText(Html.fromHtml(this.getString(2131951815)));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getString(2131951767));
        builder.setPositiveButton(2131952052, (ok, id) -> {
            // Passes this dialog along with code 3; an AlertDialog button click also closes the
            // dialog on its own.
            this.listener.onFeedbackSelected(this, 3);
        });
        builder.setNegativeButton(2131951710, (txt, id) -> {
            // Code 4 marks the negative button; the same dialog reference is passed.
            this.listener.onFeedbackSelected(this, 4);
        });
        builder.setView(dialogView);
        return builder.create();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
        // Looks up the platform title divider by name; if no such view exists, the divider is left
        // as is.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = this.getDialog().findViewById(dividerId);
        if(divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this.context, 2131100523));
        }

    }
}
