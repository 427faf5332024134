/*
 * Binds equipment rows from a cursor into list cards. newView inflates a card and stores an
 * EquipmentViewHolder in its tag. bindView reads that holder back, builds an Equipment from cursor
 * columns 0 to 17 and fills in the name, the image and a distance line. The adapter starts without
 * a cursor; the list fragment supplies one through changeCursor when its loader finishes. Tapping
 * a card opens the details screen for the bound item's id.
 */
package equipment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatec.R;
import com.mivatec.activity.EquipmentDetailsActivity;

import app.workout2.UnitFormatter;

public final class EquipmentAdapter extends CursorAdapter {

    public interface EquipmentClickListener {
    }

    public final Context appContext;
    public final EquipmentClickListener listener;
    public final UnitFormatter formatter;
    /**
     * Keeps the application context for resource lookups while binding. Flags 0 means the adapter
     * neither requeries automatically nor registers a content observer, so fresh data only arrives
     * through changeCursor.
     */
    public EquipmentAdapter(Context context, EquipmentClickListener listener) {
        super(context, null, 0);
        this.appContext = context.getApplicationContext();
        this.formatter = new UnitFormatter(context);
        this.listener = listener;
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        // Relies on newView having set the tag. Views that the list recycles keep their holder, so
        // no lookup is repeated.
        final EquipmentViewHolder holder = (EquipmentViewHolder) view.getTag();

        // Columns are read by position, in the same order EquipmentLoadTask uses, so a change to
        // the table's column order must be made in both places.
        Equipment equipment = new Equipment();
        equipment.id = cursor.getLong(0);
        equipment.name  = cursor.getString(1);
        equipment.decodeBitmap(cursor.getBlob(2));
        equipment.type = cursor.getString(3);
        equipment.brand = cursor.getString(4);
        equipment.model = cursor.getString(5);
        equipment.inUseSince = cursor.getLong(6);
        equipment.additionalDistance  = cursor.getDouble(7);
        equipment.notificationDistance  = cursor.getDouble(8);
        equipment.status = cursor.getInt(9);
        equipment.version = cursor.getLong(10);
        equipment.uuid = cursor.getString(11);
        equipment.retiredDate = cursor.getLong(12);
        equipment.notificationDate = cursor.getLong(13);
        equipment.lastUsedDate = cursor.getLong(14);
        equipment.carriedDistance = cursor.getDouble(15);
        equipment.carriedDuration = cursor.getDouble(16);
        equipment.carriedAscent = cursor.getDouble(17);

        // Stored on the holder so its click handler knows which id to open.
        holder.equipment = equipment;
        holder.nameView.setText(equipment.name);
        Bitmap equipmentBitmap = equipment.bitmap;
        if (equipmentBitmap!= null)
            holder.iconView.setImageBitmap(equipmentBitmap);
        else {
            // Falls back to the default drawable when no image was stored or the image failed to
            // decode.
            holder.iconView.setImageResource(R.drawable.equipment);
        }
        // details line: total distance / notification distance, prefixed when retired
        double totalDistance = equipment.additionalDistance + equipment.carriedDistance;
        String details;
        // Status 1 puts the retired label in front of the distances and uses a different
        // background color from all other statuses.
        if (equipment.status  == 1) {
            String retiredString = appContext.getString(R.string.retired);
            String distance = formatter.formatDistanceDecimals(totalDistance, 0,true);
            String notificationDistance = formatter.formatDistanceDecimals(equipment.notificationDistance, 0,true);
            details = retiredString + " / " + distance + " / " + notificationDistance;
            holder.detailsView.setBackgroundColor(ContextCompat.getColor(appContext, 2131100523));
        }
            else {
                String distance = formatter.formatDistanceDecimals(totalDistance, 0,true);
                String notificationDistance = formatter.formatDistanceDecimals(equipment.notificationDistance, 0,true);
                details = distance + " / " + notificationDistance;
                holder.detailsView.setBackgroundColor(ContextCompat.getColor(appContext, 2131100453));
            }
        holder.detailsView.setText(details);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.equipmentpage, parent, false);
        view.setTag(new EquipmentViewHolder(view, listener));
        return view;
    }

    /**
     * Holds the views of one equipment card and opens the details on click.
     */
    public static final class EquipmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final EquipmentClickListener listener;
        public final TextView nameView;
        public final ImageView iconView;
        public final TextView detailsView;
        public Equipment equipment;
        /**
         * The click handler goes on the card view. The three content views are looked up once
         * here, so bindView does not search for them on every bind.
         */
        public EquipmentViewHolder(View v, EquipmentClickListener listener) {
            super(v);
            this.listener = listener;
            v.findViewById(R.id.card).setOnClickListener(this);
            iconView = v.findViewById(R.id.image);
            nameView = v.findViewById(R.id.name);
            detailsView = v.findViewById(R.id.details);
        }
        @Override
        public final void onClick(final View view) {
            // The listener is cast to EquipmentListFragment, which then launches the details
            // activity with the item's id under the extra key "id". When the listener is null, the
            // tap is ignored.
            if (listener != null) {
                Equipment equipment = this.equipment;
                EquipmentListFragment fragment = (EquipmentListFragment) listener;
                Intent intent = new Intent(fragment.appContext, EquipmentDetailsActivity.class);
                intent.putExtra("id",equipment.id);
                fragment.startActivity(intent);
            }
        }
    }
}
