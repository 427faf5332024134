/*
 * Binds badge rows from a cursor into a RecyclerView list. bindCursor decodes each row into a
 * GlobalGoal, stores it on the view holder, and sets the icon, name, date and connector lines.
 * Tapping a row starts BadgeActivity with the goal's JSON, id and version as extras. These use the
 * keys BadgeFragment reads in onCreate.
 */
package com.mivatec.fragments.badge;

import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.goals.GlobalGoal;
import app.workout2.CursorRecyclerAdapter;
import app.workout2.UnitFormatter;

import com.mivatec.R;
import com.mivatec.activity.BadgeActivity;

public final class BadgesAdapter extends CursorRecyclerAdapter {

	/**
	 * The badge field is overwritten on every bind, so a recycled holder always opens the row it
	 * currently shows.
	 */
	public static final class BadgeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public final View upperLine;
		public final View lowerLine;
		public final View centerLine;
		public final BadgeClickListener listener;
		public final TextView dateView;
		public final TextView nameView;
		public final ImageView iconView;

		public GlobalGoal badge;

		public BadgeViewHolder(View itemView, BadgeClickListener listener) {
			super(itemView);
			this.listener = listener;
			((RelativeLayout) itemView.findViewById(R.id.container)).setOnClickListener(this);
			centerLine = itemView.findViewById(R.id.centerLine);
			upperLine = itemView.findViewById(R.id.upperLine);
			lowerLine = itemView.findViewById(R.id.lowerLine);
			dateView = itemView.findViewById(R.id.date);
			nameView = itemView.findViewById(R.id.name);
			iconView = itemView.findViewById(R.id.icon);
		}

		@Override
		public void onClick(View v) {
			if (this.listener != null) {
				// The listener has to be a BadgesListFragment because it is cast to one to start
				// the activity.
				BadgesListFragment fragment = (BadgesListFragment) this.listener;
				Intent intent = new Intent(fragment.getActivity(), BadgeActivity.class);
				intent.putExtra("GlobalGoalJson", this.badge.toJson().toString());
				intent.putExtra("GlobalGoalId", this.badge.goalId);
				intent.putExtra("GlobalGoalVersion", this.badge.version);
				// The list refreshes through its onResume restart of the loader after this
				// activity returns.
				fragment.startActivityForResult(intent, 1);
		    }
		}
	}

	public final UnitFormatter formatter;
	public final BadgeClickListener listener;

	public BadgesAdapter(FragmentActivity activity, BadgeClickListener listener) {
		// One formatter is built per adapter and reused for every row's date.
		formatter = new UnitFormatter(activity);
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
		return new BadgeViewHolder(LayoutInflater.from(parent.getContext()).inflate(2131558434, parent, false), listener);
	}

	@Override
	public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {

		BadgeViewHolder entryHolder = (BadgeViewHolder) holder;

		/*
		 *  LIST MANAGEMENT: lines depending on the item's position in the list
		 */
		
		if (cursor.isFirst() && cursor.isLast()) {
			// A single row hides all three lines. The first row hides the center line and shows
			// upper and lower. The last row shows only the center line. Middle rows show all
			// three.
			entryHolder.centerLine.setVisibility(View.INVISIBLE);
			entryHolder.upperLine.setVisibility(View.INVISIBLE);
			entryHolder.lowerLine.setVisibility(View.INVISIBLE);
		} else if (cursor.isFirst()) {
			entryHolder.centerLine.setVisibility(View.INVISIBLE);
			entryHolder.upperLine.setVisibility(View.VISIBLE);
			entryHolder.lowerLine.setVisibility(View.VISIBLE);
		} else if (cursor.isLast()){
			entryHolder.centerLine.setVisibility(View.VISIBLE);
			entryHolder.upperLine.setVisibility(View.INVISIBLE);
			entryHolder.lowerLine.setVisibility(View.INVISIBLE);
		} else {
			entryHolder.centerLine.setVisibility(View.VISIBLE);
			entryHolder.upperLine.setVisibility(View.VISIBLE);
			entryHolder.lowerLine.setVisibility(View.VISIBLE);
		}

		// Column 3 holds the goal JSON, column 0 the id and column 4 the version; the id and
		// version overwrite whatever the JSON decoded.
		GlobalGoal badge = new GlobalGoal(cursor.getString(3));
        badge.goalId = cursor.getLong(0);
		badge.version = cursor.getLong(4);

		entryHolder.badge = badge;
		
		// Same period-to-icon mapping as BadgeFragment, with unknown periods using case 0's icon.
		switch (badge.period) {
			default:
			case 0: {
				entryHolder.iconView.setImageResource(2131231326);
				break;
			}
			case 1: {
				entryHolder.iconView.setImageResource(2131231327);
				break;
			}
			case 2: {
				entryHolder.iconView.setImageResource(2131231328);
				break;
			}
		}

		entryHolder.nameView.setText(badge.title);
		String dateStr = formatter.formatDate(3, badge.rangeTime);
		entryHolder.dateView.setText(dateStr);
	}

	/**
	 * Has no methods; the holder relies on casting the listener instead.
	 */
	public interface BadgeClickListener {
	}
}
