/*
 * Binds rows of a workout cursor to list items: newView inflates the item layout, and bindView
 * fills it with a sport icon, a title, the formatted start date, the formatted distance and a
 * track image decoded from a stored byte array. Cursor values are read by fixed column index, so
 * the query behind the cursor must keep that column order.
 */
package com.mivatec.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

public class SyncStatusAdapter extends CursorAdapter {

    private WorkoutFormater mWorkoutFormater;

    /**
     * The formatter is built once per adapter and reused for every row that gets bound.
     */
    public SyncStatusAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mWorkoutFormater = new WorkoutFormater(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.history_listitem_child, viewGroup, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView sportImageView = (ImageView) view.findViewById(R.id.history_listitem_sportimage);
        TextView titleView = (TextView) view.findViewById(R.id.history_listitem_titel);
        TextView dateView = (TextView) view.findViewById(R.id.history_listitem_date);
        TextView lengthView = (TextView) view.findViewById(R.id.history_listitem_length);
        ImageView trachImageView = (ImageView) view.findViewById(R.id.history_listitem_trackimage);
        View rootView = view.findViewById(R.id.history_listitem_root);

        // get values from cursor
        byte[] trackbyte = cursor.getBlob(5);

        Bitmap track = null;
        // A null blob leaves track null, so setImageBitmap below clears any image left over from a
        // recycled row.
        if (null != trackbyte) {
            track = BitmapFactory.decodeByteArray(trackbyte, 0, trackbyte.length);
        }

        long starttime = cursor.getLong(33);
        String date = mWorkoutFormater.formatDate(starttime, 2);

        int sportmode = cursor.getInt(11);

        double length = cursor.getDouble(32);
        String formatedLength = mWorkoutFormater.formatDistance(length, true);

        Long id = cursor.getLong(0);

        String title = cursor.getString(8);

        // Sports.getSportParameter maps the sport mode to its icon drawable. Every view is set on
        // each bind because CursorAdapter reuses item views for other rows.
        sportImageView.setImageResource(Sports.getSportParameter(sportmode).drawable);
        titleView.setText(title);
        dateView.setText(date);
        lengthView.setText(formatedLength);
        trachImageView.setImageBitmap(track);

        // set the DB ID as tag into root view
        rootView.setTag(id);
    }
}
