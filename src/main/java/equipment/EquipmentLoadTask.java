/*
 * Loads a single equipment item by row id in the background and reports it to a listener on the
 * main thread. doInBackground reads the first row from the equipment item URI. If that item has a
 * uuid, it then fills the sports list from the equipment sports table. onPostExecute passes the
 * result to the listener, or null when nothing was found. The context and the listener are both
 * held weakly: if the context is gone the query is skipped, and if the listener is gone the
 * callback is skipped.
 */
package equipment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class EquipmentLoadTask extends AsyncTask<Long, Void, Equipment> {
    public final WeakReference<Context> contextRef;
    public final WeakReference<LoadListener> listenerRef;
    public EquipmentLoadTask(final Context context, final LoadListener loadListener) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(loadListener);
    }

    @Override
    public final Equipment doInBackground(final Long... params) {
        long recordId = params[0];
        final Context context = this.contextRef.get();
        Equipment equipment = null;
        // A negative id, such as the -1 of an unsaved item, or a context that has been collected
        // makes the task return null without querying.
        if (recordId >= 0L && context != null) {
            final String[] selectArgs = new String[] { String.valueOf(recordId) };
            final ContentResolver cr = context.getContentResolver();
            final Cursor cursor = cr.query(MatDbProvider.EQUIPMENT_ITEM_URI, null, null, selectArgs, null);
            if (cursor != null) {
                // Only the first row is read. The column order matches EquipmentAdapter.bindView.
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    equipment = new Equipment();
                    equipment.id = cursor.getLong(0);
                    equipment.name  = cursor.getString(1);
                    equipment.decodeBitmap(cursor.getBlob(2));
                    equipment.type = cursor.getString(3);
                    equipment.brand = cursor.getString(4);
                    equipment.model = cursor.getString(5);
                    equipment.inUseSince = cursor.getLong(6);
                    equipment.additionalDistance  = cursor.getDouble(7);
                    equipment.notificationDistance  = cursor.getDouble(8);
                    equipment.status = cursor.getInt(9);
                    equipment.version = cursor.getLong(10);
                    equipment.uuid = cursor.getString(11);
                    equipment.retiredDate = cursor.getLong(12);
                    equipment.notificationDate = cursor.getLong(13);
                    equipment.lastUsedDate = cursor.getLong(14);
                    equipment.carriedDistance = cursor.getDouble(15);
                    equipment.carriedDuration = cursor.getDouble(16);
                    equipment.carriedAscent = cursor.getDouble(17);
                }
                cursor.close();
            }

            // load sports

            if (equipment != null) {
                // Sports rows are keyed by uuid, not by row id, so an item without a uuid keeps an
                // empty sports list.
                if (equipment.uuid != null && !equipment.uuid.isEmpty()) {
                    String selectionSports = "uuid_equipment=?";
                    String[] selectionArgsSports = new String[]{equipment.uuid};

                    try (Cursor cursorSport = cr.query(MatDbProvider.EQUIPMENT_SPORTS_URI, null, selectionSports, selectionArgsSports, null)) {
                        if (cursorSport != null) {
                            while (cursorSport.moveToNext()) {
                                // Column 2 of a sport row holds the sport value; the saver reads
                                // the same column when it compares stored sports.
                                equipment.sports.add(cursorSport.getInt(2));
                            }
                        }
                    }
                }
            }

        }
        return equipment;
    }

    @Override
    public final void onPostExecute(final Equipment result) {
        super.onPostExecute(result);
        // If the listener has been collected, the result is dropped.
        final LoadListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.onEquipmentLoaded(result);
        }
    }

    public interface LoadListener {
        void onEquipmentLoaded(final Equipment result);
    }
}
