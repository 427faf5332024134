package com.mivatec.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor with an "_id" column: one row per cursor row, bound by
 * onBindViewHolder(holder, cursor) with the cursor moved to the row. swapCursor hands in a new
 * cursor (or null to empty the list); closing the old one stays with the caller.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public Cursor cursor;
    public boolean dataValid;
    public int rowIdColumn;
    public final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return dataValid && cursor != null && cursor.moveToPosition(position) ? cursor.getLong(rowIdColumn) : 0;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!dataValid || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("no cursor row at position " + position);
        }
        onBindViewHolder(viewHolder, cursor);
    }

    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        if (old != null) {
            old.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(observer);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return old;
    }
}
