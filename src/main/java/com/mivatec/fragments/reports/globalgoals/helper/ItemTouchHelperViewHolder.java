/*
 * Hooks a view holder gets when a drag or swipe selects it and when it ends.
 */
package com.mivatec.fragments.reports.globalgoals.helper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
