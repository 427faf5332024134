/*
 * Keeps the sport filter for the statistics screen as two views of one choice: dialog items with a
 * selected flag per sport id, and a list of excluded sport ids that round-trips through a
 * comma-separated string. setFilterPreferences parses the saved string, setSportList builds items
 * from the available ids and unticks the excluded ones, and setDialogItems turns edited items back
 * into the excluded list. Call setFilterPreferences before setSportList, because items only pick
 * up the exclusions present when they are built.
 */
package com.mivatec.fragments.statistics;

import android.content.Context;

import com.mivatec.fragments.selectdialog.Dialog_MenuItem;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SportFilter_ArrayAdapter {

	private Dialog_MenuItem[] mDialog_Items;
	private ArrayList<Integer> mFilterPreference;
	private WorkoutFormater mWorkoutFormater;
	private boolean[] mSelectionList;
	/**
	 * True while at least one sport id is excluded; updated by setFilterPreferences, and by
	 * setDialogItems when it is given non-null items.
	 */
	private boolean mFiltered = true;
	
	public SportFilter_ArrayAdapter(Context context) {
		mWorkoutFormater = new WorkoutFormater(context);
		mFilterPreference = new ArrayList<Integer>();
	}
	
	public boolean[] getSelections() {
		return mSelectionList;
	}
	
	public boolean isFiltered() {
		return mFiltered;
	}
	
	/**
	 * Collects the ids of selected items in item order, e.g. items 2 (on), 4 (off), 7 (on) give
	 * {2, 7}; with no items set it returns an empty array.
	 */
	public int[] getSportList() {
		List<Integer> list = new ArrayList<Integer>();
		if (mDialog_Items != null) {
			for (int i=0; i<mDialog_Items.length; i++) {
				if (mDialog_Items[i].mSelected) {
					list.add(mDialog_Items[i].mSeriesId);
				}
			}
		}
		int[] sportIds = new int [list.size()];
		Iterator<Integer> iterator = list.iterator();
		for (int i=0; i<sportIds.length; i++) {	
			sportIds[i] = iterator.next();
		}
		return sportIds;		
	}
	
	/**
	 * Every item is built selected, then any id found in the excluded list is unticked; a null
	 * array leaves the current items unchanged.
	 */
	public void setSportList(Integer[] series) {
		if (series != null) {
			mDialog_Items = new Dialog_MenuItem[series.length];
			for (int count=0; count<mDialog_Items.length; count++) {
				int sportId = series[count];
				int icon = mWorkoutFormater.formatSmallSportIconId(sportId, 0, true);
				String text = mWorkoutFormater.formatSport(sportId);
				mDialog_Items[count] = new 
						Dialog_MenuItem (icon, text, sportId, true);
			}
			if (mFilterPreference != null) {
				for(int j=0; j<mDialog_Items.length; j++) {
					for(int i=0; i<mFilterPreference.size(); i++) {					
						if (mDialog_Items[j].mSeriesId == (int)mFilterPreference.get(i)) {
							mDialog_Items[j].mSelected = false;
							break;
						}
					}
				}
			}
		}
	}
	//IN: String containing sportIds split by ","
	// mFilterPreference is filled from parsed string
	public void setFilterPreferences(String sportIdString) {
		// Duplicates are dropped, so "3,5,3" yields [3, 5] and mFiltered true; a token parseInt
		// cannot read, including the empty one in "3,,5", throws NumberFormatException.
		mFilterPreference.clear();			
		if (sportIdString != null && sportIdString.equals("") == false) {
			String[] ids = sportIdString.split(",");			
			for(int i=0; i<ids.length; i++) {
				Integer id = Integer.parseInt(ids[i]);
				if (mFilterPreference.contains(id) == false) {
					mFilterPreference.add(id);
				}
			}			
		}
		if (mFilterPreference.size() == 0) { 
			mFiltered = false;
		} else {
			mFiltered = true;
		}
	}
	
	//Out: Comma separated string with sport series ids
	public String getFilterPreferences() {		
		// Joins the excluded ids in list order, e.g. [3, 5] gives "3,5"; an empty list gives an
		// empty string.
		String sportIdStringList = "";
		boolean first=true;
		// Build the String to save in preferences by getting only the unselected ids
		for(int i=0; i<mFilterPreference.size(); i++) {
			if (first) {
				first=false;
				sportIdStringList += String.valueOf(mFilterPreference.get(i));
			} else {
				sportIdStringList += "," + String.valueOf(mFilterPreference.get(i));
			}
		}		
	return sportIdStringList;
	}
	
	public Dialog_MenuItem[] getDialogItems() {
		return mDialog_Items;
	}
	
	/**
	 * Rebuilds the excluded list from the unselected items, e.g. items 2 (on), 4 (off) give [4]
	 * and mFiltered true; with null items the list is emptied but mFiltered keeps its previous
	 * value.
	 */
	public void setDialogItems(Dialog_MenuItem[] items) {
		mDialog_Items = items;
		mFilterPreference.clear();
		if (mDialog_Items != null) {
			mFiltered = false;
			for (int i=0; i<mDialog_Items.length; i++) {
				if (mDialog_Items[i].mSelected == false) {
					mFiltered = true;
					Integer sportSeriesId = mDialog_Items[i].mSeriesId;
					mFilterPreference.add(sportSeriesId);
				}
			}
		}
	}
}
