package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import androidx.loader.app.LoaderManager;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.EquipmentEditorActivity;

import java.io.Serializable;
import java.util.HashMap;

/**
* Dialog to show a list of equipment items with checkboxes. The user can check
* those items and tell the calling activity about it.
*
*/
public class EquipmentPickerDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener
{
	public Activity activity;
	
	public CheckedCursorAdapter adapter;
	
	public ProgressBar progressBar;
	public RelativeLayout emptyView;
	
	public ListView listView;
	
	public long workoutId;
	
	/**
	 * Called only from the OK button, with the full map of checked states.
	 */
	public interface SelectionDoneListener
	{
		public void onSelectionDone(HashMap<String, Boolean> checkedStates); 
	}
	
	public SelectionDoneListener listener;
	
	// Map with UUIDs (String) as keys and checked states (Boolean) as values.
	public HashMap<String, Boolean> checkedMap = new HashMap<String, Boolean>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Bundle args = getArguments();
		
		if (args != null)
		{
			final int num = args.getInt("tagId", 0);
			// workoutId stays -1 when no argument is given. It is the loader's only selection
			// argument.
			this.workoutId = args.getLong("workoutId", -1);
		}
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		this.activity = activity;
		
		try {
			// the target fragment receives the result if one is set, else the activity
			if (getTargetFragment() != null)
				this.listener = (SelectionDoneListener)getTargetFragment();
			else
				this.listener = (SelectionDoneListener)activity;
		}
		catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOnSportTypeDialogDoneListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// the HashMap might have been cleared after an orientation change, 
		// so restore it from the Bundle
		if (savedInstanceState != null && savedInstanceState.containsKey("mMap"))
		{
			// Must run before the adapter is built below, so that the adapter and the dialog share
			// the restored map.
			final Serializable s = savedInstanceState.getSerializable("mMap");
			this.checkedMap = (HashMap<String, Boolean>)s;
		}
		
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		
		final View v = inflater.inflate(R.layout.activity_equipment_picker, null);
		
		this.emptyView = (RelativeLayout)v.findViewById(R.id.material_list_empty_view);
		
		this.listView = (ListView)v.findViewById(R.id.equipListView);
		
		this.progressBar = (ProgressBar)v.findViewById(R.id.materialPickerProgressBar);
		
        // The adapter writes check box changes straight into checkedMap, which OK hands to the
        // listener.
        this.adapter = new CheckedCursorAdapter(this.activity, this.checkedMap);
        this.listView.setAdapter(this.adapter);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title)
		.setView(v)
		.setPositiveButton(R.string.strOK, this)
		.setNegativeButton(R.string.str_cancel, this)
		.setNeutralButton(R.string.add_equipment, this);
		
		return builder.create();
	}

	@Override
	public void onDestroyView()
	{
		// With a retained instance, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The map holds String keys and Boolean values, so it can go into the Bundle as a
		// Serializable.
		outState.putSerializable("mMap", this.checkedMap);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		getResources();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// OK reports the map and Cancel reports nothing. Neutral starts the equipment editor
		// without calling the listener.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			this.listener.onSelectionDone(this.checkedMap);
			
			dismiss();
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			dismiss();
		}
		else if (which == DialogInterface.BUTTON_NEUTRAL)
		{
			final Intent intent = new Intent(this.activity, EquipmentEditorActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Creates the loader which queries the equipment items, with the workout id as selection argument.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loadId, Bundle args)
	{
		CursorLoader cl = null;
		
		final String workoutIdStr = String.valueOf(this.workoutId);
		
		final String[] selArgs = new String[] { workoutIdStr };
		
		cl = new CursorLoader(this.activity, MatDbProvider.WORKOUT_EQUIPMENT_URI, null, null, selArgs, null);
		
		return cl;
	}

	/**
	 * Hands the loaded cursor to the adapter, hides the progress bar and shows the
	 * empty view if there are no rows.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		this.adapter.changeCursor(data);
		this.adapter.notifyDataSetChanged();
		
	    this.progressBar.setVisibility(View.INVISIBLE);
	    
	    // Checked after the cursor swap, so the count reflects the new data.
	    if (this.adapter.getCount() == 0)
	    	this.emptyView.setVisibility(ViewGroup.VISIBLE);
	    else
	    	this.emptyView.setVisibility(ViewGroup.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Show the progress bar animation to indicate the list is being loaded
		this.progressBar.setVisibility(View.VISIBLE);
		
		// Check if there is already a cursor loader that was not destroyed in an orientation change
		Loader<Cursor> loader = getLoaderManager().getLoader(-1);
		
		// Restarting an existing loader queries again, so equipment added in the editor meanwhile
		// shows up. Loader id -1 must match in both calls.
		if (loader != null && !loader.isReset())
			getLoaderManager().restartLoader(-1, null, this);
		else
			getLoaderManager().initLoader(-1, null, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
}
