/*
 * Shows each goal row of a cursor as a card with an icon, a label and a formatted target value,
 * then routes taps back to the hosting list fragment. bindCursor reads the row id, a status code
 * and a JSON goal, and stores the id, status and raw goal type on the holder. The holder's click
 * handlers later read those fields. A tap either selects the goal and returns to MainActivity, or
 * shows a message when the selected sport cannot use that goal type. A long press opens the goal
 * editor for certain statuses.
 */
package app.recyclerlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mivatec.R;
import com.mivatec.activity.GoalSelectActivity;
import com.mivatec.activity.GoaleditorActivity;
import com.mivatec.activity.MainActivity;

import org.json.JSONObject;

import app.ui.ItemListFragment;
import app.workout2.CursorRecyclerAdapter;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;
import app.workout3.GoalTrigger;
import enums.EnumCodes;
import androidx.core.content.ContextCompat;

public final class GoalSelectAdapter extends CursorRecyclerAdapter
{
  /**
   * Passed to every holder, which casts it to ItemListFragment on click, so the object given here
   * must be that fragment or clicks throw ClassCastException.
   */
  public final ItemListener listener;
  public final Context context;
  public final UnitFormatter formatter;

  public GoalSelectAdapter(FragmentActivity context, ItemListener listener)
  {
    this.context = context;
    this.listener = listener;

    // One formatter is built per adapter and reused for every bound row instead of being created
    // on each bind.
    this.formatter = new UnitFormatter(context);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final RecyclerView parent, final int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.goal_list_item, parent, false);

