/*
 * Keeps a list of sport menu items with selection flags, together with the set of sport ids that
 * are filtered out, and turns the selection into SQL condition fragments. setFilterPreferences
 * loads the excluded ids from a comma-separated string and must run before setSportList.
 * setSportList builds one selected item per sport id, deselects the excluded ones and sorts the
 * items by display text. After the items are edited, setDialogItems rebuilds the excluded ids from
 * the deselected items, and getFilterPreferences turns them back into the string. getSportList,
 * and through it both SQL builders, read only the items still selected.
 */
package com.mivatec.utils;

import android.content.Context;

import com.mivatec.R;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SportFilter_ArrayAdapter {

	/**
	 * True when at least one sport is excluded; it starts true and is recomputed by
	 * setFilterPreferences and, for a non-null array, by setDialogItems.
	 */
	private boolean mFiltered = true;
	
	private Context mContext;
	
	private WorkoutFormater mWorkoutFormater;
	
	// All Sports selected
	private Dialog_MenuItem[] mDialog_Items;
	
	// Selection == filtered out
	private ArrayList<Integer> mFilterPreference;

	public SportFilter_ArrayAdapter(Context pContext) {
		super();
		mContext = pContext;
		mWorkoutFormater = new WorkoutFormater(pContext);
		mFilterPreference = new ArrayList<Integer>();
	}
	
	public boolean isFiltered() {
		return mFiltered;
	}
	
	/**
	 * Ids come in the current item order, which is name order after setSportList; with no items
	 * the result is an empty array.
	 */
	public int[] getSportList()
	{
		ArrayList<Integer> tmpSports = new ArrayList<Integer>();
		
		
		if (mDialog_Items != null)
		{
			for (Dialog_MenuItem tmpDialog_MenuItem : mDialog_Items) {
				if (tmpDialog_MenuItem.mSelected) {
					tmpSports.add(tmpDialog_MenuItem.mSeriesId);
				}
			}
		}
		
		int[] tmpReturnValue = new int[tmpSports.size()];
		
		Iterator<Integer> tmpIterator = tmpSports.iterator();
		
		for (int i = 0; i < tmpReturnValue.length; i++) {
			tmpReturnValue[i] = tmpIterator.next();
		}
		
		return tmpReturnValue;
	}
	
	/**
	 * Each id gets an icon and a display name, with an indoor suffix for INDOOR sports, and starts
	 * selected; ids found in mFilterPreference are then deselected. A null array leaves the items
	 * unchanged.
	 */
	public void setSportList(Integer[] pSportArray)
	{
		if (pSportArray != null)
		{
			mDialog_Items = new Dialog_MenuItem[pSportArray.length];
			for (int i = 0; i < mDialog_Items.length; i++) {
				
				final int id = pSportArray[i];
				int tmpSmallIcon = mWorkoutFormater.formatSmallSportIconId(id, 0, true);
				String tmpSportString = mWorkoutFormater.formatSport(id);
				SportParameter tmpSport = Sports.getSportParameter(id);
				
				if(tmpSport.type == Sport.Type.INDOOR)
				{
					tmpSportString = tmpSportString + " (" + mContext.getString(R.string.Indoor) + ")";
				}
				
				mDialog_Items[i] = new Dialog_MenuItem(tmpSmallIcon, tmpSportString, id, true);
			}
			
			if (mFilterPreference != null) {
				
				for (Dialog_MenuItem dialog_MenuItem : mDialog_Items) {
					for (int j = 0; j < mFilterPreference.size(); j++) {
						if (dialog_MenuItem.mSeriesId == mFilterPreference.get(j)) {
							dialog_MenuItem.mSelected = false;
							break;
						}
					}
				}
			}
			
			sortSportlistByName();
		}
		
	}
	
	private void sortSportlistByName() {
		
		ArrayList<Dialog_MenuItem> tmpSportItems = new ArrayList<Dialog_MenuItem>(Arrays.asList(mDialog_Items));
		
		Collections.sort(tmpSportItems, new Comparator<Dialog_MenuItem>() {
	        @Override	        
	        public int compare(Dialog_MenuItem object1,  Dialog_MenuItem object2) {
	            return object1.mText.compareToIgnoreCase(object2.mText);
	        }
	    });

		// The list has the same length as mDialog_Items, so toArray fills that same array in place
		// instead of allocating a new one.
		tmpSportItems.toArray(mDialog_Items);
	}
	
	// Save filter
	public String getFilterPreferences() {

		// Joins the excluded ids in list order with commas, so [3, 7] gives "3,7" and no ids give
		// an empty string.
		int counter = 0;
		boolean firstValue = true;
		StringBuilder tmpFilteredSports = new StringBuilder();

		for (counter = 0; counter < mFilterPreference.size(); counter++) {

			if (firstValue) {
				tmpFilteredSports.append("");
				tmpFilteredSports.append(mFilterPreference.get(counter));
				firstValue = false;
			} else {
				tmpFilteredSports.append(",");
				tmpFilteredSports.append(mFilterPreference.get(counter));
			}
		}

		return tmpFilteredSports.toString();
	}
	
	// Load filter
	public void setFilterPreferences(String pSportFilterString) {

		// Clearing first makes each call replace the excluded set rather than extend it; null or
		// "" leaves the set empty and mFiltered false.
		mFilterPreference.clear();

		if (pSportFilterString != null && !pSportFilterString.equals("")) {

			// Array of all filtered sports
			String[] tmpSelectedSports = pSportFilterString.split(",");

			// Iterate over all items of the prefs
			for (String tmpSelectedSport : tmpSelectedSports) {

				// A non-numeric entry, including one with spaces such as " 7", makes
				// Integer.parseInt throw NumberFormatException, after earlier entries were already
				// added.
				Integer tmpInteger = Integer.parseInt(tmpSelectedSport);

				// Duplicates are dropped, so "3,7,3" yields [3, 7].
				if (!mFilterPreference.contains(tmpInteger)) {
					mFilterPreference.add(tmpInteger);
				}
			}
		}
		
		mFiltered = mFilterPreference.size() != 0;
	}
	
	
	public Dialog_MenuItem[] getDialogItems() {
		return mDialog_Items;
	}

	/**
	 * Rebuilds the excluded ids from scratch from the deselected entries, in array order; with
	 * null the ids are cleared but mFiltered keeps its old value.
	 */
	public void setDialogItems(Dialog_MenuItem[] pDialog_Items)
	{
		mDialog_Items = pDialog_Items;
		
		mFilterPreference.clear();
		
		if (mDialog_Items != null) {

			mFiltered = false;
			
			// Collect the deselected sports
			for (Dialog_MenuItem dialogMenuItem : mDialog_Items) {

				if (!dialogMenuItem.mSelected) {
					
					mFiltered = true;
					Integer tmpSelectedSportId = dialogMenuItem.mSeriesId;
					mFilterPreference.add(tmpSelectedSportId);
				}
			}
		}
	}
	
	public String getSQLSelection() {
		
		int[] tmpSportList = getSportList();
		StringBuilder tmpSqlSelection = new StringBuilder();

		if (tmpSportList != null) {

			if (tmpSportList.length != 0) {

				boolean tmpFirst = true;

				for (int sportId : tmpSportList) {

					if (tmpFirst) {
						// The result is meant to be appended to an existing condition: selected
						// ids 2 and 5 give " AND (sport = 2 OR sport = 5)".
						tmpSqlSelection = new StringBuilder(" AND (sport = " + sportId);
						tmpFirst = false;
					} else {
						tmpSqlSelection.append(" OR sport = ");
						tmpSqlSelection.append(sportId);
					}
				}

				if (tmpSqlSelection.length() > 0) {
					tmpSqlSelection.append(")");
				}

			} else {
				
				// With nothing selected the clause is "AND sport = -1", which has no leading
				// space, so the caller's text before it must end in whitespace.
				tmpSqlSelection = new StringBuilder("AND sport = -1");
			}
		} else {
			
			tmpSqlSelection = new StringBuilder("AND sport = -1");
		}

		return tmpSqlSelection.toString();
	}
	
    /**
     * Works like getSQLSelection but restricts two table aliases, w1 and w2, to the same sports,
     * so the caller's query must define both: ids 2 and 5 give " AND ( w1.sport = 2 OR w1.sport =
     * 5) AND ( w2.sport = 2 OR w2.sport = 5)".
     */
    public String getSQLWorkoutListSelection() {

        int[] tmpSportList = getSportList();
        StringBuilder tmpSqlSelection = new StringBuilder();

        if (tmpSportList != null) {

            if (tmpSportList.length != 0) {

                boolean tmpFirst = true;

                for (int sportId : tmpSportList) {

                    if (tmpFirst) {
                        tmpSqlSelection.append(" AND ( w1.sport = ");
                        tmpSqlSelection.append(sportId);
                        tmpFirst = false;
                    } else {
                        tmpSqlSelection.append(" OR w1.sport = ");
                        tmpSqlSelection.append(sportId);
                    }
                }


                if (tmpSqlSelection.length() > 0) {
                    tmpSqlSelection.append(")");
                }

                tmpFirst = true;

                for (int sportId : tmpSportList) {

                    if (tmpFirst) {
                        tmpSqlSelection.append(" AND ( w2.sport = ");
                        tmpSqlSelection.append(sportId);
                        tmpFirst = false;
                    } else {
                        tmpSqlSelection.append(" OR w2.sport = ");
                        tmpSqlSelection.append(sportId);
                    }
                }

                if (tmpSqlSelection.length() > 0) {
                    tmpSqlSelection.append(")");
                }

            } else {
                // With nothing selected, both aliases are restricted to -1.
                tmpSqlSelection = new StringBuilder("AND w1.sport = -1 AND w2.sport = -1 ");
            }
        } else {
            tmpSqlSelection = new StringBuilder("AND w1.sport = -1 AND w2.sport = -1 ");
        }

        return tmpSqlSelection.toString();
    }
	
	
}
