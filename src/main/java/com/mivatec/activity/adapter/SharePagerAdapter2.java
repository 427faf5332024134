/*
 * Feeds a ViewPager with share pages: once clearBitmaps has run, these are a map page, then photo
 * pages loaded from files, then an add-photo page, all kept in mBitmapList in that order.
 * instantiateItem inflates each page, builds a ViewHolder for it, tags it with "SPA" plus its
 * position and lets updateView set it up by page type. BitmapWorkerTask decodes photo pixels off
 * the main thread, downsampling with calculateInSampleSize and cropping to the view size.
 * updateMap, updateTrack and showTrack store a new map bitmap, track overlay or flag in fields and
 * repaint the current page and its two neighbours in place; pages built later read the same
 * fields. Delete and add-photo taps go to SharePagerAdapterListener, and getCurrentBitmapAsynchron
 * decodes a single photo for BitmapLoadedListener.
 */
package com.mivatec.activity.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsarix.global.interfaces.Global;
import com.mivatec.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SharePagerAdapter2 extends PagerAdapter implements View.OnClickListener 
{
	private static final String	TAG			= SharePagerAdapter2.class.getCanonicalName();
	private static final boolean DEBUG		= false;
	/**
	 * Value put on the add-photo placeholder's tag in updateView; onClick chooses its action by
	 * view id, not by this tag.
	 */
	private static final int	TAKEPHOTO_ID= 12;
	
    /**
     * Page kinds; updateView copies a page's kind into ViewHolder.type, and the refresh methods
     * use that to choose which visible pages to repaint.
     */
    public static enum Type 	{	MAP, PHOTO, ADDPHOTO	}
    
	/**
	 * Receives the result of getCurrentBitmapAsynchron, which is null when the page has no
	 * filename, the file is missing or decoding fails.
	 */
	public interface  BitmapLoadedListener		{	public void onBitmapLoaded(Bitmap bitmap);	}
	/**
	 * Called from onClick: onBitmapDeleted gets the tapped page's id and filename, and
	 * onClickPhoto runs when the add-photo placeholder is tapped.
	 */
	public interface  SharePagerAdapterListener {	public void onBitmapDeleted(final long id, final String filename); 
													public void onClickPhoto();
	}
	
	// Activity
	private Context 										mContext;

	// ViewPager content
	private ArrayList<PageContent> 							mBitmapList = new ArrayList<PageContent>();
	/**
	 * Single map page instance reused by every clearBitmaps; updateMap flips its unfinished flag,
	 * and updateView reads that flag for any MAP page it builds.
	 */
	private PageContent 									mMapPageContent = new PageContent(Type.MAP, ImageView.ScaleType.CENTER_CROP, null, null, false, false);
	/**
	 * Single add-photo page instance, kept last by clearBitmaps so that addBitmap can insert new
	 * photos just before it.
	 */
	private PageContent 									mAddPhotoPageContent = new PageContent(Type.ADDPHOTO, null, null, null);
	
	// size for the PHOTO images
	private int 											mViewWidth;
	/**
	 * Target decode size for photo pages; while either value is zero, BitmapWorkerTask falls back
	 * to 100 by 100.
	 */
	private int 											mViewHeight;

	// Listener
	private BitmapLoadedListener 							mBitmapLoadedListener;
	private SharePagerAdapterListener 						mSharePagerAdapterListener;

	// MAP
	private Bitmap											mMapBitmap;

	// TRACK
	private Bitmap											mTrackBitmap;
	@SuppressWarnings("unused")
	private boolean											mTrackBitmapComplete;
	/**
	 * Whether photo pages show the track overlay; it starts false, is restored by onCreate and is
	 * saved by getSaveInstanceState.
	 */
	private boolean											mShowTrack;
	
	/*------------------------------------------------------------------------------------------------------------------------*/
	
	public SharePagerAdapter2(Context context)
	{
		mContext = context;
		// The list starts with one null entry, so getCount is 1 and addBitmap has a last slot to
		// insert before; instantiateItem skips updateView for this entry.
		mBitmapList.add(null);
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Defaults to true when the bundle lacks the key, unlike the field's initial false.
			mShowTrack 				= savedInstanceState.getBoolean("mShowTrack", true);
		}
	}
	
	public Bundle getSaveInstanceState()
	{
		Bundle saveInstanceState = new Bundle();
		// The key must match the one read back in onCreate.
		saveInstanceState.putBoolean("mShowTrack", mShowTrack);
		
		return (saveInstanceState);
	}

	public void setBitmapLoadedListener(final BitmapLoadedListener bitmapLoadedListener)
	{
		mBitmapLoadedListener = bitmapLoadedListener;
	}
	
	public void setSharePagerAdapterListener(final SharePagerAdapterListener sharePagerAdapterListener)
	{
		mSharePagerAdapterListener = sharePagerAdapterListener;
	}
	
	public void setImageViewSize(final int viewWidth, final int viewHeight)
	{
		// Only decodes started after this call use the new size; a running BitmapWorkerTask keeps
		// the size it was created with.
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
	}
	
	public void updateMap(final ViewPager viewPager, final Bitmap bitmap, final boolean finished)
	{
		mMapBitmap 						= bitmap;
		// Stored on the shared map content, so pages built later by instantiateItem show the same
		// finished or loading state as the ones repainted below.
		mMapPageContent.unfinished 		= !finished;
		
		// get the current visible items
		int item = viewPager.getCurrentItem();
		// Only the current page and its two neighbours are searched; a tag that matches no page,
		// such as position -1 on the first page, gives null and is skipped.
		View[] v = new View[3];
		v[0] = viewPager.findViewWithTag("SPA" + (item - 1));
		v[1] = viewPager.findViewWithTag("SPA" + (item));
		v[2] = viewPager.findViewWithTag("SPA" + (item + 1));
		for (int i = 0; i < v.length; ++ i)
		{
			if (v[i] != null)
			{
				// The "SPA" tag sits on the idholder view, so its direct parent must be the page
				// root that carries the ViewHolder tag for the page to be found.
				ViewParent parent = v[i].getParent();
				if (parent != null)
				{
					if (parent instanceof RelativeLayout)
					{ 
						Object object = ((RelativeLayout)parent).getTag();
						if (object != null & object instanceof ViewHolder)
						{
							ViewHolder viewHolder = (ViewHolder) object;
							if (viewHolder.type == Type.MAP)
							{
								// A finished map is drawn nearly opaque with the spinner hidden;
								// an unfinished one is dimmed to 100 of 255 with the spinner and a
								// message shown.
								if (!mMapPageContent.unfinished)
								{
									viewHolder.mapphotoImageView.setVisibility(View.VISIBLE);
									viewHolder.mapphotoImageView.setImageBitmap(mMapBitmap);
									viewHolder.mapphotoImageView.setImageAlpha(250);	// 250 of 255
									viewHolder.progressbar.setVisibility(View.GONE);
									viewHolder.textView.setVisibility(View.INVISIBLE);
								}
								else
								{
									viewHolder.mapphotoImageView.setVisibility(View.VISIBLE);
									viewHolder.mapphotoImageView.setImageBitmap(mMapBitmap);
									viewHolder.mapphotoImageView.setImageAlpha(100);	// 100 of 255
									viewHolder.progressbar.setVisibility(View.VISIBLE);
									viewHolder.textView.setVisibility(View.VISIBLE);
									// Connectivity is checked on every call, so the message can
									// switch between loading and no access as updates arrive.
									if (hasInternetAccess(mContext))
										viewHolder.textView.setText(R.string.Loading_Data);
									else
										viewHolder.textView.setText(R.string.No_Internet_Access);
								}
							}
						}
					}
				}
			}
			v[i] = null;
		}				
	}
	
	public void updateTrack(final ViewPager viewPager, final Bitmap bitmap, final boolean finished)
	{
		mTrackBitmap 					= bitmap;
		mTrackBitmapComplete 			= finished;
		
		// get the current visible items
		int item = viewPager.getCurrentItem();
		View[] v = new View[3];
		v[0] = viewPager.findViewWithTag("SPA" + (item - 1));
		v[1] = viewPager.findViewWithTag("SPA" + (item));
		v[2] = viewPager.findViewWithTag("SPA" + (item + 1));
		for (int i = 0; i < v.length; ++ i)
		{
			if (v[i] != null)
			{
				ViewParent parent = v[i].getParent();
				if (parent != null)
				{
					if (parent instanceof RelativeLayout)
					{ 
						Object object = ((RelativeLayout)parent).getTag();
						if (object != null & object instanceof ViewHolder)
						{
							ViewHolder viewHolder = (ViewHolder) object;
							// Only PHOTO pages carry the track overlay; map and add-photo pages
							// are left as they are.
							if (viewHolder.type == Type.PHOTO)
							{
								// When hidden, the overlay's bitmap is removed from the view, but
								// mTrackBitmap stays stored so that a later showTrack(true) can
								// put it back.
								if (mShowTrack)
								{
									viewHolder.trachImageView.setVisibility(View.VISIBLE);
									viewHolder.trachImageView.setImageBitmap(mTrackBitmap);
								}
								else
								{
									viewHolder.trachImageView.setVisibility(View.INVISIBLE);
									viewHolder.trachImageView.setImageBitmap(null);
								}
							}
						}
					}
				}
			}
			v[i] = null;
		}	
	}
	
	public void showTrack(final ViewPager viewPager, final boolean flag)
	{
		// The flag is set first so that both the repaint below and any later instantiateItem calls
		// use it.
		mShowTrack 						= flag;
		
		// get the current visible items
		int item = viewPager.getCurrentItem();
		View[] v = new View[3];
		v[0] = viewPager.findViewWithTag("SPA" + (item - 1));
		v[1] = viewPager.findViewWithTag("SPA" + (item));
		v[2] = viewPager.findViewWithTag("SPA" + (item + 1));
		for (int i = 0; i < v.length; ++ i)
		{
			if (v[i] != null)
			{
				ViewParent parent = v[i].getParent();
				if (parent != null)
				{
					if (parent instanceof RelativeLayout)
					{ 
						Object object = ((RelativeLayout)parent).getTag();
						if (object != null & object instanceof ViewHolder)
						{
							ViewHolder viewHolder = (ViewHolder) object;
							if (viewHolder.type == Type.PHOTO)
							{
								if (mShowTrack)
								{
									viewHolder.trachImageView.setVisibility(View.VISIBLE);
									viewHolder.trachImageView.setImageBitmap(mTrackBitmap);
								}
								else
								{
									viewHolder.trachImageView.setVisibility(View.INVISIBLE);
									viewHolder.trachImageView.setImageBitmap(null);
								}
							}
						}
					}
				}
			}
			v[i] = null;
		}	
	}
	
    // inserts the new photo into the list at the next to last position
	public int addBitmap(final String filename, final long id)
	{
		// Returns the index used. Example: after clearBitmaps the list is [map, add]; the first
		// call inserts at 1, giving [map, photo, add], and the next call inserts at 2. On the
		// constructor's [null] list it inserts at 0. On an empty list, as after destroy, nothing
		// is added and 0 is returned. The pager is not notified here.
		int insertPosition = 0;
		if (mBitmapList.size() > 0)
		{
			insertPosition = mBitmapList.size() - 1;
			PageContent newPageContent = new PageContent(Type.PHOTO, ImageView.ScaleType.CENTER_CROP, null, filename, id);
			mBitmapList.add(insertPosition, newPageContent);
		}
		return (insertPosition);
	}
	
	/**
	 * Detaching and reattaching the adapter makes the pager drop every existing page view before
	 * the list is rebuilt as [map, add-photo].
	 */
	public void clearBitmaps(final ViewPager viewPager)
	{
		// replace adapter to remove all SharePageAdapter        
		viewPager.setAdapter(null);
		
		// clear the bitmap list and add map and add next
		mBitmapList.clear();
		mBitmapList.add(mMapPageContent);
		mBitmapList.add(mAddPhotoPageContent);
		
		// reset the pageAdapter with this adapter to show map and add next
		viewPager.setAdapter(this);

		// and show the new list
		notifyDataSetChanged();
	}
	
    /**
     * Leaves the list empty, so getCount is 0 and addBitmap adds nothing until clearBitmaps runs
     * again.
     */
    public void destroy(final ViewPager viewPager)
    {
		// replace adapter to remove all SharePageAdapter        
		viewPager.setAdapter(null);
		
		// clear the bitmap list
		mBitmapList.clear();

		// and show the new list
        notifyDataSetChanged();
    }
    
	/**
	 * ArrayList.get throws for a position outside the list; the constructor's placeholder entry
	 * returns null.
	 */
	public PageContent getPageContent(final int position)
	{
		return mBitmapList.get(position);
	}
	
	/**
	 * Decodes the page's photo at the given size on the shared thread pool; a page without a
	 * filename, or with an empty one, reports null at once on the calling thread.
	 */
	public void getCurrentBitmapAsynchron(final int position, final int width, final int height)
	{
		PageContent pageContent = mBitmapList.get(position);
		if ((pageContent != null) && (pageContent.filename != null) && !pageContent.filename.isEmpty())
		{
			String filename = pageContent.filename;

			// The task holds the listener weakly, so a listener that has gone away by the time
			// decoding ends gets no callback.
			LoadSingleBitmapTask loadSingleBitmapTask = new LoadSingleBitmapTask(width, height, mBitmapLoadedListener);
			loadSingleBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
		}
		else
		{
			if (mBitmapLoadedListener != null)
				mBitmapLoadedListener.onBitmapLoaded(null);
		}
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{
		LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = inflater.inflate(R.layout.share_page, container, false);
		
		// A freshly inflated view normally has no tag, so the holder is built here and stored on
		// the view, where destroyItem and the refresh methods find it.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null)
		{
			viewHolder = new ViewHolder();
			viewHolder.trachImageView 				= (ImageView) view.findViewById(R.id.share_page_track_imageView);
			viewHolder.deleteImageView				= (ImageView) view.findViewById(R.id.share_page_delete_imageView);
			viewHolder.mapphotoImageView			= (ImageView) view.findViewById(R.id.share_page_map_imageView); 
			viewHolder.placeholderImageView			= (ImageView) view.findViewById(R.id.share_page_placeholder_imageView); 
			viewHolder.textView						= (TextView)  view.findViewById(R.id.share_page_placeholder_TextView);
			viewHolder.progressbar					= (ProgressBar) view.findViewById(R.id.share_page_progressBar);
			viewHolder.idholder						= (View) view.findViewById(R.id.share_page_idholderView);
			view.setTag(viewHolder);
		}
		
		// updateMap, updateTrack and showTrack search for this tag; the delete icon's Integer tag
		// lets onClick map a tap back to the list entry.
		viewHolder.idholder.setTag("SPA" + position);
		viewHolder.position = position; 		// save the position of the page 
		viewHolder.deleteImageView.setTag(new Integer(position));
		
		PageContent pageContent = mBitmapList.get(position);
		// Only the constructor's placeholder entry is null; its page stays as inflated.
		if (pageContent != null)
		{
			updateView(mContext, viewHolder, pageContent, mShowTrack, mMapBitmap, mTrackBitmap, this);
		}
			
		// The view itself is returned as the page key, and isViewFromObject compares keys by
		// identity.
		container.addView(view);
		
		return (view);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		View view = (View) object;
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		viewHolder.destroy();
	
		// Once the tag is gone, the refresh methods no longer find a holder on this view while it
		// is being removed.
		view.setTag(null);
		
		container.removeView(view);
	}
	
	@Override
	public int getCount() 
	{
		return (mBitmapList.size());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		return (view == object);
	}
	
	@Override
	public int getItemPosition (Object object)	// object is the view in side instantiateItem(…)
    {
        return POSITION_NONE;   // forces all pages to be recreated on notifyDataSetChanged()
    }

	@Override 
	public float getPageWidth (int position)
	{
		// Each page takes the full width of the pager.
		return 1f;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------*/

	@Override
	public void onClick(View view) 
	{
		int id = view.getId();
		
		switch(id)
		{
			case R.id.share_page_delete_imageView:
			{
				// Position stored as the delete icon's tag when instantiateItem built the page.
				int position = (Integer) view.getTag();
				PageContent pageContent = mBitmapList.get(position);

				if (mSharePagerAdapterListener != null)
					mSharePagerAdapterListener.onBitmapDeleted(pageContent.id, pageContent.filename);
				break;
			}
			// The placeholder gets this adapter as its click listener only on add-photo pages, in
			// updateView.
			case R.id.share_page_placeholder_imageView:
			{
				if (mSharePagerAdapterListener != null)
					mSharePagerAdapterListener.onClickPhoto();
				break;
			}
		}
	}

	/*------------------------------------------------------------------------------------------------------------------------*/

	private void updateView(final Context context, ViewHolder viewHolder, PageContent pageContent, final boolean showTrack, final Bitmap mapBitmap, final Bitmap trackBitmap, View.OnClickListener onClickListener)
	{
		// Recording the kind on the holder lets the refresh methods tell MAP and PHOTO pages apart
		// later.
		switch(pageContent.type)
		{
			case PHOTO:		{	viewHolder.type = Type.PHOTO;	break;	}
			case MAP:		{	viewHolder.type = Type.MAP; 	break;	}
			case ADDPHOTO:	{	viewHolder.type = Type.ADDPHOTO;break;	}
		}
		
		if (pageContent.type == Type.PHOTO)
		{
			viewHolder.mapphotoImageView.setVisibility(View.VISIBLE);
			viewHolder.textView.setVisibility(View.INVISIBLE);
			// From Android 6.0, storage access is a runtime permission; without it the page shows
			// a broken-image placeholder and a text asking for the grant instead of starting a
			// decode.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)	// Android 6.0
			{
				int permissionCheck = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				
				if (permissionCheck == PackageManager.PERMISSION_GRANTED)
				{
			        if (pageContent.filename != null)
			        {
			        	// The holder keeps its own copy of the filename because BitmapWorkerTask
			        	// reads the file name from the holder on its worker thread.
			        	viewHolder.filename = new String(pageContent.filename);
			    		// Starts the asynchronous decode; the track overlay below is set at once
			    		// and does not wait for the photo.
			    		loadBitmap(viewHolder, mViewWidth, mViewHeight);
			    		
			    		if (showTrack)
			    		{
			    			viewHolder.trachImageView.setVisibility(View.VISIBLE);
			    			viewHolder.trachImageView.setImageBitmap(trackBitmap);
			    		}
			    		else
			    		{
			    			// GONE here, whereas updateTrack and showTrack hide the overlay with
			    			// INVISIBLE.
			    			viewHolder.trachImageView.setVisibility(View.GONE);
			    		}
			        }
				}
				else
				{
					viewHolder.progressbar.setVisibility(View.GONE);
					viewHolder.mapphotoImageView.setVisibility(View.INVISIBLE);

					viewHolder.placeholderImageView.setVisibility(View.VISIBLE);

					viewHolder.textView.setVisibility(View.VISIBLE);
	    			viewHolder.textView.setText(R.string.Grant_file_permission);

					Drawable drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_opt_brokenimage_gr_vector, null);
					if (drawable != null)
					{
						drawable.setColorFilter(ContextCompat.getColor(context, R.color.mivatec20_font_gray_light), PorterDuff.Mode.SRC_ATOP);
						viewHolder.placeholderImageView.setImageDrawable(drawable);
					}
				}
			}
			else
			{
		        // Below Android 6.0 there is no runtime check, so the decode starts straight away.
		        if (pageContent.filename != null)
		        {
		        	viewHolder.filename = new String(pageContent.filename);
		    		loadBitmap(viewHolder, mViewWidth, mViewHeight);
		    		
		    		if (showTrack)
		    		{
		    			viewHolder.trachImageView.setVisibility(View.VISIBLE);
		    			viewHolder.trachImageView.setImageBitmap(trackBitmap);
		    		}
		    		else
		    		{
		    			viewHolder.trachImageView.setVisibility(View.GONE);
		    		}
		        }
			}
		}
		else	
		if (pageContent.type == Type.MAP)
		{
			viewHolder.textView.setVisibility(View.GONE);

			// Until a map bitmap arrives, only the spinner is made visible.
			if(mapBitmap != null)
			{
				// Reads the shared map content's flag that updateMap keeps up to date.
				if (!mMapPageContent.unfinished)
				{
					viewHolder.progressbar.setVisibility(View.GONE);
					viewHolder.mapphotoImageView.setImageAlpha(250);
				}
				else
				{
					viewHolder.progressbar.setVisibility(View.VISIBLE);
					viewHolder.mapphotoImageView.setImageAlpha(100);
				}
				viewHolder.mapphotoImageView.setVisibility(View.VISIBLE);
				viewHolder.textView.setVisibility(View.INVISIBLE);
				viewHolder.mapphotoImageView.setImageBitmap(mapBitmap);
			}
			else
			{
				viewHolder.progressbar.setVisibility(View.VISIBLE);
				viewHolder.textView.setText(context.getString(R.string.Loading_Data));
			}
		}
		else	
		if (pageContent.type == Type.ADDPHOTO)
		{
			viewHolder.progressbar.setVisibility(View.GONE);
			viewHolder.mapphotoImageView.setVisibility(View.INVISIBLE);

			viewHolder.placeholderImageView.setVisibility(View.VISIBLE);

			viewHolder.textView.setVisibility(View.VISIBLE);
			
			Drawable drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_opt_image_gr_vector, null);
			if (drawable != null)
			{
				drawable.setColorFilter(ContextCompat.getColor(context, R.color.mivatec20_font_gray_light), PorterDuff.Mode.SRC_ATOP);
				viewHolder.placeholderImageView.setImageDrawable(drawable);
			}

			// Tapping the placeholder reaches onClick, which calls onClickPhoto.
			viewHolder.textView.setText(context.getString(R.string.Add_a_picture));
			viewHolder.placeholderImageView.setOnClickListener(onClickListener);
			viewHolder.placeholderImageView.setTag(new Integer(TAKEPHOTO_ID));
		}
			
		// The delete icon is shown, and routed to onClick, only for pages whose id is zero or
		// more.
		if (pageContent.id >= 0)
		{
			viewHolder.deleteImageView.setVisibility(View.VISIBLE);
			viewHolder.deleteImageView.setOnClickListener(onClickListener);
		}
		else
		{
			viewHolder.deleteImageView.setVisibility(View.GONE);
		}
		
		// Runs after the type-specific setup, so an unfinished page always ends with the spinner,
		// the message and a dimmed image; the no-internet text takes precedence over the loading
		// text.
		if (pageContent.unfinished && pageContent.noInternet)
		{
			viewHolder.progressbar.setVisibility(View.VISIBLE);
			viewHolder.textView.setVisibility(View.VISIBLE);
			viewHolder.textView.setText(R.string.No_Internet_Access);
			viewHolder.mapphotoImageView.setImageAlpha(100);
		}
		else if (pageContent.unfinished)
		{
			viewHolder.progressbar.setVisibility(View.VISIBLE);
			viewHolder.textView.setVisibility(View.VISIBLE);
			viewHolder.textView.setText(R.string.Loading_Data);
			viewHolder.mapphotoImageView.setImageAlpha(100);
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------------------*/
	
	private static boolean cancelPotentialWork(final ViewHolder viewHolder) 
	{
		// Cancels the holder's pending decode, if there is one, so that an earlier decode does not
		// post its bitmap into this holder, and then drops the reference.
		if (viewHolder.bitmapWorkerTask != null)
		{
			BitmapWorkerTask bitmapWorkerTask = viewHolder.bitmapWorkerTask;
			if (!bitmapWorkerTask.isCancelled())
			{
				if (!bitmapWorkerTask.isCancelled())
				{
					bitmapWorkerTask.cancel(true);	
				}
			}
			viewHolder.bitmapWorkerTask = null;
		}
	    return true;
	}
	
	private void loadBitmap(ViewHolder viewHolder, final int viewWidth, final int viewHeight)
	{
		if (cancelPotentialWork(viewHolder)) 
		{
			// The image stays hidden and the spinner shown until onPostExecute swaps them.
			viewHolder.mapphotoImageView.setVisibility(View.INVISIBLE);
			viewHolder.progressbar.setVisibility(View.VISIBLE);
			viewHolder.bitmapWorkerTask = new BitmapWorkerTask(mContext, viewWidth, viewHeight);
			// The thread pool lets several pages decode at once instead of queueing on AsyncTask's
			// default serial executor.
			viewHolder.bitmapWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder);
		}
	}
	
	static class BitmapWorkerTask extends AsyncTask<ViewHolder, Void, Bitmap> 
	{
		private final int 									viewWidth;
		private final int									viewHeight;
		/**
		 * Weak references let the holder and context be collected if the page goes away during
		 * decoding; onPostExecute then does nothing for a collected holder.
		 */
		private WeakReference<ViewHolder>					viewHolderReference;
		private WeakReference<Context>						contextReference;
		
		BitmapWorkerTask(Context context, int width, int height)
		{
			viewWidth = width;
			viewHeight = height;
			contextReference = new WeakReference<Context> (context);
		}
	
		@Override
		protected Bitmap doInBackground(ViewHolder... params)
		{
		    viewHolderReference = new WeakReference<ViewHolder>(params[0]);
			ViewHolder viewHolder = viewHolderReference.get();				
			Thread.currentThread().setName("BitmapWorkerTask" + viewHolder.idholder);
			Bitmap bitmap = null;
			// The size falls back to 100 by 100 when setImageViewSize has not supplied a positive
			// width and height.
			if ((viewWidth > 0) && (viewHeight > 0))
				bitmap = loadBitmapFromFileToCache(viewHolder.filename, viewWidth, viewHeight);
			else
				bitmap = loadBitmapFromFileToCache(viewHolder.filename, 100, 100);
			return (bitmap);
		}
		
		@Override
	    protected void onPostExecute(Bitmap bitmap) 
		{
            super.onPostExecute(bitmap);
			// Runs on the main thread, so views can be changed here.
			ViewHolder viewHolder = viewHolderReference.get();
			if (viewHolder != null)
			{
		    	if (bitmap != null)
		    	{
		        	viewHolder.progressbar.setVisibility(View.GONE);
		        	viewHolder.mapphotoImageView.setVisibility(View.VISIBLE);
	                viewHolder.mapphotoImageView.setImageBitmap(bitmap);
	                viewHolder.mapphotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    	}
		    	else
		    	{
		        	// A null bitmap covers a missing file as well as one that could not be
		        	// decoded.
		        	viewHolder.progressbar.setVisibility(View.GONE);
					viewHolder.mapphotoImageView.setVisibility(View.INVISIBLE);
					viewHolder.placeholderImageView.setVisibility(View.VISIBLE);
					viewHolder.textView.setVisibility(View.VISIBLE);
					viewHolder.textView.setText(R.string.Can_not_show_broken_image);
					
	                Context context = contextReference.get();
					Drawable drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_opt_brokenimage_gr_vector, null);
					if (drawable != null)
					{
						drawable.setColorFilter(ContextCompat.getColor(context, R.color.mivatec20_font_gray_light), PorterDuff.Mode.SRC_ATOP);
						viewHolder.placeholderImageView.setImageDrawable(drawable);
					}
		    	}
			}
	    }
	}
	
	private static Bitmap loadBitmapFromFileToCache(final String filename, final int width, final int height)
	{
		Bitmap bitmap = null;
        // The name is tried relative to Global.PHOTO_DIRECTORY first and then as a path on its
        // own; the result is null if neither file exists or decoding fails.
        File fileToLoad = new File(Global.PHOTO_DIRECTORY, filename);
        if (fileToLoad.exists()) 
            bitmap = decodeSampledBitmapFromCompletePath(fileToLoad.getAbsolutePath(), width, height);	// use filename of image only
        else
        {
	        fileToLoad = new File(filename);	// use complete path with filename
	        if (fileToLoad.exists()) 
	        	bitmap = decodeSampledBitmapFromCompletePath(fileToLoad.getAbsolutePath(), width, height);
        }
        return (bitmap);	
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // Example: a 4000x3000 image with a 400x300 request gives half sizes of 2000x1500. The
	    // factor doubles 1, 2, 4, 8 while 1500/n > 300 and 2000/n > 400 both hold, and stops at 8
	    // because 1500/8 = 187. An image no larger than the request keeps 1.
	    if (height > reqHeight || width > reqWidth) 
	    {
	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) 
	        {
	            inSampleSize *= 2;
	        }
	    }
	
	    return inSampleSize;
	}

	private static Bitmap decodeSampledBitmapFromCompletePath(final String completeFilename, final int width, final int height) 
	{
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
	    // memory is allocated.
	    BitmapFactory.decodeFile(completeFilename, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, width, height);
	    options.inJustDecodeBounds = false;
	    // Decodes the real pixels with the computed factor, e.g. 8 turns 4000x3000 into about
	    // 500x375.
	    Bitmap bitmap = BitmapFactory.decodeFile(completeFilename, options);
	    
	    // extractThumbnail scales and centre-crops the sampled bitmap to exactly width by height,
	    // e.g. from about 500x375 down to 400x300.
	    if (bitmap != null)
	    	bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
	    else
	    	bitmap = null;
	    
	    return bitmap;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------*/

	public static class LoadSingleBitmapTask extends AsyncTask<String, Void, Bitmap> 
	{
		/**
		 * Set from the task's argument on the worker thread.
		 */
		public String filename;
		private final WeakReference<BitmapLoadedListener> bitmapLoadedListenerReference;
		private final int width;
		private final int height;
		
		LoadSingleBitmapTask(int width, int height, BitmapLoadedListener bitmapLoadedListener)
		{
			this.width = width;
			this.height = height;
			bitmapLoadedListenerReference = new WeakReference<BitmapLoadedListener>(bitmapLoadedListener);
		}
	
		// Decode image in background.
		@Override
		protected Bitmap doInBackground(String... params) 
		{
			filename = params[0];
			
			Bitmap bitmap = null;
	        // Same two-step lookup as loadBitmapFromFileToCache: a name inside
	        // Global.PHOTO_DIRECTORY first, then the value taken as a path.
	        File fileToLoad = new File(Global.PHOTO_DIRECTORY, filename);
	        if (fileToLoad.exists()) 
	            bitmap = decodeSampledBitmapFromCompletePath(fileToLoad.getAbsolutePath(), width, height);	// use filename of image only
	        else
	        {
	        	fileToLoad = new File(filename);	// use complete path plus filename
	        	if (fileToLoad.exists()) 
	        		bitmap = decodeSampledBitmapFromCompletePath(fileToLoad.getAbsolutePath(), width, height);
	        }
			
			return (bitmap);
		}
		
		// Once complete, pass the bitmap to the listener if it is still around.
		@Override
		protected void onPostExecute(Bitmap bitmap) 
		{
			super.onPostExecute(bitmap);
			
	    	BitmapLoadedListener bitmapLoadedListener = bitmapLoadedListenerReference.get();
	    	if (bitmapLoadedListener != null)
	    		bitmapLoadedListener.onBitmapLoaded(bitmap);
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------------------*/

	private boolean hasInternetAccess(Context context) 
	{
		// Returns true only when an active network exists and reports itself available; a missing
		// ConnectivityManager counts as no access.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
        	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) 
            {
                if (networkInfo.isAvailable())
                    return true;
            }
        }
        return false;
	}
}
