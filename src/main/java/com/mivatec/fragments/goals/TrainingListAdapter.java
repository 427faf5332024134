/*
 * Binds rows of a training cursor into card views that show a title, sport icon, duration text and
 * a GoalView preview. bindCursor always sets the id, title and type. NONE rows get a fixed "no
 * training" text, and TRAINING rows parse the JSON column into a Training that fills the GoalView,
 * icon and duration. Each TrainingViewHolder forwards short and long clicks, with itself as the
 * argument, to TrainingsInstalledItemCallback.
 */
package com.mivatec.fragments.goals;

import android.content.Context;
import android.database.Cursor;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.goals.Goal;
import com.mivatec.goals.Training;
import app.workout2.CursorRecyclerAdapter;
import com.mivatec.utils.GoalViewAdapter;
import com.mivatec.utils.Sports;
import com.mivatec.widget.goalview.GoalView;

import org.json.JSONObject;

public class TrainingListAdapter extends CursorRecyclerAdapter<TrainingListAdapter.TrainingViewHolder> {
    private final static String TAG = TrainingListAdapter.class.getSimpleName();

    private Context mContext;

    private TrainingsInstalledItemCallback mCallback;

    public TrainingListAdapter(Context context, TrainingsInstalledItemCallback callback) {
        super();

        mContext = context;
        mCallback = callback;
    }

    @Override
    public TrainingViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.trainingsinstalled_item, parent, false);

        return new TrainingViewHolder(v, mCallback);
    }

    @Override
    public void bindCursor(TrainingViewHolder vh, Cursor cursor) {
        // Cursor columns: 0 = id, 2 = title, 3 = type, 4 = JSON
        vh.vId = cursor.getLong(0);
        // The title from column 2 is overwritten with a fixed string for NONE rows.
        vh.vTitleTextView.setText(cursor.getString(2));
        vh.type =cursor.getInt(3);
        // Rows of any type other than NONE or TRAINING get only their id, title and type set here.
        if(vh.type == Goal.GoalType.NONE.ordinal()) {
            vh.vTitleTextView.setText(R.string.No_Training);
            vh.vSportIconImageView.setImageResource(R.drawable.ic_sel_cancel_bl);
            vh.vDurationTextView.setText(mContext.getResources().getString(R.string.Select_no_training_or_goal_for_your_workout));
            vh.vGoalView.setVisibility(View.GONE);
        } else if(vh.type == Goal.GoalType.TRAINING.ordinal()) {
            String jsonString = cursor.getString(4);
            // Made visible again because a recycled holder may have been hidden by a NONE row.
            vh.vGoalView.setVisibility(View.VISIBLE);
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // If parsing or building fails, the steps after the failure are skipped and the
                // exception is only logged.
                Training training = new Training(mContext, jsonObject);
                GoalViewAdapter.updateGoalView(mContext, vh.vGoalView, training, 0);
                // The sport icon is looked up in the Sports table by the training's sport number.
                int sportIconResource = Sports.getSportParameter(training.getSportnumber()).drawable;
                vh.vSportIconImageView.setImageResource(sportIconResource);
                vh.vDurationTextView.setText(GoalViewAdapter.getTrainingsDurationDescription(mContext, training));
            } catch (Exception e) {
                Log.v(TAG, "Exception:" + e.toString());
            }
        }
    }

    public interface TrainingsInstalledItemCallback {
        // An item was selected by a short click
        void onTrainingsInstalledClick(TrainingViewHolder vh);

        // An item was selected by a long click
        void onTrainingsInstalledLongClick(TrainingViewHolder vh);
    }


    public static class TrainingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Copied from cursor column 3 in bindCursor so the callback can tell a NONE row from a
         * training.
         */
        protected int type;

        protected TrainingsInstalledItemCallback mCallback;

        CardView mCardView;
        long vId;
        TextView vTitleTextView;
        GoalView vGoalView;
        ImageView vSportIconImageView;
        TextView vDurationTextView;

        TrainingViewHolder(View v, TrainingsInstalledItemCallback c) {
            super(v);
            mCallback = c;
            mCardView = v.findViewById(R.id.trainingsinstalled_item_card_view);
            mCardView.setOnClickListener(this);
            mCardView.setOnLongClickListener(this);
            vTitleTextView = v.findViewById(R.id.goalinstalled_item_title_textView);
            vGoalView = v.findViewById(R.id.trainineditor_goalView);
            vSportIconImageView = v.findViewById(R.id.goalinstalled_type_imageView);
            vDurationTextView = v.findViewById(R.id.goalinstalled_item_duration_textView);
        }

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                mCallback.onTrainingsInstalledClick(this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mCallback != null) {
                mCallback.onTrainingsInstalledLongClick(this);
                    // return value false lead to an onClick event!
            }
            // Returning true consumes the long press even when no callback is set.
            return true;
        }

        /**
         * Returns cursor column 0 as captured at the last bind.
         */
        public long getId() { return vId; }
        public int getType() { return type; }
    }
}
