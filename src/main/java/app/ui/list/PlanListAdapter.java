/*
 * Shows plan tiles from a cursor and opens the plan configurator when a tile's button is pressed.
 * bindCursor copies row id, uuid, thumbnail bytes and JSON data into each holder. The holder's
 * click handler later reads them, checks the JSON premium flag against the host fragment's access,
 * and either starts PlanConfiguratorActivity with uuid, data and bytes or shows a purchase dialog.
 * The host must be assigned to fragment and be a PlanFragment before clicks do anything.
 */
package app.ui.list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.DialogHelper;
import app.workout2.CursorRecyclerAdapter;

import com.mivatec.R;
import com.mivatec.activity.PlanConfiguratorActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class PlanListAdapter extends CursorRecyclerAdapter {
	public final Context appContext;
	/**
	 * Set by the host after construction; while it is null, button clicks are ignored, and a value
	 * that is not a PlanFragment fails the cast in onClick.
	 */
	public ItemHost fragment;

	public static final class PlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		/**
		 * Weak, so a holder kept by a recycled view does not keep the adapter alive; once the
		 * adapter is collected, clicks do nothing.
		 */
		public final WeakReference<PlanListAdapter> adapterRef;
		public final Button actionButton;
		public final ImageView thumbnailView;
		public Long workoutId;
		public String adUuid;
		public String dataJson;
		public byte[] bitmapBytes;

		public PlanViewHolder(View view, PlanListAdapter adapter) {
			super(view);

			actionButton = view.findViewById(R.id.button_apply);
			actionButton.setOnClickListener(this);
			thumbnailView = view.findViewById(R.id.plan_item_background);
			// Placeholder until the first bind fills in the real row id.
			workoutId = -1L;

			adapterRef = new WeakReference<>(adapter);
		}

		@Override
		public final void onClick(View view) {
			final PlanListAdapter adapter = adapterRef.get();
			if (adapter != null) {
				long id = this.workoutId;
				String uuid = this.adUuid;
				String data = this.dataJson;
				byte[] bytes = this.bitmapBytes;

				ItemHost fragment = adapter.fragment;
				if(fragment!=null) {
					PlanFragment planFragment = (PlanFragment) fragment;
					if (data != null) {
						try {
							if (!data.isEmpty()) {
								// Parse errors or a missing premium key throw here and end in the
								// catch below, so nothing opens. Example: {"premium":true} without
								// full access shows the dialog, while {"premium":false} opens the
								// configurator directly.
								if (new JSONObject(data).getBoolean("premium")) {
									if (planFragment.planManager.hasFullAccess()) {
										if (planFragment.getActivity() != null) {
											Intent intent = new Intent(planFragment.context, PlanConfiguratorActivity.class);
											intent.putExtra("ad_uuid", uuid);
											intent.putExtra("data", data);
											intent.putExtra("bitmap_byte_array", bytes);
											planFragment.startActivity(intent);
										}
									} else if (planFragment.getActivity() != null) {
										// The dialog is shown only when a text comes back; a null
										// result leaves the click without effect.
										String message = planFragment.planManager.findPremiumSku();
										if (message != null) {
											DialogHelper.showDialog(message, planFragment.getActivity());
										}
									}
								} else {
									Context activity = planFragment.getActivity();
									if (activity != null) {
										Intent intent = new Intent(planFragment.context, PlanConfiguratorActivity.class);
										intent.putExtra("ad_uuid", uuid);
										intent.putExtra("data", data);
										intent.putExtra("bitmap_byte_array", bytes);
										activity.startActivity(intent);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public PlanListAdapter(FragmentActivity fragmentActivity) {
		appContext = fragmentActivity.getApplicationContext();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(RecyclerView parent,
							  int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(2131558430, parent, false);
		return new PlanViewHolder(view, this);
	}

	@Override
	public final void bindCursor(RecyclerView.ViewHolder viewHolder,
							 Cursor cursor) {
		PlanViewHolder holder = (PlanViewHolder) viewHolder;
		final Long id = cursor.getLong(0);
		final String uuid = cursor.getString(1);
		cursor.getInt(2);
		cursor.getLong(3);
		cursor.getLong(4);
		cursor.getInt(5);
		Bitmap thumbnail = null;
		byte[] blob = cursor.getBlob(6);
		if (blob != null) {
			thumbnail = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		final String buttonLabel = cursor.getString(7);
		cursor.getString(8);
		final String data = cursor.getString(11);

		// Called even with a null bitmap so a recycled holder drops the previous row's image;
		// bytes that cannot be decoded also give null.
		holder.thumbnailView.setImageBitmap(thumbnail);

		holder.workoutId = id;
		holder.actionButton.setText(buttonLabel);
		holder.dataJson = data;
		holder.adUuid = uuid;
		holder.bitmapBytes= blob;
	}
}
