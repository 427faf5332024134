/*
 * Builds the three period choices (week, month and year), whose ids 0, 1 and 2 equal GlobalGoal's
 * PERIOD constants, and serves them through static getters.
 */
package com.mivatec.fragments.reports.globalgoals;

import android.content.Context;

import com.mivatec.R;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;

public class PeriodSelector_ArrayAdapter {

    /**
     * Static and replaced on each constructor call, so the getters need an instance built first
     * and return the latest one's items.
     */
    private static Dialog_MenuItem[] mDialog_MenuItems;

    public static int getFieldnumber(int position) {
        return mDialog_MenuItems[position].mSeriesId;
    }

    public static String getSelectedFieldString(int position) {
        return mDialog_MenuItems[position].mText;
    }

    public static int getSelectedFieldRessourceId(int position) {
        return mDialog_MenuItems[position].mResId;
    }

    public static Dialog_MenuItem[] getDialogItems() {
        return mDialog_MenuItems;
    }

    public PeriodSelector_ArrayAdapter(Context ctx) {

        mDialog_MenuItems = new Dialog_MenuItem[3];

        mDialog_MenuItems[0] = new Dialog_MenuItem(-1, ctx.getResources().getString(R.string.Week), 0, false);
        mDialog_MenuItems[1] = new Dialog_MenuItem(-1, ctx.getResources().getString(R.string.Month), 1, false);
        mDialog_MenuItems[2] = new Dialog_MenuItem(-1, ctx.getResources().getString(R.string.Year), 2, false);
    }
}
