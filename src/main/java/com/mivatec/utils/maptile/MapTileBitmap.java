package com.mivatec.utils.maptile;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import androidx.core.content.ContextCompat;
import android.util.Log;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself with its own MapTileDownloader in the constructor, so the downloader's
 * completion callbacks land in onMapTileDownloaded.
 */
public class MapTileBitmap implements OnMapTileDownloaded {

	public static final String TAG = MapTileBitmap.class.getName();
	public static final boolean DEBUG = false;

	/**
	 * The first callback gets the tile map bitmap and the two flags from isCompleteOrCorrupted;
	 * the second gets the track-only bitmap, always with true as shown here.
	 */
	public interface OnTileBitmapChangedListener {
		void onTileBitmapChanged(Bitmap tileBitmap, boolean[] tileStatus);
		void onTransparentTrack(Bitmap tileBitmap, boolean tileStatus);

	}

	private OnTileBitmapChangedListener mOnTileBitmapChanged;
	/**
	 * Tile status codes kept in slot 3 of each mTilesMap entry; download response statuses are
	 * written to the same slot.
	 */
	public static final int UNKNOWN = 0;
	public static final int LOADED = 1;
	public static final int TIMEOUT= 2;
	public static final int NOVALIDTILE = 3;
	/**
	 * Shares the value 3 with NOVALIDTILE, so every status check treats the two alike.
	 */
	public static final int FILENOTFOUND = 3;
	public static MapTileBitmap mMapTileBitmapInstance;
	private MapTileDownloader mMapTileDownloader;
	private int mWidth;
	private int mHeight;
	private int mZoom;
	private Bitmap mBitmap;
	private Bitmap mTransparentTrackBitmap;
	private Canvas mCanvas;
	/**
	 * Edge length in pixels of the single world tile at zoom 0; all projection constants derive
	 * from it.
	 */
	private final int TILE_SIZE = 256;
	/**
	 * Centre of the zoom-0 world tile, (128,128), where latitude 0 and longitude 0 project.
	 */
	private MapTilePointF mPixelOrigin;
	private double mPixelsPerLonDegree;
	private double mPixelsPerLonRadian;
	/**
	 * World pixel coordinate, at the current zoom, of the bitmap's top-left corner; subtracting it
	 * turns world points into bitmap points.
	 */
	private MapTilePointF mWorldOL;
	private Context mContext;
	private boolean mIsInitBounds = false;
	private Paint mDarkPaint;
	private Paint mMarkerPaint;
	private Paint mTextpaint;
	private Paint mGrayPathPaint;
	private Paint mOrangePathPaint;
	private Paint mWhitePathPaint;
	/**
	 * Key from MapTileCache.makeKey mapped to {zoom, x, y, status}; getZXY hands out these same
	 * arrays, so writing slot 3 updates the stored status in place.
	 */
	private Map<String,int[]> mTilesMap = new HashMap<String, int[]>();
	private TrackDrawerAsyncTask mTrackDrawerAsyncTask;
	private long mWorkoutId = -1;
	/**
	 * Replaced only in onPostExecute, on the main thread, so the drawing methods never see a
	 * half-built list.
	 */
	private TrackList mTrackList;
	/**
	 * Outer radii give the gray ring, inner radii the coloured dot; first and last markers use
	 * 22/18, the markers in between 14/10, leaving a 4-pixel ring.
	 */
	private float mMarkerRadiusOuter = 22;
	private float mMarkerRadiusInner = 18;
	private float mMarkerSegmentRadiusOuter = 14;
	private float mMarkerSegmentRadiusInner = 10;

	/**
	 * Paths hold one entry per track segment; markers alternate start and end points of those
	 * segments.
	 */
	private static class TrackList {
		public ArrayList<Path> trackPathList = new ArrayList<Path>();
		public ArrayList<MapTileMarker> markerList = new ArrayList<MapTileMarker>();
	}

