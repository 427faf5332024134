/*
 * Shows stored measurement rows in a RecyclerView, one card per cursor row. onCreateViewHolder
 * inflates row_basic and wraps it in a HistoryRowHolder that carries the adapter's listener.
 * bindCursor reads fixed column indexes from the cursor's current row, writes formatted text into
 * the holder's views and remembers the row id. A tap on the card uses that id to open
 * ZalretecEditorActivity from the listener fragment with request code 1.
 */
package app.zalretec.backup;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.workout2.CursorRecyclerAdapter;
import app.workout2.UnitFormatter;

import com.mivatec.R;
import com.mivatec.activity.ZalretecEditorActivity;

public final class ZalretecHistoryAdapter extends CursorRecyclerAdapter {

	public final UnitFormatter formatter;
	public final Context context;
	public final RowClickListener listener;

	/**
	 * Listener for row clicks
	 *
	 */
	public interface RowClickListener {
	}
	/**
	 * Holder for the view items
	 *
	 */
	public static final class HistoryRowHolder extends RecyclerView.ViewHolder implements
	View.OnClickListener {

		// The database id of the row, stored for when the click happens
		public long rowId = -1;

		// The listener that reacts to the click event
		public final RowClickListener listener;

		public final TableRow rowView;
		public final TextView dateView;
		public final TextView primaryView;
		public final TextView percentView;
		public final TextView firstView;
		public final TextView secondView;
		public final TextView thirdView;
		public final TextView noteView;

		public HistoryRowHolder(final View view, final RowClickListener listener) {
			super(view);

			this.listener = listener;

			// Intercept a click on the table row
			final CardView card = view.findViewById(R.id.row_cardview);
			card.setOnClickListener(this);

			// Find views
			rowView = view.findViewById(R.id.row_workout);
			dateView = view.findViewById(R.id.row_workout_date);
			primaryView =  view.findViewById(R.id.row_workout_primary);
			percentView = view.findViewById(R.id.row_workout_percent);
			firstView = view.findViewById(R.id.row_workout_first);
			secondView = view.findViewById(R.id.row_workout_second);
			thirdView = view.findViewById(R.id.row_workout_third);
			noteView = view.findViewById(R.id.row_workout_note);
		}

		@Override
		public void onClick(final View view) {
			// Open the editor for this row
			if (listener != null)  {
				// The cast requires the listener to be a ZalretecBackupFragment. Any other
				// RowClickListener throws ClassCastException here.
				Fragment fragment = (ZalretecBackupFragment) listener;
				Intent intent = new Intent(fragment.getActivity(), ZalretecEditorActivity.class);
				// The editor receives the id stored by the most recent bindCursor; a holder that
				// was never bound sends -1.
				intent.putExtra("_id", rowId);
				// Started from the fragment rather than the activity so that the result for
				// request code 1 is delivered back to that fragment.
				fragment.startActivityForResult(intent, 1);
			}
		}
	}

	public ZalretecHistoryAdapter(FragmentActivity activity,
			RowClickListener listener) {
		super();
		this.context = activity;
		this.formatter = new UnitFormatter(activity);
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(RecyclerView parent,
			int viewType) {
		// create a new view
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.row_basic,	parent, false);

		// Every holder shares the adapter's listener, so a null listener makes card taps do
		// nothing.
		HistoryRowHolder vh = new HistoryRowHolder(view, listener);
		return vh;
	}

	@Override
	public void bindCursor(RecyclerView.ViewHolder holder, Cursor cursor) {

		// Holders are recycled, so every view is set on each bind, including the "---"
		// placeholders; dropping an else branch would leave text from an earlier row on screen.
		HistoryRowHolder vh = (HistoryRowHolder) holder;

		// Get data and display it
		vh.rowId = cursor.getLong(0);
		long timestampInMilliseconds = cursor.getLong(1);
		String formattedDateTime = UnitFormatter.formatDateTime(
				3, 3,
				timestampInMilliseconds);
		vh.dateView.setText(formattedDateTime);

		// Weight
		double weight = cursor.getDouble(7);
		// Zero or negative weights show "---"; positive values are narrowed to float before
		// formatting.
		if (weight > 0.0) {
			String formattedWeight = formatter.formatWeight((float)weight, true);
			vh.primaryView.setText(formattedWeight);
		} else
			vh.primaryView.setText("---");

		// Fraction shown as percentage
		double fraction = cursor.getDouble(10);
		if (fraction > 0.0) {
			// Column 10 holds a fraction, so 0.2345 becomes "23.45 %"; the decimal separator
			// follows the default locale.
			String formattedPercent = String.format("%.2f", fraction * 100.0) + " %";
			vh.percentView.setText(formattedPercent);

		} else
			vh.percentView.setText("---");

		// Columns 3, 4 and 5 fill the first, second and third cells the same way, each formatted
		// as a small length with the same "---" rule for values at or below zero.
		double someValue = cursor.getDouble(3);
		if (someValue > 0.0) {
			String  formattedChest = formatter.formatSmallLength(someValue, true);
			vh.firstView.setText(formattedChest);
		} else
			vh.firstView.setText("---");

		someValue = cursor.getDouble(4);
		if (someValue > 0.0) {
			String formattedWaist = formatter.formatSmallLength(someValue, true);
			vh.secondView.setText(formattedWaist);
		} else
			vh.secondView.setText("---");

		someValue = cursor.getDouble(5);
		if (someValue > 0.0) {
			String  formattedHips = formatter.formatSmallLength(someValue, true);
			vh.thirdView.setText(formattedHips);
		} else
			vh.thirdView.setText("---");

		String value = cursor.getString(18);
		// A null or empty note shows the add_other string instead.
		if (value != null && !value.isEmpty()) {
			vh.noteView.setText(value);
		} else
			vh.noteView.setText(R.string.add_other);

		// A value of 0 in column 13 collapses the table row; any other value makes it visible
		// again, which matters when a recycled holder was hidden by an earlier row.
		switch (cursor.getInt(13)) {
		case 0:
			vh.rowView.setVisibility(View.GONE);
			break;
		case 1:
			vh.rowView.setVisibility(View.VISIBLE);
			break;
		default:
			vh.rowView.setVisibility(View.VISIBLE);
			break;

		}

	}
}
