/*
 * Binds rows of a goal cursor into card views that show an icon, a label and the formatted target
 * value. bindCursor reads the id and type columns, and for non-NONE rows parses the JSON column
 * into a ParameterGoal to choose the icon colour, label and formatter. Each GoalViewHolder keeps
 * the row id, type and parameter type, and passes itself to GoalsInstalledItemCallback on short
 * and long clicks.
 */
package com.mivatec.fragments.goals;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import androidx.core.content.ContextCompat;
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
import com.mivatec.goals.ParameterGoal;
import app.workout2.CursorRecyclerAdapter;
import com.mivatec.utils.WorkoutFormater;

import org.json.JSONObject;

public class GoalListAdapter extends CursorRecyclerAdapter<GoalListAdapter.GoalViewHolder> {
    private final static String TAG = GoalListAdapter.class.getSimpleName();

    private Context mContext;

    private GoalsInstalledItemCallback mCallback;

    /**
     * Built once from the context and reused for every bind.
     */
    private WorkoutFormater mWorkoutFormater;

    public GoalListAdapter(Context context, GoalsInstalledItemCallback callback) {
        super();

        mContext = context;

        mCallback = callback;

        mWorkoutFormater = new WorkoutFormater(context);

    }

    @Override
    public GoalViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.goalinstalled_item, parent, false);

        return new GoalViewHolder(v, mCallback);
    }

    @Override
    public void bindCursor(GoalViewHolder vh, Cursor cursor) {
        // Cursor columns: 0 = id, 3 = type, 4 = JSON
        vh.vId = cursor.getLong(0);
        vh.type = cursor.getInt(3);
        // NONE rows show a grey cancel icon with the "None" label and hide the value. The other
        // branch makes the value visible again, which is needed because holders are recycled
        // between row types.
        if(vh.type == Goal.GoalType.NONE.ordinal()) {
            vh.vTypeImageView.setVisibility(View.VISIBLE);
            vh.vTypeImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_cancel_bl));
            vh.vTypeImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark), PorterDuff.Mode.SRC_IN);
            vh.vTypeTextView.setText(R.string.None);
            vh.vValueTextView.setVisibility(View.GONE);
        } else {
            vh.vValueTextView.setVisibility(View.VISIBLE);
            String jsonString = cursor.getString(4);

            // These defaults remain if parsing fails: value 0 and type NONE, which reach the
            // default case below.
            double value = 0;
            ParameterGoal.ParameterGoalType parameterGoalType = ParameterGoal.ParameterGoalType.NONE;

            // Any exception, such as malformed JSON or a null column, is only logged, and binding
            // continues with the defaults.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                ParameterGoal goal = new ParameterGoal(mContext, jsonObject);
                value = goal.getParameter();
                parameterGoalType = goal.getParameterGoalType();
            } catch (Exception e) {
                Log.v(TAG, "Exception:" + e.toString());
            }
            vh.vTypeImageView.setVisibility(View.VISIBLE);
            vh.parameterGoalType = parameterGoalType;
            switch (parameterGoalType) {
                case DURATION:
                    vh.vTypeImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_duration_bl));
                    vh.vTypeImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_blue_800), PorterDuff.Mode.SRC_IN);
                    vh.vTypeTextView.setText(R.string.Duration_Goal);
                    // The duration is truncated to a long before formatting, so 90.7 becomes 90.
                    vh.vValueTextView.setText(mWorkoutFormater.formatDuration( (long) value));
                    break;
                case DISTANCE:
                    vh.vTypeImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_distance_bl));
                    vh.vTypeImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_orange_800), PorterDuff.Mode.SRC_IN);
                    vh.vTypeTextView.setText(R.string.Distance_Goal);
                    vh.vValueTextView.setText(mWorkoutFormater.formatDistance(value, true));
                    break;
                case ENERGY:
                    vh.vTypeImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_energy_bl));
                    vh.vTypeImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_yellow_800), PorterDuff.Mode.SRC_IN);
                    vh.vTypeTextView.setText(R.string.Energy_Goal);
                    vh.vValueTextView.setText(mWorkoutFormater.formatEnergy(value, true));
                    break;
                case CLIMBING:
                    vh.vTypeImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_sel_eleclimbing_bl));
                    vh.vTypeImageView.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_green_800), PorterDuff.Mode.SRC_IN);
                    vh.vTypeTextView.setText(R.string.Elevation_Goal);
                    vh.vValueTextView.setText(mWorkoutFormater.formatElevation(value, true, false));
                    break;
                default:
                    // Only the icon is changed here. INVISIBLE keeps its layout space so the text
                    // views do not shift.
                    vh.vTypeImageView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that hosts the list; it receives the whole holder so it can read
     * the id and types.
     */
    public interface GoalsInstalledItemCallback {
        // An item was selected by a short click
        void onGoalsInstalledClick(GoalViewHolder vh);

        // An item was selected by a long click
        void onGgoalsInstalledLongClick(GoalViewHolder vh);
    }


    public static class GoalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * type and parameterGoalType are copied from the cursor in bindCursor for the callbacks to
         * read.
         */
        protected int vIndex;
        protected int type;
        protected ParameterGoal.ParameterGoalType parameterGoalType;

        protected GoalsInstalledItemCallback mCallback;

        protected CardView mCardView;
        protected long vId;
        protected TextView vTypeTextView;
        protected TextView vValueTextView;
        protected ImageView vTypeImageView;

        public GoalViewHolder(View v, GoalsInstalledItemCallback c) {
            super(v);
            mCallback = c;
            mCardView = v.findViewById(R.id.goalinstalled_item_card_view);
            mCardView.setOnClickListener(this);
            mCardView.setOnLongClickListener(this);
            vTypeImageView = v.findViewById(R.id.goalinstalled_type_imageView);
            vTypeTextView = v.findViewById(R.id.goalinstalled_item_type_textView);
            vValueTextView = v.findViewById(R.id.goalinstalled_item_value_textView);
        }

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                mCallback.onGoalsInstalledClick(this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mCallback != null) {
                mCallback.onGgoalsInstalledLongClick(this);
                // return value false lead to an onClick event!
            }
            // Returning true consumes the long press whether or not a callback is set.
            return true;
        }

        /**
         * Returns cursor column 0 as captured at the last bind.
         */
        public long getId() { return vId; }
        public int getType() { return type; }
        public ParameterGoal.ParameterGoalType getParameterGoalType() { return parameterGoalType; }
    }
}
