/*
 * Pages through the segment rows of one workout in ascending _id order, turning each row into a
 * WorkoutSegment through MatDbProviderUtils.readSegment. Queries go through database.mResolver to
 * SEGMENTS_URI with a row cap. lastId, the id of the row last read, is where the following page
 * starts. hasNext() and next() share one open cursor, and either may replace it with the next
 * page. closeCursor() releases the cursor whether iteration ends or stops early.
 */
package app.workout.model;

import android.database.Cursor;

import app.util.StringUtils2;

import com.jalsarix.db.MatDbProvider;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SegmentCursorIterator implements Iterator {
    public final MatDbProviderUtils database;
    public final long workoutId;
    public final boolean descending;
    /**
     * -1 until a row is read; afterwards, the _id of the row last returned by next() or
     * currentSegment().
     */
    public long lastId;
    public Cursor cursor;
    /**
     * Built once from the first page's cursor and reused for later pages, which come from the same
     * query with the same null projection.
     */
    public final MatDbProviderUtils.SegmentColumns cursorReader;

    public SegmentCursorIterator(MatDbProviderUtils database, long workoutId) {
        this.database = database;
        this.workoutId = workoutId;
        // Fixed to false by the only constructor, so queries run ascending with an _id >= bound.
        this.descending = false;
        this.lastId = -1L;
        cursor = queryPage(-1L);
        cursorReader = cursor != null ? new MatDbProviderUtils.SegmentColumns(cursor) : null;
    }

    public final boolean advanceCursor() {
        // The next page starts one past lastId, so the >= bound excludes the row already returned.
        long next = lastId != -1L ? lastId + (descending ? -1 : 1) : -1L;
        cursor.close();
        cursor = queryPage(next);
        return cursor != null;
    }

    public final void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * The segment at the cursor's current row; updates lastId. Returns null when not positioned on
     * a row.
     */
    public final WorkoutSegment currentSegment() {
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        lastId = cursor.getLong(cursorReader.mId);
        WorkoutSegment result = new WorkoutSegment();
        MatDbProviderUtils.readSegment(cursor, cursorReader, result);
        return result;
    }

    // rows are fetched in pages of at most 40000
    public final Cursor queryPage(long fromId) {
        Cursor result;
        // A negative workoutId skips the query, and callers see a null cursor.
        if (workoutId < 0L) {
            result = null;
        } else {
            String selection;
            String[] selectionArgs;
            if (fromId >= 0L) {
                selection = StringUtils2.concat("workoutid=? AND _id", descending ? "<=" : ">=", "?");
                selectionArgs = new String[]{Long.toString(workoutId), Long.toString(fromId)};
            } else {
                selectionArgs = new String[]{Long.toString(workoutId)};
                selection = "workoutid=?";
            }
            // The row cap travels inside the sortOrder argument, appended after the _id ordering.
            String sortOrder = (descending ? "_id DESC" : "_id").concat(" LIMIT 40000");
            result = database.mResolver.query(MatDbProvider.SEGMENTS_URI, null, selection, selectionArgs, sortOrder);
        }
        return result;
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            return false;
        }
        if (cursor.isAfterLast()) {
            return false;
        }
        // On the last row of a page, the row count shows whether another page may exist: fewer
        // than 40000 rows means none. Advancing replaces the cursor here, so hasNext() has side
        // effects.
        if (cursor.isLast()) {
            if (cursor.getCount() != 40000) {
                return false;
            }
            return advanceCursor() && !cursor.isAfterLast();
        }
        return true;
    }

    @Override
    public Object next() {
        if (cursor == null) {
            throw new NoSuchElementException();
        }
        // moveToNext fails once past the page's last row, which happens when next() is called
        // without hasNext(); the next page is then fetched here.
        if (!cursor.moveToNext()) {
            if (!advanceCursor() || !cursor.moveToNext()) {
                throw new NoSuchElementException();
            }
        }
        lastId = cursor.getLong(cursorReader.mId);
        WorkoutSegment result = new WorkoutSegment();
        MatDbProviderUtils.readSegment(cursor, cursorReader, result);
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
