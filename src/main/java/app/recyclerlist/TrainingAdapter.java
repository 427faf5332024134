/*
 * Lists saved trainings from a cursor as cards and starts the chosen one. bindCursor fills each
 * card from the row name and a type code, and shows an interval preview only for type 8 rows. A
 * tap reloads that goal row through the content provider and parses its JSON to learn the sport.
 * It then broadcasts the goal id and sport, and returns to MainActivity. A long press opens the
 * training editor for types 2 and 8.
 */
package app.recyclerlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.AppHelpers;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SecondaryItemListFragment;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.MainActivity;
import com.mivatec.activity.TrainingeditorActivity;
import com.mivatec.widget.goalview.GoalView;

import org.json.JSONObject;

import app.workout2.CursorRecyclerAdapter;
import app.workout2.SportTypes;
import app.workout3.Goal;
import app.workout3.IntervalWorkout;

public final class TrainingAdapter extends CursorRecyclerAdapter
{
  /**
   * Cast to SecondaryItemListFragment in the holder, so it must be that fragment for clicks to
   * work.
   */
  public final TrainingListener listener;
  public final Context context;

  public TrainingAdapter(FragmentActivity context, TrainingListener listener)
  {
    this.context = context;
    this.listener = listener;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final RecyclerView parent, final int viewType)
  {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view = inflater.inflate(R.layout.training_list_item, parent, false);

    return new TrainingViewHolder(view, listener);
  }

  @Override
  public void bindCursor(@NonNull final RecyclerView.ViewHolder vh, final Cursor cursor)
  {
    TrainingViewHolder holder = (TrainingViewHolder)vh;

    // Column 0 is the id, 2 the display name, 3 the type code and 4 the JSON, which is read only
    // for type 8.
    holder.goalId = cursor.getLong(0);

    String goalname = cursor.getString(2);

    holder.nameView.setText(goalname);

    holder.type = cursor.getInt(3);

    // Icon, details and preview are cleared first because holders are recycled; types other than 0
    // and 8 keep these blanks and show only their name.
    holder.iconView.setImageDrawable(null);
    holder.detailsView.setText("");
    holder.goalView.setVisibility(View.GONE);

    if (holder.type == 8)
    {
      String goal_json = cursor.getString(4);

      // The preview is shown before parsing, so if the JSON fails it stays visible but is not
      // filled for this row.
      holder.goalView.setVisibility(View.VISIBLE);

      try
      {
        JSONObject json = new JSONObject(goal_json);

        IntervalWorkout iw = new IntervalWorkout(context, json);

        AppHelpers.fillGoalView(this.context, holder.goalView, iw, 0);

        holder.iconView.setImageResource(SportTypes.getById(iw.sportNumber).iconRes);
        holder.detailsView.setText(AppHelpers.formatWorkoutLength(this.context, iw));
      }
      catch (Exception exc)
      {
        Log.v("b", "Exception:" + exc.toString());
      }
    }
    else if (holder.type == 0)
    {
      // Type 0 replaces the cursor's name with the standard workout label.
      holder.nameView.setText(R.string.standard_workout);
      holder.iconView.setImageResource(R.drawable.ic_gps_fixed_24px);
      holder.detailsView.setText(this.context.getResources().getString(R.string.open_end_workout));

      holder.goalView.setVisibility(View.GONE);
    }
  }

  public interface TrainingListener
  {
  }

  public static final class TrainingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
  {
    public final TextView nameView;
    public final TextView detailsView;
    public final GoalView goalView;
    public final ImageView iconView;

    public long goalId;
    public int type;

    public final TrainingListener listener;

    public TrainingViewHolder(View view, TrainingListener listener)
    {
      super(view);

      this.listener = listener;

      CardView card = view.findViewById(R.id.training_list_card);
      card.setOnClickListener(this);
      card.setOnLongClickListener(this);

      nameView = view.findViewById(R.id.intervalname);
      goalView = view.findViewById(R.id.intervalgoalview);
      iconView = view.findViewById(R.id.image);
      detailsView = view.findViewById(R.id.details);
    }

    @Override
    public void onClick(final View v)
    {
      if (listener != null)
      {
        // The listener is the hosting fragment
        SecondaryItemListFragment fragment = (SecondaryItemListFragment)listener;

        // The JSON is read again from the provider by id at tap time, rather than from the
        // adapter's cursor.
        long goalId = this.goalId;

        // Load the interval workout of the goal
        Goal goal = null;
        Cursor goalcursor = fragment.getActivity().getContentResolver().query(MatDbProvider.GOALS_URI, null, "_id=?", new String[]{Long.toString(goalId)}, null);

        if (goalcursor != null)
        {
          // On an empty result moveToFirst fails and getString throws; the catch below leaves goal
          // null, so the sport type is not sent.
          goalcursor.moveToFirst();

          try
          {
            String goal_json = goalcursor.getString(2);

            if (goal_json != null && !goal_json.isEmpty())
            {
              JSONObject json = new org.json.JSONObject(goal_json);

              // Only rows with non-empty JSON produce a goal; the id is copied onto it from the
              // queried id.
              goal = new IntervalWorkout(fragment.host, json);

              goal.id = goalId;
            }
          }
          catch (Exception exc)
          {
            exc.printStackTrace();
          }
          catch (StackOverflowError e)
          {
            // StackOverflowError is an Error, not an Exception, so it needs its own catch to keep
            // the click from crashing.
            e.printStackTrace();
          }

          // Closed after both success and caught failures, since neither catch rethrows.
          goalcursor.close();
        }

        // Set goal
        fragment.broadcasts.sendGoalId(goalId);

        // Set sport type of the training
        if (goal != null)
        {
          // The sport is sent only when parsing succeeded; the goal id above is sent in every
          // case.
          fragment.broadcasts.setSportType(goal.sportNumber);
        }

        Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivity(intent);
        fragment.getActivity().finish();
      }
    }

    @Override
    public boolean onLongClick(View v)
    {
      if (listener != null)
      {
        SecondaryItemListFragment fragment = (SecondaryItemListFragment)listener;

        // Types 2 and 8 open the same editor with the row id; type 0 and other types ignore the
        // long press.
        if (this.type == 2)
        {
          Intent intent = new Intent(fragment.getActivity(), TrainingeditorActivity.class);
          intent.putExtra("GoalId", goalId);
          fragment.startActivity(intent);
        }
        else if (this.type == 8)
        {
          Intent intent = new Intent(fragment.getActivity(), TrainingeditorActivity.class);
          intent.putExtra("GoalId", goalId);
          fragment.startActivity(intent);
        }
      }

      // Always consumed, so a long press never also fires onClick.
      return true;
    }
  }
}
