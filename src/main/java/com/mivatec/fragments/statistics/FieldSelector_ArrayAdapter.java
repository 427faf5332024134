/*
 * Holds nine statistics fields as dialog menu items and tracks which one is selected. Callers can
 * read the selected item's series id and label, or pass the whole array to a selection dialog. The
 * constructor reads every label from string resources, so the Context must be usable then. The
 * position starts at 0 and changes only through setSelectedPosition.
 */
package com.mivatec.fragments.statistics;

import android.content.Context;

import com.mivatec.R;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;

public class FieldSelector_ArrayAdapter {

	Dialog_MenuItem[] mDialog_MenuItems = null;
	private int mSelectedPosition;
	private Context mContext = null;

	public FieldSelector_ArrayAdapter(Context context) {
		mContext = context;

		// The array order defines the positions that setSelectedPosition uses, so reordering
		// entries changes what a stored position refers to.
		mDialog_MenuItems = new Dialog_MenuItem[9];

		mDialog_MenuItems[0] = new Dialog_MenuItem(R.drawable.ic_sel_distance_bl, mContext.getResources().getString(R.string.Distance), 32, false);
		mDialog_MenuItems[1] = new Dialog_MenuItem(R.drawable.ic_sel_duration_bl, mContext.getResources().getString(R.string.Duration), 39, false);
		mDialog_MenuItems[2] = new Dialog_MenuItem(R.drawable.ic_sel_energy_bl, mContext.getResources().getString(R.string.reports_fieldselector_energy), 56, false);
		mDialog_MenuItems[3] = new Dialog_MenuItem(R.drawable.ic_sel_heartrate_bl, mContext.getResources().getString(R.string.Heartrate), 54, false);
		mDialog_MenuItems[4] = new Dialog_MenuItem(R.drawable.ic_sel_pace_bl, mContext.getResources().getString(R.string.Pace), 100, false);
		mDialog_MenuItems[5] = new Dialog_MenuItem(R.drawable.ic_sel_speed_bl, mContext.getResources().getString(R.string.Speed), 48, false);
		mDialog_MenuItems[6] = new Dialog_MenuItem(R.drawable.ic_sel_eleclimbing_bl, mContext.getResources().getString(R.string.Climb), 42, false);
		mDialog_MenuItems[7] = new Dialog_MenuItem(R.drawable.ic_sel_eledescent_bl, mContext.getResources().getString(R.string.Descent), 43, false);
		mDialog_MenuItems[8] = new Dialog_MenuItem(R.drawable.ic_sel_number_bl, mContext.getResources().getString(R.string.reports_fieldselector_nrworkouts), 101, false);
	}

	/**
	 * Reads mSeriesId of the item at the current position; a position outside 0 to 8 throws
	 * ArrayIndexOutOfBoundsException here and in getSelectedFieldString.
	 */
	public int getFieldnumber() {
		return mDialog_MenuItems[mSelectedPosition].mSeriesId;
	}

	public void setSelectedPosition(int selected)
	{
		mSelectedPosition = selected;
	}

	public int getSelectedPosition()
	{
		return mSelectedPosition;
	}

	public String getSelectedFieldString()
	{
		return mDialog_MenuItems[mSelectedPosition].mText;
	}

	/**
	 * Returns the internal array itself, so a caller's edits change what the getters report.
	 */
	public Dialog_MenuItem[] getDialogItems() {
		return mDialog_MenuItems;
	}
}
