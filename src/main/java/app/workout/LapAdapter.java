/*
 * Backs the workout lap table with two lists of the same laps: items in the order they were given
 * and rows, re-sorted for display. setLaps copies the laps, fills rows through buildRows and sorts
 * them with refresh, and setMode re-sorts them by another order. getView formats each row in
 * metric or imperial units. It numbers each row by its place in items, so a lap keeps its number
 * under any sort.
 */
package app.workout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.R;
import app.workout.model.Lap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lap table of the workout details: one row per lap with its number, duration and the column the
 * header spinner picks (0 distance, 1 speed, 2 elevation, 3 descent). mode is the header button's
 * sort order: 0 by time, 1 by duration, 3 by climbing, any other value by speed.
 */
public class LapAdapter extends BaseAdapter {
    public final Context context;
    /**
     * Null until setLaps gets a list; getItemId then falls back to the row position.
     */
    public ArrayList<Lap> items;
    public final ArrayList<Lap> rows = new ArrayList<>();
    public int displayColumn;
    public int mode;
    public int unit;
    public TextView headerLabel;
    public Spinner headerSpinner;
    public ImageView leftIcon;
    public ImageView rightIcon;

    public LapAdapter(Context context) {
        this.context = context;
    }

    public void setHeaderData(TextView label, Spinner spinner, ImageView left, ImageView right) {
        headerLabel = label;
        headerSpinner = spinner;
        leftIcon = left;
        rightIcon = right;
    }

    public void setLaps(List<Lap> laps) {
        // The copy keeps later changes to the caller's list out of the table; a null list leaves
        // rows as they were.
        items = laps == null ? null : new ArrayList<>(laps);
        if (items != null) {
            buildRows(items, unit, mode);
        }
        refresh();
    }

    public void buildRows(ArrayList<Lap> laps, int unit, int mode) {
        this.unit = unit;
        this.mode = mode;
        rows.clear();
        rows.addAll(laps);
    }

    public void setMode(int mode) {
        this.mode = mode;
        refresh();
    }

    /** Sorts the rows by the current mode. */
    public void refresh() {
        Comparator<Lap> c;
        switch (mode) {
            case 0: c = (a, b) -> Long.compare(a.time, b.time); break;
            case 1: c = (a, b) -> Long.compare(a.duration, b.duration); break;
            // Climbing and speed sort largest first, time and duration smallest first.
            case 3: c = (a, b) -> Double.compare(b.climbing, a.climbing); break;
            default: c = (a, b) -> Double.compare(b.getAverageSpeed(), a.getAverageSpeed()); break;
        }
        Collections.sort(rows, c);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Lap getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Looks the lap up in the unsorted items, so with laps A, B, C sorted to C, A, B the first
        // row gets id 2 and shows number 3.
        return items != null ? items.indexOf(rows.get(position)) : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.lap_list_row, parent, false);
        }
        Lap lap = rows.get(position);
        // Duration is in ms: 3725000 gives s = 3725, shown as 1:02:05.
        long s = lap.duration / 1000;
        ((TextView) view.findViewById(R.id.lapNumber)).setText(String.valueOf(getItemId(position) + 1));
        ((TextView) view.findViewById(R.id.lapTime)).setText(String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        String value;
        switch (displayColumn) {
            // Unit 1 divides metres by 1609.344 for miles, otherwise by 1000; 5000 gives 3.11 or
            // 5.00.
            case 0: value = String.format(Locale.US, "%.2f", lap.distance / (unit == 1 ? 1609.344 : 1000)); break;
            // The factors turn metres per second into mph or km/h.
            case 1: value = String.format(Locale.US, "%.1f", lap.getAverageSpeed() * (unit == 1 ? 2.2369363 : 3.6)); break;
            case 3: value = String.format(Locale.US, "%.0f", lap.descent * (unit == 1 ? 3.2808399 : 1)); break;
            // Column 2 and any unknown column show climbing, in feet for unit 1.
            default: value = String.format(Locale.US, "%.0f", lap.climbing * (unit == 1 ? 3.2808399 : 1)); break;
        }
        ((TextView) view.findViewById(R.id.lapValue)).setText(value);
        return view;
    }
}