    return new GoalSelectViewHolder(view, listener);
  }

  @Override
  public void bindCursor(@NonNull RecyclerView.ViewHolder vh, final Cursor cursor)
  {
    // Only holders from onCreateViewHolder reach here, so the cast always succeeds.
    GoalSelectViewHolder holder = (GoalSelectViewHolder) vh;

    // Defaults kept when the JSON cannot be parsed: a value of 0 with type code 1, so the row
    // still goes through the switch below.
    double goalValue = 0;
    int goalType = 1;

    // Column 0 is the row id, column 3 the status code and column 4 the goal JSON, which is read
    // only for non-fixed rows.
    holder.goalId = cursor.getLong(0);

    int status = cursor.getInt(3);

    holder.status = status;

    // Status 0 is a fixed goal: it gets its own icon and label, and the value text is hidden
    // because there is no target to show.
    if (status == 0)
    {
      holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gps_fixed_24px));
      holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.goalFixedColor), PorterDuff.Mode.SRC_IN);
      holder.labelView.setText(R.string.fixed_goal);
      holder.iconView.setVisibility(View.VISIBLE);
      holder.valueView.setVisibility(View.GONE);
    }
    else
    {
      String goal_json = cursor.getString(4);

      // Any parse or construction failure is only logged, leaving the defaults above in place.
      try
      {
        JSONObject json = new JSONObject(goal_json);

        GoalTrigger goal = new GoalTrigger(context, json);

        goalValue = goal.goalValue;
        goalType = goal.goalType;
      }
      catch (Exception exc)
      {
        Log.v("a", "Exception:" + exc.toString());
      }

      // Both views are made visible again because a recycled holder may have hidden them for a
      // fixed goal or in the default case.
      holder.iconView.setVisibility(View.VISIBLE);
      holder.valueView.setVisibility(View.VISIBLE);

      // The raw stored code is kept, not the ordinal, and onClick compares against these raw
      // codes.
      holder.type = goalType;

      // The switch runs on the ordinal mapped from the stored code (1 time, 2 distance, 3 energy,
      // 4 elevation, as GoalTrigger.getTitle reads them), so case numbers are not the raw codes.
      switch (EnumCodes.ordinal(goalType))
      {
        // Distance
        case 2:
          holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_directions_24px));
          holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.goalDistanceColor), PorterDuff.Mode.SRC_IN);
          holder.labelView.setText(R.string.distance);
          holder.valueView.setText(
              formatter.formatDistancePrecise(goalValue, true));
          break;

        // Energy
        case 3:
          holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_calories_24px));
          holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.goalEnergyColor), PorterDuff.Mode.SRC_IN);
          holder.labelView.setText(R.string.energy);
          holder.valueView.setText(formatter.formatEnergy(goalValue, true));
          break;

        // Elevation
        case 4:
          holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_trending_up_black_24px));
          holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.goalElevationColor), PorterDuff.Mode.SRC_IN);
          holder.labelView.setText(R.string.elevation);
          holder.valueView.setText(formatter.formatElevation(goalValue, true, false));
          break;

        // Time
        case 1:
          holder.iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_timer_24px));
          holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.goalTimeColor), PorterDuff.Mode.SRC_IN);
          holder.labelView.setText(R.string.time);
          // The time goal value is cast to long for formatHms, so any fractional part is dropped.
          holder.valueView.setText(UnitFormatter.formatHms((long)goalValue));
          break;

        default:
          // INVISIBLE rather than GONE keeps the icon's space, so the card layout stays the same
          // for unknown types.
          holder.iconView.setVisibility(View.INVISIBLE);
          holder.labelView.setText("");
          holder.valueView.setText("");
          break;
      }
    }
  }

  /**
   * Empty marker type; the holders use it only as a reference to the hosting fragment.
   */
  public interface ItemListener
  {
  }

  public static final class GoalSelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
  {
    public final ImageView iconView;
    public final TextView labelView;
    public final TextView valueView;

    /**
     * Written by bindCursor on every bind and read by the click handlers, so they always reflect
     * the row last bound to this recycled holder.
     */
    public long goalId;
    public int type;
    public int status;

    public final ItemListener listener;

    public GoalSelectViewHolder(View view, ItemListener listener)
    {
      super(view);

      this.listener = listener;

      // The listeners go on the card, so the whole card, not just the icon or text, reacts to
      // taps.
      CardView card = view.findViewById(R.id.goal_list_card);
      card.setOnClickListener(this);
      card.setOnLongClickListener(this);

      iconView = view.findViewById(R.id.image);
      labelView = view.findViewById(R.id.label);
      valueView = view.findViewById(R.id.value);
    }

    @Override
    public void onClick(final View v)
    {
      if (listener != null)
      {
        // The listener is the hosting fragment
        ItemListFragment fragment = (ItemListFragment)listener;

        long goalId = this.goalId;
        int type = this.type;

        // For a selected sport whose mode is 1, raw goal types 3, 4 and 5 are refused, and nothing
        // is selected.
        if (SportTypes.getById(fragment.selectedTab).mode == 1 && (type == 3 || type == 5 || type == 4))
        {
          FragmentActivity activity = fragment.getActivity();

          // Show a message instead of selecting the goal
          if (activity instanceof GoalSelectActivity)
          {
            // The snackbar is shown only when the host is GoalSelectActivity, because it anchors
            // to that activity's fragment_page view; under any other host the tap does nothing.
            GoalSelectActivity act = (GoalSelectActivity)activity;

            Snackbar snackbar = Snackbar.make(act.findViewById(R.id.fragment_page), R.string.gps_cadence_sensor_timeout, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(act, R.color.colorPrimary));
            ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(act, R.color.colorAccent));
            snackbar.show();
          }
        }
        else
        {
          // The goal id is broadcast before leaving, so MainActivity can pick up the selection.
          fragment.broadcasts.sendGoalId(goalId);

          Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
          // CLEAR_TOP brings an existing MainActivity to the front and removes the activities
          // above it, and finish() also closes the current one.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          fragment.startActivity(intent);
          fragment.getActivity().finish();
        }
      }
    }

    @Override
    public boolean onLongClick(final View v)
    {
      if (listener != null)
      {
        ItemListFragment fragment = (ItemListFragment)listener;

        // Only statuses 4, 5, 6, 7 and 9 open the editor; fixed goals (status 0) and any other
        // status ignore the long press.
        if (this.status == 9 || this.status == 5 || this.status == 4 ||  this.status == 7 || this.status == 6)
        {
          Intent intent = new Intent(fragment.getActivity(), GoaleditorActivity.class);
          intent.putExtra("GoalId", goalId);
          fragment.startActivity(intent);
        }
      }

      // Returning true consumes the long press even when nothing opened, so no ordinary click
      // follows it.
      return true;
    }
  }
}
