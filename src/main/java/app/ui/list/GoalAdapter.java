/*
 * Binds each goal row of the active plan into a card. bindCursor parses the goal's JSON workout
 * into a chart and a description, and reads the title, date range and workout count from fixed
 * cursor columns. It then picks an icon, a grey state and clickability from getGoalStatus and the
 * count. The listener that PlanFragment sets is copied into each GoalViewHolder along with the
 * row's id, JSON and flags, because the holder's click handlers later run with only that stored
 * state. A tap on a clickable card starts the goal workout in MainActivity, a long press opens
 * IntervalDialogFragment for the goal, and the action button ends the plan through
 * PlanFragment.StatusUpdateTask.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.DialogHelper;
import app.dialogs.IntervalDialogFragment;
import app.workout2.CursorRecyclerAdapter;
import app.workout2.UnitFormatter;
import app.workout3.IntervalWorkout;

import app.prefs2.DateUtils2;
import app.prefs2.TimeSource;

import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.widget.goalview.GoalView;

import java.util.Calendar;

import notify.NotificationCanceller;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

/**
 * The cursor is PlanFragment's LOADER_SUMMARY result: the goal rows of one plan, newest _id first,
 * with a per-goal count of non-deleted workouts appended after the goal columns.
 */
public final class GoalAdapter extends CursorRecyclerAdapter {

    /**
     * Holds the activity passed to the constructor; bindCursor uses it for the workout model,
     * colors and drawables.
     */
    public final Context context;
    /**
     * PlanFragment assigns this after construction, and it is read at bind time, so a row bound
     * while it is still null carries a null listener and ignores taps.
     */
    public PlanListener listener;
    /**
     * Formats each row's start date; it is built once per adapter instead of once per bind.
     */
    public final UnitFormatter timeFormatter;


    public GoalAdapter(FragmentActivity context) {
        super();
        this.context = context;
        timeFormatter = new UnitFormatter(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the list itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_goal, parent, false);
        return new GoalViewHolder(v);
    }


