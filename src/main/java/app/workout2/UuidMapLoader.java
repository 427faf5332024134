/*
 * Collects the item uuids linked to one workout into a map whose values are all TRUE and merges
 * them into the workout editor's equipment selection. MapTask reaches the loader through a weak
 * reference and queries WORKOUT_LINKS_URI for rows whose uuid_workout matches its first parameter.
 * On the UI thread it hands the map to WorkoutEditortFragmentV7, which then reloads its chips. The
 * context and listener fields must be set before the task runs.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class UuidMapLoader {
    public Context context;

    public Listener listener;

    /**
     * Has no methods. onPostExecute casts the listener to WorkoutEditortFragmentV7, so only that
     * fragment works here.
     */
    public interface Listener {
    }

    public static final class MapTask extends AsyncTask {
        public final WeakReference<UuidMapLoader> owner;

        public MapTask(UuidMapLoader uuidMapLoader) {
            owner = new WeakReference<>(uuidMapLoader);
        }

        @Override
        public final void onPostExecute(Object obj) {
            HashMap links = (HashMap) obj;
            super.onPostExecute(links);
            UuidMapLoader uuidMapLoader = owner.get();
            if (uuidMapLoader != null && uuidMapLoader.listener != null) {
                WorkoutEditortFragmentV7 workoutEditortFragmentV7 = (WorkoutEditortFragmentV7) uuidMapLoader.listener;
                // The map is merged into the existing selection, not a replacement for it.
                // loadChips runs after the merge so it sees the combined map.
                workoutEditortFragmentV7.equipmentMap = WorkoutSelectionLoader.mergeMaps(workoutEditortFragmentV7.equipmentMap, links);
                workoutEditortFragmentV7.loadChips();
            }
        }

        @Override
        public final Object doInBackground(Object[] objArr) {
            // The task must be started with a String array whose first element is the workout
            // uuid; any other parameter type fails this cast.
            String[] uuids = (String[]) objArr;
            HashMap links = new HashMap();
            String workoutUuid = uuids[0];
            UuidMapLoader uuidMapLoader = owner.get();
            // A null or empty uuid leaves the map empty, yet onPostExecute still merges it and
            // reloads the chips.
            if (!(uuidMapLoader == null || uuidMapLoader.context == null || workoutUuid == null || workoutUuid.isEmpty())) {
                Cursor cursor = uuidMapLoader.context.getContentResolver().query(MatDbProvider.WORKOUT_LINKS_URI, null, "uuid_workout=?", new String[]{workoutUuid}, null);
                if (cursor != null) {
                    cursor.getCount();
                    while (cursor.moveToNext()) {
                        // Column 2 holds the linked uuid. Duplicate rows collapse into one key.
                        links.put(cursor.getString(2), Boolean.TRUE);
                    }
                    cursor.close();
                }
            }
            return links;
        }
    }
}
