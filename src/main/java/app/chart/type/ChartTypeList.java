/*
 * Builds two nine-entry lists of chart choices, each entry taking a title string from the
 * activity's resources, an icon resource and a trailing number, and records which entry is
 * selected. Both lists hold the same titles and trailing numbers in the same order and differ only
 * in the icon resource, so selectedType indexes either list. getSelectedTypeId turns that index
 * into the entry's value.
 */
package app.chart.type;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.dialog.SelectableItem;

/** Selectable chart types with their titles and icons. */

public final class ChartTypeList {

    /**
     * Keeps the activity passed in, as a Context, for as long as this object lives.
     */
    public final Context context;
    public SelectableItem[] lightTypes = null, darkTypes = null;
    /**
     * Index into both arrays, starting at 0 (the first entry); it must stay within 0..8.
     */
    public int selectedType;

    public ChartTypeList(FragmentActivity activity) {

        context = activity;

        // The order of entries here defines which index selectedType refers to.
        lightTypes = new SelectableItem[9];
        lightTypes[0] = new SelectableItem(false, activity.getResources().getString(2131951764), 2131231127, 32);
        lightTypes[1] = new SelectableItem(false, activity.getResources().getString(2131951773), 2131231130, 39);
        lightTypes[2] = new SelectableItem(false, activity.getResources().getString(2131952786), 2131231148, 56);
        lightTypes[3] = new SelectableItem(false, activity.getResources().getString(2131951905), 2131231162, 54);
        lightTypes[4] = new SelectableItem(false, activity.getResources().getString(2131952069), 2131231185, 100);
        lightTypes[5] = new SelectableItem(false, activity.getResources().getString(2131952219), 2131231207, 48);
        lightTypes[6] = new SelectableItem(false, activity.getResources().getString(2131951716), 2131231141, 79);
        lightTypes[7] = new SelectableItem(false, activity.getResources().getString(2131951745), 2131231143, 80);
        lightTypes[8] = new SelectableItem(false, activity.getResources().getString(2131952787), 2131231181, 101);

        // Index-aligned with lightTypes: the same titles and trailing numbers at each position,
        // with only the icon resource differing.
        darkTypes = new SelectableItem[9];
        darkTypes[0] = new SelectableItem(false, activity.getResources().getString(2131951764), 2131231129, 32);
        darkTypes[1] = new SelectableItem(false, activity.getResources().getString(2131951773), 2131231134, 39);
        darkTypes[2] = new SelectableItem(false, activity.getResources().getString(2131952786), 2131231149, 56);
        darkTypes[3] = new SelectableItem(false, activity.getResources().getString(2131951905), 2131231163, 54);
        darkTypes[4] = new SelectableItem(false, activity.getResources().getString(2131952069), 2131231188, 100);
        darkTypes[5] = new SelectableItem(false, activity.getResources().getString(2131952219), 2131231210, 48);
        darkTypes[6] = new SelectableItem(false, activity.getResources().getString(2131951716), 2131231142, 79);
        darkTypes[7] = new SelectableItem(false, activity.getResources().getString(2131951745), 2131231144, 80);
        darkTypes[8] = new SelectableItem(false, activity.getResources().getString(2131952787), 2131231183, 101);

    }

    /** Returns the id of the selected chart type. */
    public final int getSelectedTypeId() {
        // Reads only lightTypes; a selectedType outside 0..8 throws
        // ArrayIndexOutOfBoundsException.
        return lightTypes[selectedType].value;
    }

}
