package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SnappyScroller;

/**
 * Horizontal list layout of the training editor's intervals: flings and drags come to rest with
 * one interval lined up at the start (see SnappyRecyclerView).
 */
public final class SnappyLinearLayoutManager extends LinearLayoutManager implements SnappyRecyclerView.SnapLayoutManager {

    public SnappyLinearLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        SnappyScroller scroller = new SnappyScroller(this, recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /** A fling moves one interval on in its direction from the first visible one. */
    @Override
    public int findTargetPosition(int velocityX, int velocityY) {
        int first = Math.max(findFirstVisibleItemPosition(), 0);
        int target = velocityX > 0 ? first + 1 : first;
        return Math.min(target, Math.max(getItemCount() - 1, 0));
    }

    /** The first visible interval, or the next one when less than half of it is still shown. */
    @Override
    public int getSnapPosition() {
        int first = findFirstVisibleItemPosition();
        View view = findViewByPosition(first);
        if (view == null) {
            return Math.max(first, 0);
        }
        return -getDecoratedLeft(view) > view.getWidth() / 2 ? first + 1 : first;
    }
}
