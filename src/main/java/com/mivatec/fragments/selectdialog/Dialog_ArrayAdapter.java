/*
 * Fills the rows of a selection list from an array of Dialog_MenuItem, showing each item's text,
 * an optional icon and a checkbox. getView reuses recycled rows through an ItemHolder stored as
 * the row's tag, so the three child lookups run once per inflated row. It then copies the item at
 * the requested position into those views.
 */
package com.mivatec.fragments.selectdialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatec.R;

public class Dialog_ArrayAdapter extends ArrayAdapter<Dialog_MenuItem> {

	private Context mContext;

	private int mLayoutResourceId;

	private Dialog_MenuItem[] mListItems;

	private boolean mIsCheckBoxVisible;
	
	/**
	 * The context is later cast to Activity to get its layout inflater, so it must be an Activity
	 * or getView throws ClassCastException.
	 */
	public Dialog_ArrayAdapter(Context context, int layoutResourceId,
			Dialog_MenuItem[] data, boolean isCheckBoxVisible) {
		super(context, layoutResourceId, data);
		mContext = context;
		mListItems = data;
		mLayoutResourceId = layoutResourceId;
		mIsCheckBoxVisible = isCheckBoxVisible;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		View row = convertView;
		ItemHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new ItemHolder();
			holder.txtTitle = (TextView) row
					.findViewById(R.id.history_dialog_menu_listitem_text);
			holder.icon = (ImageView) row
					.findViewById(R.id.history_dialog_menu_listitem_icon);
			holder.checkbox = (CheckBox) row
					.findViewById(R.id.history_dialog_menu_listitem_checkBox);

			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		// An index past the array, or a null entry, leaves the row as it was inflated or as it was
		// last bound.
		if (position < mListItems.length) {
			Dialog_MenuItem dialogMenuItem = mListItems[position];

			if (dialogMenuItem != null) {
				String text = dialogMenuItem.mText;
				int resId = dialogMenuItem.mResId;
				boolean selected = dialogMenuItem.mSelected;

				holder.txtTitle.setText(text);
				
				// The sign of mResId picks the icon state: above zero shows that drawable, below
				// zero removes the icon from the layout, and zero keeps its space empty.
				if (resId > 0){
					holder.icon.setImageResource(resId);
					holder.icon.setVisibility(View.VISIBLE);			
				} else if (resId < 0) {
					holder.icon.setVisibility(View.GONE);
				}else {
					holder.icon.setVisibility(View.INVISIBLE);
				}

				// The checked state is set in both branches because a recycled row would otherwise
				// keep the previous item's tick.
				if (mIsCheckBoxVisible){
					holder.checkbox.setVisibility(View.VISIBLE);
					holder.checkbox.setChecked(selected);
				} else {
					holder.checkbox.setVisibility(View.INVISIBLE);
					holder.checkbox.setChecked(selected);
				}
			}
		}

		return row;
	}

	static class ItemHolder {
		TextView txtTitle;
		ImageView icon;
		CheckBox checkbox;
	}
}
