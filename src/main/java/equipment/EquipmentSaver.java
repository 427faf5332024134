/*
 * Saves an equipment item to the content provider on a thread-pool AsyncTask and reports a numeric
 * result to a listener. save stores the context on the saver, and SaveTask reaches both the
 * context and the listener through a weak reference to the saver. An item with id -1 or lower is
 * inserted and then given a uuid built from the device id and the new row id; any other item
 * updates its row. Both paths refuse a name that another row with status other than 2 already
 * uses. After a successful save, the stored sports rows are made to match the item's list.
 */
package equipment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.prefs2.TimeSource;

public final class EquipmentSaver {
    /**
     * Set by save and read by SaveTask when its background work starts.
     */
    public Context context;

    public interface SaveListener {
        void onSaved(final int result);
    }

    /**
     * Read only in onPostExecute, so it must be set before the task finishes for the result to be
     * delivered.
     */
    public SaveListener listener;

    public final void save(final Context context, final Equipment equipment, final String androidId) {
        this.context = context;
        // THREAD_POOL_EXECUTOR lets several saves run in parallel instead of queueing behind other
        // AsyncTasks.
        new SaveTask(this, androidId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                equipment);
    }

    public static final class SaveTask extends AsyncTask<Equipment, Void, Integer> {


        public final WeakReference<EquipmentSaver> saverRef;
        public final WeakReference<String> androidIdRef;
        /**
         * Held as a strong reference; doInBackground reads the device id from this field.
         */
        private final String androidId;

        public SaveTask(final EquipmentSaver saver, final String androidId) {
            this.saverRef = new WeakReference<>(saver);
            this.androidIdRef = new WeakReference<>(androidId);
            this.androidId = androidId;
        }

