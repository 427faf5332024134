/*
 * Binds equipment rows from a cursor into list items with a thumbnail, title and check box, and
 * keeps each item's checked state in a map keyed by the item's UUID. newView inflates a row and
 * attaches a ViewHolder as its tag. bindView reads the cursor columns by fixed position into an
 * Equipment, restores the box from the map and stores the item on the holder. A tap on the box
 * makes the holder write the new state back into the same map, so the map, not the reused row
 * views, holds the state.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatec.R;

import java.util.HashMap;

import equipment.Equipment;

/**
 * Cursor adapter that shows equipment items, each with a check box, and keeps
 * the checked states in a map keyed by the item's UUID.
 */
public final class CheckedCursorAdapter extends CursorAdapter implements CheckChangeListener
{
	/**
	 * The same map instance the constructor receives: bindView reads it and ViewHolder.onClick
	 * writes it, so the caller sees the user's changes without copying. May be null, in which case
	 * no state is read or stored.
	 */
	public final HashMap<String, Boolean> checkedStates;
	
	public CheckedCursorAdapter(Activity context, HashMap<String, Boolean> checkedStates)
	{
		// Starts with no cursor and flags 0, so there is no automatic requery or content observer,
		// and rows appear only once a cursor is swapped in.
		super(context, null, 0);
		this.checkedStates = checkedStates;
	}

	@Override
	public void bindView(View v, Context context, Cursor c)
	{
		// Relies on newView having set a ViewHolder as the tag of every row view.
		ViewHolder holder = (ViewHolder)v.getTag();
		
		Equipment item = new Equipment();
		
		// Columns are read by index, so the query's projection must deliver them in exactly this
		// order, 0 through 12.
		item.id = c.getLong(0);
		item.name = c.getString(1);
		item.decodeBitmap(c.getBlob(2));
		item.type = c.getString(3);
		item.brand = c.getString(4);
		item.model = c.getString(5);
		item.inUseSince = c.getLong(6);
		item.additionalDistance = c.getDouble(7);
		item.notificationDistance = c.getDouble(8);
		item.status = c.getInt(9);
		item.version = c.getLong(10);
		item.uuid = c.getString(11);
		item.retiredDate = c.getLong(12);
		
		String uuid = item.uuid;
		
		// Reset first because row views are reused; without it a reused row would keep the
		// previous item's tick. A UUID that is absent from the map, or mapped to null or false,
		// shows unchecked.
		holder.checkBox.setChecked(false);
		
		if (checkedStates != null && uuid != null)
		{
			if (checkedStates.containsKey(uuid))
			{
				Boolean checked = checkedStates.get(uuid);
				
				boolean bChecked = (checked != null && checked == true);
				
				holder.checkBox.setChecked(bChecked);
			}
		}
		
		// The holder keeps the item so the click handler can find the UUID of the tapped row.
		holder.item = item;
		holder.titleView.setText(item.name);
		
		Bitmap bitmap = item.bitmap;
		
		if (bitmap != null)
			holder.thumbnail.setImageBitmap(bitmap);
		else
			holder.thumbnail.setImageResource(R.drawable.sbb_bike);
	}
	
	@Override
	public View newView(final Context context, Cursor cursor, final ViewGroup parent)
	{
		final LayoutInflater inf = LayoutInflater.from(parent.getContext());
		
		final View v = inf.inflate(R.layout.equip_manage_listitem, parent, false);
		
		// The holder gets this adapter as its listener; onClick later casts it back to
		// CheckedCursorAdapter to reach the map.
		ViewHolder holder = new ViewHolder(v, this);
		
		v.setTag(holder);
		
		return v;
	}
	
	public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public final CheckBox checkBox;
		
		public final ImageView thumbnail;
		public final TextView titleView;
		
		public final CheckChangeListener adapter;
		
		public Equipment item;
		
		public ViewHolder(final View v, CheckChangeListener adapter)
		{
			super(v);
			
			this.adapter = adapter;
			
			v.findViewById(R.id.equipListItemCheckBoxButtGroup);
			
			thumbnail = v.findViewById(R.id.equipListItemThumb);
			titleView = v.findViewById(R.id.equipListItemTitle);
			
			checkBox = v.findViewById(R.id.equipListItemCheckBox);
			// Only the check box listens for clicks, so tapping elsewhere on the row changes no
			// state.
			checkBox.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (v instanceof CheckBox)
			{
				final CheckBox cb = (CheckBox)v;

				// item stays null until bindView has run for this row.
				if (this.adapter != null && item != null)
				{
					final String uuid = item.uuid;
					final boolean bChecked = cb.isChecked();
					
					// The cast requires the listener passed to the constructor to be a
					// CheckedCursorAdapter, otherwise a ClassCastException is thrown.
					final HashMap<String, Boolean> checkedStates = ((CheckedCursorAdapter)this.adapter).checkedStates;
					
					if (checkedStates != null)
						checkedStates.put(uuid, bChecked);
				}
			}
		}
	}
}
