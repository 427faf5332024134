/*
 * A dialog that lists thumbnail items by name and icon through IconItemAdapter, with a single OK
 * button that closes it. The items array must be assigned before the dialog is built; a null array
 * shows an empty list.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.R;
import androidx.core.content.ContextCompat;
import app.workout2.ThumbnailLoader;

/**
 *   A dialog listing name/bitmap pairs.
 */
public class ItemListDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    // =============================================
    // Members
    // =============================================

    public Activity activity;
    /**
     * Read only in onCreateDialog, so later changes do not reach an already built list.
     */
    public ThumbnailLoader.Thumbnail[] items;


    // =============================================
    // Creation using factory
    // =============================================

    public static ItemListDialogFragment newInstance() {
        ItemListDialogFragment fragment = new ItemListDialogFragment();
        Bundle args = new Bundle();
        args.putInt("tagId", 1);
        fragment.setArguments(args);
        return fragment;
    }

    // =============================================
    // Base methods
    // =============================================

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            int tagId = args.getInt("tagId", 0);
        }
    }

    @Override
    public final void onDestroyView() {
        // Keeps a retained instance's dialog from being dismissed when its view is torn down on a
        // configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.file_list_layout, null);
        ListView lv = (ListView)v.findViewById(R.id.list1);
        // Uses the Activity stored in onAttach, as IconItemAdapter needs an Activity for its
        // inflater.
        lv.setAdapter(new IconItemAdapter(this.activity,
                items != null ? items : new ThumbnailLoader.Thumbnail[0]));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.file_list_title);
        builder.setView(v);
        builder.setPositiveButton(R.string.alert_dialog_ok, this);
        final AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public final void onClick(DialogInterface xface, int which) {
        // Only the positive button exists, so this is the only case that dismisses from here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dismiss();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

// *******************************************************
// Callbacks
// *******************************************************

    /**
     * Colors the title divider, if the dialog has one.
     */
    @Override
    public final void onStart() {
        super.onStart();

        // The divider is looked up by name in the framework package; when no such view exists the
        // result is null and the color step is skipped.
        int titleId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().findViewById(titleId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(
                    ContextCompat.getColor(activity, R.color.dialog_divider_color));
        }
    }


    /**
     * Saves instance state
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)  {
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause()  {
        super.onPause();
    }
}
