/*
 * Turns the selected entries of a uuid-to-flag map into display chips for the workout editor.
 * ChipTask reaches the loader only through a weak reference and reads its context and selected map
 * on a background thread. It queries the matching items from the content provider and builds one
 * chip per returned row. Back on the UI thread the result replaces every chip in the listener
 * fragment's equipmentChips group. The context, selected and listener fields must be set before
 * the task runs, because the task reads them instead of taking arguments.
 */
package app.workout2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.chip.Chip;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.fragments.workouteditor.WorkoutEditortFragmentV7;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class ChipLoader {
    public Context context;

    public Listener listener;

    /**
     * Keys are item uuids. Only entries mapped to TRUE go into the query, so FALSE or null values
     * behave like absent keys.
     */
    public HashMap<String, Boolean> selected;

    /**
     * Has no methods. onPostExecute casts the listener to WorkoutEditortFragmentV7 to reach its
     * chip group, so any other listener type throws ClassCastException there.
     */
    public interface Listener {
    }

    public static final class ChipTask extends AsyncTask<Void, Integer, Chip[]> {
        /**
         * Held weakly so a pending task does not keep the loader, and through it the context,
         * alive. Once the reference is cleared, the background step returns an empty array and the
         * UI step does nothing.
         */
        public final WeakReference<ChipLoader> owner;

        public ChipTask(ChipLoader chipLoader) {
            owner = new WeakReference<>(chipLoader);
        }

        @Override
        public final void onPostExecute(Chip[] chipArr) {
            super.onPostExecute(chipArr);
            ChipLoader chipLoader = owner.get();
            if (chipLoader != null && chipLoader.listener != null) {
                WorkoutEditortFragmentV7 workoutEditortFragmentV7 = (WorkoutEditortFragmentV7) chipLoader.listener;
                // Clearing first means an empty result empties the group instead of leaving the
                // old chips in place.
                workoutEditortFragmentV7.equipmentChips.removeAllViews();
                if (chipArr != null) {
                    for (Chip chip : chipArr) {
                        workoutEditortFragmentV7.equipmentChips.addView(chip);
                    }
                }
            }
        }

        @Override
        public final Chip[] doInBackground(Void... objArr) {
            ArrayList chips = new ArrayList();
            ChipLoader chipLoader = owner.get();
            // Any missing precondition skips the query and yields an empty array; an empty map
            // counts as missing.
            if (!(chipLoader == null || chipLoader.context == null || chipLoader.selected == null || chipLoader.selected.size() <= 0)) {
                StringBuilder sb = new StringBuilder();
                boolean first = true;
                for (String uuid : chipLoader.selected.keySet()) {
                    Boolean isSelected = chipLoader.selected.get(uuid);
                    if (isSelected != null && isSelected.booleanValue()) {
                        // String.valueOf keeps a null key as the literal 'null'
                        if (first) {
                            sb.append("uuid = ");
                            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
                            first = false;
                        } else {
                            sb.append(" OR uuid = ");
                            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
                        }
                    }
                }
                // No query runs when no entry is TRUE. Example: {a=TRUE, b=FALSE, c=TRUE} gives
                // "status <> 2  AND ( uuid = 'a' OR uuid = 'c' )". The order of the OR terms
                // follows HashMap iteration.
                if (sb.length() > 0) {
                    String selection = "status <> 2  AND ( " + sb.toString() + " )";
                    Cursor cursor = chipLoader.context.getContentResolver().query(MatDbProvider.ITEMS_URI, null, selection, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Columns are read by position, 1 as the label and 2 as the image
                            // blob, so the provider's column order must stay as it is.
                            String label = cursor.getString(1);
                            byte[] blob = cursor.getBlob(2);
                            Bitmap bitmap = null;
                            // A null blob, or one that BitmapFactory cannot decode, leaves bitmap
                            // null, and the chip falls back to the default icon.
                            if (blob != null) {
                                try {
                                    bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            Chip chip = new Chip(new ContextThemeWrapper(chipLoader.context, R.style.Widget_MaterialComponents_Chip_Filter), null);
                            chip.setText(label);
                            if (bitmap != null) {
                                Resources resources = chipLoader.context.getResources();
                                RoundedBitmapDrawable icon = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                // A corner radius of half the larger side rounds the icon. A 64x48
                                // bitmap gets radius 32, and a square image becomes a circle.
                                icon.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0F);
                                chip.setChipIcon(icon);
                            } else {
                                chip.setChipIconResource(R.drawable.chip_default);
                            }
                            chip.setTextAppearanceResource(R.style.ChipTextStyle);
                            // The chips only display data; they cannot be checked, focused or
                            // clicked.
                            chip.setCheckable(false);
                            chip.setFocusable(false);
                            chip.setClickable(false);
                            chips.add(chip);
                        }
                        cursor.close();
                    }
                }
            }
            // Never returns null: an empty array stands for "no rows".
            Chip[] chipArr = new Chip[0];
            if (chips.size() > 0) {
                chipArr = new Chip[chips.size()];
                chips.toArray(chipArr);
            }
            return chipArr;
        }
    }
}