	/**
	 * Paints are built once here and reused by every redraw; the stroke widths 16 and 10 make the
	 * gray path show as a 3-pixel border on each side of the coloured line.
	 */
	public MapTileBitmap(Context context) {

        mContext = context;
        mMapTileDownloader = new MapTileDownloader(mContext);
        mMapTileDownloader.setOnMapTileDownloaded(this);

		mDarkPaint = new Paint();
		mDarkPaint.setColor(Color.DKGRAY);
		mDarkPaint.setStyle(Style.STROKE);
		mDarkPaint.setAntiAlias(true);

		mTextpaint = new Paint();
		mTextpaint.setColor(Color.DKGRAY);
		mTextpaint.setStyle(Style.FILL);
		mTextpaint.setAntiAlias(true);

		mGrayPathPaint = new Paint();
		mGrayPathPaint.setColor(ContextCompat.getColor(mContext,R.color.mivatec20_font_gray_light));
		mGrayPathPaint.setStyle(Style.STROKE);
		mGrayPathPaint.setAntiAlias(true);
		mGrayPathPaint.setStrokeWidth(16);

		mOrangePathPaint = new Paint();
		mOrangePathPaint.setColor(ContextCompat.getColor(mContext,R.color.mivatec20_orange_500));
		mOrangePathPaint.setStyle(Style.STROKE);
		mOrangePathPaint.setAntiAlias(true);
		mOrangePathPaint.setStrokeWidth(10);

		mWhitePathPaint = new Paint();
		mWhitePathPaint.setColor(ContextCompat.getColor(mContext,R.color.mivatec20_whiteshiny));
		mWhitePathPaint.setStyle(Style.STROKE);
		mWhitePathPaint.setAntiAlias(true);
		mWhitePathPaint.setStrokeWidth(10);

		mMarkerPaint = new Paint();
		mMarkerPaint.setColor(ContextCompat.getColor(mContext,R.color.mivatec20_orange_500));
		mMarkerPaint.setStyle(Style.FILL);
		mMarkerPaint.setAntiAlias(true);
    }
	/**
	 * A callback to receive MapTileBitmap updates or other events for Transparent Track
	 * @param cb
	 */
	public void setCallback(OnTileBitmapChangedListener cb) {
		mOnTileBitmapChanged = cb;
	}

	/**
	 * set the size of Track map
	 * @param width
	 * @param height
	 */
    public void initMapSize(int width, int height) {
    	// Both bitmaps share this size; the tile map starts light gray so tiles not yet loaded
    	// stay visible as gray cells.
    	mWidth = width;
    	mHeight = height;
    	mBitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
    	mCanvas = new Canvas(mBitmap);
    	mCanvas.drawColor(Color.LTGRAY);

    	mTransparentTrackBitmap = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);

