/*
 * Binds a list of GoalItem entries to goal cards in a RecyclerView: each card shows the goal
 * title, period, target, sport icons, a donut chart of the range values and an expandable history
 * chart. The view holder handles the edit button, which starts GlobalGoalEditorActivity with the
 * goal's JSON, version, id and position, and the expand button, which flips goal.enlarged and
 * persists it through SaveGoalTask on a background thread. SaveGoalTask inserts or updates the
 * goal row through the content resolver. Each bound card's drag handle gets a
 * GoalDragTouchListener, and nothing is shown until items is assigned.
 */
package app.goals;

import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.GlobalGoalEditorActivity;
import com.mivatec.widget.donutchartview.DonatChartView;
import com.mivatec.widget.globalgoalhistoryview.GlobalGoalHistoryView;

import java.lang.ref.WeakReference;
import java.util.List;

import app.prefs2.TimeSource;
import app.ui.elevation.CardColorTarget;
import ui.elevation.GoalEventListener;
import ui.elevation.ItemSelectionListener;
import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

@SuppressWarnings("deprecation")
public final class GlobalGoalAdapter extends RecyclerView.Adapter implements ItemSelectionListener
{
	public final Context context;
	public final UnitFormatter formatter;
	/**
	 * Null until assigned; getItemCount and onBindViewHolder both treat null as an empty list.
	 */
	public List<GoalItem> items;
	public GoalEventListener listener;

	public GlobalGoalAdapter(final Context context)
	{
		// Keeps only the application context rather than the passed one; the icon views created
		// during binding use it.
		this.context = context.getApplicationContext();
		this.formatter = new UnitFormatter(context.getApplicationContext());
		this.items = null;
	}

	/**
	 * Writes one goal row off the main thread; only items[0] is used.
	 */
	public static final class SaveGoalTask extends AsyncTask<GoalItem, Void, Boolean>
	{
		/**
		 * Held weakly, so if the context has been collected the task writes nothing.
		 */
		public final WeakReference<Context> contextRef;

		public SaveGoalTask(final Context context)
		{
			this.contextRef = new WeakReference<Context>(context);
		}

		@Override
		public final Boolean doInBackground(GoalItem... items)
		{
			final Context context = this.contextRef.get();
			final GoalItem item = items[0];
			if (context != null && item != null)
			{
				final ContentResolver resolver = context.getContentResolver();
				final GlobalGoal goal = item.goal;
				// A negative goalId means the goal has no row yet, so it is inserted; otherwise
				// the row whose _id equals goalId is updated. Both paths write the same columns,
				// stamping version with the current time and setting deleted to 0.
				if (goal.goalId < 0)
				{
					final ContentValues values = new ContentValues();
					values.put("position", item.position);
					values.put("json", goal.toJson().toString());
					values.put("version", TimeSource.getInstance2().now());
					values.put("type", 0);
					values.put("deleted", 0);
					resolver.insert(MatDbProvider.GLOBAL_GOALS_URI, values);
				}
				else
				{
					final String where = "_id=?";
					final String[] whereArgs = new String[] { goal.goalId + "" };
					final ContentValues values = new ContentValues();
					values.put("position", item.position);
					values.put("json", goal.toJson().toString());
					values.put("version", TimeSource.getInstance2().now());
					values.put("type", 0);
					values.put("deleted", 0);
					resolver.update(MatDbProvider.GLOBAL_GOALS_URI, values, where, whereArgs);
				}
			}
			// The result is false on every path, so it carries no success information.
			return false;
		}
	}

	@Override
	public int getItemCount()
	{
		if (this.items == null)
		{
			return 0;
		}
		return this.items.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
		final int viewType)
	{
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(2131558531, parent, false);
		return new GoalViewHolder(view);
	}

