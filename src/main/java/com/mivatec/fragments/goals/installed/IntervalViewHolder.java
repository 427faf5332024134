package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.workout2.UnitFormatter;
import app.workout3.WorkoutInterval;

/**
 * Base view holder for one interval of a {@link GoalsAdapter}.
 */
public abstract class IntervalViewHolder extends RecyclerView.ViewHolder {
    public static final int DEFAULT_VALUE = 0;
    /**
     * The context passed on construction.
     */
    public final Context context;
    /**
     * May be null; PickerOkListener checks it before use.
     */
    public final GoalsAdapter.Callbacks adapterListener;
    /**
     * A position of this editor in the adapter.
     */
    public int position;
    /**
     * The interval that is represented by this item.
     */
    public WorkoutInterval interval;
    public ImageView previousIcon;
    public ImageView nextIcon;

    /**
     * Formatter used when reading and showing interval values.
     */
    public final UnitFormatter unitFormatter;

    /**
     * parent is handed to the ViewHolder as its item view.
     */
    public IntervalViewHolder(Context context, GoalsAdapter.Callbacks listener,
                                 UnitFormatter unitConverter, ViewGroup parent) {
        super(parent);
        this.context = context;
        this.unitFormatter = unitConverter;
        adapterListener = listener;
    }

    /**
     * Subclasses fill in the interval's values, its header, its details and its action views.
     */
    public abstract void updateValues();

    public abstract void bindHeader();

    public abstract void bindDetails();

    public abstract void bindActions();
}
