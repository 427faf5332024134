/*
 * Lets the user pick a sport type from two tabs of rows, with up to three recently picked sports
 * listed above the full list of the current tab. The three recent ids live in shared preferences:
 * onCreateDialog loads them, chooses the starting tab from the first one's kind and calls populate
 * to build the rows. Tapping a tab button rebuilds both lists for that tab. Tapping a sport row
 * reports its id to the listener, moves it to the front of the recent list, saves the three ids
 * and dismisses the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mivatec.R;

import java.util.ArrayList;

import app.workout2.SportType;
import app.workout2.SportTypes;
import androidx.core.content.ContextCompat;

public class SportTypeDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Resolved in onAttach as the target fragment if one is set, otherwise the host activity.
     */
    public OnSportTypeSelectedListener listener;
    
    public Activity activity;
    
    public SharedPreferences prefs;
    
    public Button firstButton, secondButton; 
    public LinearLayout layout1, layout2;
    
    /**
     * The three most recent sport ids, newest first, with -1 marking an empty slot. Created in
     * onCreateDialog, which must run before any row click.
     */
    public int[] selectedIds;
    
    /**
     * Creates a new instance of the dialog.
     */
    public static SportTypeDialog newInstance()
    {
        SportTypeDialog f = new SportTypeDialog();

        Bundle args = new Bundle();
        args.putInt("num", 234);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        this.activity = activity;
        
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        
        try {
        	if (getTargetFragment() != null)
        		listener = (OnSportTypeSelectedListener)getTargetFragment();
        	else
        		listener = (OnSportTypeSelectedListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IOnSportTypeDialogDoneListener");
        }
    }
    
    /**
     * Passed as the second argument of onSportTypeChanged; nothing in this class assigns it, so it
     * keeps its default of 0 unless code outside sets it.
     */
    public int currentType;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Clears both layouts, then adds a row to layoutAll for every sport in list whose tab equals
     * tabIndex, and a row to layoutSelected for every id other than -1 in selectedIDs that belongs
     * to that tab. Ids repeated in selectedIDs produce repeated rows.
     */
    public void populate(LinearLayout layoutSelected, LinearLayout layoutAll, ArrayList<SportType> list, int tabIndex, int[] selectedIDs)
    {
        layoutAll.removeAllViews();
        layoutSelected.removeAllViews();
        
        LayoutInflater inflater = activity.getLayoutInflater();
        
        Resources r = activity.getResources();
        // Scales 1 by xdpi over the 160 baseline and rounds: a 320 xdpi screen gives 2, and a 240
        // one gives 1.5, which rounds to 2.
        float px = 1 * (r.getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT);
        px = Math.round(px);
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(px));
        
        // add items
        for (SportType sportType : list)
        {
        	if (tabIndex == sportType.tab)
        	{
		        View rowLayout = inflater.inflate(R.layout.sport_select_row, layoutAll, false);
		        // The fixed id 1234 marks every sport row so onClick can tell rows from the tab
		        // buttons; the sport id itself travels in the tag.
		        rowLayout.setId(1234);
		        
		        TextView name = (TextView)rowLayout.findViewById(R.id.sportNameView);
		        ImageView icon = (ImageView)rowLayout.findViewById(R.id.sportIconView);
		        CheckBox cb = (CheckBox)rowLayout.findViewById(R.id.sportCheckBox);		        
		        
		        name.setText(sportType.name);
		        icon.setImageResource(sportType.iconRes);
		        
		        // The check box is hidden, so a sport is chosen by tapping the whole row.
		        cb.setVisibility(View.INVISIBLE);
		        
		        rowLayout.setTag(sportType.id);
		        
		        rowLayout.setOnClickListener(this);
		        
		        layoutAll.addView(rowLayout);
        	}
        }
        
        // the last selected sports
        for (int i = 0; i < selectedIDs.length; i++)
        {
        	int id = selectedIDs[i];
        	
        	if (id != -1)
        	{
		        // getById must return a sport for every stored id other than -1, or reading its
		        // tab fails.
		        SportType sportType = SportTypes.getById(id);
		        
		        if (tabIndex == sportType.tab)
		        {
			        View rowLayout = inflater.inflate(R.layout.sport_select_row, layoutAll, false);
			        rowLayout.setId(1234);
			        
			        TextView name = (TextView)rowLayout.findViewById(R.id.sportNameView);
			        ImageView icon = (ImageView)rowLayout.findViewById(R.id.sportIconView);
			        CheckBox cb = (CheckBox)rowLayout.findViewById(R.id.sportCheckBox);
			        
			        name.setText(sportType.name);
			        icon.setImageResource(sportType.iconRes);
			        
			        cb.setVisibility(View.INVISIBLE);
			        
			        rowLayout.setTag(sportType.id);
			        
			        rowLayout.setOnClickListener(this);
			        
			        layoutSelected.addView(rowLayout);
		        }
        	}
        }
    }
    
    @Override
    public void onClick(View v)
    {
    	// Each tab button rebuilds the lists for its tab index, marks the clicked button selected
    	// and clears the other one.
    	switch (v.getId())
    	{
	    	case R.id.sportSelectDialogTab1Butt:
	        	populate(layout1, layout2, SportTypes.sortedByName(activity), 1, selectedIds);
	    		firstButton.setSelected(false);
	    		secondButton.setSelected(true);
	    		break;
	    	
	    	case R.id.sportSelectDialogTab2Butt:
	        	populate(layout1, layout2, SportTypes.sortedByName(activity), 0, selectedIds);
	    		firstButton.setSelected(true);
	    		secondButton.setSelected(false);
	    		break;
	    }
    	
    	// Sport rows fall through the switch, since 1234 matches neither case.
    	if (v.getId() == 1234)
    	{
	    	// The tag was boxed from the int sport id in populate.
	    	Integer sportId = (Integer)v.getTag();
	    	
	    	// tell calling activity about new sport
	    	listener.onSportTypeChanged(sportId, currentType);
	    	
	    	int n = selectedIds.length;
	    	
	    	SharedPreferences.Editor editor = prefs.edit(); 
	    	
	    	// save the selected sport types as preferences for list population
	    	int ind = -1;
	    	
	    	// Linear search for the picked id among the three recent slots; the comparison unboxes
	    	// sportId.
	    	for (int i = 0; i < n; i++)
	    	{
	    		if (selectedIds[i] == sportId)
	    		{
	    			ind = i;
	    			break;
	    		}
	    	}
	    	
	    	// the selected sport is not in the first selected sports
	    	if (ind == -1)
	    	{
	    		// A new sport drops the oldest slot and pushes the rest down: {5,7,9} with 3
	    		// picked becomes {3,5,7}.
	    		selectedIds[2] = selectedIds[1];
	    		selectedIds[1] = selectedIds[0];
	    		selectedIds[0] = sportId;
	    	}
	    	else
	    	{
	    		// shift the sports which are positioned in front of the selected sport
	    		for (int i = ind; i > 0; i--)
	    			selectedIds[i] = selectedIds[i - 1];
	    		
	    		// A known sport at ind has the entries before it shifted one place back over it,
	    		// then takes slot 0: {5,7,9} with 9 picked (ind 2) becomes {9,5,7}, and with 5
	    		// picked nothing moves.
	    		selectedIds[0] = sportId;
	    	}
	    	
	    	editor.putInt(activity.getResources().getString(R.string.pref_key_last_sport_selected_1), selectedIds[0]);
	    	editor.putInt(activity.getResources().getString(R.string.pref_key_last_sport_selected_2), selectedIds[1]);
	    	editor.putInt(activity.getResources().getString(R.string.pref_key_last_sport_selected_3), selectedIds[2]);
	    	// commit writes synchronously and returns only after the preferences are stored.
	    	editor.commit();
	    	
	    	// Unlike a plain dismiss, this does not throw when the host's state has already been
	    	// saved.
	    	dismissAllowingStateLoss();
    	}
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.sport_select_dialog, null);
        
        firstButton  = (Button)v.findViewById(R.id.sportSelectDialogTab2Butt);
        firstButton.setOnClickListener(this);
        
        secondButton = (Button)v.findViewById(R.id.sportSelectDialogTab1Butt);
        secondButton.setOnClickListener(this);
        
        layout1 = (LinearLayout)v.findViewById(R.id.superListLayout);
        layout2 = (LinearLayout)v.findViewById(R.id.allListLayout);
        
        // Always exactly three slots, because the shifting in onClick indexes 2, 1 and 0 directly.
        selectedIds = new int[3];
        
        selectedIds[0] = prefs.getInt(activity.getResources().getString(R.string.pref_key_last_sport_selected_1), -1);
        selectedIds[1] = prefs.getInt(activity.getResources().getString(R.string.pref_key_last_sport_selected_2), -1);
        selectedIds[2] = prefs.getInt(activity.getResources().getString(R.string.pref_key_last_sport_selected_3), -1);
        
        // The first recent sport's kind chooses the starting tab: kind 1 opens tab index 1, while
        // kind 0 or no recent sport opens tab index 0.
        if (selectedIds[0] != -1 && SportTypes.getById(selectedIds[0]).kind == 1)
        {
        	// show the sports of the second tab list
        	populate(layout1, layout2, SportTypes.sortedByName(activity), 1, selectedIds);
    		firstButton.setSelected(false);
    		secondButton.setSelected(true);
        }
        else if (selectedIds[0] != -1 && SportTypes.getById(selectedIds[0]).kind == 0)
        {
    		// show sports of the first tab list
        	populate(layout1, layout2, SportTypes.sortedByName(activity), 0, selectedIds);
    		firstButton.setSelected(true);
    		secondButton.setSelected(false);
    	}
        else
        {
    		// show sports of the first tab list
        	populate(layout1, layout2, SportTypes.sortedByName(activity), 0, selectedIds);
    		firstButton.setSelected(true);
    		secondButton.setSelected(false);
    	}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title))
                .setView(v);
        
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        // Tints the platform title divider in the accent colour when it exists; a missing id
        // leaves divider null and nothing changes.
        int resId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(resId);
        if (divider != null)
        	divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.theme_accent));
    }
}
