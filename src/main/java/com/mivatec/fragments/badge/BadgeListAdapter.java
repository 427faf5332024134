/*
 * Binds the rows of a badge cursor into a timeline-style recycler list, where each row's connector
 * lines depend on its position in the cursor. For each row it rebuilds a GlobalGoal from cursor
 * columns, stores it in the row's ViewHolder and picks a badge image from the goal period. A tap
 * on a row goes through its ViewHolder to the callback given at construction, which receives the
 * holder and so its goal.
 */
package com.mivatec.fragments.badge;

import android.content.Context;
import android.database.Cursor;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.fragments.reports.globalgoals.GlobalGoal;
import app.workout2.CursorRecyclerAdapter;
import com.mivatec.utils.WorkoutFormater;

public class BadgeListAdapter extends CursorRecyclerAdapter<BadgeListAdapter.ViewHolder> {
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final View upperLine;
		final View lowerLine1;
		final View lowerLine2;
		final RelativeLayout badgeitem;
		final TextView       dateTextView;
		final TextView       titleTextView;
		final ImageView      badgeImageView;
		/**
		 * May be null, in which case row taps are ignored.
		 */
		final BadgeListCallback badgeListCallback;

		/**
		 * Replaced on every bind, so it always matches the row currently shown in this holder.
		 */
		GlobalGoal   globalGoal;

		public ViewHolder(View v, BadgeListCallback bcb) {
			super(v);
			badgeListCallback = bcb;
			badgeitem = (RelativeLayout) v.findViewById(R.id.badgeitem_relativLayout);
			badgeitem.setOnClickListener(this);
			upperLine = v.findViewById(R.id.badgeitem_upperline);
			lowerLine1 = v.findViewById(R.id.badgeitem_lowerline1);
			lowerLine2 = v.findViewById(R.id.badgeitem_lowerline2);
			dateTextView = (TextView) v.findViewById(R.id.badgeitem_date_textView);
			titleTextView = (TextView) v.findViewById(R.id.badgeitem_title_textView);
			badgeImageView = (ImageView) v.findViewById(R.id.badgeitem_badge_imageView);
		}

		@Override
		public void onClick(View view) {
			if (badgeListCallback != null)
				badgeListCallback.onBadgeListItemClick(this);
		}
	}

	public interface BadgeListCallback {
		void onBadgeListItemClick(ViewHolder viewHolder);
	}

	private WorkoutFormater mWorkoutFormater;
	private BadgeListCallback mBadgeListCallback;

	/**
	 * Package-private, so only code in this package can create the adapter. The formatter built
	 * here is reused for every row's date.
	 */
	BadgeListAdapter(Context context, BadgeListCallback bcb) {
		super();
		mWorkoutFormater = new WorkoutFormater(context);
		mBadgeListCallback = bcb;
	}

	@NonNull
	@Override
	public BadgeListAdapter.ViewHolder onCreateViewHolder(@NonNull RecyclerView parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.badge_list_item, parent, false);
		return new ViewHolder(v, mBadgeListCallback);
	}

	@Override
	public void bindCursor(ViewHolder viewHolder, Cursor cursor) {
		// With three rows, row 0 hides its upper line, row 1 shows all lines and row 2 hides both
		// lower lines. A single row is both first and last and hides all three.
		if(cursor.isFirst() && cursor.isLast()) {
			viewHolder.upperLine.setVisibility(View.INVISIBLE);
			viewHolder.lowerLine1.setVisibility(View.INVISIBLE);
			viewHolder.lowerLine2.setVisibility(View.INVISIBLE);
		}
		else {
			if(cursor.isFirst()) {
				viewHolder.upperLine.setVisibility(View.INVISIBLE);
				viewHolder.lowerLine1.setVisibility(View.VISIBLE);
				viewHolder.lowerLine2.setVisibility(View.VISIBLE);
			}
			else {
				if(cursor.isLast()) {
					viewHolder.upperLine.setVisibility(View.VISIBLE);
					viewHolder.lowerLine1.setVisibility(View.INVISIBLE);
					viewHolder.lowerLine2.setVisibility(View.INVISIBLE);
				}
				else {
					viewHolder.upperLine.setVisibility(View.VISIBLE);
					viewHolder.lowerLine1.setVisibility(View.VISIBLE);
					viewHolder.lowerLine2.setVisibility(View.VISIBLE);
				}
			}
		}

		// Relies on the cursor's column order: column 3 holds the goal text passed to GlobalGoal,
		// column 0 the id and column 4 the version.
		String effort_df = cursor.getString(3);
		GlobalGoal globalGoal = new GlobalGoal(effort_df);
		globalGoal.setId(cursor.getLong(0));
		globalGoal.setVersion(cursor.getLong(4));
		viewHolder.globalGoal = globalGoal;

		// badge image depends on the goal period
		switch (globalGoal.getPeriod()) {
		// Periods 0, 1 and 2 each get their own image. Any other period falls back to the first
		// image.
		case 0:
			viewHolder.badgeImageView.setImageResource(R.drawable.ic_mivatec_badges_simple1);
			break;
		case 1:
			viewHolder.badgeImageView.setImageResource(R.drawable.ic_mivatec_badges_simple2);
			break;
		case 2:
			viewHolder.badgeImageView.setImageResource(R.drawable.ic_mivatec_badges_simple3);
			break;
		default:
			viewHolder.badgeImageView.setImageResource(R.drawable.ic_mivatec_badges_simple1);
			break;
		}

		viewHolder.titleTextView.setText(globalGoal.getTitle());
		// The date shown is the goal's reached timestamp, formatted by the shared formatter.
		viewHolder.dateTextView.setText(mWorkoutFormater.formatDate(globalGoal.getReachedTimestamp(), 3));
	}
}
