package com.mivatec.activity.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ViewHolder used in {@link SharePagerAdapter2}
 */
public class ViewHolder {

    /** The image view to show image selection */
    public ImageView trachImageView;
    /** The image view to delete option */
    public ImageView deleteImageView;
    /** The image view to show the selected image */
    public ImageView mapphotoImageView;
    /** The image view to show the on-click information */
    public ImageView placeholderImageView;
    /** The text view which contain the text for the image selection */
    public TextView textView;
    /** The progressbar */
    public ProgressBar progressbar;
    /** the holder view */
    public View idholder;
    /** the filename of the selected image */
    public String filename;
    /** The type of the ViewHolder */
    public SharePagerAdapter2.Type type;
    /** the position of the ViewHolder in the adapter of share page */
    public int position;
    /**
     * the active BitmapWorkerTask in the ViewHolder: if it is not null, the view + bitmap are in
     * creation
     */
    public SharePagerAdapter2.BitmapWorkerTask bitmapWorkerTask;

    /** the listener to distribute the events triggered by the ViewHolder */
    public SharePagerAdapter2.SharePagerAdapterListener sharePagerAdapterListener;

    /**
     * Destroy the ViewHolders and mark all interal links to start the cleanup
     */
    public void destroy() {

        // put process to cancel
        if (bitmapWorkerTask != null) {
            // Cancelling with interruption lets the task stop before its target views are released
            // below.
            bitmapWorkerTask.cancel(true);
        }

        // Cleared first so no listener events are delivered while teardown is in progress.
        sharePagerAdapterListener = null;

        // cleanup existing drawables
        if (type != null) {
            // Only a PHOTO holder recycles the bitmap shown in mapphotoImageView. That drawable
            // must be a BitmapDrawable or null; any other type throws ClassCastException.
            // Recycling has to happen here, before the reference is dropped below.
            switch (type) {
            case PHOTO:
                final BitmapDrawable drawable = (BitmapDrawable) mapphotoImageView.getDrawable();
                if (drawable != null) {
                    final Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                break;

            default:
                break;
            }
        }

        // remove all values
        bitmapWorkerTask = null;
        // Every view field must be non-null here. A second call to destroy() throws
        // NullPointerException because the fields are nulled at the end.
        trachImageView.setImageBitmap(null);
        deleteImageView.setImageBitmap(null);
        mapphotoImageView.setImageBitmap(null);
        placeholderImageView.setImageBitmap(null);
        progressbar.clearAnimation();
        idholder.setTag(null);

        // remove all internal links
        trachImageView = null;
        deleteImageView = null;
        mapphotoImageView = null;
        placeholderImageView = null;
        textView = null;
        progressbar = null;
        idholder = null;
        filename = null;
        type = null;
        bitmapWorkerTask = null;
        sharePagerAdapterListener = null;
    }

}
