/*
 * Builds the six goal-type choices in two parallel arrays, one with the _bl icons and one with the
 * _wh icons, in the same order. It also builds a table mapping each list position to the type code
 * GlobalGoal stores. All data is static and filled by the constructor, so every getter needs an
 * instance built first, and a later construction replaces the arrays.
 */
package com.mivatec.fragments.reports.globalgoals;

import android.content.Context;

import com.mivatec.R;
import com.mivatec.fragments.selectdialog.Dialog_MenuItem;

public class TypeSelector_ArrayAdapter {

    private static Dialog_MenuItem[] mDialog_MenuItems;
    private static Dialog_MenuItem[] mDialog_MenuItemsWhite;

    /**
     * Position-to-type table. It maps each of 0 to 5 to itself, and these codes match the cases of
     * GlobalGoal.getTypeUnit.
     */
    private static int[] mType;

    public static int getFieldnumber(int position) {
        return mDialog_MenuItems[position].mSeriesId;
    }

    public static String getSelectedFieldString(int position) {
        return mDialog_MenuItems[position].mText;
    }

    public static int getSelectedFieldRessourceIdWhite(int position) {
        return mDialog_MenuItemsWhite[position].mResId;
    }

    public static int getSelectedFieldRessourceId(int position) {
        return mDialog_MenuItems[position].mResId;
    }

    public static Dialog_MenuItem[] getDialogItems() {
        return mDialog_MenuItems;
    }

    /**
     * Returns -1 for any position outside the table instead of throwing.
     */
    public static int getType(int position) {
        int type = -1;
        if (position >= 0 && position < mType.length) {
            type = mType[position];
        }
        return type;
    }

    /**
     * Its length sizes the three arrays, but entries are assigned by fixed index. The constants
     * and the assignments below must change together, or a slot stays null or an index falls
     * outside the array.
     */
    public enum Type {

        DISTANCE,
        DURATION,
        ENERGY,
        CLIMBING,
        DESCENT,
        NUMBER
    }

    public TypeSelector_ArrayAdapter(Context ctx) {

        // Both arrays hold the same text and ids at each position; only the icon differs, and it
        // is read through getSelectedFieldRessourceId or getSelectedFieldRessourceIdWhite.
        mDialog_MenuItems = new Dialog_MenuItem[Type.values().length];

        mDialog_MenuItems[0] = new Dialog_MenuItem(R.drawable.ic_sel_distance_bl, ctx.getResources().getString(R.string.Distance), 32, false);
        mDialog_MenuItems[1] = new Dialog_MenuItem(R.drawable.ic_sel_duration_bl, ctx.getResources().getString(R.string.Duration), 39, false);
        mDialog_MenuItems[2] = new Dialog_MenuItem(R.drawable.ic_sel_energy_bl, ctx.getResources().getString(R.string.reports_fieldselector_energy), 56, false);
        mDialog_MenuItems[3] = new Dialog_MenuItem(R.drawable.ic_sel_eleclimbing_bl, ctx.getResources().getString(R.string.Climb), 42, false);
        mDialog_MenuItems[4] = new Dialog_MenuItem(R.drawable.ic_sel_eledescent_bl, ctx.getResources().getString(R.string.Descent), 43, false);
        mDialog_MenuItems[5] = new Dialog_MenuItem(R.drawable.ic_sel_number_bl, ctx.getResources().getString(R.string.reports_fieldselector_nrworkouts), 101, false);

        mDialog_MenuItemsWhite = new Dialog_MenuItem[Type.values().length];

        mDialog_MenuItemsWhite[0] = new Dialog_MenuItem(R.drawable.ic_sel_distance_wh, ctx.getResources().getString(R.string.Distance), 32, false);
        mDialog_MenuItemsWhite[1] = new Dialog_MenuItem(R.drawable.ic_sel_duration_wh, ctx.getResources().getString(R.string.Duration), 39, false);
        mDialog_MenuItemsWhite[2] = new Dialog_MenuItem(R.drawable.ic_sel_energy_wh, ctx.getResources().getString(R.string.reports_fieldselector_energy), 56, false);
        mDialog_MenuItemsWhite[3] = new Dialog_MenuItem(R.drawable.ic_sel_eleclimbing_wh, ctx.getResources().getString(R.string.Climb), 42, false);
        mDialog_MenuItemsWhite[4] = new Dialog_MenuItem(R.drawable.ic_sel_eledescent_wh, ctx.getResources().getString(R.string.Descent), 43, false);
        mDialog_MenuItemsWhite[5] = new Dialog_MenuItem(R.drawable.ic_sel_number_wh, ctx.getResources().getString(R.string.reports_fieldselector_nrworkouts), 101, false);

        mType = new int[Type.values().length];
        mType[0] = 0;
        mType[1] = 1;
        mType[2] = 2;
        mType[3] = 3;
        mType[4] = 4;
        mType[5] = 5;
    }
}