    /**
     * Called for every bind, including on recycled holders, so each holder field and view state
     * that differs between rows has to be written here; any field a branch skips keeps the value
     * from the row the holder showed before.
     */
    @Override
    public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {

        // Update the models title and value
        GoalViewHolder viewHolder = (GoalViewHolder) holder;

        // Update the plot data
        GoalView chart = viewHolder.goalView;
        Context context = this.context;

        // Fetch the data from the model
        long rowId = cursor.getLong(0);
        // Columns read: 0 row id, 1 uuid, 2 workout JSON, 3 title, 14 and 15 start and end dates,
        // and 16 the workout count that the summary projection appends after the goal columns.
        @SuppressWarnings("unused") String uuid = cursor.getString(1);
        String data = cursor.getString(2);
        final String titleString = cursor.getString(3);
        final String startDateString = cursor.getString(14);
        final String endDateString = cursor.getString(15);
        final int workoutCount = cursor.getInt(16);

        // If the JSON is invalid or building the workout throws, the exception is swallowed. The
        // chart, description, goalCount and isRunning then keep what the holder had for its
        // previous row, or zero and false for a fresh holder.
        try {
            // Create the interval workout with the data
            JSONObject jsonObject = new JSONObject(data);
            IntervalWorkout intervalWorkout = new IntervalWorkout(context, jsonObject);
            // And update the workout plot
            AppHelpers.fillGoalView(context, chart, intervalWorkout, 0);
            // goalCount is handed to the training session as the sport type when the card is
            // tapped.
            viewHolder.goalCount = intervalWorkout.sportNumber;

            // Update the descrption text
            String workoutDescription = AppHelpers.formatWorkoutLength(context, intervalWorkout);
            viewHolder.descriptionText.setText(workoutDescription);

            // isRunning takes the workout's premium flag, and onClick requires full access before
            // starting such a goal.
            viewHolder.isRunning = intervalWorkout.premium;
        } catch (Exception ignored) {}

        viewHolder.rowListener = this.listener;
        viewHolder.goalId = rowId;
        // The raw JSON string is kept so a long press can rebuild the dialog data without
        // rereading the cursor.
        viewHolder.goalJson = data;


        // When a date string parses to null, startMillis or endMillis is not written and keeps its
        // earlier value.
        Calendar startDate = DateUtils2.parseDateToCalendar(startDateString);
        if(startDate != null) {
            final long startTimeMillis = startDate.getTimeInMillis();
            viewHolder.startMillis = startTimeMillis;
        }

        Calendar endDate = DateUtils2.parseDateToCalendar(endDateString);
        if(endDate != null) {
            final long endTimeMillis = endDate.getTimeInMillis();
            viewHolder.endMillis = endTimeMillis;
        }

        // Show the title and the start date
        viewHolder.titleText.setText(titleString);
        // The date is read back from the holder, so the text shows whatever value the holder ended
        // up with, including one kept from an earlier bind.
        final long startTimeMillis = viewHolder.startMillis;
        String startDateText = timeFormatter.formatDate(3, startTimeMillis);
        viewHolder.dateText.setText(startDateText);

        // An end date that was never parsed leaves endMillis at 0 on a fresh holder, so that row
        // counts as finished.
        final boolean finished = TimeSource.getInstance2().now() > viewHolder.endMillis;
        // The summary loader sorts goals by _id descending, so the last row is the goal with the
        // smallest _id.
        boolean lastItem = cursor.isLast();

        View actionLayout = viewHolder.actionContainer;

        // Show the action row only on the last goal once it is over or has exactly one workout
        if(lastItem && (finished || workoutCount == 1)) {
            actionLayout.setVisibility(View.VISIBLE);
            viewHolder.actionListener = this.listener;
        } else {
            actionLayout.setVisibility(View.GONE);
            // Clearing actionListener keeps a recycled holder's action button from ending the plan
            // on a row whose action bar is hidden.
            viewHolder.actionListener = null;
        }

        // getGoalStatus returns 1 while now lies inside the goal's day range, 2 before the range,
        // 0 from the end day on, and -1 when the dates cannot be read. A -1 matches no branch
        // below, so the icon, background and clickability stay as they were.
        int goalStatus = getGoalStatus(cursor);
        final ViewGroup container = viewHolder.container;
        final ImageView statusImage = viewHolder.statusIcon;

        Object theme;
        // Highlight the current goal item (level)
        if(goalStatus == 1) {
            // Any goal with at least one workout gets the green trophy, a grey chart and no click,
            // whatever its status. Only an active goal with zero workouts stays clickable with a
            // ripple background.
            if(workoutCount > 0) {
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.trophy32_white);
                statusImage.setColorFilter(ContextCompat.getColor(context, R.color.primary_green));
                chart.setGray(true);
                viewHolder.isClickable = false;
                container.setBackground(null);
            } else {
                statusImage.setVisibility(View.INVISIBLE);
                chart.setGray(false);
                viewHolder.isClickable = true;
                container.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_effect_rounded));
            }
        // And grey out everything else
        } else if(getGoalStatus(cursor) == 0) {
            // A past goal without workouts shows the plain trophy tinted with primary_disabled.
            if(workoutCount > 0) {
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.trophy32_white);
                statusImage.setColorFilter(ContextCompat.getColor(context, R.color.primary_green));
                chart.setGray(true);
                container.setBackground(null);
                viewHolder.isClickable = false;
            } else {
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.ic_trophy_white_no_gold);
                statusImage.setColorFilter(ContextCompat.getColor(context, R.color.primary_disabled));
                chart.setGray(true);
                container.setBackground(null);
                viewHolder.isClickable = false;
            }
        } else if(getGoalStatus(cursor) == 2) {
            // A goal that has not started yet and has no workouts shows no icon and cannot be
            // tapped.
            if(workoutCount > 0) {
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.trophy32_white);
                statusImage.setColorFilter(ContextCompat.getColor(context, R.color.primary_green));
                chart.setGray(true);
                container.setBackground(null);
                viewHolder.isClickable = false;
            } else {
                statusImage.setVisibility(View.INVISIBLE);
                chart.setGray(true);
                container.setBackground(null);
                viewHolder.isClickable = false;
            }
        }
    }


    /**
     * Compares the current moment with the dates from columns 14 and 15. Each date is cut to the
     * start of its day, while now keeps its time of day. A goal from day S to day E is therefore
     * active from midnight of S until just before midnight of E, and any time on E already gives
     * 0. A date that parses to null, or a parse that throws, ends in the catch and returns -1.
     */
    public static int getGoalStatus(Cursor cursor) {
        int status = -1;
        try {
            Calendar now = Calendar.getInstance();
            String startDate = cursor.getString(14);
            String endDate = cursor.getString(15);
            Calendar cal1 = DateUtils2.parseDateToCalendar(startDate);
            DateUtils2.truncateToDay(cal1);
            Calendar cal2 = DateUtils2.parseDateToCalendar(endDate);
            DateUtils2.truncateToDay(cal2);

            // Together the three tests cover every ordering of now and the two dates, so status
            // stays -1 only when an exception was caught.
            if(now.compareTo(cal1) >= 0 && now.compareTo(cal2) < 0) {
                status = 1; // active
            } else if(now.compareTo(cal1) < 0) {
                status = 2;
            } else if(now.compareTo(cal2) >= 0) {
                status = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }



    /**
     * Keeps the row's views plus the data of the last bind, since the handlers receive only the
     * clicked view. onClick tells the card and the action button apart by view id.
     */
    public static final class GoalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        // Views
        public final TextView titleText;
        public final TextView dateText;
        public final TextView descriptionText;
        public final GoalView goalView;
        public final ViewGroup container;
        public final ImageView statusIcon;
        public final ViewGroup actionContainer;
        /**
         * Stays -1 until the holder's first bind.
         */
        public Long goalId = -1L;
        public String goalJson;
        public long startMillis;
        public long endMillis;
        public int goalCount;
        public boolean isRunning;
        /**
         * True only for an active goal with no workouts; for every other goal onClick ignores card
         * taps.
         */
        public boolean isClickable;
        /**
         * rowListener is set on every bound row, but actionListener only on the row whose action
         * bar is visible.
         */
        public PlanListener rowListener;
        public PlanListener actionListener;

        public GoalViewHolder(View view) {
            super(view);

            // The card gets both the click and the long-click listener, while the update button
            // gets only the click listener.
            container = (ViewGroup) view.findViewById(R.id.goalCardLayout);
            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
            titleText = (TextView) view.findViewById(R.id.goalTitleText);
            dateText = (TextView) view.findViewById(R.id.date_text);
            descriptionText = (TextView) view.findViewById(R.id.workout_description_text);
            goalView = (GoalView) view.findViewById(R.id.goalView);
            statusIcon = (ImageView) view.findViewById(R.id.statusImage);

            actionContainer = (ViewGroup) view.findViewById(R.id.action_layout);
            Button actionButton = (Button) view.findViewById(R.id.updateButton);
            actionButton.setOnClickListener(this);
        }


        /**
         * rowListener is cast to PlanFragment, so only that listener type works here. The dialog
         * opens only while the fragment is resumed, which keeps the transaction commits away from
         * the period after state is saved, when commit throws.
         */
        @Override
        public boolean onLongClick(View view) {
            if (rowListener != null) {
                String json = this.goalJson;
                Fragment fragment = (PlanFragment) rowListener;
                if (fragment.isResumed()) {
                    try {
                        // Replace any open goal dialog with a new one for this goal
                        FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                        // The earlier dialog is removed in its own committed transaction, and the
                        // new one is shown under the same tag, so a repeated long press replaces
                        // the dialog instead of stacking another one.
                        Fragment previous = fragmentManager.findFragmentByTag("diaolog");
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        if (previous != null) {
                            transaction.remove(previous);
                        }
                        transaction.commit();
                        IntervalDialogFragment dialog = new IntervalDialogFragment();
                        // The dialog reports back to this fragment with request code 234.
                        dialog.setTargetFragment(fragment, 234);
                        try {
                            // An invalid goal JSON leaves intervalData unset, and the dialog is
                            // still shown.
                            dialog.intervalData = new JSONObject(json);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.show(fragmentManager, "diaolog");
                    } catch (Exception ignored) {}
                }
            }

            // Returning true consumes the long press, so no click is dispatched to onClick
            // afterwards.
            return true;
        }



        @Override
        public void onClick(View view) {
            // Both cases cast their stored listener to PlanFragment and use its fields directly.
            switch (view.getId()) {
                case R.id.goalCardLayout :
                    if(null != rowListener && isClickable) {
                        long goalIdValue = goalId;
                        int sport = goalCount;
                        boolean running = isRunning;
                        PlanFragment fragment = (PlanFragment) rowListener;
                        // A premium goal needs planManager.hasFullAccess(). Without it, the string
                        // from findPremiumSku is shown in a dialog when it is not null, and
                        // nothing starts. Non-premium goals start straight away.
                        if (running) {
                            if (fragment.planManager.hasFullAccess()) {
                                Activity activity = fragment.getActivity();
                                if (activity != null) {
                                    // The goal id and sport are handed to the training
                                    // session before MainActivity starts, and this activity is
                                    // then finished.
                                    fragment.broadcasts.sendGoalId(goalIdValue);
                                    fragment.broadcasts.setSportType(sport);
                                    Context context = fragment.getContext();
                                    if (context != null) {
                                        NotificationCanceller.cancelWorkoutNotification(context);
                                    }
                                    // Start the goal workout in the main screen
                                    Intent intent = new Intent(fragment.getContext(), MainActivity.class);
                                    // If MainActivity is already in the task, CLEAR_TOP closes the
                                    // activities above it instead of adding another instance on
                                    // top.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    fragment.startActivity(intent);
                                    activity.finish();
                                }
                            } else if (fragment.getActivity() != null) {
                                String message = fragment.planManager.findPremiumSku();
                                if (message != null) {
                                    DialogHelper.showDialog(message, fragment.getActivity());
                                }
                            }
                        } else {
                            fragment.broadcasts.sendGoalId(goalIdValue);
                            fragment.broadcasts.setSportType(sport);
                            Context context = fragment.getContext();
                            if (context != null) {
                                NotificationCanceller.cancelWorkoutNotification(context);
                            }
                            // Start the goal workout in the main screen
                            Intent intent = new Intent(fragment.getContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            fragment.startActivity(intent);
                            fragment.getActivity().finish();
                        }
                    }
                    break;

                case R.id.updateButton :
                    if(actionListener != null) {
                        // Close the active plan as finished
                        PlanFragment fragment = (PlanFragment) actionListener;
                        // planProgress is set only after PlanFragment's statistics loader has
                        // returned a row; until then the button does nothing.
                        PlanProgress progress = fragment.planProgress;
                        if (progress != null) {
                            progress.endTime = TimeSource.getInstance2().now();
                            // The offset is stored in seconds: for example, a UTC offset of
                            // 3,600,000 ms becomes 3600.
                            int timeZoneOffset = (int) (DateUtils2.getUtcOffsetMillis() / 1000L);
                            fragment.planProgress.timeZoneOffset = timeZoneOffset;
                            // Writes status 2 and the progress JSON to the plan row. The plan
                            // query selects status 1, so this plan is no longer found as current
                            // on its next load.
                            new PlanFragment.StatusUpdateTask(fragment, 2).execute(fragment.planUuid, fragment.planProgress.toJson());
                        }
                    }
                    break;
            }
        }
    }
}
