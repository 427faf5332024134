package app.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The view holder pattern to cache the items views and avoid many calls to findViewById()
 */

public final class GalleryViewHolder
{
	// 0 = empty, 1 = local image, 2 = message
	public int state;

	public ProgressBar progress;

	public ImageView image;
	public ImageView errorIcon;
	public TextView label;
	public View container;
	public String path;
	/**
	 * Set by loadThumbnail, which cancels any previous task; destroyItem cancels it and clears the
	 * field.
	 */
	public ImagePagerAdapter.ThumbnailLoaderTask loadTask;
}
