/*
 * Shows a checkable list backed by the static items array. The user toggles entries by tapping
 * rows or with the all and none buttons, each of which flips the checked flags in place and
 * refreshes the adapter. The array must be set before the dialog is created. OK reports it to the
 * listener with true and Cancel with false, and because toggles edit the array directly, both pass
 * the edited flags. The listener is the target fragment if one is set, otherwise the activity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mivatec.R;

import androidx.core.content.ContextCompat;

/**
* Dialog to show a list of items with checkboxes.
* 
* The caller (activity or fragment) delivers the list of items (and their checked
* states) in the static field {@link #items}, and the dialog ends by calling a method
* in the caller.
*/
public class SelectItemsDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Toggles the tapped row's flag. position indexes the static array directly, which matches the
     * list because the adapter was built from that same array.
     */
    public final class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
        {
            if (items != null)
            {
                SelectableItem item = items[position];
                
                if(item.checked == true)
                    item.checked = false;
                else
                    item.checked = true;
                
                // Without this refresh the check marks on screen would not follow the changed
                // flags.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Application context, used by onStart for the accent colour.
     */
    public Context context;
    
    public CheckableItemAdapter adapter = null;
    
    /** tag id, stored with the instance state */
    public int tagId;
    
    /**
     * Being static, it is shared by all instances and outlives recreation of the fragment. The
     * caller must fill it before the dialog is shown; null or empty shows the empty text instead
     * of the list.
     */
    public static SelectableItem[] items = null;
    
    public ListView listView;
    public ItemClickListener itemClickListener;
    
    /** the caller, which receives the selected items */
    public OnItemsSelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // getActivity must be non-null here, and arguments must have been set, or getInt throws a
        // NullPointerException.
        context = getActivity().getApplicationContext();
        
        final int num = getArguments().getInt("num");
        
        try {
        	if (getTargetFragment() != null)
        		listener = (OnItemsSelectedListener)getTargetFragment();
        	else
        		listener = (OnItemsSelectedListener)getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnSelectDialogDoneListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        View v = inflater.inflate(R.layout.activity_select_items_dialog, null);
        
        Button buttAll = (Button)v.findViewById(R.id.selectAllButt);
        buttAll.setOnClickListener(this);
        
        Button buttNone = (Button)v.findViewById(R.id.selectNoneButt);
        buttNone.setOnClickListener(this);
        
        TextView emptyText = v.findViewById(R.id.emptyText);
        
        itemClickListener = new ItemClickListener();
        
        // With no items, listView and adapter stay null, and the button handlers skip the refresh
        // when adapter is null.
        if (items == null || items.length <= 0)
            emptyText.setVisibility(View.VISIBLE);
        else
        {
	        emptyText.setVisibility(View.GONE);
	        
	        adapter = new CheckableItemAdapter(getActivity(), items, true);
	        
	        listView = (ListView)v.findViewById(R.id.list);
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(itemClickListener);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title))
                .setView(v)
                .setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // true marks confirmation; the listener gets the same array instance with
                        // the flags as the user edited them.
                        listener.onItemsDone(items, true);
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // false marks cancellation, but the array already carries any toggles made
                        // before Cancel.
                        listener.onItemsDone(items, false);
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onDestroyView()
    {
        // For a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is destroyed during recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the target fragment's tag and tagId in the saved state under these keys.
        if (getTargetFragment() != null)
            outState.putString("SPORTSELECTDIALOG_TARGETFRAGMENT_KEY", getTargetFragment().getTag());
        outState.putInt("SPORTSELECTDIALOG_TAGID_KEY", this.tagId);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        int resId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = getDialog().findViewById(resId);
        if (divider != null)
        	divider.setBackgroundColor(ContextCompat.getColor(context, R.color.theme_accent));
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.selectAllButt:
				if (items != null)
				{
					// Both loops assume every array element is non-null.
					for (int i = 0; i < items.length; i++)
						items[i].checked = true;
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
				
			case R.id.selectNoneButt:
				if (items != null)
				{
					for (int i = 0; i < items.length; i++)
						items[i].checked = false;
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
		}
	}
}