	@Override
	public final void onBindViewHolder(final RecyclerView.ViewHolder inFvh,
		final int position)
	{
		final GoalViewHolder fvh = (GoalViewHolder) inFvh;
		if (this.items != null)
		{
			final GoalItem item = this.items.get(position);
			fvh.item = item;

			// Expanded state comes from the goal itself so a recycled holder shows this item's
			// state rather than the previous one's; the icon rotation animation runs again on
			// every bind.
			fvh.expanded = item.goal.enlarged;
			if (item.goal.enlarged)
			{
				fvh.detailsView.setVisibility(View.VISIBLE);
				ObjectAnimator
					.ofFloat(fvh.expandIcon, "rotation", 0, 180)
					.setDuration(300).start();
			}
			else
			{
				fvh.detailsView.setVisibility(View.GONE);
				ObjectAnimator
					.ofFloat(fvh.expandIcon, "rotation", 180, 0)
					.setDuration(300).start();
			}

			final GlobalGoal goal = item.goal;
			fvh.historyView.setGoal(goal.value);
			final Context context = fvh.historyView.getContext();
			// Periods outside 0 to 2 set no axis label, so the history view keeps whatever label
			// it had before.
			switch (goal.period)
			{
				case 0:
				{
					fvh.historyView.setXAxisLabel(context.getString(2131951968));
					break;
				}
				case 1:
				{
					fvh.historyView.setXAxisLabel(context.getString(2131951967));
					break;
				}
				case 2:
				{
					fvh.historyView.setXAxisLabel(context.getString(2131951969));
					break;
				}
			}

			fvh.historyView.setValues(item.values);

			final UnitFormatter formatter = new UnitFormatter(context);
			// Remaining amount: range[2] minus range[0], clamped at zero. For range[0]=7500 and
			// range[2]=10000 it is 2500; for range[0]=12000 it is 0. Each range entry is unboxed,
			// so range must hold three non-null values.
			Double value = item.range[2] - item.range[0];
			if (value < 0)
			{
				value = 0d;
			}

			// The donut chart takes range[0] as value, range[1] as target and range[2] as goal,
			// then is redrawn.
			fvh.donutChart.setValue(item.range[0]);
			fvh.donutChart.setTarget(item.range[1]);
			fvh.donutChart.setGoal(item.range[2]);
			fvh.donutChart.invalidate();


			// Start shows range[0] and end shows the remaining amount, each formatted for the goal
			// type; type 1 is a duration cut to a whole number by longValue, types 3 and 4 both
			// use elevation, and type 5 or unknown types show the integer part.
			switch (goal.type)
			{
				case 0:
				{
					fvh.startValueView.setText
						(formatter.formatDistanceDecimals(item.range[0], 0, true));
					fvh.endValueView.setText
						(formatter.formatDistanceDecimals(value, 0, true));
					break;
				}
				case 1:
				{
					fvh.startValueView.setText(UnitFormatter.formatHms(item.range[0].longValue()));
					fvh.endValueView.setText(UnitFormatter.formatHms(value.longValue()));
					break;
				}
				case 2:
				{
					fvh.startValueView.setText(formatter.formatEnergy(item.range[0], true));
					fvh.endValueView.setText(formatter.formatEnergy(value, true));
					break;
				}
				case 3:
				{
					fvh.startValueView.setText
						(formatter.formatElevation(item.range[0], true, true));
					fvh.endValueView.setText(formatter.formatElevation(value, true, true));
					break;
				}
				case 4:
				{
					fvh.startValueView.setText
						(formatter.formatElevation(item.range[0], true, true));
					fvh.endValueView.setText(formatter.formatElevation(value, true, true));
					break;
				}
				case 5:
				{
					fvh.startValueView.setText(item.range[0].intValue() + "");
					fvh.endValueView.setText(value.intValue() + "");
					break;
				}
				default:
				{
					fvh.startValueView.setText(item.range[0].intValue() + "");
					fvh.endValueView.setText(value.intValue() + "");
					break;
				}
			}

			fvh.position = position;

			// Icons from a previous binding are cleared before new ones are added.
			fvh.iconContainer.removeAllViews();
			
			// at most five sport icons are shown, the rest is counted in the goal label
			final int sportCount = goal.sports.length;
			int shownIcons = 0;
			for (final int icon : goal.sports)
			{
				if (shownIcons >= 5)
				{
					break;
				}

				final int resource = SportTypes.getById(icon).iconResId;
				final ImageView iconView = new ImageView(this.context);
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iconView.setImageResource(resource);
				iconView
					.setColorFilter
						(ContextCompat.getColor(this.context, 2131100570));
				fvh.iconContainer.addView(iconView);
				shownIcons++;
			}

			// For 7 sports, five icons are shown and the prefix becomes "+2: "; with five or fewer
			// sports it is just ": ".
			String goalValue = "";
			if (shownIcons < sportCount)
			{
				int diff = sportCount - shownIcons;
				goalValue = "+" + diff + ": ";
			}
			else
			{
				goalValue = ": ";
			}
			fvh.titleView.setText(goal.title);

			switch (goal.period)
			{
				case 0:
				{
					fvh.periodLabel.setText(2131952320);
					break;
				}
				case 1:
				{
					fvh.periodLabel.setText(2131952319);
					break;
				}
				case 2:
				{
					fvh.periodLabel.setText(2131952321);
					break;
				}
				default:
				{
					fvh.periodLabel.setText("---");
					break;
				}
			}

			String unitValue = "";
			// The target value is formatted the same way as the range values, and unitValue picks
			// a label string per type; an unknown type shows the raw double and leaves unitValue
			// empty, so the goal label is only the prefix.
			switch (goal.type)
			{
				case 0:
				{
					fvh.unitView
						.setText(this.formatter.formatDistanceDecimals(goal.value, 0, true));
					unitValue = this.context.getString(2131951764);
					break;
				}
				case 1:
				{
					fvh.unitView.setText(UnitFormatter.formatHms((long) goal.value));
					unitValue = this.context.getString(2131951773);
					break;
				}
				case 2:
				{
					fvh.unitView.setText(this.formatter.formatEnergy(goal.value, true));
					unitValue = this.context.getString(2131951784);
					break;
				}
				case 3:
				{
					fvh.unitView.setText(this.formatter.formatElevation(goal.value, true, true));
					unitValue = this.context.getString(2131951716);
					break;
				}
				case 4:
				{
					fvh.unitView.setText(this.formatter.formatElevation(goal.value, true, true));
					unitValue = this.context.getString(2131951745);
					break;
				}
				case 5:
				{
					fvh.unitView.setText(((int) goal.value) + "");
					unitValue = this.context.getString(2131952049);
					break;
				}
				default:
				{
					fvh.unitView.setText(goal.value + "");
					break;
				}
			}
			fvh.goalLabel.setText(goalValue + unitValue);

			// A new touch listener is attached on every bind so it refers to this holder.
			final GoalDragTouchListener listener = new GoalDragTouchListener(this, fvh);
			fvh.dragHandle.setOnTouchListener(listener);
		}
	}

