package app.workout2;

import android.database.Cursor;
import android.view.ViewGroup;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. The count is 0 whenever dataValid is false, so an
 * invalidated cursor empties the list without being read.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public boolean dataValid = false;
    public Cursor cursor = null;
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
            // Cleared so getItemCount reports 0 and no bind touches a cursor that can no longer be
            // read.
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    public abstract void bindCursor(VH vh, Cursor cursor2);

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
        Cursor cursor2 = cursor;
        return cursor2 != null ? cursor2.getCount() : 0;
    }

    @Override
    public final long getItemId(int i) {
        // Returns 0 for an invalid cursor or a position the cursor cannot reach.
        if (dataValid && cursor != null && cursor.moveToPosition(i)) {
            return cursor.getLong(rowIdColumn);
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(VH holder, int i) {
        // Binding only happens after getItemCount reported rows, so reaching here without valid
        // data is an inconsistency and fails fast.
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
        Cursor cursor2 = cursor;
        if (cursor2 != null) {
            cursor2.registerDataSetObserver(observer);
        }
    }

    /**
     * Swapping in the same cursor does nothing. The old cursor is only unregistered, never closed,
     * so closing it stays with the caller.
     */
    public final void swapCursor(Cursor cursor2) {
        if (cursor2 != cursor) {
            CursorObserver cursorObserver = observer;
            Cursor cursor3 = cursor;
            if (!(cursor3 == null || cursorObserver == null)) {
                cursor3.unregisterDataSetObserver(cursorObserver);
            }
            cursor = cursor2;
            if (cursor2 != null) {
                if (cursorObserver != null) {
                    cursor2.registerDataSetObserver(cursorObserver);
                }
                // The new cursor must have an "_id" column; otherwise this throws after the cursor
                // has already been stored and registered.
                rowIdColumn = cursor2.getColumnIndexOrThrow("_id");
                dataValid = true;
                notifyDataSetChanged();
                return;
            }
            // A null cursor empties the list and resets the id column.
            rowIdColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
