/*
 * Shows a dialog in which the user ticks or unticks entries of an array of Dialog_MenuItem
 * objects, then hands that array to an IOnSportFilterDialogDoneListener with true for OK or false
 * for Cancel. The array lives in a static field set through setDialog_MenuItemArray, and
 * onCreateDialog builds the list from it, so it must be set before the dialog is shown. Row clicks
 * toggle one item's mSelected and the two buttons set every item, each time followed by an adapter
 * refresh. onCreate picks the listener, and onSaveInstanceState stores the target fragment's tag
 * and the tag id so a recreated dialog can find its listener again.
 */
package com.mivatec.fragments.selectdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivatec.R;

public class SportFilterDialogFragment extends DialogFragment implements OnClickListener{

    private static final String SPORTSELECTDIALOG_TARGETFRAGMENT_KEY = "SPORTSELECTDIALOG_TARGETFRAGMENT_KEY";
    private static final String SPORTSELECTDIALOG_TAGID_KEY = "SPORTSELECTDIALOG_TAGID_KEY";
    private static final String ISCHECKBOXVISIBLE_KEY = "ISCHECKBOXVISIBLE_KEY";

    /**
     * Static, so every instance of this class shares one array and it outlives a recreated
     * fragment while the process lives; items are changed in place, so the caller's objects carry
     * the selection.
     */
    private static Dialog_MenuItem[] mDialog_MenuItemArray;

    private ListView mDialog_ListView;
    private Dialog_ArrayAdapter mDialog_ArrayAdapter = null;
    private TextView mDialog_NoSportsTextView;
    private ItemClickListener mItemClickListener;
    private IOnSportFilterDialogDoneListener mOnSportFilterDialogDoneListener;
    private Context mContext;
    private int mNum;
    /**
     * Passed to the adapter; stays false when the arguments lack the key.
     */
    private boolean mIsCheckBoxVisible;

    /**
     * Caller-chosen id, saved in onSaveInstanceState and read back in onCreate so it survives
     * recreation.
     */
    private int mTagId;

    public SportFilterDialogFragment() { }

    /*
     * Hilfsmethode übergibt mDialog_MenuItemArray an das View des Dialogs.
     * */
    public void setDialog_MenuItemArray(Dialog_MenuItem[] dialogMenuItemArray){
        // Writes the shared static field; call this before the dialog is shown, because
        // onCreateDialog reads it once to decide between the list and the no-sports text.
        mDialog_MenuItemArray = dialogMenuItemArray;
    }

    /*
     * Setzt die Tag-Id des Dialogs.
     * */
    public void setTagId(int tagId){
        this.mTagId = tagId;
    }

    /*
     * Gibt die Tag-Id des Dialogs zurueck.
     * */
    public int getTagId(){
        return this.mTagId;
    }

