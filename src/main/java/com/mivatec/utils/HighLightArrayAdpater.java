/*
 * Adapts an array of SpinnerItem into text views for a spinner. The closed view shows titles only
 * when showText is set. The drop-down list highlights rows matching an index that callers set with
 * setSelection. That index is separate from the spinner's own selection and starts at -1.
 */
package com.mivatec.utils;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivatec.R;

public class HighLightArrayAdpater extends ArrayAdapter<SpinnerItem>
{
	private Context mContext;
	private boolean mShowText;

	/**
	 * -1 means nothing is highlighted; getDropDownView treats any value outside 0..getCount()-1
	 * the same way.
	 */
	private int mSelectedIndex = -1;

	public HighLightArrayAdpater(Context context, int textViewResourceId, SpinnerItem[] objects, boolean showText)
	{
		super(context, textViewResourceId, objects);

		mContext = context;
		mShowText = showText;
	}

	public void setSelection(int selection)
	{
		mSelectedIndex = selection;
		// Rebinds the shown rows so the highlight moves at once.
		notifyDataSetChanged();
	}

	public int getSelection()
	{
		return mSelectedIndex;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		// The closed view is built through the drop-down path and is always dark gray. With
		// mShowText false the text is blanked, but the item is still stored as the tag.
		TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
		tv.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
		SpinnerItem item = getItem(position);
		if (mShowText)
		{
			if (item != null)
			{
				tv.setText(item.title);
			}
		}
		else
		{
			tv.setText("");
		}
		// Stores the item on the view so it can be read back from the view.
		tv.setTag(item);
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent)
	{
		TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
		SpinnerItem item = getItem(position);
		if (item != null)
		{
			tv.setText(item.title);
		}
		SpinnerItem selectedItem = (mSelectedIndex >= 0 && mSelectedIndex < getCount()) ? getItem(mSelectedIndex) : null;
		// Matches by value, not by position. With index 2 set and rows 2 and 5 both holding value
		// 7, both rows turn orange.
		if (mSelectedIndex >= 0 && mSelectedIndex < getCount() && item != null && selectedItem != null && item.value == selectedItem.value)
		{
			tv.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_orange_500));
		}
		else
		{
			// Set explicitly because a recycled convertView may still carry the orange color.
			tv.setTextColor(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_dark));
		}
		return tv;
	}

}
