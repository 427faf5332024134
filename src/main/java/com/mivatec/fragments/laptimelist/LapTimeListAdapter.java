/*
 * Shows lap time segments as list rows: a distance column, a second column with speed, pace, lap
 * duration or total duration over a proportional bar, and climbing and descent columns. Setting a
 * list merges runs of source segments into condensed rows and marks the fastest and slowest row.
 * It then measures every condensed row to size the columns and the header views given to
 * setHeaderColumns. getView binds one condensed row, fitting the bar into the display width the
 * fixed columns leave free and scaling it against the largest speed or duration found while
 * measuring. setHeaderColumns must be called before a list or condense value is applied, because
 * measuring reads the header views.
 */
package com.mivatec.fragments.laptimelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsarix.db.MatDbLapTimeItem;
import com.mivatec.R;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;

/**
 * Column widths, maxima and fastest/slowest positions are adapter-wide state, computed when the
 * list or condense value changes and read by every getView call.
 */
public class LapTimeListAdapter extends BaseAdapter {

    /**
     * Chooses what column two prints and how its bar is scaled; any value other than PACE,
     * DURATION and TOTALDURATION falls through to the speed branch.
     */
    public enum Type {
        SPEED, PACE, DURATION, TOTALDURATION
    }

    private Context mContext;
    private ArrayList<MatDbLapTimeItem> mLapTimeItemList;
    /**
     * getCount, getItem and getView all serve this list; it is created once in the constructor and
     * refilled in place, never replaced.
     */
    private ArrayList<MatDbLapTimeItem> mLapTimeItemListCondensed;
    private int mLayoutResourceId;
    /**
     * Places the average marker in speed and pace modes, scaled the same way as the bars so it
     * lines up with a bar of that speed.
     */
    private double mEvrSpeed;

    private TextView mHeaderColumn1;
    private View mHeaderColumn2;
    private ImageView mHeaderColumn3;
    private ImageView mHeaderColumn4;

    /**
     * Indexed by column; only slots 0, 2 and 3 are filled from the header views.
     */
    private int[] mMinWidth = new int[4];

    private float mRow1Width;
    private float mRow2Width;
    private float mRow3Width;
    private float mRow4Width;

    private float mPadding;

    private float mSeparatorsWidth;

    /**
     * Largest speed among condensed rows, used as the divisor that turns a row's speed into a bar
     * width.
     */
    private double mRow2MaxValue;
    /**
     * Largest lap duration among condensed rows, the bar divisor in both duration modes.
     */
    private double mRow2DurationMaxValue;

    /**
     * Taken from header column 1 so row text is measured with the header's font and size.
     */
    private Paint mTextPaint;


    /**
     * Full display width in pixels, the space from which the fixed columns are subtracted in
     * getView.
     */
    private int mDisplayWidth;

    private WorkoutFormater mWorkoutFormater;


    /**
     * A group closes when its counter exceeds this value, so the default 9 merges ten source
     * segments per row.
     */
    private int mCondense = 9;

    private Type mTypeColumn2 = Type.SPEED;

    /**
     * Summed left and right padding of the text views of the most recently bound row, subtracted
     * when computing the bar space.
     */
    private int mPaddingC1;
    private int mPaddingC3;
    private int mPaddingC4;

    /**
     * Positions in the condensed list of the slowest and fastest row; -1 means none is marked.
     */
    private int mNrSlowest;
    private int mNrFastest;

    public LapTimeListAdapter(Context context, int layoutResourceId) {
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mWorkoutFormater = new WorkoutFormater(context);

        mLapTimeItemListCondensed = new ArrayList<>();

        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowmanager.getDefaultDisplay().getMetrics(metrics);

        // One scaled pixel per separator, so at a scaledDensity of 2 each separator counts as 2
        // px.
        mSeparatorsWidth = metrics.scaledDensity * 1;

        Display display = windowmanager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayWidth = size.x;

        // Ten scaled pixels, e.g. 20 px at a scaledDensity of 2, added to measured cell text.
        mPadding = 10 * metrics.scaledDensity;

    }

    /**
     * The header views set the minimum column widths and receive the computed widths; the first
     * one's paint is reused to measure rows.
     */
    public void setHeaderColumns(TextView column1, View column2, ImageView column3, ImageView column4) {

        mHeaderColumn1 = column1;
        mTextPaint = mHeaderColumn1.getPaint();
        mHeaderColumn2 = column2;
        mHeaderColumn3 = column3;
        mHeaderColumn4 = column4;
    }