        // result codes: 0 saved, 1 query error, 2 invalid row id, 3 insert failed,
        // 4 name already used, 5 empty name, 6 missing device id
        @Override
        public final Integer doInBackground(final Equipment... params) {
            // Stays 1 when the equipment or the saver's context is null; that case skips all
            // database work and returns 1.
            int result = 1;
            final Equipment equipment = params[0];
            final EquipmentSaver saver = this.saverRef.get();
            final Context context = saver != null ? saver.context : null;
            String android = this.androidId;
            if (equipment != null && context != null) {

                // Checked before the version is raised, so a save refused here leaves the item's
                // version unchanged.
                if (android == null || android.isEmpty()) {
                    return 6;
                }

                long now = TimeSource.getInstance2().now();
                // Keeps versions strictly increasing even when the clock reads at or below the
                // stored value. Example: version 1000 with now 900 gives 1001, and with now 1500
                // gives 1500.
                if(now > equipment.version)
                    equipment.version = now;
                else
                    equipment.version = equipment.version + 1L;

                if (equipment.id > -1L) {
                    //already saved, update
                    if (equipment.name != null && !equipment.name.isEmpty()) {
                        // duplicate name check
                        String selectionName = "name=? AND _id <> ? AND status<>?";
                        String[] selectionArgsName = new String[]{equipment.name, String.valueOf(equipment.id), "2"};
                        final ContentResolver cr = context.getContentResolver();
                        try (Cursor cursorName = cr.query(MatDbProvider.EQUIPMENT_URI, null, selectionName, selectionArgsName, null)) {
                            if (cursorName != null) {
                                if (cursorName.getCount() <= 0) {
                                    // update the existing row
                                    final ContentValues row = new ContentValues();
                                    row.put("name", equipment.name);
                                    // The image column is written only when a bitmap is present,
                                    // so an update without a bitmap keeps the stored image.
                                    if (equipment.bitmap != null)
                                        row.put("image", equipment.toPngBytes());
                                    row.put("type", equipment.type);
                                    row.put("brand", equipment.brand);
                                    row.put("model", equipment.model);
                                    row.put("inuse", equipment.inUseSince);
                                    row.put("additional", equipment.additionalDistance);
                                    row.put("notify", equipment.notificationDistance);
                                    row.put("status", equipment.status);
                                    row.put("version", equipment.version);
                                    // The update writes the item's uuid as it stands. The insert
                                    // path instead derives the uuid once the row id is known.
                                    row.put("uuid", equipment.uuid);
                                    row.put("retireddate", equipment.retiredDate);
                                    row.put("notificationdate", equipment.notificationDate);
                                    final String where = "_id=?";
                                    final String[] selectArgs = new String[]{Long.toString(equipment.id)};
                                    cr.update(MatDbProvider.EQUIPMENT_ITEM_URI, row, where, selectArgs);

                                    result = 0;
                                } else {
                                    result = 4;
                                }
                            } else {
                                result = 1;
                            }
                        }
                    } else {
                        result = 5;
                    }
                } else { // new record
                    // not saved, insert
                    if (equipment.name != null && !equipment.name.isEmpty()) {
                        //unique name check
                        String selectionName = "name=? AND status<>?";
                        String[] selectionArgsName = new String[]{equipment.name, "2"};
                        final ContentResolver cr = context.getContentResolver();

                        try (Cursor cursorName = cr.query(MatDbProvider.EQUIPMENT_URI, null, selectionName, selectionArgsName, null)) {
                            if (cursorName != null) {
                                if (cursorName.getCount() <= 0) {
                                    // try to insert a new row
                                    final ContentValues row = new ContentValues();
                                    row.put("name", equipment.name);
                                    if (equipment.bitmap != null)
                                        row.put("image", equipment.toPngBytes());
                                    row.put("type", equipment.type);
                                    row.put("brand", equipment.brand);
                                    row.put("model", equipment.model);
                                    row.put("inuse", equipment.inUseSince);
                                    row.put("additional", equipment.additionalDistance);
                                    row.put("notify", equipment.notificationDistance);
                                    row.put("status", equipment.status);
                                    row.put("version", equipment.version);
                                    row.put("retireddate", equipment.retiredDate);
                                    row.put("notificationdate", equipment.notificationDate);
                                    // The uuid is left out of this insert because it depends on
                                    // the new row id.
                                    final Uri newRow = cr.insert(MatDbProvider.EQUIPMENT_ITEM_URI, row);
                                    String recordNumber = null;
                                    if (newRow != null) {
                                        // The last segment of the returned URI is parsed as the
                                        // new row id.
                                        recordNumber = newRow.getLastPathSegment();
                                        if (recordNumber != null) {
                                            equipment.id = Long.parseLong(recordNumber);
                                            if(equipment.id >= 0L) {
                                                // Example: device id dev1 and new row 7 give the
                                                // uuid dev1_7, which a second update then writes to
                                                // the row.
                                                equipment.uuid = android + '_' + equipment.id;
                                                final ContentValues row2 = new ContentValues();
                                                row2.put("uuid", equipment.uuid);
                                                final String where = "_id=?";
                                                final String[] selectArgs = new String[]{Long.toString(equipment.id)};
                                                cr.update(MatDbProvider.EQUIPMENT_ITEM_URI, row2, where, selectArgs);

                                                result = 0;
                                            }
                                            else {
                                                result = 2;
                                            }

                                        } else {
                                            result = 1;
                                        }
                                    } else {
                                        result = 3;
                                    }
                                } else {
                                    result = 4;
                                }
                            } else {
                                result = 1;
                            }
                        }
                    } else {
                        result = 5;
                    }
                }

                // sync the stored sports with the equipment's sports
                if (result == 0 && equipment.uuid != null && !equipment.uuid.isEmpty()) {
                    String selectionSports = "uuid_equipment=?";
                    String[] selectionArgsSports = new String[]{equipment.uuid};
                    final ContentResolver cr = context.getContentResolver();

                    ArrayList<Integer> sportsOld = new ArrayList<>();
                    try (Cursor cursor = cr.query(MatDbProvider.EQUIPMENT_SPORTS_URI, null, selectionSports, selectionArgsSports, null)) {
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                sportsOld.add(cursor.getInt(2));
                            }
                        }
                    }

                    // sportsDelete = sportsOld - equipment.getSports()
                    // sportsAdd = equipment.getSports() - sportsOld
                    ArrayList<Integer> sportsDelete = new ArrayList<>(sportsOld);
                    sportsDelete.removeAll(equipment.getSports());
                    ArrayList<Integer> sportsAdd = new ArrayList<>(equipment.getSports());
                    sportsAdd.removeAll(sportsOld);

                    // Each added sport gets its own row that pairs the item's uuid with the sport
                    // value.
                    for (final int sport : sportsAdd) {
                        // try to insert new sport rows
                        final ContentValues row = new ContentValues();
                        row.put("uuid_equipment", equipment.uuid);
                        row.put("sport", sport);
                        cr.insert(MatDbProvider.EQUIPMENT_SPORTS_URI, row);
                    }
                    for (final int sport : sportsDelete) {
                        // try to delete removed sport rows
                        String whereDelete = "uuid_equipment=? AND sport=?";
                        final String[] selectArgsDelete = new String[]{equipment.uuid, String.valueOf(sport)};
                        // Matching on both uuid and sport removes only that sport's rows for this
                        // item.
                        cr.delete(MatDbProvider.EQUIPMENT_SPORTS_URI, whereDelete, selectArgsDelete);
                    }
                }
            }
            return result;
        }

        @Override
        public final void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            final EquipmentSaver saver = this.saverRef.get();
            // The result is dropped if the saver has been collected or no listener was set.
            final SaveListener listener = saver != null ? saver.listener : null;
            if (listener != null) {
                listener.onSaved(result);
            }
        }
    }




}
