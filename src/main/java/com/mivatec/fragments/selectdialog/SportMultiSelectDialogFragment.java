/*
 * Shows a dialog in which the user ticks or unticks entries of an array of Dialog_MenuItem
 * objects, then hands that array to an IOnSportFilterDialogDoneListener with true for OK or false
 * for Cancel. The array sits in a static field set through setDialog_MenuItemArray before the
 * dialog is shown, because onCreateDialog builds the list from it, and the adapter always gets
 * true for its last argument. Row clicks toggle one item and the two buttons set every item,
 * followed by an adapter refresh. onCreate takes the target fragment or else the activity as
 * listener and restores only the tag id from saved state.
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

public class SportMultiSelectDialogFragment extends DialogFragment implements OnClickListener{

    private static final String SPORTSELECTDIALOG_TARGETFRAGMENT_KEY = "SPORTSELECTDIALOG_TARGETFRAGMENT_KEY";
    private static final String SPORTSELECTDIALOG_TAGID_KEY = "SPORTSELECTDIALOG_TAGID_KEY";
    private static final String ISCHECKBOXVISIBLE_KEY = "ISCHECKBOXVISIBLE_KEY";

    /**
     * Static, so all instances of this class share one array, which outlives a recreated fragment;
     * selection changes are written into these items.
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
     * Caller-chosen id that onSaveInstanceState stores and onCreate restores.
     */
    private int mTagId;

    public SportMultiSelectDialogFragment() { }

    /*
     * Hilfsmethode übergibt mDialog_MenuItemArray an das View des Dialogs.
     * */
    public void setDialog_MenuItemArray(Dialog_MenuItem[] dialogMenuItemArray){
        // Must run before the dialog is shown, since onCreateDialog reads this field once to
        // choose between the list and the no-sports text.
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
     * Erzeuge eine neue Instanz des SportMultiSelectDialogFragment.
     * */
    public static SportMultiSelectDialogFragment newInstance(int num) {
        // num goes into the arguments bundle so the framework restores it on recreation.
        SportMultiSelectDialogFragment sportMultiSelectDialogFragment = new SportMultiSelectDialogFragment();
        Bundle arg = new Bundle();
        arg.putInt("num", num);
        sportMultiSelectDialogFragment.setArguments(arg);
        return sportMultiSelectDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The application context is kept for the colour lookup in onStart.
        this.mContext = getActivity().getApplicationContext();
        this.mNum = getArguments().getInt("num");
        if (savedInstanceState != null) {
            // Falls back to the current field value when the key is absent.
            this.mTagId = savedInstanceState.getInt(SPORTSELECTDIALOG_TAGID_KEY, this.mTagId);
        }
        // Verwendet das target Fragment oder sonst die Activity als OnSportFilterDialogDone listener
        try {
            // The listener comes from getTargetFragment on every creation, whether or not saved
            // state exists; the saved target tag is not consulted here.
            if (getTargetFragment() != null) {
                this.mOnSportFilterDialogDoneListener = (IOnSportFilterDialogDoneListener) getTargetFragment();
            } else {
                this.mOnSportFilterDialogDoneListener = (IOnSportFilterDialogDoneListener) getActivity();
            }
        } catch (final ClassCastException e) {
            // The rethrown message names the activity even when the cast of the target fragment
            // failed.
            throw new ClassCastException(getActivity().toString() + " must implement OnSelectDialogDoneListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Uses the custom layout xml
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.reports_dialog_sportfiltermenu, null);
        Button buttonSelectAll = (Button) dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_buttonselectall);
        buttonSelectAll.setOnClickListener(this);
        Button buttonUnselectAll = (Button) dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_buttonunselectall);
        buttonUnselectAll.setOnClickListener(this);
        this.mDialog_NoSportsTextView = (TextView)dialogView.findViewById(R.id.reports_dialog_sportfiltermenu_textview_nosports);

        this.mItemClickListener = new ItemClickListener();
        // For a null or empty array the list stays unwired and mDialog_ArrayAdapter remains null,
        // which the click handlers check before refreshing.
        if(mDialog_MenuItemArray != null && mDialog_MenuItemArray.length>0){
            this.mDialog_NoSportsTextView.setVisibility(View.GONE);
            // Passes true as the adapter's last argument on every build.
            this.mDialog_ArrayAdapter = new Dialog_ArrayAdapter(getActivity(),R.layout.history_dialog_menu_listitem, SportMultiSelectDialogFragment.mDialog_MenuItemArray, true );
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
                        // The array already holds every toggle made in the dialog, because items
                        // are edited in place; false only tells the listener Cancel was chosen.
                        SportMultiSelectDialogFragment.this.mOnSportFilterDialogDoneListener.OnSelectDialogDone(SportMultiSelectDialogFragment.mDialog_MenuItemArray, false);
                        SportMultiSelectDialogFragment.this.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK passes the same array, flagged true.
                        SportMultiSelectDialogFragment.this.mOnSportFilterDialogDoneListener.OnSelectDialogDone(SportMultiSelectDialogFragment.mDialog_MenuItemArray, true);
                        SportMultiSelectDialogFragment.this.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing platform id gives 0, and the null check below skips the recolour.
        int dividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(dividerId);
        if(divider != null){
            divider.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.mivatec20_orange_500));
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps a retained fragment's dialog from being dismissed
        // when its view is torn down on a configuration change.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment targetFragment = this.getTargetFragment();
        // A null tag is stored when there is no target fragment.
        outState.putString(SPORTSELECTDIALOG_TARGETFRAGMENT_KEY, targetFragment != null ? targetFragment.getTag() : null);
        outState.putInt(SPORTSELECTDIALOG_TAGID_KEY, mTagId);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.reports_dialog_sportfiltermenu_buttonselectall:
                // Sets every item selected; the refresh is skipped when no adapter was built.
                if(SportMultiSelectDialogFragment.mDialog_MenuItemArray != null){
                    for(int i = 0; i < SportMultiSelectDialogFragment.mDialog_MenuItemArray.length ; i++){
                        SportMultiSelectDialogFragment.mDialog_MenuItemArray[i].mSelected=true;
                    }
                    if(this.mDialog_ArrayAdapter!=null){
                        this.mDialog_ArrayAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.reports_dialog_sportfiltermenu_buttonunselectall:
                // Clears every item's selection, then refreshes the list if it exists.
                if(SportMultiSelectDialogFragment.mDialog_MenuItemArray != null){
                    for(int i = 0; i < SportMultiSelectDialogFragment.mDialog_MenuItemArray.length ; i++){
                        SportMultiSelectDialogFragment.mDialog_MenuItemArray[i].mSelected=false;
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
            if(SportMultiSelectDialogFragment.mDialog_MenuItemArray !=null){
                // Indexes the static array by list position, so the adapter must show items in
                // array order.
                Dialog_MenuItem dialogMenuItem = SportMultiSelectDialogFragment.mDialog_MenuItemArray[position];
                // Toggle: an item with mSelected true becomes false and one with false becomes
                // true.
                if(dialogMenuItem.mSelected){
                    dialogMenuItem.mSelected=false;
                }
                else{
                    dialogMenuItem.mSelected=true;
                }
                if(SportMultiSelectDialogFragment.this.mDialog_ArrayAdapter!=null){
                    SportMultiSelectDialogFragment.this.mDialog_ArrayAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}
