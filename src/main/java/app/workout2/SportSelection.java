/*
 * Holds the state of a sport filter: the items shown with their checked flags, and the ids of
 * sports the user has unchecked. Unchecked ids arrive as a comma-separated string through
 * setSelectedIdsFromString. loadSports then builds one checked item per sport id and unchecks
 * those ids. setSports takes back the edited items, and idsToString turns the unchecked ids into a
 * string again. getSelectedSports and buildSelectionClause read the checked items to filter
 * queries by sport.
 */
package app.workout2;

import android.content.Context;

import app.util.StringUtils2;

import app.dialog.SelectableItem;

import com.jalsarix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public final class SportSelection {

    public final Context context;
    public final UnitFormatter sportResources;

    public SelectableItem[] selected;
    /**
     * Holds ids of unchecked sports, not checked ones; setSports and setSelectedIdsFromString both
     * rebuild it.
     */
    public final ArrayList<Integer> selectedIds;
    /**
     * Starts true; setSports recomputes it from the items, and setSelectedIdsFromString sets it
     * when at least one id was parsed.
     */
    public boolean anyDeselected = true;

    public SportSelection(final Context context) {
        this.context = context;
        this.sportResources = new UnitFormatter(context);
        this.selectedIds = new ArrayList<>();
    }

    public final String idsToString() {
        boolean first = true;
        final StringBuilder sb = new StringBuilder();

        // Joins ids with commas and no spaces, so [3, 7] gives "3,7" and an empty list gives an
        // empty string.
        for (int i = 0; i < this.selectedIds.size(); i++) {
            if (first) {
                sb.append("");
                sb.append(this.selectedIds.get(i));
                first = false;
            } else {
                sb.append(",");
                sb.append(this.selectedIds.get(i));
            }
        }

        return sb.toString();
    }

    public final String buildSelectionClause() {
        boolean first = true;
        int[] sportIds = getSelectedSports();
        StringBuilder sb = new StringBuilder();

        // Checked ids 2 and 5 give " AND ( sport = 2 OR sport = 5)"; the leading AND means the
        // result is appended to an existing where clause.
        if (sportIds.length != 0) {
            for (int id : sportIds) {
                if (first) {
                    sb.append(" AND ( sport = ").append(id);
                    first = false;
                } else {
                    sb.append(" OR sport = ").append(id);
                }
            }

            if (sb.length() > 0) {
                sb.append(")");
            }
        } else {
            // With nothing checked, the clause asks for sport id -1 instead of dropping the
            // filter, so no row matches unless a sport has that id.
            sb = new StringBuilder("AND sport = -1 ");
        }

        return sb.toString();
    }

    public final int[] getSelectedSports() {
        final ArrayList<Integer> temp = new ArrayList<>();

        // Before loadSports or setSports has supplied items, this returns an empty array.
        if (this.selected != null) {
            for (SelectableItem s : this.selected) {
                if (s.checked) {
                    temp.add(s.value);
                }
            }
        }

        // copy values to return
        int i = 0, values[] = new int[temp.size()];
        Iterator<Integer> tempIt = temp.iterator();
        while (i < values.length) {
            values[i] = tempIt.next();
            i++;
        }

        return values;
    }

    public final void setSports(SelectableItem[] selectableItems) {
        this.selected = selectableItems;

        this.selectedIds.clear();
        // A null array clears the ids but keeps the previous anyDeselected value.
        if (selectableItems != null) {
            this.anyDeselected = false;

            for (SelectableItem s : selectableItems) {
                if (!s.checked) {
                    this.anyDeselected = true;
                    this.selectedIds.add(s.value);
                }
            }
        }
    }

    public final void setSelectedIdsFromString(final String sportIds) {
        this.selectedIds.clear();

        if (sportIds != null && !sportIds.equals("")) {
            final String[] sportIdsStr = sportIds.split(",");

            for (String id : sportIdsStr) {
                // Each token must be a plain integer; Integer.parseInt throws
                // NumberFormatException otherwise, for example on "3, 7" because of the space.
                Integer sportId = Integer.parseInt(id);
                // Repeated ids, as in "3,3", are stored once.
                if (!this.selectedIds.contains(sportId)) {
                    this.selectedIds.add(sportId);
                }
            }
        }

        this.anyDeselected = this.selectedIds.size() != 0;
    }

    public final void loadSports(final Integer[] sportIds) {

        if (sportIds != null) {
            this.selected = new SelectableItem[sportIds.length];
            for (int i = 0; i < this.selected.length; i++) {
                int sportId = sportIds[i];

                int resourceId = SportTypes.getById(sportId).iconRes;
                int labelId = SportTypes.getById(sportId).labelRes;
                String label = this.sportResources.context.getResources().getString(labelId);
                // Sports with suffixKind 1 get the pool type text in parentheses after the label.
                if (SportTypes.getById(sportId).suffixKind == 1) {
                    label = StringUtils2.builderOf(label, " (")
                            .append(this.context.getString(R.string.type_pool))
                            .append(")").toString();
                }

                this.selected[i] = new SelectableItem(true, label, resourceId, sportId);
            }

            // Every item starts checked, and any id kept in selectedIds is unchecked here.
            if (this.selectedIds != null) {
                for (SelectableItem s : this.selected) {
                    for (int i = 0; i < this.selectedIds.size(); i++) {
                        if (s.value == this.selectedIds.get(i)) {
                            s.checked = false;
                            break;
                        }
                    }
                }
            }

            // sort sport filter items by name
            ArrayList<SelectableItem> temp = new ArrayList<>(Arrays.asList(this.selected));
            Collections.sort(temp, new SportNameComparator2());
            // The list has the array's length, so toArray writes the sorted items back into the
            // same array.
            temp.toArray(this.selected);
        }
    }

}
