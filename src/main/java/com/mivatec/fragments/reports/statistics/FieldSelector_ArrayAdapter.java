/*
 * Keeps a fixed list of nine statistic fields, each with an icon, a label from string resources
 * and a number, and tracks which one is selected. The constructor builds two parallel arrays in
 * the same order, one from the _bl drawables and one from the _wh drawables, so one index
 * addresses both. setSelectedPosition stores the index that getFieldnumber, getSelectedFieldString
 * and both resource-id getters then read. getDialogItems hands out the first array itself.
 */
package com.mivatec.fragments.reports.statistics;

import android.content.Context;

import com.mivatec.R;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;

public class FieldSelector_ArrayAdapter {

	private Context mContext;
	Dialog_MenuItem[] mDialog_MenuItems = null;
	Dialog_MenuItem[] mDialog_MenuItemsWhite = null;
	/**
	 * Index into both arrays; it is 0, the first entry, until setSelectedPosition is called.
	 * Nothing checks the range, so a value outside 0..8 makes every getter throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int mSelectedPosition;

	public FieldSelector_ArrayAdapter(Context context) {

		mContext = context;
		// Entry order here defines the positions; mDialog_MenuItemsWhite below must keep the same
		// order because the getters read both arrays with one index.
		mDialog_MenuItems = new Dialog_MenuItem[9];

		mDialog_MenuItems[0] = new Dialog_MenuItem(R.drawable.ic_sel_distance_bl, mContext.getResources().getString(R.string.Distance),
				32, false);
		mDialog_MenuItems[1] = new Dialog_MenuItem(R.drawable.ic_sel_duration_bl, mContext.getResources().getString(R.string.Duration),
				39, false);
		mDialog_MenuItems[2] = new Dialog_MenuItem(R.drawable.ic_sel_energy_bl, mContext.getResources().getString(R.string.reports_fieldselector_energy),
				56, false);
		mDialog_MenuItems[3] = new Dialog_MenuItem(R.drawable.ic_sel_heartrate_bl, mContext.getResources().getString(R.string.Heartrate),
				54, false);
		mDialog_MenuItems[4] = new Dialog_MenuItem(R.drawable.ic_sel_pace_bl, mContext.getResources().getString(R.string.Pace),
				100, false);
		mDialog_MenuItems[5] = new Dialog_MenuItem(R.drawable.ic_sel_speed_bl, mContext.getResources().getString(R.string.Speed),
				48, false);
		mDialog_MenuItems[6] = new Dialog_MenuItem(R.drawable.ic_sel_eleclimbing_bl, mContext.getResources().getString(R.string.Climb),
				42, false);
		mDialog_MenuItems[7] = new Dialog_MenuItem(R.drawable.ic_sel_eledescent_bl, mContext.getResources().getString(R.string.Descent),
				43, false);
		mDialog_MenuItems[8] = new Dialog_MenuItem(R.drawable.ic_sel_number_bl, mContext.getResources().getString(R.string.reports_fieldselector_nrworkouts), 101, false);

		// Same labels and numbers in the same order as above; only the drawables differ, so a
		// position picks matching entries from both arrays.
		mDialog_MenuItemsWhite = new Dialog_MenuItem[9];

		mDialog_MenuItemsWhite[0] = new Dialog_MenuItem(R.drawable.ic_sel_distance_wh, mContext.getResources().getString(R.string.Distance),
				32, false);
		mDialog_MenuItemsWhite[1] = new Dialog_MenuItem(R.drawable.ic_sel_duration_wh, mContext.getResources().getString(R.string.Duration),
				39, false);
		mDialog_MenuItemsWhite[2] = new Dialog_MenuItem(R.drawable.ic_sel_energy_wh, mContext.getResources().getString(R.string.reports_fieldselector_energy),
				56, false);
		mDialog_MenuItemsWhite[3] = new Dialog_MenuItem(R.drawable.ic_sel_heartrate_wh, mContext.getResources().getString(R.string.Heartrate),
				54, false);
		mDialog_MenuItemsWhite[4] = new Dialog_MenuItem(R.drawable.ic_sel_pace_wh, mContext.getResources().getString(R.string.Pace),
				100, false);
		mDialog_MenuItemsWhite[5] = new Dialog_MenuItem(R.drawable.ic_sel_speed_wh, mContext.getResources().getString(R.string.Speed),
				48, false);
		mDialog_MenuItemsWhite[6] = new Dialog_MenuItem(R.drawable.ic_sel_eleclimbing_wh, mContext.getResources().getString(R.string.Climb),
				42, false);
		mDialog_MenuItemsWhite[7] = new Dialog_MenuItem(R.drawable.ic_sel_eledescent_wh, mContext.getResources().getString(R.string.Descent),
				43, false);
		mDialog_MenuItemsWhite[8] = new Dialog_MenuItem(R.drawable.ic_sel_number_wh, mContext.getResources().getString(R.string.reports_fieldselector_nrworkouts), 101, false);

	}

	public int getFieldnumber() {

		// For example, after setSelectedPosition(4) this returns the mSeriesId of the
		// R.string.Pace entry.
		return mDialog_MenuItems[mSelectedPosition].mSeriesId;
	}

	public void setSelectedPosition(int position) {

		mSelectedPosition = position;
	}

	public int getSelectedPosition() {

		return mSelectedPosition;
	}

	public String getSelectedFieldString() {
		return mDialog_MenuItems[mSelectedPosition].mText;
	}

	public int getSelectedFieldRessourceIdWhite() {
		// Same position as the other getters, read from the _wh array.
		return mDialog_MenuItemsWhite[mSelectedPosition].mResId;
	}

	public int getSelectedFieldRessourceId() {
		return mDialog_MenuItems[mSelectedPosition].mResId;
	}

	public Dialog_MenuItem[] getDialogItems() {
		// Returns the array itself, so changes the caller makes affect what the getters read.
		return mDialog_MenuItems;
	}

}
