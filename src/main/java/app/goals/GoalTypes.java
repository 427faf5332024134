package app.goals;

import android.content.Context;

import com.mivatec.R;

import app.dialog.SelectableItem;

/**
 * The global goal types in the order the type picker lists them; values are the type ids handled
 * in GlobalGoal.unitLabel and GlobalGoalAdapter: 0 distance, 1 duration, 2 energy, 3 climb,
 * 4 descent, 5 number of workouts.
 */
public final class GoalTypes {
    public final SelectableItem[] items;

    public GoalTypes(Context context) {
        this.items = new SelectableItem[]{
                new SelectableItem(false, context.getString(R.string.Distance), -1, 0),
                new SelectableItem(false, context.getString(R.string.Duration), -1, 1),
                new SelectableItem(false, context.getString(R.string.Energy), -1, 2),
                new SelectableItem(false, context.getString(R.string.Climb), -1, 3),
                new SelectableItem(false, context.getString(R.string.Descent), -1, 4),
                new SelectableItem(false, context.getString(R.string.Workouts), -1, 5)};
    }

    public SelectableItem[] getItems() {
        return items;
    }

    public int getTypeIdByIndex(int index) {
        return items[index].value;
    }

    /** "" for an unknown type id. */
    public String getItemNameById(int id) {
        for (SelectableItem item : items) {
            if (item.value == id) {
                return item.label;
            }
        }
        return "";
    }
}
