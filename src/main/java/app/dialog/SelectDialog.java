/*
 * Shows SelectableItem rows from a static array shared by all instances, in one of two modes. By
 * default it is a single-choice list that reports the tapped position and closes. When
 * WITH_OK_CANCEL_KEY is true it becomes a checklist: taps flip each item's checked flag, and the
 * OK and Cancel buttons report 1 or 0. Callers must fill items before the dialog is built. Every
 * report goes, with tagId, to an OnValuesChangedListener taken from the target fragment or the
 * activity, and tagId survives recreation through the saved state.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.core.content.ContextCompat;

public class SelectDialog extends DialogFragment {
    /**
     * Static, so every SelectDialog shares it and it outlives any single instance; checklist taps
     * write checked flags straight into these objects, so the flags remain visible to any holder
     * of the array after the dialog closes.
     */
    public static SelectableItem[] items;
    public CheckableItemAdapter adapter;
    public Context context;
    public ListView listView;
    public OnValuesChangedListener listener;
    /**
     * Stays false unless the arguments carry WITH_OK_CANCEL_KEY as true; newInstance never sets
     * that key, so only a caller that adds it gets checklist mode.
     */
    public boolean withOkCancel = false;
    public int tagId;
    /**
     * Read from ISCHECKBOXVISIBLE_KEY in onCreate and handed to the adapter when the list is
     * built.
     */
    public boolean showCheckBoxes;

    public SelectDialog() {
    }

    /**
     * Stores id under "num" and checkboxes turned off in the arguments, which onCreate reads back.
     */
    public static SelectDialog newInstance(int id) {
        SelectDialog frag = new SelectDialog();
        Bundle args = new Bundle();
        args.putInt("num", id);
        args.putBoolean("ISCHECKBOXVISIBLE_KEY", false);
        frag.setArguments(args);
        return frag;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            if(this.getTargetFragment() != null) {
                this.listener = (OnValuesChangedListener)this.getTargetFragment();
            } else {
                this.listener = (OnValuesChangedListener)activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnSelectDialogDoneListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.getActivity().getApplicationContext();
        // Each key is read only when present, so a missing key leaves the field at its default.
        if(this.getArguments() != null) {
            if(this.getArguments().containsKey("ISCHECKBOXVISIBLE_KEY")) {
                this.showCheckBoxes = this.getArguments().getBoolean("ISCHECKBOXVISIBLE_KEY", false);
            }

            if(this.getArguments().containsKey("WITH_OK_CANCEL_KEY")) {
                this.withOkCancel = this.getArguments().getBoolean("WITH_OK_CANCEL_KEY", false);
            }
        }

        // On recreation only tagId is restored here; the listener still arrives through onAttach,
        // which resolves it on every attach.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("SELECTDIALOG_TAGID_KEY")) {
                this.tagId = savedInstanceState.getInt("SELECTDIALOG_TAGID_KEY", -1);
            }
        } else {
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

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this.getActivity())).setTitle(2131952149);
        // In checklist mode the buttons report 1 for OK and 0 for Cancel with tagId; these are not
        // positions, because item taps in this mode report nothing.
        if(this.withOkCancel) {
            builder.setPositiveButton(2131952052, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SelectDialog.this.listener.onValuesChanged(1, SelectDialog.this.tagId);
                    SelectDialog.this.dismiss();
                }
            }));
            builder.setNegativeButton(2131951710, (DialogInterface.OnClickListener)(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SelectDialog.this.listener.onValuesChanged(0, SelectDialog.this.tagId);
                    dialog.dismiss();
                }
            }));
        }

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(2131558546, (ViewGroup)null);
        // If items is null, the inflated layout is shown with no adapter and no click handling.
        if(items != null) {
            this.adapter = new CheckableItemAdapter(this.getActivity(), items, this.showCheckBoxes);
            this.listView = (ListView)dialogView.findViewById(2131362599);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // With OK/Cancel buttons a click toggles the item; otherwise it selects and closes.
                    if(SelectDialog.this.withOkCancel) {
                        if(SelectDialog.items[position].checked) {
                            SelectDialog.items[position].checked = false;
                        } else {
                            SelectDialog.items[position].checked = true;
                        }

                        // The row's checkbox is set directly as well as the model, so the change
                        // shows without rebinding the adapter.
                        CheckBox item = (CheckBox)view.findViewById(2131362600);
                        item.setChecked(SelectDialog.items[position].checked);
                    } else {
                        // Example: without OK/Cancel, tapping the third row calls
                        // onValuesChanged(2, tagId).
                        SelectDialog.this.listener.onValuesChanged(position, SelectDialog.this.tagId);

                        try {
                            // dismissAllowingStateLoss lets the close go through even after state
                            // was saved; any exception here is ignored, and the listener has
                            // already been told either way.
                            SelectDialog.this.dismissAllowingStateLoss();
                        } catch (Exception e) {
                            ;
                        }
                    }

                }
            });
        }

        builder.setView(dialogView);
        return builder.create();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The target fragment's tag is stored under its own key next to tagId; only tagId is read
        // back in onCreate.
        if(this.getTargetFragment() != null) {
            savedInstanceState.putString("SELECTDIALOG_TARGETFRAGMENT_KEY", this.getTargetFragment().getTag());
        }
        savedInstanceState.putInt("SELECTDIALOG_TAGID_KEY", this.tagId);
    }

    public void onResume() {
        super.onResume();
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
        // Looks up the platform title divider by name; when the theme has none, no view is found
        // and nothing is recolored.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = this.getDialog().findViewById(dividerId);
        if(divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(this.context, 2131100523));
        }

    }
}
