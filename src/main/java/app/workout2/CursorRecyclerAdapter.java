/*
 * Adapts a database Cursor to a RecyclerView; subclasses create the view holders and bind each
 * row. swapCursor installs a cursor, finds its _id column and registers CursorObserver, whose
 * callbacks flip dataValid and refresh the list. Item count, ids and binding all read the current
 * cursor and check dataValid. While dataValid is false, the list reports no items and binding
 * throws.
 */
package app.workout2;

import android.database.Cursor;
import android.view.ViewGroup;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * False until a cursor is installed or the observer reports a change. Every read of cursor
     * checks it.
     */
    public boolean dataValid = false;
    public Cursor cursor = null;
    /**
     * Index of the _id column in the current cursor, or -1 when there is no cursor.
     */
    public int rowIdColumn = -1;
    public final CursorObserver observer = new CursorObserver();

    public final class CursorObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    public abstract void bindCursor(VH holder, Cursor cursor);

    /**
     * Subclasses receive the parent already typed as RecyclerView. The final ViewGroup overload
     * below casts, so the parent must be a RecyclerView.
     */
    public abstract VH onCreateViewHolder(RecyclerView parent, int viewType);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder((RecyclerView) parent, viewType);
    }

    @Override
    public final int getItemCount() {
        if (!dataValid) {
            return 0;
        }
        Cursor current = cursor;
        return current != null ? current.getCount() : 0;
    }

    @Override
    public final long getItemId(int i) {
        // If moveToPosition fails, for example for a position past the count, the id is 0 instead
        // of an exception.
        if (dataValid && cursor != null && cursor.moveToPosition(i)) {
            return cursor.getLong(rowIdColumn);
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(VH holder, int i) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!cursor.moveToPosition(i)) {
            StringBuilder sb = new StringBuilder("couldn't move cursor to position ");
            sb.append(i);
            throw new IllegalStateException(sb.toString());
        } else {
            bindCursor(holder, cursor);
        }
    }

    public CursorRecyclerAdapter() {
        Cursor current = cursor;
        if (current != null) {
            current.registerDataSetObserver(observer);
        }
    }

    public final void swapCursor(Cursor newCursor) {
        // Passing the current cursor again does nothing. The old cursor is unregistered but not
        // closed, so closing it stays with the caller.
        if (newCursor != cursor) {
            CursorObserver cursorObserver = observer;
            Cursor oldCursor = cursor;
            if (!(oldCursor == null || cursorObserver == null)) {
                oldCursor.unregisterDataSetObserver(cursorObserver);
            }
            cursor = newCursor;
            if (newCursor != null) {
                if (cursorObserver != null) {
                    newCursor.registerDataSetObserver(cursorObserver);
                }
                // getColumnIndexOrThrow throws IllegalArgumentException when there is no _id
                // column, so every cursor passed in needs one.
                rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                dataValid = true;
                notifyDataSetChanged();
                return;
            }
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
