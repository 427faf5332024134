/*
 * Lists the three goal-period choices for a selection dialog and maps between list index, period
 * code and label. Codes 0, 1 and 2 match the week, month and year branches that GoalListFragment
 * uses for the period.
 */
package app.goals;

import android.content.Context;

import com.mivatec.R;

import app.dialog.SelectableItem;

public final class PeriodOptions {
    public SelectableItem[] options = null;

    public PeriodOptions(Context context) {
        this.options = new SelectableItem[]{new SelectableItem(false, context.getResources().getString(R.string.w_week_thin), -1, 0), new SelectableItem(false, context.getResources().getString(R.string.d_month_thin), -1, 1), new SelectableItem(false, context.getResources().getString(R.string.y_year_thin), -1, 2)};
    }

    public SelectableItem[] getItems() {
        return options;
    }

    public int getPeriodForIndex(int index) {
        // Array order is week, month, year, so index 1 gives period 1.
        return options[index].value;
    }

    /** "" for an unknown period. */
    public String getItemNameByPeriod(int period) {
        for (SelectableItem item : options) {
            if (item.value == period) {
                return item.label;
            }
        }
        return "";
    }
}
