/*
 * Walks the track points of one workout in ascending _id order through database.mResolver. It
 * fetches rows in pages and turns each row into a TrackPoint via MatDbProviderUtils.readWaypoint.
 * The constructor loads the first page; next() steps the cursor and, when a page runs out,
 * advanceCursor queries again from just past lastId. hasNext() fetches that next page early when
 * the cursor sits on the last row of a full page. The caller releases the open cursor with
 * closeCursor().
 */
package app.workout.model;

import android.database.Cursor;

import app.util.StringUtils2;

import com.jalsarix.db.MatDbProvider;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class PointCursorIterator implements Iterator {
    public final MatDbProviderUtils database;
    public final long workoutId;
    public final boolean descending;
    public long lastId;
    public Cursor cursor;
    public final MatDbProviderUtils.WaypointColumns cursorReader;

    /**
     * A negative workoutId leaves both cursor and reader null; after that, hasNext() is false and
     * next() throws.
     */
    public PointCursorIterator(MatDbProviderUtils database, long workoutId) {
        this.database = database;
        this.workoutId = workoutId;
        this.descending = false;
        this.lastId = -1L;
        cursor = this.queryPage(-1L);
        cursorReader = cursor != null ? new MatDbProviderUtils.WaypointColumns(cursor) : null;
    }

    public final boolean advanceCursor() {
        // Resumes one past the last row read: lastId 39999 queries from _id 40000 with >=, so that
        // row is not repeated. With no row read yet, it restarts from the first row. It needs a
        // non-null cursor, which it closes before replacing.
        long next = lastId != -1L ? lastId + (descending ? -1 : 1) : -1L;
        cursor.close();
        cursor = this.queryPage(next);
        return cursor != null;
    }

    public final void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Reads the row under the cursor without moving it and also sets lastId, so a later page
     * starts after this row.
     */
    public final TrackPoint currentPoint() {
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        lastId = (cursor.getLong(cursorReader.mId));
        TrackPoint result = new TrackPoint();
        MatDbProviderUtils.readWaypoint(cursor, cursorReader, result);
        return result;
    }

    // rows are fetched in pages of at most 40000
    public final Cursor queryPage(long fromId) {
        Cursor result;
        if (workoutId < 0L) {
            result = null;
        } else {
            String selection;
            String[] selectionArgs;
            // A fromId below 0 means no _id bound, which is how the first page is requested.
            if (fromId >= 0L) {
                selection = StringUtils2.concat("workoutid=? AND _id", descending ? "<=" : ">=", "?");
                selectionArgs = new String[]{Long.toString(workoutId), Long.toString(fromId)};
            } else {
                selectionArgs = new String[]{Long.toString(workoutId)};
                selection = "workoutid=?";
            }
            String sortOrder = (descending ? "_id DESC" : "_id").concat(" LIMIT 40000");
            result = database.mResolver.query(MatDbProvider.WAYPOINTS_URI, null, selection, selectionArgs, sortOrder);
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
        if (cursor.isLast()) {
            // A page shorter than 40000 rows held the whole remainder, so its last row ends the
            // iteration. With exactly 40000 points, the follow-up query comes back empty, and an
            // empty cursor reports isAfterLast, so the result is false.
            if (cursor.getCount() != 40000) {
                return false;
            }
            return this.advanceCursor() && !cursor.isAfterLast();
        }
        return true;
    }

    @Override
    public Object next() {
        if (cursor == null) {
            throw new NoSuchElementException();
        }
        // Past the end of a page, fetch the next one and step onto its first row. If hasNext() has
        // already swapped in the new page, the moveToNext above lands on that first row directly.
        if (!cursor.moveToNext()) {
            if (!this.advanceCursor() || !cursor.moveToNext()) {
                throw new NoSuchElementException();
            }
        }
        lastId = (cursor.getLong(cursorReader.mId));
        TrackPoint result = new TrackPoint();
        MatDbProviderUtils.readWaypoint(cursor, cursorReader, result);
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
