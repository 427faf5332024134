/*
 * Backs a view pager of gallery pages, each built from a GalleryItem in items. Local images (type
 * 1) are decoded off the UI thread into square, EXIF-rotated thumbnails. A denied permission or a
 * message item (type 2) shows an icon and a label instead. instantiateItem inflates a page, fills
 * a GalleryViewHolder and starts a ThumbnailLoaderTask through loadThumbnail; destroyItem cancels
 * that task, recycles the bitmap and clears the holder. Taps on the icon reach onClick, which
 * either asks for an image folder or checks permissions and opens the photo picker through the
 * ShareActivityV4 held as shareListener.
 */
package app.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.storage.StoragePaths;

import com.mivatec.R;
import com.mivatec.activity.ShareActivityV4;

import android.media.ExifInterface;

import pager.BasePagerAdapter;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public final class ImagePagerAdapter extends BasePagerAdapter implements View.OnClickListener
{

	/**
	 * Page data by position. The constructor seeds it with one null entry that insertItem keeps
	 * last, and a null entry yields a page with nothing bound.
	 */
	public final ArrayList<GalleryItem>	items		= new ArrayList<>();
	public final GalleryItem			placeholder;
	/**
	 * Side in pixels of the square thumbnails that instantiateItem requests; left at 0, the
	 * thumbnail task falls back to 100 by 100.
	 */
	public int							thumbSize;
	public final Context				context;
	public boolean						dirty;
	/**
	 * Must be a ShareActivityV4, since onClick casts it; while it is null, icon taps do nothing.
	 */
	public ShareListener				shareListener;
	public BitmapLoadListener			bitmapLoadListener;

	/**
	 * Interface for receiving bitmaps loaded by {@link SingleImageLoader}
	 */
	public interface BitmapLoadListener
	{
		void onImageLoaded(Bitmap bmp);
	}

	public interface ShareListener
	{
	}

	/**
	 * Starts with a single null item, so getCount is 1 and insertItem has an entry to insert
	 * before.
	 */
	public ImagePagerAdapter(Context context)
	{
		ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
		placeholder = new GalleryItem();
		this.context = context;
		items.add(null);
	}

	/**
	 * Returns a new bitmap rotated clockwise by degrees with filtering; for 90 or 270 the width
	 * and height swap.
	 */
	public static Bitmap rotateBitmap(Bitmap b, int degrees)
	{
		Matrix m = new Matrix();
		m.postRotate(degrees);
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		return b;
	}

	/**
	 * Decodes a file path to a bitmap, taking into consideration the
	 * image's orientation so it will be returned right side up
	 */
	public static Bitmap decodeFileRotated(int reqWidth, int reqHeight, String filePath)
	{
		Bitmap srcBmp;
		Bitmap outBitmap = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size, so no pixels are allocated yet.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			final int outHeight = options.outHeight;
			final int outWidth = options.outWidth;
			int inSampleSize = 1;
			// The sample size doubles while both halved sides stay above the request. For a
			// 4000x3000 file and a 500x500 request the loop goes 1, 2, 4 and stops because 2000/4
			// is not above 500, so the decode is about 1000x750.
			if (outHeight > reqHeight || outWidth > reqWidth)
			{
				final int halfHeight = outHeight / 2;
				final int halfWidth = outWidth / 2;
				while ((halfHeight / inSampleSize) > reqHeight	&& (halfWidth / inSampleSize) > reqWidth)
				{
					inSampleSize *= 2;
				}
			}
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			srcBmp = BitmapFactory.decodeFile(filePath, options);
			// The square side is the shorter decoded side capped by reqWidth alone: 1000x750 with
			// reqWidth 500 gives a 500x500 crop taken from the centre.
			int dim = Math.min(srcBmp.getWidth(), srcBmp.getHeight());
			dim = Math.min(dim, reqWidth);
			outBitmap = ThumbnailUtils.extractThumbnail(srcBmp, dim, dim);
			try
			{
				ExifInterface exifInterface = new ExifInterface(new File(filePath).getAbsolutePath());
				// EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
				switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
				{
				case 6:
					return outBitmap = rotateBitmap(outBitmap, 90);
				case 3:
					return outBitmap = rotateBitmap(outBitmap, 180);
				case 8:
					return outBitmap = rotateBitmap(outBitmap, 270);
				default:
					// EXIF orientation not found or orientation is 0 degrees
					return outBitmap;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			// keep the unrotated thumbnail if only the rotation failed
		}
		// Null when decoding failed before the thumbnail was made, for example when decodeFile
		// returns null for an unreadable file and getWidth then throws into the outer catch.
		return outBitmap;
	}

	/**
	 * Decodes the whole image behind a content URI, centre-crops it to reqWidth by reqHeight and
	 * applies the EXIF rotation. Returns null if the resolver gives no descriptor, and an open
	 * failure such as a missing document escapes as an IOException.
	 */
	public static Bitmap decodeUriBitmap(Context ctx, int reqWidth, int reqHeight, String uriStr) throws IOException
	{
		Bitmap rVal = null;
		Uri uri = Uri.parse(uriStr);
		ParcelFileDescriptor parcelFD;
		parcelFD = ctx.getContentResolver().openFileDescriptor(uri, "r");
		if (parcelFD != null)
		{
			try
			{
			FileDescriptor imageSource = parcelFD.getFileDescriptor();
			Bitmap orgImage = BitmapFactory.decodeFileDescriptor(
					imageSource);
			rVal = ThumbnailUtils.extractThumbnail(orgImage, reqWidth, reqHeight);
			// EXIF is read from a second stream opened on the same URI; any failure here only
			// skips the rotation and keeps the cropped bitmap.
			try (InputStream iStream = ctx.getContentResolver().openInputStream(uri))
			{
				if (iStream != null)
				{
					ExifInterface exifInterface = new ExifInterface(iStream);
					// EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
					switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
					{
					case 6:
						rVal = rotateBitmap(rVal, 90);
						break;
					case 3:
						rVal = rotateBitmap(rVal, 180);
						break;
					case 8:
						rVal = rotateBitmap(rVal, 270);
						break;
					default:
						break;
					}
				}
			}
			catch (Exception ignore)
			{}
			}
			finally
			{
				// Closing in finally releases the descriptor even when decoding or cropping
				// throws, and that exception still reaches the caller.
				parcelFD.close();
			}
		}
		return rVal;
	}

	/**
	 * Loads an image from device storage
	 */
	public static Bitmap loadBitmap(Context ctx, int destWidth, int destHeight, String documentFile)
	{
		// Returns null when the document cannot be found or decoded. Failures on content URIs,
		// including running out of memory, are only printed or logged under k7.d.
		Bitmap tmpBitmap = null;

		// if this is a uri format we use the uri based methods
		if (documentFile.startsWith("content:" + "//"))
		{
			try
			{
				tmpBitmap = decodeUriBitmap(ctx, destWidth, destHeight, documentFile);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (OutOfMemoryError m)
			{
				Log.e("k7.d", m.toString());
			}
		}
		// else treat it as a file path, relative to the storage directory or absolute
		else
		{
			// A path is first resolved under StoragePaths.dcimDir. File(parent, child) also joins
			// an absolute child onto dcimDir, so the plain path is only tried when that combined
			// file is missing.
			File baseFile = new File(StoragePaths.dcimDir, documentFile);
			if (baseFile.exists())
			{
				tmpBitmap = decodeFileRotated(destWidth, destHeight, baseFile.getAbsolutePath());
			}
			else
			{
				File tmp = new File(documentFile);
				if (tmp.exists())
				{
					tmpBitmap = decodeFileRotated(destWidth, destHeight, tmp.getAbsolutePath());
				}
			}
		}
		return tmpBitmap;
	}

	/**
	 * Each page is a freshly inflated view that is added to container and returned as its own key,
	 * which isViewFromObject matches by identity. What gets bound depends on the item type and on
	 * whether read access is still granted.
	 */
	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position)
	{
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.spinner_item_full_gallery, container, false);
		// set up view holder
		GalleryViewHolder holder = (GalleryViewHolder) view.getTag();
		if (holder == null)
		{
			holder = new GalleryViewHolder();
			holder.image = view.findViewById(R.id.galleryFullImageView);
			holder.errorIcon = view.findViewById(R.id.galleryErrorIcon);
			holder.label = view.findViewById(R.id.galleryImageLabel);
			holder.progress = view.findViewById(R.id.bitmapLoadProgress);
			holder.container = view.findViewById(R.id.galleryFullImageLayout);
			view.setTag(holder);
		}
		// Tags the layout as SPA plus the position, for example SPA3 for the fourth page.
		holder.container.setTag("SPA" + position);
		// get image details based on position in the group
		final GalleryItem item = items.get(position);
		// A null item, such as the trailing entry seeded by the constructor, leaves the page
		// unbound but still adds it.
		if (item != null)
		{
			// item types: 0 = empty, 1 = local image, 2 = message
			switch (item.type)
			{
			case 0:
				holder.state = 0;
				break;
			case 1:
				holder.state = 1;
				break;
			case 2:
				holder.state = 2;
			}
			Context ctx = context;
			// image in the phones media store
			if (item.type == 1)
			{
				holder.image.setVisibility(View.VISIBLE);
				holder.label.setVisibility(View.INVISIBLE);
				String mediaPath = item.path;
				if (mediaPath != null)
				{
					if (mediaPath.startsWith("content:" + "//"))
					{
						// store the document path - it is used as the initial path when
						// asking the user to pick the folder again
						holder.path = mediaPath;
						// first check if we still have permission to use the uri
						int permCheck = ctx.checkUriPermission(Uri.parse(mediaPath),
								Binder.getCallingPid(), Binder.getCallingUid(),
								Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// permission granted, load the bitmap
						if (permCheck == PackageManager.PERMISSION_GRANTED)
						{
							// Thumbnails are square, with both sides taken from thumbSize.
							// holder.path is already set, and the background task reads it.
							int width = thumbSize;
							int height = width;
							loadThumbnail(holder, width, height);
						}
						// permission is missing, show the prompt to pick the folder again
						else
						{
							// hide progress - we need user action to proceed
							holder.progress.setVisibility(View.GONE);
							holder.image.setVisibility(View.INVISIBLE);
							holder.errorIcon.setVisibility(View.VISIBLE);
							holder.label.setVisibility(View.VISIBLE);
							holder.label.setText(R.string.img_load_error);
							VectorDrawableCompat ic = VectorDrawableCompat.create(
									ctx.getResources(),
									R.drawable.ic_sync,
									null);
							if (ic != null)
							{
								ic.setColorFilter(
										ContextCompat.getColor(ctx,
												2131100546),
										PorterDuff.Mode.SRC_ATOP);
								holder.errorIcon.setImageDrawable(ic);
							}
							// store the ori String document path - it will be an identifier in the onClick
							holder.errorIcon.setTag(holder.path);
							// Only this branch makes the icon clickable with a String tag, which
							// onClick turns into a folder picker that starts at this URI.
							holder.errorIcon.setOnClickListener(this);
						}
					}
					// not a content URI, treat it as a file path and check the storage permission
					else
					{
						String permCode;
						// Android 13 and later grant image access through READ_MEDIA_IMAGES, and
						// earlier versions through READ_EXTERNAL_STORAGE.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
						{
							permCode = Manifest.permission.READ_MEDIA_IMAGES;
						}
						else
						{
							permCode = Manifest.permission.READ_EXTERNAL_STORAGE;
						}
						// we have permission allowing us to access the file path
						if (ctx.checkSelfPermission(permCode) == PackageManager.PERMISSION_GRANTED)
						{
							holder.path = new String(mediaPath);
							int width = thumbSize;
							int height = width;
							loadThumbnail(holder, width, height);
						}
						// storage permission missing, show the error
						else
						{
							// hide progress - we need user action to proceed
							holder.progress.setVisibility(View.GONE);
							// Unlike the URI case, no click listener or tag is attached to the
							// icon here.
							holder.image.setVisibility(View.INVISIBLE);
							holder.errorIcon.setVisibility(View.VISIBLE);
							holder.label.setVisibility(View.VISIBLE);
							holder.label.setText(R.string.img_load_error);
							VectorDrawableCompat ic = VectorDrawableCompat.create(
									ctx.getResources(),
									R.drawable.ic_sync,
									null);
							if (ic != null)
							{
								ic.setColorFilter(
										ContextCompat.getColor(ctx,
												2131100546),
										PorterDuff.Mode.SRC_ATOP);
								holder.errorIcon.setImageDrawable(ic);
							}
						}
					}
				}
			}
			// empty blank image
			else if (item.type == 0)
			{
				// Only the label is hidden; the image and progress views keep whatever the layout
				// gives them.
				holder.label.setVisibility(View.GONE);
			}
			// message item, tapping it adds an image
			else if (item.type == 2)
			{
				// hide progress - we need user action to proceed
				holder.progress.setVisibility(View.GONE);
				holder.image.setVisibility(View.INVISIBLE);
				holder.errorIcon.setVisibility(View.VISIBLE);
				holder.label.setVisibility(View.VISIBLE);
				VectorDrawableCompat ic = VectorDrawableCompat.create(ctx.getResources(),
						R.drawable.ic_info_64,
						null);
				if (ic != null)
				{
					ic.setColorFilter(
							ContextCompat.getColor(ctx, 2131100546),
							PorterDuff.Mode.SRC_ATOP);
					holder.errorIcon.setImageDrawable(ic);
				}
				holder.label.setText(ctx.getString(R.string.share_pro_icon));
				holder.errorIcon.setOnClickListener(this);
				// The Integer tag 12 is not a String, so onClick takes the permission check and
				// photo picker branch.
				holder.errorIcon.setTag((Integer) 12);
			}
		}
		container.addView(view);
		return view;
	}

	@Override
	public void finishUpdate()
	{

	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
	{
		return (view == object);
	}

	/**
	 * Undoes instantiateItem. The load is cancelled first, because a cancelled AsyncTask skips
	 * onPostExecute, which would otherwise touch the holder fields cleared below. The bitmap of an
	 * image page is then recycled and the view is removed.
	 */
	@Override
	public void destroyItem(@NonNull ViewGroup container, @NonNull Object object)
	{
		View view = ((View) object);
		GalleryViewHolder holder = (GalleryViewHolder) view.getTag();
		// cancel the load task if its active
		if (holder.loadTask != null)
		{
			holder.loadTask.cancel(true);
		}
		// purge the loaded bitmap
		if (holder.state == 1)
		{
			// The cast assumes that a type 1 page's drawable is a BitmapDrawable, as
			// setImageBitmap produces; a null drawable is skipped.
			BitmapDrawable bd = (BitmapDrawable) holder.image.getDrawable();
			if ((bd != null) && (bd.getBitmap() != null))
			{
				bd.getBitmap().recycle();
			}
		}
		// clean up resources used by the holder
		holder.loadTask = null;
		holder.image.setImageBitmap(null);
		holder.errorIcon.setImageBitmap(null);
		holder.progress.clearAnimation();
		holder.container.setTag(null);
		holder.image = null;
		holder.errorIcon = null;
		holder.label = null;
		holder.progress = null;
		holder.container = null;
		holder.path = null;
		holder.loadTask = null;
		// remove views and tags from parent
		view.setTag(null);
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition()
	{
		// -2: pages are always recreated
		return -2;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	/**
	 * Handles taps on galleryErrorIcon only when shareListener is set. A String tag opens a
	 * document tree picker at that URI with result code 4223; any other tag runs the permission
	 * check below.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.galleryErrorIcon:
			if (shareListener != null)
			{
				if (v.getTag() instanceof String)
				{
					String path = (String) v.getTag();
					ShareActivityV4 act = (ShareActivityV4) shareListener;
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					intent.putExtra(Intent.EXTRA_TITLE, "Select Image Folder");
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(path));
					act.startActivityForResult(intent, 4223);
				}
				else
				{
					ShareActivityV4 act = (ShareActivityV4) shareListener;
					// The camera and this version's storage permissions must be granted. If any is missing,
					// ShareActivityV4.PERMISSIONS are requested with request code 1 instead of
					// opening the picker.
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
							|| act.checkSelfPermission(
							Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
							&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
							|| act.checkSelfPermission(
									Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
							&& (act.checkSelfPermission(
									Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
							&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
							|| act.checkSelfPermission(
									Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED))
					{
						// Stores the last position of act.pagerAdapter before the picker opens;
						// with 3 pages this stores 2.
						act.settings.viewPagerPosition = act.pagerAdapter.getCount() - 1;
						act.launchPhotoPicker();
					}
					else
					{
						ActivityCompat.requestPermissions(act, ShareActivityV4.PERMISSIONS, 1);
					}
				}
			}
			break;
		}

	}

	/**
	 * Inserts before the last entry so the trailing entry stays at the end: [null] becomes [A,
	 * null], then [A, B, null]. On an empty list nothing is added.
	 */
	public void insertItem(long itemId, String imagePath)
	{
		if (items.size() > 0)
		{
			items.add(items.size() - 1, new GalleryItem(imagePath, itemId));
		}
	}

	/**
	 * Replaces any earlier load for the holder, shows the spinner in place of the image and starts
	 * the decode on the shared thread pool, so pages load in parallel rather than one after
	 * another. holder.path must be set beforehand, since the task reads it in the background.
	 */
	public void loadThumbnail(GalleryViewHolder holder, int width, int height)
	{
		// cancel ori task (if running)
		if (holder.loadTask != null)
		{
			if (!holder.loadTask.isCancelled())
			{
				holder.loadTask.cancel(true);
			}
			holder.loadTask = null;
		}
		// launch task to load image in background thread
		holder.image.setVisibility(View.INVISIBLE);
		holder.progress.setVisibility(View.VISIBLE);
		ThumbnailLoaderTask newTask = new ThumbnailLoaderTask(context, width, height);
		newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
		holder.loadTask = newTask;
	}

	/**
	 * Returns null for a null entry or for a position at or past the end; a negative position
	 * still throws from ArrayList.get.
	 */
	public GalleryItem getItem(int position)
	{
		if (items != null)
		{
			if (position < items.size())
			{
				return items.get(position);
			}
		}
		return null;
	}

	/**
	 * Async task class to load a single image and pass the bitmap back to the listeners
	 * onImageLoaded method
	 */
	public static final class SingleImageLoader extends AsyncTask<String, Void, Bitmap>
	{
		// our target height
		public final int height;
		public final int width;
		public final WeakReference<Context> contextRef;
		public final WeakReference<BitmapLoadListener> listenerRef;

		/**
		 * Always decodes at 1080 by 1080 and holds the context and listener through weak
		 * references, so a pending task does not keep them alive.
		 */
		public SingleImageLoader(Context ctx, BitmapLoadListener listenerRef)
		{
			this.contextRef = new WeakReference<>(ctx);
			this.width = 1080;
			this.height = 1080;
			this.listenerRef = new WeakReference<>(listenerRef);
		}

		@Override
		public Bitmap doInBackground(String... params)
		{
			// Only the first parameter is used. It takes the same URI or file routes as
			// loadBitmap, and a context that has been collected yields null.
			String documentPath = params[0];
			Bitmap tmpBitmap = null;
			Context ctx = contextRef.get();
			if (ctx != null)
			{
				if (documentPath.startsWith("content:" + "//"))
				{
					try
					{
						tmpBitmap = decodeUriBitmap(ctx, width, height, documentPath);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// assume its a file
					File baseFile = new File(StoragePaths.dcimDir, documentPath);
					if (baseFile.exists())
					{
						tmpBitmap = decodeFileRotated(width, height, baseFile.getAbsolutePath());
					}
					else
					{
						File tmp = new File(documentPath);
						if (tmp.exists())
						{
							tmpBitmap = decodeFileRotated(width, height, tmp.getAbsolutePath());
						}
					}
				}
			}
			return tmpBitmap;
		}

		@Override
		public void onPostExecute(Bitmap bmp)
		{
			super.onPostExecute(bmp);
			// Runs on the UI thread and delivers the bitmap, which may be null, only while the
			// listener is still reachable.
			BitmapLoadListener listener = listenerRef.get();
			if (listener != null)
			{
				listener.onImageLoaded(bmp);
			}
		}
	}

	/**
	 * Async task class to load a thumbnail and show it in the
	 * holder's image view
	 */
	public static final class ThumbnailLoaderTask extends AsyncTask<GalleryViewHolder, Void, Bitmap>
	{
		public final WeakReference<Context> contextRef;
		public final int thumbWidth, thumbHeight;
		/**
		 * Set only in doInBackground and read in onPostExecute, which AsyncTask runs after it.
		 */
		public WeakReference<GalleryViewHolder> holderRef;

		public ThumbnailLoaderTask(Context ctx, int thumbWidth, int thumbHeight)
		{
			this.thumbWidth = thumbWidth;
			this.thumbHeight = thumbHeight;
			contextRef = new WeakReference<>(ctx);
		}

		@Override
		public Bitmap doInBackground(GalleryViewHolder... params)
		{
			holderRef = new WeakReference<>(params[0]);
			GalleryViewHolder holder = holderRef.get();
			Context ctx = contextRef.get();
			Thread.currentThread().setName("BitmapWorkerTask" + holder.container);
			Bitmap tmpBitmap;
			// A null path returns null, which onPostExecute shows as a decode error.
			String path = holder.path;
			if (path == null)
			{
				return null;
			}
			// A thumbSize of 0 or less falls back to a 100 by 100 thumbnail.
			if ((thumbWidth > 0) && (thumbHeight > 0))
			{
				tmpBitmap = loadBitmap(ctx, thumbWidth, thumbHeight, path);
			}
			else
			{
				tmpBitmap = loadBitmap(ctx, 100, 100, path);
			}
			return tmpBitmap;
		}

		@Override
		public void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
			// AsyncTask skips this method for a cancelled task, and destroyItem and loadThumbnail
			// cancel before they clear or reuse the holder.
			GalleryViewHolder holder = holderRef.get();
			if (holder != null)
			{
				// we loaded the bitmap:
				if (bitmap != null)
				{
					holder.progress.setVisibility(View.GONE);
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setImageBitmap(bitmap);
					holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// bitmap failed to load
				else
				{
					// On failure the page shows bitmap_decode_error with the sync icon, and no
					// click listener is attached.
					holder.progress.setVisibility(View.GONE);
					holder.image.setVisibility(View.INVISIBLE);
					holder.errorIcon.setVisibility(View.VISIBLE);
					holder.label.setVisibility(View.VISIBLE);
					holder.label.setText(R.string.bitmap_decode_error);
					Context ctx = contextRef.get();
					VectorDrawableCompat ic = VectorDrawableCompat.create(
							ctx.getResources(),
							R.drawable.ic_sync,
							null);
					if (ic != null)
					{
						ic.setColorFilter(
								ContextCompat.getColor(ctx, 2131100546),
								PorterDuff.Mode.SRC_ATOP);
						holder.errorIcon.setImageDrawable(ic);
					}
				}
			}
		}
	}
}
