/*
 * Shows a dialog that lists sports of one type, indoor or outdoor, with up to three recently
 * chosen sports of that type above the full list, and switches type with two buttons. onAttach
 * must run before onCreateView, since it sets the context, the default SharedPreferences and the
 * Sports source used to build the lists. The starting type follows the most recent sport. Clicking
 * a sport row reports its number and mTagId to the listener, moves the number to the front of the
 * recent list, saves the three slots to preferences and dismisses the dialog.
 */
package com.mivatec.fragments.selectdialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.utils.Sport;
import com.mivatec.utils.SportParameter;
import com.mivatec.utils.Sports;

import java.util.ArrayList;

public class SportTypeSortedDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Every generated row gets this same view id, so onClick tells rows apart from the two buttons
	 * by id and reads the sport number from the row's tag instead.
	 */
	private static final int ROWID = 1234;
	private Context mContext;
	private IOnSportTypeDialogDoneListener mOnSportFilterDialogDoneListener;
	private LinearLayout mLastcontainer;
	private LinearLayout mAllcontainer;
	private Button mOutdoorButton;
	private Button mIndoorButton;
	private boolean mIsShown;
	/**
	 * Caller-chosen value handed back unchanged with each selection; saved in instance state so it
	 * survives recreation.
	 */
	private int mTagId;
	private Sports mSports;
	private SharedPreferences mSharedPreferences;
	/**
	 * The three most recent sport numbers, newest first; -1 marks an empty slot.
	 */
	private int[] mLastSportArray;
	public void setTagId(int id)
	{
		mTagId = id;
	}
	public int getTagId()
	{
		return mTagId;
	}

	public void setManualSelector(boolean value)
	{
		mIsShown = value;
	}
	public static SportTypeSortedDialogFragment newInstance(int num) {

        // create a new fragment instance
		SportTypeSortedDialogFragment f = new SportTypeSortedDialogFragment();


        // Supply num as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on recreation; otherwise the value from setTagId is kept.
		if (savedInstanceState != null)
			mTagId = savedInstanceState.getInt("tagId", mTagId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tagId", mTagId);
	}

	@Override
	public void onAttach(Activity activity){

		super.onAttach(activity);

		mContext = activity;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// The listener is the target fragment when one is set, else the host activity; a wrong
		// type is rethrown with a message naming the activity.
		try{
			if( getTargetFragment() != null) 
			{
				mOnSportFilterDialogDoneListener = (IOnSportTypeDialogDoneListener) getTargetFragment();
			}
			else{
				mOnSportFilterDialogDoneListener = (IOnSportTypeDialogDoneListener) activity;
			}
		} catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement IOnSportTypeDialogDoneListener");
		}
		this.mSports = new Sports();

	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_sorted_sporttypemenu, container, false);

		mOutdoorButton = (Button)view.findViewById(R.id.kombi_dialog_sporttypemenu_outdoor);
		mOutdoorButton.setOnClickListener(this);
		mIndoorButton = (Button)view.findViewById(R.id.kombi_dialog_sporttypemenu_intdoor);
		mIndoorButton.setOnClickListener(this);



		mLastcontainer = (LinearLayout)view.findViewById(R.id.dialog_sorted_sporttypemenu_last3container);
		mAllcontainer = (LinearLayout)view.findViewById(R.id.dialog_sorted_sporttypemenu_allcontainer);

		getDialog().setTitle(getActivity().getResources().getString(R.string.Select));

		// Missing preference keys default to -1, so a fresh install starts with three empty slots.
		mLastSportArray = new int[3];
		mLastSportArray[0] = mSharedPreferences.getInt(mContext.getResources().getString(R.string.sport_last_1_key), -1);
		mLastSportArray[1] = mSharedPreferences.getInt(mContext.getResources().getString(R.string.sport_last_2_key), -1);
		mLastSportArray[2] = mSharedPreferences.getInt(mContext.getResources().getString(R.string.sport_last_3_key), -1);

		/* which to show at the beginning */
		if( (mLastSportArray[0] != -1) && 
			( mSports.getSport(mContext,mLastSportArray[0]).type == Sport.Type.INDOOR ) )
		{
			// Reached when the most recent sport is indoor; both other branches show outdoor, so
			// outdoor also covers an empty history and any other type.
			makeListLayout(mLastcontainer,mAllcontainer,mSports.getSortedSportsList(mContext),Sport.Type.INDOOR,mLastSportArray);
			mOutdoorButton.setSelected(false);
			mIndoorButton.setSelected(true);
		}
		else if( (mLastSportArray[0] != -1) &&   
			(mSports.getSport(mContext,mLastSportArray[0]).type == Sport.Type.OUTDOOR ) )
		{
			makeListLayout(mLastcontainer,mAllcontainer,mSports.getSortedSportsList(mContext),Sport.Type.OUTDOOR,mLastSportArray);
			mOutdoorButton.setSelected(true);
			mIndoorButton.setSelected(false);
		}
		else /* just take one of rather general use */
		{
			makeListLayout(mLastcontainer,mAllcontainer,mSports.getSortedSportsList(mContext),Sport.Type.OUTDOOR,mLastSportArray);
			mOutdoorButton.setSelected(true);
			mIndoorButton.setSelected(false);
		}
		return view;
	}


	@Override
	public void onStart() {
	    super.onStart();

		// The divider is looked up by its platform name and recoloured only if the current dialog
		// actually has such a view.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View divider = getDialog().findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));
	}

	@Override
	public void onClick(View v) {
		// The buttons rebuild both lists for their type and swap the selected state; any other
		// view acts only when it carries ROWID.
		switch (v.getId()) {
		case R.id.kombi_dialog_sporttypemenu_intdoor:
			makeListLayout(mLastcontainer,mAllcontainer,mSports.getSortedSportsList(mContext),Sport.Type.INDOOR,mLastSportArray);
			mOutdoorButton.setSelected(false);
			mIndoorButton.setSelected(true);
			break;
		case R.id.kombi_dialog_sporttypemenu_outdoor:
			makeListLayout(mLastcontainer,mAllcontainer,mSports.getSortedSportsList(mContext),Sport.Type.OUTDOOR,mLastSportArray);
			mOutdoorButton.setSelected(true);
			mIndoorButton.setSelected(false);
			break;
		default:
		    if (v.getId() == ROWID)
		    {
				// The tag is the boxed sport number set in makeListLayout.
				int id = (int)v.getTag();
				// The listener is told first; the recent list is then updated and written back
				// before dismissing.
				mOnSportFilterDialogDoneListener.onSelectSportTypeDialogDone(id, mTagId);
				SharedPreferences.Editor editor = mSharedPreferences.edit();

				/* put the new id in the array */
				addSelected(mLastSportArray, id);
				
				editor.putInt(mContext.getResources().getString(R.string.sport_last_1_key),mLastSportArray[0]);
				editor.putInt(mContext.getResources().getString(R.string.sport_last_2_key),mLastSportArray[1]);
				editor.putInt(mContext.getResources().getString(R.string.sport_last_3_key),mLastSportArray[2]);
				
				editor.commit();
				// Allows the dismissal to go through even after the activity has saved its state.
				this.dismissAllowingStateLoss();
		    }
			break;

		}
	}
	/**
	 * Moves id to the front and keeps the others in order, dropping the oldest when id is new.
	 * Example: [5,7,9] with 7 gives [7,5,9]; with 3 gives [3,5,7]; with 5 it stays unchanged.
	 */
	private void addSelected(int[] array, int id) 
	{

		int position = -1;

		for(int a=0;a<array.length;a++)
		{
			if(array[a] == id)
			{
				position = a;
				break;
			}
		}
		if(position == -1)
		{
			array[2] = array[1];
			array[1] = array[0];
			array[0] = id;
			return;
		}
		
		// Shifts only the entries before the found position one step back, overwriting the old
		// copy of id.
		for(int a=position;a>0;a--)
		{
			array[a] = array[a-1];
		}
		array[0] = id;
	}

    /**
     * Clears both containers, then fills containerall with every sport of the given type in the
     * sorted list's order and containerlast with the recent sports of that type in recency order;
     * both kinds of row are built the same way.
     */
    private void makeListLayout(LinearLayout containerlast,LinearLayout containerall,ArrayList<SportParameter> sportlist,com.mivatec.utils.Sport.Type type,int lastSportArray[])
    {
    	containerall.removeAllViews();
    	containerlast.removeAllViews();

    	LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
    	float dpi = mContext.getResources().getDisplayMetrics().xdpi;
    	// dpi/160 is pixels per dp on the x axis, so at 320 xdpi px5dp becomes 2.
    	float ldpi = 1 * (dpi/160);

    	int px5dp =  Math.round(ldpi);

    	LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px5dp);
    	
    	
    	for(SportParameter sport:sportlist)
		{
			if( type == sport.type)
			{
				View tableRow = inflater.inflate(R.layout.history_dialog_menu_listitem, containerall, false);
				tableRow.setId(ROWID);
				TextView text= (TextView)tableRow.findViewById(R.id.history_dialog_menu_listitem_text);
				ImageView icon= (ImageView)tableRow.findViewById(R.id.history_dialog_menu_listitem_icon);
				CheckBox checkBox= (CheckBox)tableRow.findViewById(R.id.history_dialog_menu_listitem_checkBox);

				text.setText(sport.name);
				icon.setImageResource(sport.drawable);
				checkBox.setVisibility(View.INVISIBLE);
				// Boxed so that onClick can cast the tag back to an int.
				tableRow.setTag((Integer)sport.number);
				tableRow.setOnClickListener(this);
				containerall.addView(tableRow);

			}
		}
    	/*let's add the last 3 sports*/
    	for(int a=0;a<lastSportArray.length;a++)
    	{
    		// Empty slots are skipped and a recent sport is shown only when its type matches the
    		// current one, so this section can hold zero to three rows.
    		if (lastSportArray[a] != -1)
    		{

	    		SportParameter sp = mSports.getSportParameter(lastSportArray[a]);
	    		if( type == sp.type)
	    		{
	    			View tableRow = inflater.inflate(R.layout.history_dialog_menu_listitem, containerall, false);
	    			tableRow.setId(ROWID);
	    			TextView text= (TextView)tableRow.findViewById(R.id.history_dialog_menu_listitem_text);
	    			ImageView icon= (ImageView)tableRow.findViewById(R.id.history_dialog_menu_listitem_icon);
	    			CheckBox checkBox= (CheckBox)tableRow.findViewById(R.id.history_dialog_menu_listitem_checkBox);

	    			text.setText(sp.name);
	    			icon.setImageResource(sp.drawable);
	    			checkBox.setVisibility(View.INVISIBLE);
	    			tableRow.setTag((Integer)sp.number);
	    			tableRow.setOnClickListener(this);
	    			containerlast.addView(tableRow);
	
	    		}
    		}
    	}

    }


}
