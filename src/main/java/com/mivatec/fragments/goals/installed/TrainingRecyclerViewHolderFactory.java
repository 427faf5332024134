package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivatec.goals.TrainingInterval;
import com.mivatec.utils.WorkoutFormater;

/**
 * Base ViewHolder for training intervals. getInstance picks the concrete subclass by API level,
 * and subclasses implement the refresh methods declared here.
 */
public abstract class TrainingRecyclerViewHolderFactory extends RecyclerView.ViewHolder {

    protected WorkoutFormater mWorkoutFormater;
    /**
     * the ImageView on the left of the RecyclerView Item
     */
    public ImageView vvImageViewLeft;

    /**
     * the ImageView on the right of the RecyclerView Item
     */
    public ImageView vvImageViewRight;

    /**
     * the interval which is represented by this ViewHolder
     */
    public TrainingInterval vvInterval;

    /**
     * position of this interval in the list of intervals
     */
    public int vvPosition;

    protected Context mContext;

    protected TrainingeditorIntervalAdapter.OnIntervalActionListener mOnIntervalActionListener;

    public TrainingRecyclerViewHolderFactory(Context context, TrainingeditorIntervalAdapter.OnIntervalActionListener onIntervalActionListener,
                                             WorkoutFormater workoutFormater, ViewGroup v) {
        // RecyclerView.ViewHolder rejects a null item view, so v must not be null.
        super(v);

        mContext = context;
        mWorkoutFormater = workoutFormater;
        mOnIntervalActionListener = onIntervalActionListener;
    }

    public static TrainingRecyclerViewHolderFactory getInstance(Context context, TrainingeditorIntervalAdapter.OnIntervalActionListener onIntervalActionListener,
                                                                WorkoutFormater workoutFormater, ViewGroup itemView) {

        // API 21 (Lollipop) and above get the V21 holder; all earlier levels get the V16 holder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new TrainingRecyclerViewHolderV21(context, onIntervalActionListener, workoutFormater, itemView);
        } else {
            return new TrainingRecyclerViewHolderV16(context, onIntervalActionListener, workoutFormater, itemView);
        }
    }

    /**
     * Refresh the {@link android.widget.NumberPicker}s which shall have an absolute speed value.
     */
    abstract public void initNumberPickers();

    /**
     * Refresh the speed {@link android.widget.Spinner} according to the current selection
     */
    abstract public void updateSpeedSpinner();

    /**
     * Refresh the {@link android.widget.ToggleButton}s which shall represent the interval type
     */
    abstract public void updateTypeButtons();

    /**
     * Refresh the {@link android.widget.TextView} which shall represent the absolute speed value
     */
    abstract public void updateAbsolutSpeedTextView();
}
