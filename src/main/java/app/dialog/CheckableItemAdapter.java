/*
 * Binds an array of SelectableItem into rows inflated from list_item_selector, each with a title,
 * an icon and a check box. getView inflates a row only when no recycled view is given, and caches
 * its child views in a ViewHolder stored as the row's tag. The icon has three visibility states
 * chosen by the sign of the item's icon resource. The adapter-wide checkable flag controls only
 * whether the check box is visible; the item's checked state is applied either way.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mivatec.R;

/*
 * Array adapter showing items with a title, an optional icon and a check box.
 */
public final class CheckableItemAdapter extends ArrayAdapter<SelectableItem> {

    /**
     * Holds the activity given to the constructor; getView casts it to Activity to get its
     * inflater, which holds because the constructor only accepts a FragmentActivity.
     */
    public final Context context;
    public final int layoutId;
    public final boolean checkable;
    /**
     * The same array passed to ArrayAdapter; getView indexes it directly rather than going through
     * getItem.
     */
    public final SelectableItem[] items;

    /*
     * The layout file list_item_selector must contain the R.id.title_view,
     * R.id.select_image_view, and R.id.cb_view. A positive icon resource shows the icon,
     * a negative one hides it, zero keeps its space empty.
     */
    public CheckableItemAdapter(FragmentActivity context, SelectableItem[] items, boolean isCheckable) {
        super(context, R.layout.list_item_selector, items);
        this.context = context;
        this.items = items;
        this.layoutId = R.layout.list_item_selector;
        this.checkable = isCheckable;
    }

    /**
     * Stored in each row's tag so a recycled row can skip the three findViewById lookups.
     */
    public static final class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public CheckBox checkBox;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        View v = convertView;
        // Only a freshly inflated row gets a new holder; a recycled row must already carry the
        // holder set by setTag below.
        if (v  == null) {
            final LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            v = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.title_view);
            holder.iconView = (ImageView) v.findViewById(R.id.select_image_view);
            holder.checkBox = (CheckBox) v.findViewById(R.id.cb_view);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        // A position past the array or a null entry leaves the row showing whatever it held
        // before.
        if (position < items.length) {
            final SelectableItem item = items[position];
            if (item != null) {
                final boolean checked = item.checked;
                holder.titleView.setText(item.label);
                // A negative value collapses the icon so the title moves into its space; zero
                // hides it but keeps the space, so the title lines up with rows that have icons.
                if (item.iconRes > 0) {
                    holder.iconView.setImageResource(item.iconRes);
                    holder.iconView.setVisibility(View.VISIBLE);
                }
                else if (item.iconRes < 0) {
                    holder.iconView.setVisibility(View.GONE);
                }
                else {
                    holder.iconView.setVisibility(View.INVISIBLE);
                }
                if (checkable) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(checked);
                }
                else {
                    // The check box keeps its space even when hidden, and its checked state is
                    // still set so a recycled row carries no stale state.
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.checkBox.setChecked(checked);
                }
            }
        }
        return v;
    }
}
