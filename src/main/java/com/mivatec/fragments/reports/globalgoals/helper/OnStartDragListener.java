package com.mivatec.fragments.reports.globalgoals.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Receives the view holder whose drag should begin.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
