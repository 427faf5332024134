/*
 * Shows scrollable content in a dialog and keeps its positive button disabled until the content
 * has been scrolled to the end. A tappable indicator jumps straight to the bottom. Each time
 * layout runs, a global-layout listener on the ScrollView checks whether content remains below,
 * then updates the indicator and the button states. A ScrollChangeListener built with this dialog
 * is also registered for scroll changes. Buttons are wired to a ProgressClickListener built with 1
 * and a ButtonClickHandler built with 2, both given this dialog, while a
 * SelectTrainingDialogListener is resolved from the target fragment or activity and tagId is kept
 * across recreation.
 */
package app.dialog;

import app.crop.ProgressClickListener;
import app.dialogs.ButtonClickHandler;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.core.content.ContextCompat;

/**
 * Dialog whose positive button stays disabled until the scroll content reaches its bottom. OK
 * reports click type 1 and cancel 0 to the listener.
 */
public class TrainingSelectDialog2 extends DialogFragment {
    /**
     * Application context from onAttach, used for every button and divider color.
     */
    public Context context;
    public ScrollView scrollView;
    /**
     * Shown while content remains below; tapping it scrolls to the end.
     */
    public ImageView scrollIndicator;
    public SelectTrainingDialogListener listener;
    /**
     * Saved under TAGID_KEY and read back in onCreate when that key is present.
     */
    public int tagId;

    public TrainingSelectDialog2() {
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity.getApplicationContext();

        try {
            if(this.getTargetFragment() != null) {
                this.listener = (SelectTrainingDialogListener)this.getTargetFragment();
            } else {
                this.listener = (SelectTrainingDialogListener)activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement SelectTrainingDialogListener");
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(2131558503, (ViewGroup)null);
        this.scrollIndicator = (ImageView)dialogView.findViewById(2131362584);
        this.scrollIndicator.setOnClickListener(view -> {
            // smoothScrollBy clamps to the end of the content, so adding Integer.MAX_VALUE reaches
            // the bottom in one tap; the lambda reads scrollView at click time, after it has been
            // assigned below.
            this.scrollView.smoothScrollBy(0, Integer.MAX_VALUE);
        });
        this.scrollView = (ScrollView)dialogView.findViewById(2131362583);
        this.scrollView.setSmoothScrollingEnabled(true);
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangeListener(this));
        this.scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The positive button is only enabled once the content cannot scroll any further down.
            public void onGlobalLayout() {
                // canScrollVertically(1) tells whether content remains below.
                if(!TrainingSelectDialog2.this.scrollView.canScrollVertically(1)) {
                    // Example: if the content is shorter than the ScrollView, the first layout
                    // already finds nothing below, so the indicator hides and OK is enabled at
                    // once.
                    TrainingSelectDialog2.this.scrollIndicator.setVisibility(View.INVISIBLE);
                    // getButton returns the buttons only after the dialog has been shown, which is
                    // when its content is laid out and this callback runs.
                    Button scrollable = ((AlertDialog)TrainingSelectDialog2.this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                    scrollable.setEnabled(true);
                    scrollable.setTextColor(ContextCompat.getColor(TrainingSelectDialog2.this.context, 2131100523));
                    // Both branches give the negative button the same enabled state and color;
                    // only the positive button and the indicator change.
                    Button update = ((AlertDialog)TrainingSelectDialog2.this.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
                    update.setEnabled(true);
                    update.setTextColor(ContextCompat.getColor(TrainingSelectDialog2.this.context, 2131100523));
                } else {
                    TrainingSelectDialog2.this.scrollIndicator.setVisibility(View.VISIBLE);
                    Button scrollable1 = ((AlertDialog)TrainingSelectDialog2.this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                    scrollable1.setEnabled(false);
                    // A separate color resource marks the disabled positive button, so its text
                    // differs from the enabled state.
                    scrollable1.setTextColor(ContextCompat.getColor(TrainingSelectDialog2.this.context, 2131100570));
                    Button update1 = ((AlertDialog)TrainingSelectDialog2.this.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
                    update1.setEnabled(true);
                    update1.setTextColor(ContextCompat.getColor(TrainingSelectDialog2.this.context, 2131100523));
                }

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getString(2131952396));
        builder.setView(dialogView);
        // OK reports 1 (the plan configurator saves on it) and cancel 0, through the listeners made for this dialog
        builder.setPositiveButton(2131951619, new ProgressClickListener(this, 1));
        // The label is the string resource with two trailing spaces appended.
        builder.setNegativeButton(this.getString(2131951710) + "  ", new ButtonClickHandler(this, 2));
        builder.setView(dialogView);
        return builder.create();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("TAGID_KEY", this.tagId);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tagId is overwritten only when a saved value exists; a fresh instance keeps whatever the
        // caller set, or 0.
        if(savedInstanceState != null && savedInstanceState.containsKey("TAGID_KEY")) {
            this.tagId = savedInstanceState.getInt("TAGID_KEY", -1);
        }

    }

    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
        // Dropped on destroy; onAttach resolves it again if the fragment is attached anew.
        this.listener = null;
    }

    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the view teardown from
        // closing the fragment with its dialog.
        if(this.getDialog() != null && this.getRetainInstance()) {
            this.getDialog().setDismissMessage((Message)null);
        }

        super.onDestroyView();
    }

    public void onStart() {
        super.onStart();
        // Looks up the platform title divider by name; if the theme has none, nothing is colored.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = this.getDialog().findViewById(dividerId);
        if(divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this.context, 2131100523));
        }

    }
}
