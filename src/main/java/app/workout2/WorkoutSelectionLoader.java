/*
 * Loads uuids from the provider's workout selection view for a given status on a background thread
 * and merges them into the equipment selection of the editor fragment that hosts the loader. The
 * caller sets context and host, then executes a SelectionLoadTask with the status. onPostExecute
 * adds each unseen uuid as selected and then redraws the fragment's chips.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class WorkoutSelectionLoader {
    public Context context;
    public SelectionHost host;

    /**
     * Merges into map1 in place and returns it, or a new map when map1 is null; keys already in
     * map1 keep their value. For example {a=false} with {a=true, b=false} gives {a=false,
     * b=false}.
     */
    public static HashMap<String, Boolean> mergeMaps(HashMap<String, Boolean> map1, HashMap<String, Boolean> map2) {
        HashMap<String, Boolean> merged = map1;
        if (merged == null) {
            merged = new HashMap<>();
        }

        if (map2 != null) {
            for (String key : map2.keySet()) {
                if (!merged.containsKey(key)) {
                    merged.put(key, map2.get(key));
                }
            }
        }
        return merged;
    }

    public interface SelectionHost {
    }

    public static final class SelectionLoadTask extends AsyncTask<Integer, Integer, String[]> {
        public final WeakReference<WorkoutSelectionLoader> ownerRef;

        public SelectionLoadTask(WorkoutSelectionLoader loader) {
            ownerRef = new WeakReference<>(loader);
        }

        @Override
        public final String[] doInBackground(Integer... params) {
            ArrayList<String> uuids = new ArrayList<>();
            // params[0] must be present and non-null, since it is unboxed.
            int status = params[0];

            WorkoutSelectionLoader loader = ownerRef.get();
            if (loader != null && loader.context != null) {
                String[] selectionArgs = {String.valueOf(status)};
                // The status travels only as a selection argument; no selection string is passed.
                Cursor cursor = loader.context.getContentResolver().query(MatDbProvider.WORKOUT_SELECTION_URI, null, null, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column 11 is read as the uuid; a null there is added as a null entry.
                        uuids.add(cursor.getString(11));
                    }
                    cursor.close();
                }
            }

            // Never null; empty when the loader is gone or the query returns nothing.
            String[] result = new String[uuids.size()];
            uuids.toArray(result);
            return result;
        }

        @Override
        public final void onPostExecute(String[] uuids) {
            super.onPostExecute(uuids);

            WorkoutSelectionLoader loader = ownerRef.get();
            if (loader != null && loader.host != null) {
                // The host must be this fragment type, or the cast throws.
                WorkoutEditortFragmentV7 frag = (WorkoutEditortFragmentV7) loader.host;
                HashMap<String, Boolean> currentSelection = frag.equipmentMap;

                // Existing selections keep their value and only unseen uuids are added as true.
                // loadChips runs even when nothing was added.
                if (uuids != null && uuids.length > 0) {
                    if (currentSelection == null) {
                        currentSelection = new HashMap<>();
                    }
                    for (String uuid : uuids) {
                        if (!currentSelection.containsKey(uuid)) {
                            currentSelection.put(uuid, true);
                        }
                    }
                }
                // When no uuids came back and the map was null, it stays null.
                frag.equipmentMap = currentSelection;
                frag.loadChips();
            }
        }
    }
}
