/*
 * A dialog listing sports as checkable items, where tapping an item toggles it and two buttons
 * check or uncheck them all. The items live in a static array shared by every instance, and the
 * adapter is told to redraw after each change. The listener comes from the target fragment or else
 * the host activity; after recreation, the target fragment is found again by a tag saved in
 * onSaveInstanceState.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.R;
import app.crop.MapTypeClickListener;
import app.crop.ProgressClickListener;
import androidx.core.content.ContextCompat;

public class SportSelectDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Static, so it outlives any single dialog instance and must be assigned before
     * onCreateDialog; changes to checked states go straight into these shared items.
     */
    public static SelectableItem[] sports;
    /**
     * Stays false unless the arguments carry the checkbox flag.
     */
    public boolean showCheckboxes;
    public int tagId;

    public OnItemsSelectedListener listener;

    public ListView listView;
    public SportItemClickListener itemClickListener;
    public CheckableItemAdapter adapter = null;
    public Context context;


    // *******************************************************
    // LISTENERS
    // *******************************************************
    @Override
    public final void onClick(View v) {

        // Both buttons only change checked flags; without items nothing happens.
        switch (v.getId()) {
            case R.id.buttonSelAll:
                if (sports != null) {
                    for (int i = 0; i < sports.length; i++) {
                        // The flags alone do not refresh rows; notifyDataSetChanged below makes
                        // the list redraw them.
                        sports[i].checked = true;
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case R.id.buttonSelNone:
                if (sports != null) {
                    for (int i = 0; i < sports.length; i++) {
                        sports[i].checked = false;
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    public final class SportItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (sports != null) {
                // Toggle the selected state
                sports[position].checked ^= true;

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // *******************************************************
    // Base methods
    // *******************************************************

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getActivity().getApplicationContext();

        int num = getArguments() != null ? getArguments().getInt("num") : 0;

        if (getArguments() != null && getArguments().containsKey("ISCHECKBOXVISIBLE_KEY"))
        {
            showCheckboxes = getArguments().getBoolean("ISCHECKBOXVISIBLE_KEY", false);
        }

        // When rebuilding on rotation, retrieve the
        // target fragment.
        if (savedInstanceState != null){
            if (savedInstanceState.containsKey("SPORTSELECTDIALOG_TARGETFRAGMENT_KEY")) {
                String targetFragmentTag = savedInstanceState.getString("SPORTSELECTDIALOG_TARGETFRAGMENT_KEY");
                if (targetFragmentTag != null) {
                    Fragment targetFragment = getFragmentManager().findFragmentByTag(targetFragmentTag);
                    if (targetFragment != null) {
                        setTargetFragment(targetFragment, 0);
                        this.listener = (OnItemsSelectedListener) getTargetFragment();
                    }
                }
            } else {
                this.listener = (OnItemsSelectedListener) getActivity();
            }

            // Falls back to -1 if the key is present but holds no int.
            if (savedInstanceState.containsKey("SPORTSELECTDIALOG_TAGID_KEY")) {
                this.tagId = savedInstanceState.getInt("SPORTSELECTDIALOG_TAGID_KEY", -1);
            }
        } else {
             // On first creation the target fragment is preferred; a host without
             // OnItemsSelectedListener fails the cast, which is rethrown with a message.
             try {
                // Verify that the host implements the callback interface,
                // using the target fragment or else the host activity as listener
                if (getTargetFragment() != null) {
                    this.listener = (OnItemsSelectedListener) getTargetFragment();
                } else {
                    this.listener = (OnItemsSelectedListener) getActivity();
                }
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(getActivity().toString()
                        + " must implement OnSelectDialogDoneListener");
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View ll = inflater.inflate(R.layout.layout_list_dialog, null);

        Button b = (Button)ll.findViewById(R.id.buttonSelAll);
        b.setOnClickListener(this);
        b = (Button)ll.findViewById(R.id.buttonSelNone);
        b.setOnClickListener(this);
        TextView noItemsView = (TextView)ll.findViewById(R.id.listviewnoitems);

        this.itemClickListener = new SportItemClickListener();

        // The adapter and item handler are attached only when there are items; otherwise the
        // adapter stays null, which is why every notify call checks for it.
        if (sports != null && sports.length > 0) {
            noItemsView.setVisibility(View.GONE);
            adapter = new CheckableItemAdapter(getActivity(), sports, showCheckboxes);
            this.listView = (ListView)ll.findViewById(R.id.listview);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
        } else {
            noItemsView.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.sportlist_dialog_title));
        builder.setView(ll);
        builder.setNegativeButton(getString(R.string.alert_dialog_cancel), new MapTypeClickListener(this, 2));
        builder.setPositiveButton(getString(R.string.alert_dialog_ok), new ProgressClickListener(this, 2));
        final AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public final void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The framework divider may not exist, in which case findViewById returns null and no
        // color is set.
        int titleId = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().findViewById(titleId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.dialog_divider_color));

        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The tag is saved because the fragment reference itself does not survive recreation;
        // onCreate uses it to find the fragment again.
        if (getTargetFragment() != null) {
            savedInstanceState.putString("SPORTSELECTDIALOG_TARGETFRAGMENT_KEY", getTargetFragment().getTag());
        }
        // Saved every time so onCreate can restore tagId whether or not there is a target
        // fragment.
        savedInstanceState.putInt("SPORTSELECTDIALOG_TAGID_KEY", this.tagId);
    }
}