	/**
	 * Caches the card's views, reacts to the edit and expand buttons, and switches the card
	 * background between active and inactive colours. item and position are set by
	 * onBindViewHolder and must be set before any click is handled.
	 */
	public static final class GoalViewHolder extends RecyclerView.ViewHolder implements
		CardColorTarget, View.OnClickListener, GlobalGoalHistoryView.MaxLabelFormatter
	{
		public final MaterialCardView card;
		public final TextView titleView;
		public final TextView periodLabel;
		public final TextView goalLabel;
		public final TextView startValueView;
		public final TextView unitView;
		public final TextView endValueView;
		public final ImageView dragHandle;
		public final LinearLayout iconContainer;
		public final ImageView expandIcon;
		public final DonatChartView donutChart;
		public final View detailsView;
		public final GlobalGoalHistoryView historyView;
		public int position;
		public boolean expanded;
		public GoalItem item;

		public GoalViewHolder(final View itemView)
		{
			super(itemView);

			detailsView = itemView.findViewById(R.id.goal_item_details_id);
			card = (MaterialCardView) itemView.findViewById(R.id.goal_item_card_id);
			titleView = (TextView) itemView.findViewById(R.id.goal_title_view_id);
			itemView.findViewById(R.id.goal_edit_btn_id).setOnClickListener(this);
			expandIcon = (ImageView) itemView.findViewById(R.id.goal_expand_btn_id);
			expandIcon.setOnClickListener(this);
			dragHandle = (ImageView) itemView.findViewById(R.id.goal_handle_view_id);
			periodLabel = (TextView) itemView.findViewById(R.id.goal_period_label_view_id);
			goalLabel = (TextView) itemView.findViewById(R.id.goal_label_view_id);
			startValueView = (TextView) itemView.findViewById(R.id.goal_enddate_view_id);
			endValueView = (TextView) itemView.findViewById(R.id.goal_endvalue_view_id);
			unitView = (TextView) itemView.findViewById(R.id.goal_endunit_view_id);
			donutChart = (DonatChartView) itemView.findViewById(R.id.goal_donut_view_id);
			iconContainer = (LinearLayout) itemView.findViewById(R.id.goal_icons_container_id);
			historyView =
				(GlobalGoalHistoryView) itemView.findViewById(R.id.goal_history_view_id);
			// The holder itself formats the history chart's maximum label.
			historyView.setMaxLabelFormatter(this);
			itemView.findViewById(R.id.goal_history_label_id);
		}

		@Override
		public final void onClick(final View view)
		{
			final Context context = view.getContext();
			switch (view.getId())
			{
				case R.id.goal_edit_btn_id:
				{
					final Intent editorIntent =
						new Intent(context, GlobalGoalEditorActivity.class);
					// goalId and version are sent as separate extras because toJson leaves them
					// out.
					editorIntent
						.putExtra("GlobalGoalJson",
							this.item.goal.toJson().toString());
					editorIntent
						.putExtra
							("GlobalGoalVersion",
								this.item.goal.version);
					editorIntent
						.putExtra
							("GlobalGoalId",
								this.item.goal.goalId);
					editorIntent.putExtra
						("Position", this.position);
					context.startActivity(editorIntent);
					break;
				}
				case R.id.goal_expand_btn_id:
				{
					// The new state is written into the goal so the next bind and the saved JSON
					// agree with what is shown; SaveGoalTask then stores it, updating the existing
					// row when goalId is not negative.
					this.expanded = !this.expanded;
					this.item.goal.enlarged = this.expanded;
					if (this.expanded)
					{
						detailsView.setVisibility(View.VISIBLE);
						ObjectAnimator
							.ofFloat(this.expandIcon, "rotation", 0, 180)
							.setDuration(300).start();
					}
					else
					{
						detailsView.setVisibility(View.GONE);
						ObjectAnimator
							.ofFloat(this.expandIcon, "rotation", 180, 0)
							.setDuration(300).start();
					}

					new SaveGoalTask(view.getContext()).execute(this.item);

					break;
				}
			}
		}

		@Override
		public final void applyActiveCardColor()
		{
			// The active and inactive variants differ only in the colour resource applied to the
			// card background.
			this.card.setCardBackgroundColor
				(ContextCompat.getColor(this.card.getContext(), 2131100464));
		}

		@Override
		public final void applyInactiveCardColor()
		{
			this.card.setCardBackgroundColor
				(ContextCompat.getColor(this.card.getContext(), 2131100465));
		}
	}
}
