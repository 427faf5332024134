package ui.elevation;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.R;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.goals.GlobalGoalAdapter;


/**
 * Undoes on clear the changes this callback makes while an item moves: saved elevation,
 * translation and alpha.
 */
public final class ElevationCallback extends ItemTouchHelper.Callback {

    public final ItemSelectionListener delegate;

    public ElevationCallback(GlobalGoalAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows are lifted while dragged; the adapter has no move or dismiss of its own.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View v = viewHolder.itemView;
        // The saved elevation is restored only when the tag holds a Float.
        Object oldElevation = v.getTag(R.id.item_touch_helper_previous_elevation);
        if (oldElevation instanceof Float) {
            ViewCompat.setElevation(v, (Float) oldElevation);
        }
        // Clearing the tag lets the next drag record a fresh baseline elevation.
        v.setTag(R.id.item_touch_helper_previous_elevation, null);
        v.setTranslationX(0);
        v.setTranslationY(0);

        // Undoes the fade applied while the item was moving sideways.
        viewHolder.itemView.setAlpha(1.0f);


        if (viewHolder instanceof SelectItem) {
            ((SelectItem) viewHolder).onItemClear();
        }
    }

    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView rv, RecyclerView.ViewHolder viewHolder,
                                  float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // A swipe fades and shifts the item sideways. Every other state moves it on both
        // axes. For example, with width 400 and dX -100, alpha is 1 - 100/400 = 0.75, and it
        // reaches 0 at a full-width move.
        if (ItemTouchHelper.ACTION_STATE_SWIPE == actionState) {
            // Fade the item out as it moves sideways.
            final float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            itemView.setAlpha(alpha);
            itemView.setTranslationX(dX);
        } else {
            if (isCurrentlyActive) {
                // The null tag means the elevation is raised once per drag. Without this check,
                // later frames would save the already raised value as the original.
                if (itemView.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                    // Read before raising, so the value restored on clear is the pre-drag
                    // elevation.
                    float originalElevation = ViewCompat.getElevation(itemView);

                    // Find highest elevation of other items and then add 1 to get max elevation.
                    int childCount = rv.getChildCount(); // get # of views (list items) currently visible in RecyclerView
                    // Starting at 0, a lone item ends at 1. Siblings at 2 and 4 give 5.
                    float maxElevation = 0;
                    for (int i = 0; i < childCount; i++) {
                        View view = rv.getChildAt(i);
                        if (view != itemView) {
                            final float elevation = ViewCompat.getElevation(view);
                            if (elevation > maxElevation)
                                maxElevation = elevation;
                        }
                    }
                    ViewCompat.setElevation(itemView, maxElevation+1);
                    itemView.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
                }
            }
            itemView.setTranslationX(dX);
            itemView.setTranslationY(dY);
        }
    }
}
