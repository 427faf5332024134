/*
 * Orders SelectableItem objects by label, ignoring case, so filter entries sort alphabetically;
 * other element types fail the cast.
 */
package app.workout2;

import app.dialog.SelectableItem;

import java.util.Comparator;

public final class SportNameComparator2 implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        SelectableItem st1 = (SelectableItem)o1;
        SelectableItem st2 = (SelectableItem)o2;

        return st1.label.compareToIgnoreCase(st2.label);
    }

}
