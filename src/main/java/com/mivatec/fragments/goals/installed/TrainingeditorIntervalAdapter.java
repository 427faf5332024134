/*
 * RecyclerView adapter that shows a list of TrainingInterval items as pages, each as wide as the
 * display, and binds each one to a TrainingRecyclerViewHolderFactory holder. onCreateViewHolder
 * hands every new holder the same listener and formatter, so edits made in an item's controls go
 * back to the owner through OnIntervalActionListener, tagged with the item position.
 * onBindViewHolder puts the position and interval into the holder and then refreshes its type
 * buttons, move arrows, speed spinner and number pickers. The adapter reads the caller's list
 * object directly rather than a copy.
 */
package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.graphics.Point;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mivatec.R;
import com.mivatec.goals.TrainingInterval;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

public class TrainingeditorIntervalAdapter extends RecyclerView.Adapter<TrainingRecyclerViewHolderFactory> {

    private static final String TAG = TrainingeditorIntervalAdapter.class.getName();
    private static final boolean DEBUG = false;

    private final double INTERVAL_MINDURATION = 30000.0;
    private final double INTERVAL_MINDISTANCE = 100.0;

    private Context mContext;
    private ArrayList<TrainingInterval> mIntervalList;
    private boolean mIsUnitImperial;
    private WorkoutFormater mWorkoutFormater;
    private int mSportNumber;
    /**
     * Receives every action from the item views. Positions passed to it are adapter positions, as
     * set in onBindViewHolder.
     */
    private OnIntervalActionListener mOnIntervalActionListener;


    /* Class for Communication from the interval item view to the activity (service) */
    public interface OnIntervalActionListener {
        /* Incremental changes to the interval */
        void onMoveLeftClick(int vvPosition);

        void onMoveRightClick(int vvPosition);

        void onDeleteInterval(int vvPosition);

        /* A new Interval is added */
        void onAddIntervalLeft(int vvPosition);

        void onAddIntervalRight(int vvPosition);

        /* Interval changed with given values */
        void onIntervalChanged(TrainingInterval trainingInterval, int vvPosition);
    }


    /**
     * The formatter is created once here and shared by every holder built in onCreateViewHolder.
     */
    public TrainingeditorIntervalAdapter(Context context, ArrayList<TrainingInterval> intervalList, OnIntervalActionListener onIntervalActionListener) {
        mContext = context;
        mIntervalList = intervalList;
        mOnIntervalActionListener = onIntervalActionListener;
        mWorkoutFormater = new WorkoutFormater(mContext);
    }

    public void setSportNumber(int sportNumber) {
        mSportNumber = sportNumber;
    }

    /* Methods inherited from RecyclerView.Adapter */
    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the RecyclerView shows nothing instead of failing
        // on size().
        if (mIntervalList != null)
            return mIntervalList.size();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(TrainingRecyclerViewHolderFactory factory, int vvPosition) {
        // The holder update calls below take no arguments, so the position and interval must be
        // stored on the holder before they run.
        factory.vvPosition = vvPosition;
        factory.vvInterval = mIntervalList.get(vvPosition);

        /* Type buttons */
        factory.updateTypeButtons();

        /* Move left - right button */
        if (vvPosition > 0) {
            factory.vvImageViewLeft.setVisibility(View.VISIBLE);
        } else {
            factory.vvImageViewLeft.setVisibility(View.INVISIBLE);
        }
        // The left arrow is hidden on the first item and the right arrow on the last one. With 3
        // intervals, position 0 shows only the right arrow and position 2 only the left arrow; a
        // single interval shows neither. INVISIBLE rather than GONE keeps the arrow's space, so
        // the layout does not shift.
        if (vvPosition < mIntervalList.size() - 1) {
            factory.vvImageViewRight.setVisibility(View.VISIBLE);
        } else {
            factory.vvImageViewRight.setVisibility(View.INVISIBLE);
        }

        /* Speed spinner */
        factory.updateSpeedSpinner();

        /* NumberPickers */
        factory.initNumberPickers();
        factory.updateAbsolutSpeedTextView();

    }

    @Override
    public TrainingRecyclerViewHolderFactory onCreateViewHolder(ViewGroup trainingeditor_interval_item_ViewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        ViewGroup trainingeditor_interval_item_ViewGroup_from_xml = (ViewGroup) LayoutInflater
                .from(trainingeditor_interval_item_ViewGroup.getContext())
                .inflate(R.layout.trainingeditor_interval_item, trainingeditor_interval_item_ViewGroup, false);

        /* Each item takes the full display width */
        WindowManager window_manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        Display display = window_manager.getDefaultDisplay();
        display.getSize(point);

        // The width comes from the display size in pixels, not from the RecyclerView, so each item
        // fills the whole screen width. The height matches the parent.
        RecyclerView.LayoutParams item_layout_params = new RecyclerView.LayoutParams(point.x, RecyclerView.LayoutParams.MATCH_PARENT);
        trainingeditor_interval_item_ViewGroup_from_xml.setLayoutParams(item_layout_params);

        // The holder gets the adapter's listener and shared formatter, which it uses to report and
        // format interval changes.
        TrainingRecyclerViewHolderFactory myViewHolder = TrainingRecyclerViewHolderFactory.getInstance(mContext, mOnIntervalActionListener, mWorkoutFormater, trainingeditor_interval_item_ViewGroup_from_xml);
        return myViewHolder;
    }
}
