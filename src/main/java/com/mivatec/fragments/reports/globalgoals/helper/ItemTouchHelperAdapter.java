/*
 * Hooks that SimpleItemTouchHelperCallback calls to move or remove list items.
 */
package com.mivatec.fragments.reports.globalgoals.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