    	int TILESIZE = TILE_SIZE;
    	// Zoom-0 projection constants: 256/360 pixels per degree of longitude and 256/(2π) per
    	// radian, used by fromLatLngToPoint and passed to the track task.
    	mPixelOrigin = new MapTilePointF(TILESIZE/2.0,TILESIZE/2.0);
    	mPixelsPerLonDegree	= TILESIZE/360.0;
    	mPixelsPerLonRadian	= TILESIZE/(2 * Math.PI);

    }

    /**
     * Cancels a running track task so its onPostExecute does not draw into the recycled bitmaps,
     * then drops the downloader listener and all drawing state.
     */
    public void destroy() {
    	mIsInitBounds = false;
    	if (mMapTileDownloader!=null) mMapTileDownloader.setOnMapTileDownloaded(null);
		mMapTileDownloader = null;
		if (mBitmap != null) mBitmap.recycle();
    	mBitmap = null;
    	if (mTransparentTrackBitmap != null) mTransparentTrackBitmap.recycle();
		mTransparentTrackBitmap = null;
		mCanvas = null;
		mWorldOL = null;
		if (mTrackDrawerAsyncTask != null)
			mTrackDrawerAsyncTask.cancel(true);
		mPixelOrigin = null;

		mDarkPaint = null;
		mTextpaint = null;
		mGrayPathPaint = null;
		mOrangePathPaint = null;
		mMarkerPaint = null;
		mWhitePathPaint = null;
    	if (mTilesMap != null) mTilesMap.clear();
		mTilesMap = null;
	}

    public Bitmap getTransparentTrackBitmap() {
    	return mTransparentTrackBitmap;
    }

    public Bitmap getBitmap() { return mBitmap; }

	public void initBounds(MapTileBoundingBox bb, int[] padding, long workoutId) {

		// Clears the cache and the failed-download list before picking tiles, so every tile of
		// this view is looked up and requested again.
		mWorkoutId = workoutId;

		MapTileCache.clear(mContext);
		mMapTileDownloader.deleteFailedDownloadList();

		// Zoom is fitted to the bitmap minus padding: entries 0 and 2 reduce the width, entries 1
		// and 3 the height.
		mZoom = MapTileUtils.getBoundsZoomLevel(bb, mWidth-padding[0]-padding[2],mHeight-padding[1]-padding[3]);

    	// initialize world coordinates
    	MapTilePointF ptNW = fromLatLngToPoint(bb.north,bb.west, mZoom);
    	MapTilePointF ptSE = fromLatLngToPoint(bb.south,bb.east, mZoom);
    	double difX = ptSE.x - ptNW.x;
    	double difY = ptSE.y - ptNW.y;
    	// Half of the unused space on each axis, so the box is centred: with width 512 and a box
    	// 300 pixels wide, olX is 106 and the west edge lands at bitmap x 106.
    	double olX =(mWidth-difX)/2.0;
    	double olY = (mHeight-difY)/2.0;

    	// world coordiate of top left actual map
    	mWorldOL = new MapTilePointF(ptNW.x-olX, ptNW.y-olY);

    	// north/west + initial worldol  == world origin (0,0)
    	// south/east + initial worldol   == mBitmap
    	MapTilePointF ptNWW = fromBitmapPointToLatLon(new MapTilePointF(0,0));
    	// The bitmap corners are projected back so tiles are chosen for the whole visible area,
    	// not just the box; the result carries latitude in x and longitude in y.
    	MapTilePointF ptSEW = fromBitmapPointToLatLon(new MapTilePointF(mWidth,mHeight));

    	// tile indexing

    	double north = ptNWW.x;
    	double west = ptNWW.y;

    	double south = ptSEW.x;
    	double east = ptSEW.y;

    	// Standard tile indexing with n = 2^zoom tiles per axis; at zoom 1 longitude 0 gives xtile
    	// 2·0.5 = 1, and y grows southwards, so north is the smaller index.
    	double n = Math.pow(2.0, mZoom);
    	int xtile_east = (int)( n * ((east + 180.0) / 360.0) );
    	int ytile_north = (int)( n * (1.0 - (Math.log(Math.tan(Math.toRadians(north)) + 1/Math.cos(Math.toRadians(north))) / Math.PI)) / 2.0 );

    	int xtile_west = (int)( n * ((west + 180.0) / 360.0) );
    	int ytile_south = (int)( n * (1.0 - (Math.log(Math.tan(Math.toRadians(south)) + 1/Math.cos(Math.toRadians(south))) / Math.PI)) / 2.0 );

    	// Tiles from a previous call are dropped, so late downloads for them are ignored in
    	// onMapTileDownloaded.
    	mTilesMap.clear();
    	for(int i = xtile_west; i <= xtile_east; i++) {
           for(int j = ytile_north; j <= ytile_south; j++) {

        	   // draw the tile border on map mBitmap
        	   RectF rect = tile2RectFBitmap(i,j);
        	   // Each cell gets a dark border and its key as a placeholder; a tile bitmap drawn
        	   // later covers both.
        	   mCanvas.drawRect(rect, mDarkPaint);

        	   // draw the tile name text
        	   String tileName = MapTileCache.makeKey(mZoom,i,j);
        	   float width = mTextpaint.measureText(tileName);
        	   FontMetrics fm = mTextpaint.getFontMetrics();
        	   float height = Math.abs(fm.bottom - fm.top);

        	   // Centres the text horizontally, clamping to the cell's left edge when the text is
        	   // wider; top is then passed to drawText as the baseline.
        	   float left = (rect.width() - width) / 2;
        	   if (left < 0)
        		   left = 0;
        	   left+=rect.left;
        	   float top = (rect.height() - height) / 2;
        	   if (top < 0)
        		   top = 0;
        	   top+=rect.top;

        	   mCanvas.drawText(tileName, left, top , mTextpaint);

        	   this.mTilesMap.put(tileName, new int[]{mZoom, i, j, UNKNOWN});
           }
    	}

    	// Iterates over a copy of the keys; the order follows the HashMap, not tile position.
    	String[] tiles = getTilenames();
    	for (int i = 0; i < tiles.length; i++) {
    		int[] tinfo = getZXY(tiles[i]);
    		//
    		//          STEP 1
    		// First check the Cache
    		// if Tile in MapCache
    		// 		=> create Bitmap from cache file
    		//      Draw the Tile-Bitmap on map mBitmap
    		//      remember the Tiles NAME(key) and the Status in mTilesMap
			// if Tile not in MapCache
            //      2. => Put it in Download Queue
    		Bitmap tileBitmap = null;
    		// With no cached file the tile is only requested; a false return from download marks
    		// it NOVALIDTILE at once, otherwise it stays UNKNOWN until the callback.
    		File tileFile = MapTileCache.get(mContext,tinfo[0], tinfo[1], tinfo[2]);
    					if (tileFile==null) {
    			if (mMapTileDownloader.download(tinfo[0], tinfo[1], tinfo[2])==false) {
    				tinfo[3] = NOVALIDTILE;
    			}
    		} else {
    			// tileFile exists
				tileBitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
				if (tileBitmap != null) {

        			// valid tileBitmap
					mTilesMap.put(tiles[i], tinfo);
        			tinfo[3] = LOADED;
    			} else {

    				// An undecodable cached file is deleted before the tile is requested again, so
    				// a corrupt file is not read a second time.
    				tileFile.delete();
    				if (mMapTileDownloader.download(tinfo[0], tinfo[1], tinfo[2])==false) {
        				tinfo[3] = NOVALIDTILE;
        			}
    			}
    			// Returns early when decoding failed, so only valid tiles are painted.
    			drawTile(tileBitmap,tiles[i]);
    		}
    	}

    	// Drawn after the tiles so the notice stays on top of the tiles drawn so far.
    	drawCopyright(mContext, mCanvas);

		if (mOnTileBitmapChanged !=null) {
			mOnTileBitmapChanged.onTileBitmapChanged(mBitmap,isCompleteOrCorrupted());
		}

		// if we have a track, load it
		if (workoutId>=0) {
			// A track task still pending or running would draw with the old projection, so it is
			// cancelled before the new one starts.
			if (mTrackDrawerAsyncTask != null && (mTrackDrawerAsyncTask.getStatus() == AsyncTask.Status.RUNNING || mTrackDrawerAsyncTask.getStatus() == AsyncTask.Status.PENDING)) {
				mTrackDrawerAsyncTask.cancel(true);
			}
			// The projection values are copied into the task so the background thread never reads
			// the fields of this object.
			mTrackDrawerAsyncTask = new TrackDrawerAsyncTask(mZoom, mPixelOrigin.x, mPixelOrigin.y, mPixelsPerLonDegree, mPixelsPerLonRadian, mWorldOL.x, mWorldOL.y);
			// The thread-pool executor keeps the waypoint query from queueing behind other serial
			// AsyncTasks.
			mTrackDrawerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, workoutId);
		}
		mIsInitBounds = true;

	}



	private void drawCopyright(Context context, Canvas canvas) {

		// Band height is 4.6% and text size 4% of the canvas height; on a 500-pixel bitmap that is
		// 23 and 20 pixels.
		float cwidth = canvas.getHeight()*0.046f;
		float twidth = canvas.getHeight()*0.04f;

		Paint rectPaint = new Paint();
		rectPaint.setColor(ContextCompat.getColor(context,R.color.mivatec20_whiteshiny));
		rectPaint.setStyle(Style.FILL);
		// Alpha 100 of 255 makes the band translucent so the tile below shows through.
		rectPaint.setAlpha(100);

		Paint textPaint = new Paint();
		textPaint.setColor(ContextCompat.getColor(context,R.color.mivatec20_font_gray_dark));
		textPaint.setStyle(Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(twidth);

		String text = context.getString(R.string.Copyright_Openstreetmap);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		float tsize = textPaint.measureText(text);

		RectF rect = new RectF();
		float cfact = 1;
		rect.bottom = canvas.getHeight()*cfact;
		rect.top = rect.bottom - cwidth;
		rect.right = canvas.getWidth()*cfact;
		// The band sits in the bottom-right corner and is exactly as wide as the measured text.
		rect.left = rect.right - tsize;

		canvas.drawRect(rect, rectPaint);

        float x = rect.centerX();
        float y = rect.centerY();

     // center the text:
        float w = bounds.exactCenterX();
        float h = bounds.exactCenterY();

        // Text bounds are relative to the baseline origin, so subtracting their centre puts the
        // glyphs' centre on the band's centre.
        x -= w;
        y -= h;

        canvas.drawText(text, x, y, textPaint);
	}

	/**
	 * The bitmap is cleared before the paths are drawn. The listener
	 * is notified even when nothing was drawn.
	 */
	private void drawTransparentTrack() {
		if (mTransparentTrackBitmap != null) {

			mTransparentTrackBitmap.eraseColor(Color.TRANSPARENT);
			Canvas transTrackCanvas = new Canvas(mTransparentTrackBitmap);
			if (mTrackList!=null && mTrackList.trackPathList != null && mTrackList.trackPathList.size() > 0) {
				for (Path path : mTrackList.trackPathList)
				{
					// Gray is stroked first and white on top of it, so each segment shows as a
					// white line with a gray edge.
					transTrackCanvas.drawPath(path, mGrayPathPaint);
					transTrackCanvas.drawPath(path, mWhitePathPaint);
				}
			}
		}
		if (mOnTileBitmapChanged != null)
			mOnTileBitmapChanged.onTransparentTrack(mTransparentTrackBitmap, true);
	}

	/**
	 * Drawing order forms each marker: gray outer discs, then the path, then coloured inner discs,
	 * so the line passes over the ring but under the dot. Only the first and last markers of the
	 * whole list are large; the inner segment boundaries are small.
	 */
	private void drawPath() {
		if (mBitmap != null && mCanvas != null && mTrackList != null) {

			// Draw segment Markers
			if (mTrackList.markerList != null && mTrackList.markerList.size() > 0) {
				int cnt=0;
				int size= mTrackList.markerList.size();
				for (MapTileMarker marker : mTrackList.markerList) {
					if (cnt==0 || cnt==size-1) {
						mMarkerPaint.setColor(ContextCompat.getColor(mContext,R.color.mivatec20_font_gray_light));
						mCanvas.drawCircle(marker.x, marker.y, mMarkerRadiusOuter, mMarkerPaint);
					}
					else {
						mMarkerPaint.setColor(ContextCompat.getColor(mContext,R.color.mivatec20_font_gray_light));
						mCanvas.drawCircle(marker.x, marker.y, mMarkerSegmentRadiusOuter, mMarkerPaint);
					}
					cnt++;
				}
			}
			// Draw the track Path
			if (mTrackList.trackPathList != null && mTrackList.trackPathList.size() > 0)
	    	{
				for (Path path : mTrackList.trackPathList)
				{
					mCanvas.drawPath(path, mGrayPathPaint);
					mCanvas.drawPath(path, mOrangePathPaint);
				}

	    	}
			// Draw segment Markers
			if (mTrackList.markerList != null && mTrackList.markerList.size() > 0) {
				int cnt=0;
				int size= mTrackList.markerList.size();
				for (MapTileMarker marker : mTrackList.markerList) {
					if (cnt==0 || cnt==size-1) {
						mMarkerPaint.setColor(ContextCompat.getColor(mContext,marker.colorId));
						mCanvas.drawCircle(marker.x, marker.y, mMarkerRadiusInner, mMarkerPaint);
					}
					else {
						mMarkerPaint.setColor(ContextCompat.getColor(mContext,marker.colorId));
						mCanvas.drawCircle(marker.x, marker.y, mMarkerSegmentRadiusInner, mMarkerPaint);
					}
					cnt++;

				}
			}
		}
		// Called even without a track, so the listener always gets the current bitmap and status.
		if (mOnTileBitmapChanged !=null) {
			mOnTileBitmapChanged.onTileBitmapChanged(mBitmap,isCompleteOrCorrupted());
		}
    }

	@Override
	public void onMapTileDownloaded(String tileName, int responseStatus) {
		int[] tinfo = getZXY(tileName);
		if (tinfo == null) return;
		File tileFile = MapTileCache.get(mContext,tinfo[0], tinfo[1], tinfo[2]);
		if (tileFile != null && tileFile.exists()) {
			Bitmap tileBitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
			drawTile(tileBitmap,tileName);
			// Status is kept only for known tiles whose file exists; a missing file leaves the
			// tile's status as it was.
			if (tileBitmap!=null) {
				tinfo[3] = responseStatus;
			} else {
				tinfo[3] = NOVALIDTILE;
				Log.v(TAG,"OnMapTileDownloaded:"+ tileName +  "NOVALIDTILE");
			}

			mTilesMap.put(tileName, tinfo);
		} else
			Log.v(TAG,"OnMapTileDownloaded:"+ tileName +  " File does not exist");

		drawPath();
		drawTransparentTrack();
		drawCopyright(mContext, mCanvas);
		if (mOnTileBitmapChanged !=null) {
			mOnTileBitmapChanged.onTileBitmapChanged(mBitmap,isCompleteOrCorrupted());
		}
	}

	/**
	 * Returns {complete, corrupted}: a tile that is UNKNOWN, TIMEOUT or NOVALIDTILE clears
	 * complete, and a NOVALIDTILE sets corrupted. LOADED and any other status count as done. For
	 * statuses {LOADED, TIMEOUT} the result is {false, false}; an empty map gives {true, false}.
	 */
	public boolean[] isCompleteOrCorrupted() {

		// {complete: true/false}, {corrupted: true/false}
		boolean[] status = new boolean[]{true,false};

    	Collection<int[]> iinfo = mTilesMap.values();

		for (int[] i : iinfo) {
			if (i[3]==NOVALIDTILE) status[1]=true;
			if (i[3]==UNKNOWN ||i[3]==TIMEOUT ||i[3]==NOVALIDTILE || i[3]==NOVALIDTILE) {
				status[0]=false;
				// Both flags are final once a tile is incomplete and corruption was seen, so the
				// scan can stop early.
				if (status[1]) break;
			}
		}
   		printTilesMap();
   		return status;
	}

	private void printTilesMap() {
    	Set<String> tules = mTilesMap.keySet();
    	for (String i: tules) {
    		 int[] iinfo = mTilesMap.get(i);
    	}
	}


    /**
     * Uses the projection set by initBounds, so it must run after that; the text is centred like
     * the tile labels, with top used as the baseline.
     */
    public void drawRectWithText(MapTileBoundingBox bb,String text, Paint rectPaint, Paint textPaint) {
    	if (bb == null || rectPaint == null) return;

    	RectF rect = fromBoundigBoxToRectF(bb);

    	mCanvas.drawRect(rect, rectPaint);

    	if (text != null && textPaint != null) {
    	   float width = textPaint.measureText(text);
    	   FontMetrics fm = textPaint.getFontMetrics();
    	   float height = Math.abs(fm.bottom - fm.top);

    	   float left = (rect.width() - width) / 2;
    	   if (left < 0)
    		   left = 0;
    	   left+=rect.left;
    	   float top = (rect.height() - height) / 2;
    	   if (top < 0)
    		   top = 0;
    	   top+=rect.top;

    	   mCanvas.drawText(text, left, top , textPaint);
    	}
    }

    private String[] getTilenames() {
    	String[] result = new String[mTilesMap.size()];
        mTilesMap.keySet().toArray(result);
        return result;
    }

    /**
     * Returns the stored array itself, or null for an unknown name.
     */
    private int[] getZXY(String tilename) {
    	return mTilesMap.get(tilename);
    }

    private void drawTile(Bitmap tileBitmap, String tileName) {
		if (tileBitmap == null || tileName == null) return;

	    // The tile is scaled into the cell its bounds project to; cells hanging over the bitmap
	    // edge are clipped by the canvas.
	    RectF rect = tile2RectFBitmap(mTilesMap.get(tileName)[1],mTilesMap.get(tileName)[2]);

	    Rect brect = new Rect(0,0,tileBitmap.getWidth(),tileBitmap.getHeight());
	    mCanvas.drawBitmap(tileBitmap, brect, rect, mDarkPaint);
    }

    /**
     * Clamps value into [opt_min, opt_max].
     */
    private static double bound(double value, double opt_min, double opt_max) {
    	double result = Math.max(Math.min(value, opt_max), opt_min);
    	return result;
    }


    /**
     * North-west becomes the top-left and south-east the bottom-right, since bitmap y grows
     * southwards.
     */
    private RectF fromBoundigBoxToRectF(MapTileBoundingBox bb) {
    	MapTilePointF pointN = fromLatLngToBitmapPoint(bb.north, bb.west);
    	MapTilePointF pointS = fromLatLngToBitmapPoint(bb.south, bb.east);

    	RectF result = new RectF();
    	result.top = (float)pointN.y;
    	result.left = (float)pointN.x;
    	result.bottom = (float)pointS.y;
    	result.right = (float)pointS.x;

    	return result;
    }


    /**
     * World point at mZoom shifted by mWorldOL; with mWorldOL at (100,50) a world point (300,200)
     * lands at (200,150).
     */
    private MapTilePointF fromLatLngToBitmapPoint(double lat, double lon) {
        MapTilePointF ptPoint = fromLatLngToPoint(lat, lon, mZoom);

        return new MapTilePointF(ptPoint.x - mWorldOL.x,ptPoint.y - mWorldOL.y);
    }

    /**
     * Mercator projection onto the 256-pixel world tile, then scaled by 2^zoom. Latitude 0,
     * longitude 0 gives (128,128) at zoom 0 and (512,512) at zoom 2; longitude 180 gives x 256 at
     * zoom 0.
     */
    private MapTilePointF fromLatLngToPoint(double lat, double lng, int zoom) {
		MapTilePointF point = new MapTilePointF(0d,0d);
	    point.x = mPixelOrigin.x + lng * mPixelsPerLonDegree;

	    // Truncating to 0.9999 effectively limits latitude to 89.189. This is
	    // about a third of a tile past the edge of the world tile.
	    double siny = bound(Math.sin(degreesToRadians(lat)), -0.9999, 0.9999);
	    // Mercator y is 0.5·ln((1+sin φ)/(1−sin φ)), negated so north is up and offset to the tile
	    // centre.
	    point.y = mPixelOrigin.y + 0.5 * Math.log((1 + siny) / (1 - siny)) * -mPixelsPerLonRadian;

	    int scale = 1 << (zoom);
	    point.x *= scale;
	    point.y *= scale;

		return point;
    }

    private MapTilePointF fromBitmapPointToLatLon(MapTilePointF ptBitmap) {
    	MapTilePointF ptWorld = new MapTilePointF(ptBitmap.x + mWorldOL.x,ptBitmap.y + mWorldOL.y);
    	return fromWorldPointToLatLon(ptWorld);
    }

    /**
     * Inverse of fromLatLngToPoint at mZoom. The result holds latitude in x and longitude in y,
     * the reverse of the input point.
     */
    private MapTilePointF fromWorldPointToLatLon(MapTilePointF worldPt) {
	    double x,y,lng,lat;

	    int scale = 1 << (mZoom);

	    MapTilePointF result;

	    x = worldPt.x/(double)scale;
	    y = worldPt.y/(double)scale;

	    lng = (x - mPixelOrigin.x)/mPixelsPerLonDegree;
	    lat = (y - mPixelOrigin.y) / -mPixelsPerLonRadian;
	    // Inverse Mercator, lat = 2·atan(e^m) − π/2, with m measured from the tile centre in
	    // radians.
	    lat = radiansToDegrees(2 * Math.atan(Math.exp(lat)) - Math.PI/2);

	    result = new MapTilePointF(lat, lng);
	    return result;
    }

    /**
     * Projects the tile's four edges at mZoom and converts them to a bitmap rectangle.
     */
    private RectF tile2RectFBitmap(int x , int y) {
        MapTileBoundingBox bb = new MapTileBoundingBox();
        bb.north =  tile2lat(y, mZoom);
        bb.south =tile2lat(y + 1, mZoom);
        bb.west = tile2lon(x, mZoom);
        bb.east = tile2lon(x + 1, mZoom);

        return fromBoundigBoxToRectF(bb);
	}

	/**
	 * Western edge of tile column x; at zoom 2, x = 1 gives 1/4·360 − 180 = −90.
	 */
	private static double tile2lon(int x, int z) {
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	/**
	 * Northern edge of tile row y; y = 0 gives about 85.05, the latitude where the square Mercator
	 * world ends.
	 */
	private static double tile2lat(int y, int z) {
		double n = Math.PI - ((2.0 * Math.PI * y) / Math.pow(2.0, z));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

    private static double degreesToRadians(double deg) {
    	return deg * (Math.PI/180);
    }

    private static double radiansToDegrees(double rad) {
    	return rad / (Math.PI/180);
    }

    /**
     * Builds the track off the main thread; onPostExecute then runs on the main thread and draws
     * it, and a cancelled task skips onPostExecute.
     */
    private class TrackDrawerAsyncTask extends AsyncTask<Long, Integer, TrackList> {

        double zoom;
        double pixelOrigX;
        double pixelOrigY;
        double pixelPerLonDeg;
        double pixelPerLonRad;
        double worldOlX;
        double WorldOlY;

        /**
         * zoom arrives as a double and transform truncates it to an int before shifting.
         */
        public TrackDrawerAsyncTask(double zoom, double pixelOrigX, double pixelOrigY, double pixelPerLonDeg, double pixelPerLonRad, double worldOlX, double worldOlY) {
            this.zoom = zoom;
            this.pixelOrigX = pixelOrigX;
            this.pixelOrigY = pixelOrigY;
            this.pixelPerLonDeg = pixelPerLonDeg;
            this.pixelPerLonRad = pixelPerLonRad;
            this.worldOlX = worldOlX;
            this.WorldOlY = worldOlY;
        }

        @Override
        protected TrackList doInBackground(Long... args) {
            TrackList trackList = createTrack(args[0], zoom, pixelOrigX, pixelOrigY, pixelPerLonDeg, pixelPerLonRad, worldOlX, WorldOlY);
            return trackList;
        }

        @Override
        protected void onPostExecute(TrackList trackList) {
            mTrackList = trackList;
            drawPath();
			drawTransparentTrack();
        }
    }


    /**
     * Columns are read by position from a query with a null projection, so this depends on the
     * provider's column order. A change in the segment number starts a new Path and adds an end
     * marker for the previous point plus a start marker for the new one; the last point gets a
     * final end marker.
     */
    private TrackList createTrack(long workoutId, double zoom, double pixelOrigX, double pixelOrigY, double pixelPerLonDeg, double pixelPerLonRad, double worldOlX, double worldOlY) {
		final int indexLongitutde = 3;
		final int indexLatitutde = 2;
		final int indexSegment = 8;

		float[] lastPoint = null;
		Cursor cursor = null;
		int lastSegment = -1;
		Path path = null;
		TrackList trackList = new TrackList();

		String[] projection = null;
		final String selection = "workoutid=?";
		final String[] selectionArgs = new String[]{String.valueOf(workoutId)};
		final String sortOrder = null;
		try {
			cursor = mContext.getContentResolver().query(MatDbProvider.WAYPOINTS_URI, projection, selection, selectionArgs, sortOrder);
			while (cursor != null && cursor.moveToNext()) {
				// Coordinates are stored in millionths of a degree: 47123456 becomes 47.123456.
				final double latitutde = cursor.getDouble(indexLatitutde) / 1e6;
				final double longitutde = cursor.getDouble(indexLongitutde) / 1e6;
				final int segment = cursor.getInt(indexSegment);

				float[] actPoint = transform(latitutde, longitutde, zoom, pixelOrigX, pixelOrigY, pixelPerLonDeg, pixelPerLonRad, worldOlX, worldOlY);
				if (lastSegment != segment) {
					// end marker of the previous segment, start marker of the new one
					if (lastPoint != null) trackList.markerList.add(new MapTileMarker(lastPoint[0], lastPoint[1],R.color.mivatec20_orange_800));
					trackList.markerList.add(new MapTileMarker(actPoint[0], actPoint[1],R.color.mivatec20_green_800));
					lastSegment = segment;
					path = new Path();
					path.moveTo(actPoint[0], actPoint[1]);
					trackList.trackPathList.add(path);
				} else {
					// A null path is only reached when the first row's segment equals the starting
					// value −1.
					if (path == null) {
						path = new Path();
						trackList.trackPathList.add(path);
					}
					path.lineTo(actPoint[0], actPoint[1]);
				}
				lastPoint = actPoint;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (lastPoint!= null) trackList.markerList.add(new MapTileMarker(lastPoint[0], lastPoint[1],R.color.mivatec20_orange_800));
		return trackList;
	}

	/**
	 * Same projection as fromLatLngToBitmapPoint but static and driven only by its arguments, so
	 * the background task reads no fields.
	 */
	private static float[] transform(double latitutde, double longitutde, double zoom, double pixelOrigX, double pixelOrigY, double pixelPerLonDeg, double pixelPerLonRad, double worldOlX, double worldOlY) {
		final float[] ret = new float[2];
		// Truncating to 0.9999 effectively limits latitude to 89.189. This is
		// about a third of a tile past the edge of the world tile.
		double siny = bound(Math.sin(degreesToRadians(latitutde)), -0.9999,0.9999);
		double y = pixelOrigY + 0.5 * Math.log((1 + siny) / (1 - siny)) * -pixelPerLonRad;
		int scale = 1 << (int) (zoom);
		// Longitude is projected, scaled by 2^zoom, then shifted by the world offset: longitude 0
		// at zoom 2 with worldOlX 400 gives 128·4 − 400 = 112.
		ret[0] = (float)((pixelOrigX + longitutde * pixelPerLonDeg) * scale - worldOlX);
		ret[1] = (float)(y * scale - worldOlY);
		return ret;
	}

}
