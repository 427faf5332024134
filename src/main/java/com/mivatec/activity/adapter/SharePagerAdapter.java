/*
 * Feeds a ViewPager with share pages: one map page, one photo page per added file, and a final
 * add-photo page, each described by a PageContent entry in mBitmapList. instantiateItem inflates
 * the share_page layout for an entry and stores weak references to its views in that entry. Later
 * calls to updateMap, updateTrack or showTrack, and BitmapWorkerTask when it finishes, change the
 * visible page through those references. destroyItem clears them again. Photo files are decoded
 * off the main thread into sampled, center-cropped bitmaps and kept in the LruCache supplied by
 * the caller, which destroy finally evicts.
 */
package com.mivatec.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsarix.global.interfaces.Global;
import com.mivatec.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@Deprecated
public class SharePagerAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Log tag string; no code here reads it.
     */
    private static final String TAG = "com.mivatec.activity.adapter.SharePagerAdapter";
    /**
     * Tag value set on the add-photo placeholder so onClick can tell an add-photo tap from a
     * delete tap, whose tag is a PageContent.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final static int TAKEPHOTO_ID = 12;

    /**
     * Used for resources, colors and the connectivity service, including from
     * BitmapWorkerTask.onPostExecute.
     */
    private Context mContext;
    /**
     * Track overlay drawn over every photo page when mShowTrack is set; destroy recycles it.
     */
    private Bitmap mTrackBitmap;

    /**
     * Caller-owned cache keyed by photo filename; destroy evicts all of its entries, not only
     * those added here.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Target decode size for photo pages; while either value is 0, BitmapWorkerTask decodes at
     * 100x100 instead.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Passed along to every PageContent.updateTrack call together with the track bitmap.
     */
    private boolean mTrackBitmapComplete;
    private BitmapLoadedListener mBitmapLoadedListener;
    private SharePagerAdapterListener mSharePagerAdapterListener;
    /**
     * Stays false until showTrack is called or onCreate finds saved state, whose missing key reads
     * as true.
     */
    private boolean mShowTrack;

    /**
     * Page order matches the pager positions. It starts as a single null entry, so getCount is 1
     * and the page stays blank until clearBitmaps fills in the map and add-photo entries.
     */
    private ArrayList<PageContent> mBitmapList = new ArrayList<>();
    /**
     * Shared map entry re-added by every clearBitmaps; its id keeps the field default of -1, so no
     * delete icon is shown for it.
     */
    private PageContent mMapPageContent = new PageContent(Type.MAP, null, ImageView.ScaleType.CENTER_CROP, null, null, false, false);
    /**
     * The five-argument constructor sets id to -1, so the add-photo page never gets a delete icon
     * either.
     */
    private PageContent mAddPhotoPageContent = new PageContent(Type.ADDPHOTO, null, null, null, null);

    public SharePagerAdapter(Context context, LruCache<String, Bitmap> memoryCache) {
        super();
        this.mContext = context;
        // Placeholder so addBitmap has a last entry to insert before; instantiateItem leaves a
        // null entry's page unconfigured and untagged.
        mBitmapList.add(null);
        mMemoryCache = memoryCache;
    }

    /**
     * Call with the Bundle produced by getSaveInstanceState; the key must match the one written
     * there.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mShowTrack = savedInstanceState.getBoolean("mShowTrack", true);
        }
    }

    public Bundle getSaveInstanceState() {
        Bundle outState = new Bundle();
        outState.putBoolean("mShowTrack", mShowTrack);
        return outState;
    }

    public void setBitmapLoadedListener(BitmapLoadedListener listener) {
        this.mBitmapLoadedListener = listener;
    }

    public void setSharePagerAdapterListener(SharePagerAdapterListener listener) {
        this.mSharePagerAdapterListener = listener;
    }

    /**
     * Must be called before pages are instantiated for photos to be decoded at the view size;
     * values already passed to a running BitmapWorkerTask are not changed.
     */
    public void setImageViewSize(int viewWidth, int viewHeight) {
        this.mViewWidth = viewWidth;
        this.mViewHeight = viewHeight;
    }

    /**
     * Forwards the map bitmap to the shared map entry, which updates its page immediately if that
     * page's views still exist; connectivity is checked on every call.
     */
    public void updateMap(Bitmap bitmap, boolean unfinished) {
        mMapPageContent.updateBitmap(bitmap, unfinished, hasInternetAccess(mContext));
    }

    /**
     * Stores the track so pages instantiated later use it, then pushes it to every non-null entry;
     * only PHOTO entries change a view.
     */
    public void updateTrack(Bitmap trackBitmap, boolean complete) {
        this.mTrackBitmap = trackBitmap;
        this.mTrackBitmapComplete = complete;
        for (PageContent pageContent : mBitmapList) {
            if (pageContent != null) {
                pageContent.updateTrack(mTrackBitmap, mShowTrack, mTrackBitmapComplete);
            }
        }
    }

    /**
     * Re-applies the current track with the new visibility to every entry, so the overlay shows or
     * hides on pages already on screen.
     */
    public void showTrack(boolean showTrack) {
        mShowTrack = showTrack;
        for (PageContent pageContent : mBitmapList) {
            if (pageContent != null) {
                pageContent.updateTrack(mTrackBitmap, mShowTrack, mTrackBitmapComplete);
            }
        }
    }

    /**
     * Inserts a PHOTO entry just before the last entry and returns its index. With [MAP, ADDPHOTO]
     * the first call inserts at 1, giving [MAP, PHOTO, ADDPHOTO], and the next inserts at 2.
     */
    public int addBitmap(String filename, long id) {
        int position = 0;
        // On an empty list nothing is inserted and 0 is returned.
        if (mBitmapList.size() > 0) {
            // insert before the last page
            position = mBitmapList.size() - 1;
            PageContent pageContent = new PageContent(Type.PHOTO, null, ImageView.ScaleType.CENTER_CROP,
                    null, filename, id);
            // The list changes here without notifyDataSetChanged.
            mBitmapList.add(position, pageContent);
            // Gives the new entry the current track so its page shows the overlay as soon as it is
            // instantiated.
            pageContent.updateTrack(mTrackBitmap, mShowTrack, mTrackBitmapComplete);
        }

        return position;
    }

    /**
     * Resets the pages to map and add-photo. All PHOTO entries are dropped, but cached bitmaps are
     * not.
     */
    public void clearBitmaps(ViewPager pager) {
        // Detaching first makes the pager destroy its current pages while mBitmapList still
        // matches their positions, because destroyItem looks up the entry by position.
        pager.setAdapter(null);
        mBitmapList.clear();
        mBitmapList.add(mMapPageContent);
        mBitmapList.add(mAddPhotoPageContent);
        pager.setAdapter(this);

        // Re-attaching rebuilds the pages from the new two-entry list.
        this.notifyDataSetChanged();
    }

    /**
     * Cancels running decode tasks and drops view references in every entry, then empties and
     * nulls the list and the cache. After this, any method that reads mBitmapList or mMemoryCache
     * throws a NullPointerException.
     */
    public void destroy() {
        for (PageContent pageContent : mBitmapList) {
            if (pageContent != null) {
                pageContent.destroy();
            }
        }
        mBitmapList.clear();
        mBitmapList = null;
        // Evicts everything in the cache passed to the constructor, which clears it for its other
        // users too.
        mMemoryCache.evictAll();
        mMemoryCache = null;
        if (mTrackBitmap != null && !mTrackBitmap.isRecycled()) {
            mTrackBitmap.recycle();
        }
    }

    /**
     * May return null while only the initial placeholder entry is in the list; an out-of-range
     * position throws.
     */
    public PageContent getPageContent(int position) {
        return mBitmapList.get(position);
    }

    /**
     * Decodes the page's photo at the requested size for the BitmapLoadedListener, bypassing the
     * cache. Pages without a filename, such as map and add-photo, report null.
     */
    public void getCurrentBitmapAsynchron(int position, int width, int height) {
        PageContent pageContent = mBitmapList.get(position);
        if (pageContent != null && pageContent.filename != null && !pageContent.filename.isEmpty()) {
            String filename = pageContent.filename;
            LoadSingleBitmapTask loadBitmapFromFileTask = new LoadSingleBitmapTask(width, height, mBitmapLoadedListener);
            // The task holds the listener weakly, so a listener that has been collected before
            // decoding ends gets no callback.
            loadBitmapFromFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
        } else {
            // Reported synchronously, unlike the task path, which calls back later on the main
            // thread.
            if (mBitmapLoadedListener != null) {
                mBitmapLoadedListener.onBitmapLoaded(null);
            }
        }
    }

    /**
     * Each page's key object is the inflated view itself, as returned by instantiateItem.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public float getPageWidth(int position) {
        // Each page fills the whole pager width.
        return 1f;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Every page inflates the same layout; the entry's type decides which of its views are
        // shown.
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_page, container, false);

        ImageView imageView = view.findViewById(R.id.share_page_map_imageView);
        ImageView trackImageView = view.findViewById(R.id.share_page_track_imageView);
        ImageView deleteImageView = view.findViewById(R.id.share_page_delete_imageView);
        ImageView placeholderImageView = view.findViewById(R.id.share_page_placeholder_imageView);
        TextView placeholderTextView = view.findViewById(R.id.share_page_placeholder_TextView);
        ProgressBar progressbar = view.findViewById(R.id.share_page_progressBar);

        PageContent pageContent = mBitmapList.get(position);

        // A null entry still gets an inflated view added to the container, but with no tag, so
        // destroyItem skips its cleanup.
        if (pageContent != null) {

            // The type ordinal is the tag destroyItem switches on, so reordering Type would change
            // which case handles which page.
            view.setTag(pageContent.type.ordinal());

            // Weak references let updateMap, updateTrack and BitmapWorkerTask reach this page's
            // views later without keeping a destroyed page alive.
            pageContent.trachImageViewReference = new WeakReference<>(trackImageView);
            pageContent.pictureImageViewReference = new WeakReference<>(imageView);
            pageContent.deleteImageViewReference = new WeakReference<>(deleteImageView);
            pageContent.placeholderImageReference = new WeakReference<>(placeholderImageView);
            pageContent.textViewReference = new WeakReference<>(placeholderTextView);
            pageContent.progressbarReference = new WeakReference<>(progressbar);

            if (pageContent.type == Type.PHOTO) {
                imageView.setVisibility(View.VISIBLE);
                placeholderTextView.setVisibility(View.INVISIBLE);

                // A PHOTO entry without a filename shows no picture and no track overlay.
                if (pageContent.filename != null) {
                    // Either takes the bitmap already on the entry or starts a BitmapWorkerTask
                    // that fills the image view when decoding finishes.
                    loadBitmap(pageContent.filename, pageContent, imageView, progressbar, placeholderImageView, placeholderTextView);

                    if (mShowTrack) {
                        trackImageView.setVisibility(View.VISIBLE);
                        trackImageView.setImageBitmap(mTrackBitmap);
                    } else {
                        trackImageView.setVisibility(View.GONE);
                    }
                }
            } else if (pageContent.type == Type.MAP) {
                // Without a bitmap yet, the map page shows only the progress bar until updateMap
                // delivers one.
                placeholderTextView.setVisibility(View.GONE);
                if (pageContent.bitmap != null) {
                    if (pageContent.unfinished) {
                        progressbar.setVisibility(View.VISIBLE);
                    } else {
                        progressbar.setVisibility(View.GONE);
                    }

                    imageView.setVisibility(View.VISIBLE);
                    placeholderTextView.setVisibility(View.INVISIBLE);
                    imageView.setImageBitmap(pageContent.bitmap);
                } else {
                    // The loading text is set here but the text view was just set GONE; the
                    // unfinished block below can make it visible again.
                    progressbar.setVisibility(View.VISIBLE);
                    placeholderTextView.setText(mContext.getString(R.string.Loading_Data));
                }
            } else if (pageContent.type == Type.ADDPHOTO) {
                // The add-photo page shows a gray-tinted vector icon and a caption instead of a
                // picture.
                progressbar.setVisibility(View.GONE);
                imageView.setVisibility(View.INVISIBLE);

                placeholderImageView.setVisibility(View.VISIBLE);
                placeholderTextView.setVisibility(View.VISIBLE);
                Drawable d = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_opt_image_gr_vector, null);
                d.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_light), PorterDuff.Mode.SRC_ATOP);
                placeholderImageView.setImageDrawable(d);
                placeholderTextView.setText(mContext.getString(R.string.Add_a_picture));

                // Only the placeholder icon, not the whole page, reacts to taps; the Integer tag
                // routes it to onClickPhoto in onClick.
                placeholderImageView.setOnClickListener(this);
                placeholderImageView.setTag(Integer.valueOf(TAKEPHOTO_ID));
            }

            // Only entries created by addBitmap carry an id given by the caller. The tag holds the
            // entry, so onClick can report its id and filename.
            if (pageContent.id >= 0) {
                deleteImageView.setVisibility(View.VISIBLE);
                deleteImageView.setTag(mBitmapList.get(position));
                deleteImageView.setOnClickListener(this);
            } else {
                deleteImageView.setVisibility(View.GONE);
            }

            // Runs after the type-specific setup and overrides it: an unfinished page keeps its
            // progress bar and a text view, and the image is dimmed to alpha 100 of 255.
            if (pageContent.unfinished && pageContent.noInternet) {
                progressbar.setVisibility(View.VISIBLE);

                placeholderTextView.setVisibility(View.VISIBLE);
                placeholderTextView.setText(R.string.No_Internet_Access);

                imageView.setImageAlpha(100);
            } else if (pageContent.unfinished) {
                progressbar.setVisibility(View.VISIBLE);

                placeholderTextView.setVisibility(View.VISIBLE);
                placeholderTextView.setText(R.string.Loading_Data);

                imageView.setImageAlpha(100);
            }
        }

        // The pager expects the page to be added to the container here.
        container.addView(view);

        return view;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is the object returned by instantiateItem, so it is cast back directly.
        View view = (View) object;

        Object tag = view.getTag();

        // Untagged views, those made for a null entry, skip listener removal and reference
        // clearing.
        if (tag != null) {

            if (tag instanceof Integer) {

                ImageView imageView = view.findViewById(R.id.share_page_map_imageView);
                ImageView trackImageView = view.findViewById(R.id.share_page_track_imageView);
                ImageView deleteImageView = view.findViewById(R.id.share_page_delete_imageView);
                ImageView placeholderImageView = view.findViewById(R.id.share_page_placeholder_imageView);
                TextView placeholderTextView = view.findViewById(R.id.share_page_placeholder_TextView);
                ProgressBar progressbar = view.findViewById(R.id.share_page_progressBar);

                // Removing the listeners drops this adapter from views that are being discarded.
                deleteImageView.setOnClickListener(null);
                placeholderImageView.setOnClickListener(null);

                // The tag holds the Type ordinal: 0 MAP, 1 PHOTO, 2 ADDPHOTO.
                int type = Integer.valueOf(((Integer) tag));

                switch (type) {
                    case 0: {
                        // MAP
                        break;
                    }
                    case 1: {
                        // PHOTO
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
                        // Only photo pages recycle the bitmap shown in their image view.
                        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                            bitmapDrawable.getBitmap().recycle();
                        }
                        break;
                    }
                    case 2: {
                        // ADDPHOTO
                        break;
                    }
                }

                // Clearing the references makes a late BitmapWorkerTask.onPostExecute and later
                // update calls skip this page's views.
                PageContent pageContent = mBitmapList.get(position);
                if (pageContent != null) {
                    pageContent.trachImageViewReference = null;
                    pageContent.pictureImageViewReference = null;
                    pageContent.deleteImageViewReference = null;
                    pageContent.placeholderImageReference = null;
                    pageContent.textViewReference = null;
                    pageContent.progressbarReference = null;
                }
            }
        }

        // Always runs, even for untagged views, so every instantiated page leaves the container.
        container.removeView(view);
    }

    /**
     * The pager passes the page view, while the list holds PageContent entries, so the lookup
     * compares a view with those entries and returns POSITION_NONE when none equals it.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = mBitmapList.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    /**
     * Includes the map and add-photo entries, or the single null placeholder before clearBitmaps.
     */
    @Override
    public int getCount() {
        return mBitmapList.size();
    }

    /**
     * Delete icons carry their PageContent as tag and the add-photo icon carries TAKEPHOTO_ID.
     * Taps with neither tag, or with no listener set, do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof ImageView && v.getTag() instanceof PageContent) {
            PageContent pageContent = (PageContent) v.getTag();
            if (mSharePagerAdapterListener != null) {
                mSharePagerAdapterListener.onBitmapDeleted(pageContent.id, pageContent.filename);
            }
        } else if (v instanceof ImageView && v.getTag() instanceof Integer) {
            int id = (Integer) v.getTag();
            if (id == TAKEPHOTO_ID) {
                if (mSharePagerAdapterListener != null) {
                    mSharePagerAdapterListener.onClickPhoto();
                }
            }
        }
    }

    /**
     * If the entry already holds a bitmap, it is set right away without a task; otherwise the
     * image view is hidden behind the progress bar and a worker task decodes the file.
     */
    private void loadBitmap(String filename, PageContent PageContent, ImageView imageView, ProgressBar progressBar, ImageView placeholderImageView, TextView placeholderTextView) {
        // cancelPotentialWork always returns true, so this branch runs on every call.
        if (cancelPotentialWork(PageContent)) {
            final Bitmap bitmap = getBitmapFromMemCache(filename);
            if (PageContent.bitmap != null) {
                imageView.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);

                // The task reads the view size at creation, so a later setImageViewSize does not
                // change a decode that is already running.
                BitmapWorkerTask task = new BitmapWorkerTask(mViewWidth, mViewHeight, PageContent, filename);
                PageContent.bitmapWorkerTaskReference = new WeakReference<>(task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Cancels the entry's previous decode task when its filename field differs from the entry's,
     * then always allows a new load.
     */
    public static boolean cancelPotentialWork(PageContent PageContent) {

        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(PageContent);

        if (bitmapWorkerTask != null) {
            if (PageContent.filename != bitmapWorkerTask.filename) {
                bitmapWorkerTask.cancel(true);
            }
        }
        return true;
    }

    /**
     * Returns null when the entry, its reference, or the referenced task is gone.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(PageContent PageContent) {
        if (PageContent != null && PageContent.bitmapWorkerTaskReference != null) {
            return PageContent.bitmapWorkerTaskReference.get();
        } else {
            return null;
        }
    }

    /**
     * Null keys or bitmaps are ignored. An existing entry is kept rather than replaced, so the
     * first bitmap cached for a filename stays.
     */
    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null) {
            return;
        }
        if (bitmap == null) {
            return;
        }
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null when the filename was never cached or has been evicted.
     */
    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    //--------------------------------------------------------------------------------------------------
    private static Bitmap loadBitmapFromFileToCache(String filename, int width, int height) {
        // Stays null when neither location exists or decoding fails.
        Bitmap bitmap = null;
        // First resolves the name inside Global.PHOTO_DIRECTORY.
        File file = new File(Global.PHOTO_DIRECTORY, filename);
        if (file.exists()) {
            bitmap = decodeSampledBitmapFromCompletePath(file.getAbsolutePath(), width, height);
        } else {
            // Falls back to treating the name as a full path.
            file = new File(filename);
            if (file.exists()) {
                bitmap = decodeSampledBitmapFromCompletePath(file.getAbsolutePath(), width, height);
            }
        }

        return bitmap;
    }

    //--------------------------------------------------------------------------------------------------
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Both dimensions come from a bounds-only decode, so no pixels are loaded yet.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already no larger than the request in both dimensions keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Doubles while both halved dimensions still exceed the request, so the decoded image
            // stays at least as large as requested. A 4000x3000 image for 1000x750 gives halves
            // 2000x1500; at 1, 1500 > 750 and 2000 > 1000, so it becomes 2; at 2, 1500/2 = 750 is
            // not above 750, so the result is 2 and the decode is 2000x1500.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    //--------------------------------------------------------------------------------------------------
    public static Bitmap decodeSampledBitmapFromCompletePath(String pathName, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // Returns null when the file cannot be decoded, so null is returned overall.
        Bitmap decodeFile = BitmapFactory.decodeFile(pathName, options);
        Bitmap temp = null;
        // extractThumbnail scales and center-crops to exactly reqWidth by reqHeight; the
        // intermediate sampled bitmap is then recycled.
        if (decodeFile != null) {
            temp = ThumbnailUtils.extractThumbnail(decodeFile, reqWidth, reqHeight);
            decodeFile.recycle();
        }
        return temp;
    }

    //--------------------------------------------------------------------------------------------------
    private boolean hasInternetAccess(Context mContext) {
        // Counts as online when there is an active network reported available; a connection that
        // is present but not working still counts.
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable();

    }


//--------------------------------------------------------------------------------------------------
    // Classes
    //--------------------------------------------------------------------------------------------------
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Weak, so a pending decode does not keep a dropped entry alive.
         */
        private final WeakReference<PageContent> pageContentReference;
        private final int viewWidth;

        private final int viewHeight;
        public final String filename;

        /**
         * A non-static inner class, so onPostExecute can reach the adapter's cache and mContext.
         */
        public BitmapWorkerTask(int width, int height, PageContent PageContent, String filename) {
            pageContentReference = new WeakReference<>(PageContent);
            this.viewWidth = width;
            this.viewHeight = height;
            this.filename = filename;
        }

        /**
         * Runs on a pool thread; the execute parameters are unused because the filename was fixed
         * in the constructor.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap loadBitmapFromFile;
            // A zero or unset view size falls back to a 100x100 thumbnail.
            if (viewWidth > 0 && viewHeight > 0) {
                loadBitmapFromFile = loadBitmapFromFileToCache(filename, viewWidth, viewHeight);
            } else {
                loadBitmapFromFile = loadBitmapFromFileToCache(filename, 100, 100);
            }
            return loadBitmapFromFile;
        }

        /**
         * Runs on the main thread. The bitmap is cached even when the page is gone, so a later
         * instantiation can find it under its filename.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            addBitmapToMemoryCache(filename, bitmap);
            if (pageContentReference != null) {
                PageContent pageContent = pageContentReference.get();
                // the view references are cleared when the page has been destroyed meanwhile
                if (pageContent != null && pageContent.pictureImageViewReference != null
                        && pageContent.progressbarReference != null
                        && pageContent.placeholderImageReference != null
                        && pageContent.textViewReference != null) {
                    ImageView imageView = pageContent.pictureImageViewReference.get();
                    ProgressBar progressbar = pageContent.progressbarReference.get();
                    ImageView placeholderImageView = pageContent.placeholderImageReference.get();
                    TextView placeholderTextView = pageContent.textViewReference.get();

                    // Any view collected since instantiation makes the result land only in the
                    // cache.
                    if (imageView != null && progressbar != null && placeholderImageView != null && placeholderTextView != null) {
                        // A decoded bitmap replaces the progress bar and marks the entry finished.
                        if (bitmap != null) {
                            progressbar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            pageContent.unfinished = false;
                        } else {
                            // A null result means the file was missing or undecodable, so a
                            // broken-image placeholder and text are shown.
                            progressbar.setVisibility(View.GONE);
                            imageView.setVisibility(View.INVISIBLE);

                            placeholderImageView.setVisibility(View.VISIBLE);
                            placeholderTextView.setVisibility(View.VISIBLE);
                            placeholderTextView.setText(R.string.Can_not_show_broken_image);
                            Drawable d = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_opt_brokenimage_gr_vector, null);
                            d.setColorFilter(ContextCompat.getColor(mContext, R.color.mivatec20_font_gray_light), PorterDuff.Mode.SRC_ATOP);
                            placeholderImageView.setImageDrawable(d);

                            // Leaving the entry unfinished makes the next instantiation show the
                            // loading state for it again.
                            pageContent.unfinished = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, with the listener held weakly, so the task keeps neither the adapter nor the
     * listener alive.
     */
    private static class LoadSingleBitmapTask extends AsyncTask<String, Void, Bitmap> {

        private final int width;
        private final int height;
        private final WeakReference<BitmapLoadedListener> bitmapLoadedListenerReference;
        public String filename;

        public LoadSingleBitmapTask(int width, int height, BitmapLoadedListener listener) {
            this.width = width;
            this.height = height;
            this.bitmapLoadedListenerReference = new WeakReference<>(listener);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap loadBitmapFromFile = null;
            // The filename is recorded on the task before decoding starts.
            filename = params[0];

            // Same lookup order as loadBitmapFromFileToCache: the photo directory first, then the
            // name as a full path.
            File file = new File(Global.PHOTO_DIRECTORY, filename);
            if (file.exists()) {
                loadBitmapFromFile = SharePagerAdapter.decodeSampledBitmapFromCompletePath(file.getAbsolutePath(), width, height);

            } else {
                file = new File(params[0]);
                if (file.exists()) {
                    loadBitmapFromFile = SharePagerAdapter.decodeSampledBitmapFromCompletePath(file.getAbsolutePath(), width, height);
                }
            }
            return loadBitmapFromFile;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmapLoadedListenerReference != null) {
                BitmapLoadedListener bitmapLoadedListener = bitmapLoadedListenerReference.get();
                // A null bitmap, from a missing or undecodable file, is still delivered.
                if (bitmapLoadedListener != null) {
                    bitmapLoadedListener.onBitmapLoaded(bitmap);
                }
            }
        }
    }


    /**
     * Receives user actions from the pages; both callbacks run on the main thread from onClick.
     */
    public interface SharePagerAdapterListener {
        void onClickPhoto();

        void onBitmapDeleted(long id, String filename);
    }

//--------------------------------------------------------------------------------------------------
    // Public Classes
    //--------------------------------------------------------------------------------------------------

    public enum Type {
        /**
         * The ordinals 0, 1 and 2 are stored as view tags and matched in destroyItem's switch.
         */
        MAP, PHOTO, ADDPHOTO
    }


    /**
     * Holds one page's data plus weak links to that page's views while it is instantiated; those
     * links are null when the page is not shown.
     */
    public static class PageContent {
        public boolean unfinished;
        public boolean noInternet;
        public String filename;
        public WeakReference<ImageView> trachImageViewReference;
        public WeakReference<ImageView> pictureImageViewReference;
        public WeakReference<ImageView> deleteImageViewReference;
        public WeakReference<ImageView> placeholderImageReference;
        public WeakReference<TextView> textViewReference;
        public WeakReference<ProgressBar> progressbarReference;
        public Type type;
        public Bitmap bitmap;
        public ImageView.ScaleType scaleType;
        public String text;
        public Bitmap track;
        /**
         * -1 means the page has no delete icon; instantiateItem shows the icon only for values of
         * 0 and above.
         */
        public long id = -1;
        public WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
        public int position;

        public PageContent(Type type, Bitmap bitmap, ImageView.ScaleType scaleType, String text, String filename) {
            super();
            this.type = type;
            this.bitmap = bitmap;
            this.scaleType = scaleType;
            this.text = text;
            this.filename = filename;
            this.id = -1;
        }

        /**
         * Used for photo pages, whose id is reported back through onBitmapDeleted.
         */
        public PageContent(Type type, Bitmap bitmap, ImageView.ScaleType scaleType, String text, String filename, long id) {
            super();
            this.type = type;
            this.bitmap = bitmap;
            this.scaleType = scaleType;
            this.text = text;
            this.filename = filename;
            this.id = id;
        }

        /**
         * This constructor leaves id at its -1 field default.
         */
        public PageContent(Type type, Bitmap bitmap, ImageView.ScaleType scaleType, String text, String filename, boolean unfinished, boolean noInternet) {
            super();
            this.type = type;
            this.bitmap = bitmap;
            this.scaleType = scaleType;
            this.text = text;
            this.filename = filename;

            this.unfinished = unfinished;
            this.noInternet = noInternet;
        }

        /**
         * Cancels the pending decode and drops all view references; bitmaps are left untouched.
         */
        public void destroy() {
            if (bitmapWorkerTaskReference != null) {
                BitmapWorkerTask bitmapWorkerTask = bitmapWorkerTaskReference.get();
                if (bitmapWorkerTask != null) {
                    bitmapWorkerTask.cancel(true);
                }
                // Clearing the reference makes cancelPotentialWork find no task for this entry
                // afterwards.
                bitmapWorkerTaskReference.clear();
                bitmapWorkerTaskReference = null;
            }

            if (trachImageViewReference != null) {
                trachImageViewReference.clear();
                trachImageViewReference = null;
            }

            if (pictureImageViewReference != null) {
                pictureImageViewReference.clear();
                pictureImageViewReference = null;
            }

            if (deleteImageViewReference != null) {
                deleteImageViewReference.clear();
                deleteImageViewReference = null;
            }

            if (placeholderImageReference != null) {
                placeholderImageReference.clear();
                placeholderImageReference = null;
            }

            if (textViewReference != null) {
                textViewReference.clear();
                textViewReference = null;
            }

            if (progressbarReference != null) {
                progressbarReference.clear();
                progressbarReference = null;
            }

        }

        /**
         * The stored flags decide what an on-screen page shows. Views already collected or never
         * attached are skipped, so a page instantiated later reads these fields in instantiateItem
         * instead.
         */
        public void updateBitmap(Bitmap bitmap, boolean unfinished, boolean noInternet) {
            this.unfinished = !unfinished;
            this.noInternet = !noInternet;

            this.bitmap = bitmap;
            // The image view is always made visible and dimmed to alpha 100 while unfinished, or
            // shown at full alpha 255 otherwise.
            if (pictureImageViewReference != null) {
                ImageView imageView = pictureImageViewReference.get();
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    if (this.unfinished) {
                        imageView.setImageAlpha(100);
                    } else {
                        imageView.setImageAlpha(255);
                    }
                    imageView.invalidate();
                }
            }
            if (progressbarReference != null) {
                ProgressBar progressbar = progressbarReference.get();
                if (progressbar != null) {
                    if (this.unfinished) {
                        progressbar.setVisibility(View.VISIBLE);
                    } else {
                        progressbar.setVisibility(View.GONE);
                    }
                }
            }
            if (textViewReference != null) {
                TextView textView = textViewReference.get();
                if (textView != null) {
                    // The no-connection text takes precedence over the loading text; a finished
                    // page hides the text view.
                    if (this.unfinished && this.noInternet) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.No_Internet_Access);
                    } else if (this.unfinished) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(R.string.Loading_Data);
                    } else {
                        textView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * The track is always stored on the entry, but only a PHOTO page with live views changes
         * its overlay.
         */
        public void updateTrack(Bitmap updateTrackBitmap, boolean showTrack, boolean trackBitmapComplete) {
            track = updateTrackBitmap;
            if (trachImageViewReference != null && type == Type.PHOTO) {
                ImageView imageView = trachImageViewReference.get();
                if (imageView != null) {
                    if (showTrack && type == Type.PHOTO) {
                        imageView.setImageBitmap(track);
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    imageView.invalidate();
                }
            }
        }
    }

    /**
     * Receives the result of getCurrentBitmapAsynchron, which is null when the page has no file or
     * decoding failed.
     */
    public interface BitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