    /*
     * Erzeuge eine neue Instanz des SportFilterDialogFragment.
     * */
    public static SportFilterDialogFragment newInstance(int num, boolean isCheckBoxVisible) {
        // Values go into the arguments bundle, which the framework restores on recreation, unlike
        // plain fields.
        SportFilterDialogFragment sportMultiSelectDialogFragment = new SportFilterDialogFragment();
        Bundle arg = new Bundle();
        arg.putInt("num", num);
        arg.putBoolean(ISCHECKBOXVISIBLE_KEY, isCheckBoxVisible);
        sportMultiSelectDialogFragment.setArguments(arg);
        return sportMultiSelectDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The application context is kept only for the colour lookup in onStart.
        this.mContext = getActivity().getApplicationContext();
        this.mNum = getArguments().getInt("num");
        if(getArguments() != null && getArguments().containsKey(ISCHECKBOXVISIBLE_KEY)){
            // The false default matters only if the key is present without a boolean value.
            this.mIsCheckBoxVisible = getArguments().getBoolean(ISCHECKBOXVISIBLE_KEY, false);
        }
        // After recreation the target is looked up again by the tag saved in onSaveInstanceState.
        // The listener is assigned only if that tag still resolves to a fragment; without a saved
        // target the activity is the listener.
        if (savedInstanceState != null) {
            // Null here means onSaveInstanceState had no target to store, so the else branch uses
            // the activity.
            if (savedInstanceState.getString(SPORTSELECTDIALOG_TARGETFRAGMENT_KEY) != null) {
                String targetFragmentTag = savedInstanceState.getString(SPORTSELECTDIALOG_TARGETFRAGMENT_KEY);
                if (targetFragmentTag != null) {
                    Fragment targetFragment = getFragmentManager().findFragmentByTag(targetFragmentTag);
                    if (targetFragment != null) {
                        // Rebinding the found fragment as target keeps getTargetFragment valid for
                        // a later save.
                        setTargetFragment(targetFragment, 0);
                        this.mOnSportFilterDialogDoneListener = (IOnSportFilterDialogDoneListener) getTargetFragment();
                    }
                }
            } else {
                this.mOnSportFilterDialogDoneListener = (IOnSportFilterDialogDoneListener) getActivity();
            }
            if (savedInstanceState.containsKey(SPORTSELECTDIALOG_TAGID_KEY)) {
                // The -1 default cannot apply because containsKey was checked first.
                this.mTagId = savedInstanceState.getInt(SPORTSELECTDIALOG_TAGID_KEY, -1);
            }
        } else {
            // Verwendet das target Fragment oder sonst die Activity als OnSportFilterDialogDone listener
            try {
                // On first creation the target is whatever the caller set with setTargetFragment
                // before showing.
                if (getTargetFragment() != null) {
                    this.mOnSportFilterDialogDoneListener = (IOnSportFilterDialogDoneListener) getTargetFragment();
                } else {
                    this.mOnSportFilterDialogDoneListener = (IOnSportFilterDialogDoneListener) getActivity();
                }
            } catch (final ClassCastException e) {
                // Any failed cast is rethrown with a message that names the activity, even when
                // the target fragment was the one cast.
                throw new ClassCastException(getActivity().toString() + " must implement OnSelectDialogDoneListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Uses the custom layout xml
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container via setView.
        View dialogView = inflater.inflate(R.layout.reports_dialog_sportfiltermenu, null);
        Button buttonSelectAll = (Button) dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_buttonselectall);
        buttonSelectAll.setOnClickListener(this);
        Button buttonUnselectAll = (Button) dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_buttonunselectall);
        buttonUnselectAll.setOnClickListener(this);
        this.mDialog_NoSportsTextView = (TextView)dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_textview_nosports);

        this.mItemClickListener = new ItemClickListener();
        // With a null or empty array no adapter or list listener is created, so
        // mDialog_ArrayAdapter stays null and the buttons only change data.
        if(mDialog_MenuItemArray != null && mDialog_MenuItemArray.length>0){
            this.mDialog_NoSportsTextView.setVisibility(View.GONE);
            // The adapter receives the same static array, so edits from clicks and buttons show up
            // after notifyDataSetChanged.
            this.mDialog_ArrayAdapter = new Dialog_ArrayAdapter(getActivity(),R.layout.history_dialog_menu_listitem, SportFilterDialogFragment.mDialog_MenuItemArray, this.mIsCheckBoxVisible );
            this.mDialog_ListView = (ListView) dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_listview);
            this.mDialog_ListView.setAdapter(this.mDialog_ArrayAdapter);
            this.mDialog_ListView.setOnItemClickListener(this.mItemClickListener);
        }
        else{
            this.mDialog_NoSportsTextView.setVisibility(View.VISIBLE);
        }
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.Select));
        builder.setView(dialogView)
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener gets the array with every toggle already applied, since
                        // edits are in place; false is its only sign that Cancel was pressed.
                        SportFilterDialogFragment.this.mOnSportFilterDialogDoneListener.OnSelectDialogDone(SportFilterDialogFragment.mDialog_MenuItemArray, false);
                        SportFilterDialogFragment.this.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same array as Cancel, flagged true for OK.
                        SportFilterDialogFragment.this.mOnSportFilterDialogDoneListener.OnSelectDialogDone(SportFilterDialogFragment.mDialog_MenuItemArray, true);
                        SportFilterDialogFragment.this.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getIdentifier returns 0 when the platform has no view by that name, and the null check
        // below then skips the recolour.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);
        if(divider != null){
            divider.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.mivatec20_orange_500));
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the view teardown on a
        // configuration change from dismissing the dialog.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment targetFragment = this.getTargetFragment();
        // Stores null when there is no target, and onCreate then uses the activity as listener.
        outState.putString(SPORTSELECTDIALOG_TARGETFRAGMENT_KEY, targetFragment != null ? targetFragment.getTag() : null);
        // Read back in onCreate only when the key is present.
        outState.putInt(SPORTSELECTDIALOG_TAGID_KEY, mTagId);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        switch(v.getId()){
            case R.id.reports_dialog_sportfiltermenu_buttonselectall:
                if(SportFilterDialogFragment.mDialog_MenuItemArray != null){
                    for(int i = 0; i < SportFilterDialogFragment.mDialog_MenuItemArray.length ; i++){
                        SportFilterDialogFragment.mDialog_MenuItemArray[i].mSelected=true;
                    }
                    // The adapter is null when the array was empty at build time, so there is
                    // nothing to refresh.
                    if(this.mDialog_ArrayAdapter!=null){
                        this.mDialog_ArrayAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.reports_dialog_sportfiltermenu_buttonunselectall:
                if(SportFilterDialogFragment.mDialog_MenuItemArray != null){
                    for(int i = 0; i < SportFilterDialogFragment.mDialog_MenuItemArray.length ; i++){
                        SportFilterDialogFragment.mDialog_MenuItemArray[i].mSelected=false;
                    }
                    if(this.mDialog_ArrayAdapter!=null){
                        this.mDialog_ArrayAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }

    }

    /*
     * Toggles the selection of the clicked list item.
     */
    private class ItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(SportFilterDialogFragment.mDialog_MenuItemArray !=null){
                // The position indexes the static array directly, so adapter rows must keep array
                // order.
                Dialog_MenuItem dialogMenuItem = SportFilterDialogFragment.mDialog_MenuItemArray[position];
                // Flips the flag: a selected item becomes unselected and the reverse.
                if(dialogMenuItem.mSelected){
                    dialogMenuItem.mSelected=false;
                }
                else{
                    dialogMenuItem.mSelected=true;
                }
                if(SportFilterDialogFragment.this.mDialog_ArrayAdapter!=null){
                    SportFilterDialogFragment.this.mDialog_ArrayAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}