    public void setTypeColumn2(Type type) {
        mTypeColumn2 = type;
    }

    /**
     * Rebuilds rows and widths only when a list is already held. For example, condense 4 turns 12
     * segments into rows of 5, 5 and 2.
     */
    public void setCondense(int condense) {
        mCondense = condense;
        if (mLapTimeItemList != null) {
            makeMatDbListLapTimeSegmentCondensed(mLapTimeItemList, mLapTimeItemListCondensed, mCondense);
            calculateLayout();
        }
    }

    public void setEvrSpeed(double speed) {
        mEvrSpeed = speed;
    }

    /**
     * A non-null list is condensed into the shared list, then columns are measured and the list
     * view is told to redraw.
     */
    public void setListLapTimeSegment(ArrayList<MatDbLapTimeItem> lapTimeItemList) {

        mLapTimeItemList = lapTimeItemList;
        if (mLapTimeItemList != null) {
            makeMatDbListLapTimeSegmentCondensed(mLapTimeItemList, mLapTimeItemListCondensed, mCondense);
        }
        calculateLayout();
        notifyDataSetChanged();
    }

    /**
     * Each column width is the larger of its header minimum and the widest measured cell. The two
     * maxima for bar scaling are gathered in the same pass.
     */
    private void calculateLayout() {

        getHeaderMinWidth();

        if (mTextPaint == null) {
            return;
        }

        float textWidth;

        int size = mLapTimeItemListCondensed.size();

        // Starting from the header minimums keeps a column from becoming narrower than its header.
        mRow1Width = mMinWidth[0];
        mRow3Width = mMinWidth[2];
        mRow4Width = mMinWidth[3];

        // Reset before the scan so a new, slower list does not keep the previous list's maximum.
        mRow2MaxValue = 0.0;
        mRow2DurationMaxValue = 0.0;

        for (int index = 0; index < size; index++) {

            MatDbLapTimeItem item = mLapTimeItemListCondensed.get(index);

            // column 1
            String text = mWorkoutFormater.formatDistance(item.distSum, true, 1);
            // Column 1 adds one padding and columns 3 and 4 add two. The width is measured from
            // the running distance shown in the row, with the header's paint.
            textWidth = mTextPaint.measureText(text) + mPadding * 1;
            // not lesser than

            if (textWidth > mRow1Width) {
                mRow1Width = textWidth;
            }

            // column 3
            text = mWorkoutFormater.formatElevation(item.climbing, true, true);
            textWidth = mTextPaint.measureText(text) + mPadding * 2;
            // not lesser than

            if (textWidth > mRow3Width) {
                mRow3Width = textWidth;
            }

            // column 4
            text = mWorkoutFormater.formatElevation(item.descent, true, true);
            textWidth = mTextPaint.measureText(text) + mPadding * 2;
            // not lesser than

            if (textWidth > mRow4Width) {
                mRow4Width = textWidth;
            }

            // Only the largest values are kept; a list whose speeds are all zero leaves the
            // maximum at 0.0.
            if (mRow2MaxValue < item.getSpeed()) {
                mRow2MaxValue = item.getSpeed();
            }
            if (mRow2DurationMaxValue < item.duration) {
                mRow2DurationMaxValue = item.duration;
            }

        }

        // Runs after the scan so the header views take the final widths.
        layoutHeader();

    }

    /**
     * Column 1's minimum is its header text width plus its padding; columns 3 and 4 use their
     * icon's intrinsic width plus padding, and each drawable must be set.
     */
    private void getHeaderMinWidth() {
        float textWidth;

        // column 1
        String text = mHeaderColumn1.getText().toString();
        textWidth = mHeaderColumn1.getPaint().measureText(text);
        // The cast truncates, so a width of 87.6 px becomes 87.
        mMinWidth[0] = (int) (mHeaderColumn1.getPaddingLeft() + mHeaderColumn1.getPaddingRight() + textWidth);

        // column 3
        textWidth = mHeaderColumn3.getDrawable().getIntrinsicWidth();
        // An icon 24 px wide with 8 px of padding on each side gives a minimum of 40.
        mMinWidth[2] = (int) (mHeaderColumn3.getPaddingLeft() + mHeaderColumn3.getPaddingRight() + textWidth);

        // column 4
        textWidth = mHeaderColumn4.getDrawable().getIntrinsicWidth();
        mMinWidth[3] = (int) (mHeaderColumn4.getPaddingLeft() + mHeaderColumn4.getPaddingRight() + textWidth);
    }

