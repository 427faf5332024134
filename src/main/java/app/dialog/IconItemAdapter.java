/*
 * List adapter that shows each thumbnail's name and bitmap in a row, falling back to a generic
 * file icon when the bitmap is null. Rows reuse recycled views through a ViewHolder stored in each
 * view's tag.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.workout2.ThumbnailLoader;

public final class IconItemAdapter extends ArrayAdapter<ThumbnailLoader.Thumbnail> {
    public final Context context;
    public final ThumbnailLoader.Thumbnail[] items;

    public IconItemAdapter(Activity context, ThumbnailLoader.Thumbnail[] items) {
        // The context must be an Activity, because getView casts it back to take its
        // LayoutInflater.
        super(context, R.layout.file_listitem_layout, items);
        this.context = (Context)context;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row view is inflated only when no recycled view is offered; the holder caches its
        // child views so findViewById runs once per row.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.file_listitem_layout, parent, false);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.file_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows at or past the array end, or for a null item, are returned without rebinding, so a
        // recycled view keeps whatever it last showed.
        if (position < items.length) {
            ThumbnailLoader.Thumbnail item = items[position];
            if (item != null) {
                holder.nameText.setText(item.name);
                if (item.bitmap != null) {
                    holder.iconView.setImageBitmap(item.bitmap);
                } else {
                    // A null bitmap must still set an image, or a recycled row would show the
                    // previous item's bitmap.
                    holder.iconView.setImageResource(R.drawable.ic_ic_file);
                }
            }
        }
        return convertView;
    }

    public static final class ViewHolder {
        public ImageView iconView;
        public TextView nameText;
    }
}
