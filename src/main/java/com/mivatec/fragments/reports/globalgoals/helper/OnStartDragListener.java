/*
 * Listener given the view holder for which a drag should start.
 */
package com.mivatec.fragments.reports.globalgoals.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