    /**
     * Copies the computed widths into the header views' layout params so the header columns line
     * up with the row cells; fractions are truncated.
     */
    private void layoutHeader() {

        ViewGroup.LayoutParams params1 = mHeaderColumn1.getLayoutParams();
        params1.width = (int) mRow1Width;
        mHeaderColumn1.setLayoutParams(params1);

        params1 = mHeaderColumn2.getLayoutParams();
        params1.width = (int) mRow2Width;
        mHeaderColumn2.setLayoutParams(params1);

        params1 = mHeaderColumn3.getLayoutParams();
        params1.width = (int) mRow3Width;
        mHeaderColumn3.setLayoutParams(params1);

        params1 = mHeaderColumn4.getLayoutParams();
        params1.width = (int) mRow4Width;
        mHeaderColumn4.setLayoutParams(params1);
    }


    /**
     * Keeps a row's child views on the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    static class ItemHolder {

        View everageView;
        View valueView;
        TextView column1TextView;
        TextView column2TextView;
        TextView column3TextView;
        TextView column4TextView;
        View separator1;
        View separator2;
        View separator3;
        ImageView column2imageView;

    }

    /**
     * Reuses convertView when given, fills the four columns, sizes the value bar and average
     * marker, and sets the turtle or rabbit icon and the bar color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MatDbLapTimeItem currItem;
        ItemHolder holder;
        View row = convertView;

        if (mLapTimeItemListCondensed != null) {

            if (row == null) {
                // Inflating through the context requires the adapter to have been created with an
                // Activity.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new ItemHolder();
                holder.everageView = row.findViewById(R.id.laptimelist_item_everage_view);
                holder.valueView = row.findViewById(R.id.laptimelist_item_value_view);
                holder.column1TextView = (TextView) row.findViewById(R.id.laptimelist_item_column1_textView);
                holder.column2TextView = (TextView) row.findViewById(R.id.laptimelist_item_column2_textView);
                holder.column3TextView = (TextView) row.findViewById(R.id.laptimelist_item_column3_textView);
                holder.column4TextView = (TextView) row.findViewById(R.id.laptimelist_item_column4_textView);

                holder.separator1 = row.findViewById(R.id.laptimelist_item_separator1_view);
                holder.separator2 = row.findViewById(R.id.laptimelist_item_separator2_view);
                holder.separator3 = row.findViewById(R.id.laptimelist_item_separator3_view);


                holder.column2imageView = (ImageView) row.findViewById(R.id.laptimelist_item_imageView);

                row.setTag(holder);
            } else {
                holder = (ItemHolder) row.getTag();
            }

            currItem = mLapTimeItemListCondensed.get(position);

            // Every bound row first gets a 100 dp left margin on the average marker; the speed
            // branch below overrides it and the duration branch hides the marker.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.everageView.getLayoutParams();
            int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mContext.getResources().getDisplayMetrics());
            params.setMargins(marginInDp, params.topMargin, params.rightMargin, params.bottomMargin);
            holder.everageView.setLayoutParams(params);

            holder.valueView = row.findViewById(R.id.laptimelist_item_value_view);

            holder.column1TextView.setText(mWorkoutFormater.formatDistance(currItem.distSum, false, 1));
            // Padding is read from the row being bound and used below when working out the bar
            // space.
            mPaddingC1 = holder.column1TextView.getPaddingLeft() + holder.column1TextView.getPaddingRight();
            holder.column1TextView.setWidth((int) mRow1Width);

            holder.column3TextView.setText(mWorkoutFormater.formatElevation(currItem.climbing, true, true));
            mPaddingC3 = holder.column3TextView.getPaddingLeft() + holder.column3TextView.getPaddingRight();
            holder.column3TextView.setWidth((int) mRow3Width);

            holder.column4TextView.setText(mWorkoutFormater.formatElevation(currItem.descent, true, true));
            mPaddingC4 = holder.column4TextView.getPaddingLeft() + holder.column4TextView.getPaddingRight();
            holder.column4TextView.setWidth((int) mRow4Width);

            // Pace is derived from speed, so only a positive speed is formatted; zero speed prints
            // "---".
            if (mTypeColumn2 != null && mTypeColumn2 == Type.PACE) {
                double speed = currItem.getSpeed();
                if (speed > 0) {
                    holder.column2TextView.setText(mWorkoutFormater.formatPacefromSpeed(speed, true));
                } else {
                    holder.column2TextView.setText("---");
                }

            } else if (mTypeColumn2 != null && mTypeColumn2 == Type.DURATION) {
                // Durations of 7200 ms or less are shown as "---". TOTALDURATION checks the lap
                // duration but prints totalduration.
                if (currItem.duration > 7200) {
                    holder.column2TextView.setText(mWorkoutFormater.formatDuration(currItem.duration));
                } else {
                    holder.column2TextView.setText("---");
                }

            } else if (mTypeColumn2 != null && mTypeColumn2 == Type.TOTALDURATION) {
                if (currItem.duration > 7200) {
                    holder.column2TextView.setText(mWorkoutFormater.formatDuration(currItem.totalduration));
                } else {
                    holder.column2TextView.setText("---");
                }

            } else {
                // Speed mode, also reached when the type is null.
                if (currItem.getSpeed() > 0)
                    holder.column2TextView.setText(mWorkoutFormater.formatSpeed(currItem.getSpeed(), true));
                else
                    holder.column2TextView.setText("---");
            }

            // Space left for the bar: with a 1080 px display, columns of 200, 150 and 150 px, 60
            // px of padding in total and 2 px separators, flexWidth = 1080 - 500 - 60 - 4 = 516.
            double flexWidth = mDisplayWidth - mRow1Width - mRow3Width - mRow4Width - mPaddingC1 - mPaddingC3 - mPaddingC4 - 2 * mSeparatorsWidth;

            double visibleFlexWidth = flexWidth;

            if(mTypeColumn2  == Type.DURATION || mTypeColumn2  == Type.TOTALDURATION ){
                // The longest lap fills flexWidth; a lap half as long gets half the width.
                visibleFlexWidth = currItem.duration * flexWidth / mRow2DurationMaxValue;

                ViewGroup.LayoutParams params2 = holder.valueView.getLayoutParams();
                params2.width = (int) visibleFlexWidth;
                holder.valueView.setLayoutParams(params2);

                holder.everageView.setVisibility(View.INVISIBLE);

            }else {
                // With flexWidth 516, a maximum speed of 12 and a row speed of 6, the bar is 258
                // px wide.
                visibleFlexWidth = currItem.getSpeed() * flexWidth / mRow2MaxValue;

                ViewGroup.LayoutParams params2 = holder.valueView.getLayoutParams();
                params2.width = (int) visibleFlexWidth;
                holder.valueView.setLayoutParams(params2);

                // The marker sits at the average's position on the same scale: an average of 9
                // with the numbers above gives a left margin of 387 px.
                int marginLeft = (int) (mEvrSpeed * flexWidth / mRow2MaxValue);
                holder.everageView.setVisibility(View.VISIBLE);
                if (holder.everageView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.everageView.getLayoutParams();
                    p.setMargins(marginLeft, 0, 0, 0);
                    holder.everageView.requestLayout();
                }

            }


            // Slowest is tested first, so a row that is both slowest and fastest shows the turtle.
            if (position == mNrSlowest) {
                holder.column2imageView.setVisibility(View.VISIBLE);
                holder.column2imageView.setImageResource(R.drawable.ic_sel_turtle_bl);
                holder.column2imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
            } else if (position == mNrFastest) {
                holder.column2imageView.setVisibility(View.VISIBLE);
                holder.column2imageView.setImageResource(R.drawable.ic_sel_rabbit_bl);
                holder.column2imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
            } else {
                holder.column2imageView.setVisibility(View.INVISIBLE);
            }

            // Bars of incomplete rows or rows without speed are drawn gray, all others orange.
            if(!currItem.uncomplete && currItem.getSpeed() > 0) {
                holder.valueView.setBackgroundResource(R.color.mivatec20_orange_100);
            }else{
                holder.valueView.setBackgroundResource(R.color.mivatec20_gray_inactive);
            }

        }

        return row;
    }

    @Override
    public int getCount() {
        // Counts condensed rows, not source segments.
        return mLapTimeItemListCondensed != null ? mLapTimeItemListCondensed.size() : 0;
    }

    @Override
    public MatDbLapTimeItem getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (mLapTimeItemListCondensed != null && position >= 0 && position < mLapTimeItemListCondensed.size()) {
            return mLapTimeItemListCondensed.get(position);
        } else {
            return null;
        }
    }

    /**
     * Source segments are summed in order into groups of condense + 1; a shorter leftover group at
     * the end becomes its own row. Distance, duration, climbing and descent restart for each
     * group, while distSum keeps running and totalduration is the value of the group's last
     * segment.
     */
    private void makeMatDbListLapTimeSegmentCondensed(ArrayList<MatDbLapTimeItem> matSrc,
                                                      ArrayList<MatDbLapTimeItem> matDest, int condense) {
        double distance = 0;
        double distSum = 0;
        long duration = 0;
        double descUp = 0;
        double descDown = 0;
        long totalduration = 0;

        int counter = 0;
        // Clearing the destination first keeps old rows from staying when the list is rebuilt.
        matDest.clear();

        // look if distance from beginning to last item is great then 20 meter
        // if not set last segment uncomplete

        int max = matSrc.size();
        for (int i = 0; i < max; i++) {
            distance = distance + matSrc.get(i).distance;
            // Never reset, so each row carries the distance covered from the start to the end of
            // its group.
            distSum = distSum + matSrc.get(i).distance;
            duration = duration + matSrc.get(i).duration;
            descDown = descDown + matSrc.get(i).descent;
            descUp = descUp + matSrc.get(i).climbing;
            // Overwritten rather than summed, so each row keeps its group's last total duration.
            totalduration = matSrc.get(i).totalduration;
            counter++;

            // With condense 9 and 25 segments, rows close after segments 9 and 19 (counter 10),
            // and the last 5 form a third row.
            if (counter > condense) {
                MatDbLapTimeItem item = new MatDbLapTimeItem();
                item.distance = distance;
                item.distSum = distSum;
                item.duration = duration;
                item.descent = descDown;
                item.climbing = descUp;
                item.totalduration = totalduration;
                matDest.add(item);

                distance = 0;
                duration = 0;
                descDown = 0;
                descUp = 0;
                counter = 0;

            } else if (i == max - 1) {
                // Reached only when the last segment did not just close a full group, so no row is
                // added twice.
                MatDbLapTimeItem item = new MatDbLapTimeItem();
                item.distance = distance;
                item.distSum = distSum;
                item.duration = duration;
                item.descent = descDown;
                item.climbing = descUp;
                item.totalduration = totalduration;
                matDest.add(item);

            }
        }

        // search for fastest and slowest segment
        mNrSlowest = -1;
        // Both markers start as -1 so a list of zero or one row marks nothing.
        mNrFastest = -1;

        double speedFastest = 0;
        double speedSlowest = 0;
        // Searches the adapter's condensed list, which is the destination both callers pass in.
        max = mLapTimeItemListCondensed.size();
        if (max > 1) {
            // Row 0 seeds both extremes. For middle rows only a positive speed can become slowest.
            // For speeds 5, 3, 0, 6, with the last row short, row 1 is slowest and row 0 fastest.
            for (int i = 0; i < max; i++) {
                double speed = mLapTimeItemListCondensed.get(i).getSpeed();
                if (i == 0) {
                    speedSlowest = speed;
                    speedFastest = speed;
                    mNrFastest = i;
                    mNrSlowest = i;
                } else if (i == max - 1) {
                    // The last row counts only if its distance is at least the first row's
                    // distance minus 20; a shorter last row is marked uncomplete and left out of
                    // the search.
                    if (mLapTimeItemListCondensed.get(i).distance >= (mLapTimeItemListCondensed.get(0).distance - 20)) {
                        // use last item only if length is not falling down 20 meter
                        if (speedSlowest > speed) {
                            speedSlowest = speed;
                            mNrSlowest = i;
                        }
                        if (speedFastest < speed) {
                            speedFastest = speed;
                            mNrFastest = i;
                        }

                    } else {
                        // This flag later turns the row's bar gray in getView.
                        mLapTimeItemListCondensed.get(i).uncomplete = true;
                    }
                } else {
                    // search slowest and fastest segment
                    if (speedSlowest > speed && speed > 0) {
                        speedSlowest = speed;
                        mNrSlowest = i;
                    }
                    if (speedFastest < speed) {
                        speedFastest = speed;
                        mNrFastest = i;
                    }
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids of their own, so the position serves as the id.
        return position;
    }
}
