/*
 * Builds six sport choices for a selection dialog. Each one is a SelectableItem with a localized
 * label, a fixed numeric value and a sport id. The ids are the kind of value that buildSportFilter
 * puts into workout queries. typeIds keeps the list indices 0 to 5 in the same order as items.
 */
package app.goals;

import android.content.Context;

import com.mivatec.R;

import app.dialog.SelectableItem;

public final class SportTypes {
    public final int[] typeIds;
    public SelectableItem[] items = null;

    public SportTypes(Context context) {
        this.items = new SelectableItem[]{new SelectableItem(false, context.getResources().getString(R.string.biking), 2131231127, 32), new SelectableItem(false, context.getResources().getString(R.string.running), 2131231130, 39), new SelectableItem(false, context.getResources().getString(R.string.swimming), 2131231148, 56), new SelectableItem(false, context.getResources().getString(R.string.hiking), 2131231141, 42), new SelectableItem(false, context.getResources().getString(R.string.other_sports), 2131231143, 43), new SelectableItem(false, context.getResources().getString(R.string.sevens_workout), 2131231181, 101)};
        context.getResources().getString(R.string.biking);
        context.getResources().getString(R.string.running);
        context.getResources().getString(R.string.swimming);
        context.getResources().getString(R.string.hiking);
        context.getResources().getString(R.string.other_sports);
        context.getResources().getString(R.string.sevens_workout);
        // These are positions in items, not the sport values stored in each item, so they can't go
        // straight into a sport filter.
        int[] ids = {0, 1, 2, 3, 4, 5};
        this.typeIds = ids;
    }
}
