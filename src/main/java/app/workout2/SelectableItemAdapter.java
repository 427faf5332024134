package app.workout2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mivatec.R;

import androidx.core.content.ContextCompat;

/**
 * Spinner adapter. Open-list rows are tinted by whether their count matches the selected
 * item's. The closed view shows the item text only when showLabels is true.
 */
public final class SelectableItemAdapter extends ArrayAdapter<KeyCount>
{
    public final Context context;
    /**
     * -1 means no selection. getDropDownView treats any value outside 0..getCount()-1 the same
     * way.
     */
    public int selectedPosition = -1;

    public final boolean showLabels;

    public SelectableItemAdapter(Context context, int textViewResourceId, KeyCount[] objects, boolean showL)
    {
        super(context, textViewResourceId, objects);

        this.context = context;
        showLabels = showL;
    }

    public void setSelectedPosition(int pos)
    {
        selectedPosition =  pos;

        // Redraws the rows so their colors follow the new selection.
        this.notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = super.getDropDownView(position, convertView, parent);

        // The cast requires the row layout's root view to be a TextView.
        TextView textView = (TextView) view;

        KeyCount styleInfoSelected = null;

        KeyCount styleInfo = this.getItem(position);

        if (styleInfo != null)
            textView.setText(styleInfo.key);

        if (selectedPosition >= 0 && selectedPosition < this.getCount())
            styleInfoSelected = this.getItem(selectedPosition);

        // The count values are compared with ==. With no valid selection, every row gets
        // background_mid.
        if (selectedPosition >= 0 && selectedPosition < this.getCount()
                && styleInfo != null && styleInfoSelected != null &&
                styleInfo.count == styleInfoSelected.count)
        {
            textView.setTextColor(ContextCompat.getColor(
                    context, R.color.style_items_other));
        }
        else
            textView.setTextColor(ContextCompat.getColor(
                    context, R.color.background_mid));

        return view;
    }

    @Override
    public @NonNull View getView(final int position, View convertView, @NonNull ViewGroup parent)
    {
        View view = super.getDropDownView(position, convertView, parent);

        TextView textView = (TextView) view;

        textView.setTextColor(ContextCompat.getColor(
                context, R.color.style_items_spinner));

        KeyCount styleInfo = this.getItem(position);

        if (showLabels)
        {
            if (styleInfo != null)
                textView.setText(styleInfo.key);
        }
        else
            textView.setText("");

        // The tag holds this row's KeyCount, which is null when getItem returned null.
        view.setTag(styleInfo);

        return view;
    }
}
