/*
 * Shows each cursor row as a card with its date and time, weight, adipose percentage, waist, neck
 * and hip sizes, and provider name. onCreateViewHolder inflates a card and gives the ViewHolder
 * the callback passed to the constructor. The inherited cursor handling calls bindCursor, which
 * copies values from fixed column positions into that holder and stores the row's id in the
 * holder. A tap on a card hands the holder itself to the callback, so the listener can read the id
 * of the row that was tapped.
 */
package com.mivatec.fragments.zalretec;

import android.content.Context;
import android.database.Cursor;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivatec.R;
import app.workout2.CursorRecyclerAdapter;
import com.mivatec.utils.WorkoutFormater;

public class ZalretecListAdapter extends CursorRecyclerAdapter<ZalretecListAdapter.ViewHolder> {

    /**
     * A tap is reported with the holder rather than a position, so the receiver reads _id, the row
     * id set during binding.
     */
    public interface ZalreTecListCallback {
        public void onZalreTecListCardClick(ViewHolder zalreTecCardViewHolder);
    }

    /**
     * Formats the date and time, the weight and the body sizes shown on each card.
     */
    private WorkoutFormater mWorkoutFormater;
    private Context mContext;
    /**
     * Each ViewHolder gets this callback when it is created. It may be null, and onClick checks
     * for that.
     */
    private ZalreTecListCallback mZalreTecListCallback;

    public ZalretecListAdapter(Context context, ZalreTecListCallback zalreTecListCallback)
    {
        super();
        mContext = context;
        mWorkoutFormater = new WorkoutFormater(context);
        mZalreTecListCallback = zalreTecListCallback;
    }

    @Override
    public void bindCursor(ZalretecListAdapter.ViewHolder viewHolder, Cursor cursor) {

        // Columns are read by fixed position from rows loaded with a null projection. Any change
        // in the zalretec table's column order shifts every index used here.
        viewHolder._id =cursor.getLong(0);
        viewHolder.datetimeTextView.setText(mWorkoutFormater.formatDateTime(cursor.getLong(1),3,3));

        // Each measurement below follows the same rule: a value of zero or less counts as missing
        // and shows "---".
        double weight = cursor.getDouble(7);
        if (weight>0) {
            // The weight is narrowed to float for the formatter. The true flag is passed the same
            // way for the sizes below.
            viewHolder.weightTextView.setText(mWorkoutFormater.formatWeight((float) weight, true));
        } else {
            viewHolder.weightTextView.setText("---");
        }
        double adipose = cursor.getDouble(10);
        if (adipose>0) {
            // The column holds a fraction, so 0.2345 becomes "23.45 %". String.format uses the
            // default locale, so the decimal separator can be a comma.
            viewHolder.adiposeTextView.setText(String.format("%.2f", (double) (adipose * 100.0)) + " %");
        } else {
            viewHolder.adiposeTextView.setText("---");
        }
        double waist = cursor.getDouble(3);
        if (waist>0) {
            viewHolder.waistTextView.setText(mWorkoutFormater.formatSizeBody(waist, true));
        } else {
            viewHolder.waistTextView.setText("---");
        }
        double neck = cursor.getDouble(4);
        if (neck>0) {
            viewHolder.neckTextView.setText(mWorkoutFormater.formatSizeBody(neck, true));
        } else {
            viewHolder.neckTextView.setText("---");
        }
        double hip = cursor.getDouble(5);
        if (hip>0) {
            viewHolder.hipTextView.setText(mWorkoutFormater.formatSizeBody(hip, true));
        } else {
            viewHolder.hipTextView.setText("---");
        }


        String providerName = cursor.getString(18);
        // A null or empty provider name falls back to the R.string.Sport2Track resource text.
        if(providerName == null || providerName.isEmpty() ) {
            viewHolder.providerTextView.setText(R.string.Sport2Track);
        } else {
            viewHolder.providerTextView.setText(providerName);
        }


        // Column 13 decides whether table row 3 is visible. Only 0 hides it, and 1, 2 and any
        // other value show it. The row must be set both ways because holders are reused for other
        // rows.
        int input = cursor.getInt(13);
        switch (input) {
            case 0:
                viewHolder.zalretec_card_tableRow3.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.zalretec_card_tableRow3.setVisibility(View.VISIBLE);
                break;
            case 2:
            default:
                viewHolder.zalretec_card_tableRow3.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(RecyclerView viewGroup, int i) {
        View itemView =
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.zalretec_card_layout, viewGroup, false);

        return new ViewHolder(itemView, mZalreTecListCallback);
    }

    /**
     * Only the fields assigned in the constructor point to views. The other TextView fields keep
     * null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Stays -1 until bindCursor sets it, so a click on an unbound holder would report -1.
         */
        public long _id = -1;
        protected CardView zalretec_card_view;
        protected TableRow zalretec_card_tableRow3;
        protected TextView datetimeTextView;
        protected TextView weightTextView;
        protected TextView ageTextView;
        protected TextView bmiTextView;
        protected TextView genderTextView;
        protected TextView adiposeTextView;
        protected TextView heartrateTextView;
        protected TextView systolicTextView;
        protected TextView diastolicTextView;
        protected TextView heightTextView;
        protected TextView waistTextView;
        protected TextView neckTextView;
        protected TextView hipTextView;
        protected TextView thighTextView;
        protected TextView bicepsTextView;
        protected TextView so2TextView;
        protected TextView providerTextView;
        protected TextView providerIdTextView;
        protected TextView providerDateTextView;



        protected ZalreTecListCallback zalreTecListCallback;


        public ViewHolder(View itemView, ZalreTecListCallback zalreTecListCallback) {
            super(itemView);

            this.zalreTecListCallback = zalreTecListCallback;

            zalretec_card_view = (CardView)itemView.findViewById(R.id.zalretec_card_view);
            // Only the card view listens for clicks, so a tap anywhere on the card reaches
            // onClick.
            zalretec_card_view.setOnClickListener(this);
            zalretec_card_tableRow3 = (TableRow)itemView.findViewById(R.id.zalretec_card_tableRow3);
            datetimeTextView = (TextView) itemView.findViewById(R.id.zalretec_card_datetime);
            weightTextView = (TextView) itemView.findViewById(R.id.zalretec_card_weight);
            adiposeTextView = (TextView) itemView.findViewById(R.id.zalretec_card_adipose);
            waistTextView = (TextView) itemView.findViewById(R.id.zalretec_card_waist);
            neckTextView = (TextView) itemView.findViewById(R.id.zalretec_card_neck);
            hipTextView = (TextView) itemView.findViewById(R.id.zalretec_card_hip);
            providerTextView = (TextView) itemView.findViewById(R.id.zalretec_card_provider);



        }

        public int type;

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // With no callback, the click is ignored.
            if ( zalreTecListCallback != null ) {
                zalreTecListCallback.onZalreTecListCardClick(this);
            }
        }
    }

}
