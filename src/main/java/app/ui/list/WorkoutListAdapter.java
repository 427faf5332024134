/*
 * Shows progress tiles for plans from a cursor. Each row gives a thumbnail blob, a status and a
 * progress string, which bindCursor turns into an image, a badge, a start-to-end date title and
 * three counts via PlanProgress.
 */
package app.ui.list;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.workout2.CursorRecyclerAdapter;
import app.workout2.UnitFormatter;

import com.mivatec.R;

public final class WorkoutListAdapter extends CursorRecyclerAdapter {
	public final UnitFormatter formatter;

	public WorkoutListAdapter(FragmentActivity fragmentActivity) {
		formatter = new UnitFormatter(fragmentActivity);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(RecyclerView parent,
							  int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.plan_item, parent, false);
		return new WorkoutViewHolder(view);
	}

	@Override
	public final void bindCursor(RecyclerView.ViewHolder viewHolder,
							 Cursor cursor) {
		WorkoutViewHolder holder = (WorkoutViewHolder) viewHolder;
		cursor.getLong(0);
		final String progressJson = cursor.getString(8);
		final int status = cursor.getInt(6);
		final PlanProgress progress = new PlanProgress(progressJson);

		Bitmap bitmap = null;
		byte[] blob = cursor.getBlob(7);
		if (blob != null) {
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}

		// Only a decoded bitmap is set; with a null or undecodable blob the view keeps whatever it
		// showed before, which for a recycled holder is the earlier row's image.
		if(bitmap!=null) {
			holder.thumbnailView.setImageBitmap(bitmap);
		}

		// the badge is shown only for plans in status 3
		if(status==3) {
			holder.badgeView.setVisibility(View.VISIBLE);
		} else {
			// Reset explicitly because holders are reused; GONE also takes the badge out of the
			// layout rather than leaving empty space.
			holder.badgeView.setVisibility(View.GONE);
		}

		StringBuilder title = new StringBuilder();
		// The title reads as the formatted start date, " - ", then the formatted end date.
		title.append(UnitFormatter.formatDate(3, progress.startTime));
		title.append(" - ");
		title.append(UnitFormatter.formatDate(3, progress.endTime));
		holder.titleView.setText(title.toString());
		// Counts are turned into strings first, since TextView.setText(int) would read the number
		// as a string resource id.
		holder.valueView1.setText(Integer.toString(progress.totalTrainings));
		holder.valueView2.setText(Integer.toString(progress.doneTrainings));
		holder.valueView3.setText(Integer.toString(progress.lostTrainings));
	}

	/**
	 * Caches the tile's views once per holder so that binding does not search the layout for each
	 * row.
	 */
	public static final class WorkoutViewHolder extends RecyclerView.ViewHolder{
		public final ImageView thumbnailView;
		public final TextView titleView;
		public final TextView valueView1;
		public final TextView valueView2;
		public final TextView valueView3;
		public final ImageView badgeView;

		public WorkoutViewHolder(View view) {
			super(view);

			thumbnailView = view.findViewById(R.id.plan_item_background);
			titleView = view.findViewById(R.id.tile_plan_title);
			valueView1 = view.findViewById(R.id.tile_hit1);
			valueView2 = view.findViewById(R.id.tile_hit2);
			valueView3 = view.findViewById(R.id.tile_hit3);
			badgeView = view.findViewById(R.id.lock_icon);
		}
	}
}
