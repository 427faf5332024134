/*
 * Supplies RecyclerView rows for a list of workout intervals, creating a GoalPickerHolder for each
 * new row and refreshing it on every bind. The list is stored as passed in, so edits made through
 * the holders change the caller's WorkoutInterval objects.
 */
package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatec.R;

import app.workout2.UnitFormatter;
import app.workout3.WorkoutInterval;

import java.util.ArrayList;

public final class GoalsAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final ArrayList<WorkoutInterval> items;
    public final Callbacks listener;
    public final UnitFormatter converter;

    public interface Callbacks {
    }

    public GoalsAdapter(FragmentActivity fragmentActivity, ArrayList arrayList, Callbacks callbacks) {
        this.context = fragmentActivity;
        this.items = arrayList;
        this.listener = callbacks;
        // A single UnitFormatter is shared by every holder this adapter creates.
        this.converter = new UnitFormatter(fragmentActivity);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        IntervalViewHolder intervalViewHolder = (IntervalViewHolder) viewHolder;
        // Position and interval must be set before the bind calls, because each of them reads
        // these fields.
        intervalViewHolder.position = position;
        intervalViewHolder.interval = this.items.get(position);
        intervalViewHolder.bindActions();
        // The first row hides the left-move icon and the last row hides the right-move icon, so an
        // interval cannot move past either end. INVISIBLE keeps the layout space.
        if (position > 0) {
            intervalViewHolder.previousIcon.setVisibility(View.VISIBLE);
        } else {
            intervalViewHolder.previousIcon.setVisibility(View.INVISIBLE);
        }
        if (position < this.items.size() - 1) {
            intervalViewHolder.nextIcon.setVisibility(View.VISIBLE);
        } else {
            intervalViewHolder.nextIcon.setVisibility(View.INVISIBLE);
        }
        intervalViewHolder.bindDetails();
        intervalViewHolder.bindHeader();
        intervalViewHolder.updateValues();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        // The row is inflated against the RecyclerView for its layout parameters but not attached,
        // since RecyclerView attaches rows itself.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.interval_view, recyclerView, false);
        Context context = this.context;
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        // Each row is as wide as the screen and fills the parent's height.
        viewGroup.setLayoutParams(new RecyclerView.LayoutParams(point.x, RecyclerView.LayoutParams.MATCH_PARENT));
        int defaultValue = IntervalViewHolder.DEFAULT_VALUE;
        return new GoalPickerHolder(context, this.listener, this.converter, viewGroup);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount() {
        ArrayList<WorkoutInterval> list = this.items;
        // A null list yields zero rows.
        if (list != null) {
            return list.size();
        }
        return 0;
    }
}
