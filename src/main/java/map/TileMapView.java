/*
 * Renders a map image onto a Canvas from cached Web Mercator tile PNGs, overlays a label and a
 * workout track, and hands the result to a ShareActivityV4 listener. The tiles map holds one int
 * array per tile key, with a load state as its last element. fillTileRange creates entries in
 * state 0, validateTiles and the shared TileDownloader move them forward, setTileState records
 * downloader results, and redraw paints whatever files exist. Tiles in state 2 or 3 are reset to 0
 * and retried after seven seconds through TileRetry. LoadTrackTask projects waypoints off the main
 * thread and stores them as track before a repaint.
 */
package map;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.activity.ShareActivityV4;
import com.mivatec.prototype.R;
import com.mivatec.services.ConnectivityReceiver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class TileMapView implements TileListener, ConnectivityReceiver.ConnectivityListener {
    /**
     * Inclusive tile index bounds, together with minTileY and maxTileY, that fillTileRange walks
     * again when connectivity returns.
     */
    public int maxTileX;
    public int minTileX;
    /**
     * Distance in pixels kept clear at the bottom of the canvas; the label box sits directly above
     * it.
     */
    public float bottomInset;
    public TileMapView.TrackData track;
    public Listener listener;
    public Bitmap bitmap;
    public Canvas canvas;
    public int viewWidth;
    public int viewHeight;
    public int zoom;
    /**
     * Projected point subtracted from every latLonToPoint result in redraw, so a tile corner
     * projecting to this point lands at canvas (0,0).
     */
    public GeoPoint pixelOrigin;
    public TileMapView.LoadTrackTask loadTask;
    /**
     * Offset added by latLonToPoint before the 2^zoom factor; the projected x is kept in its
     * latitude field and the projected y in its longitude field.
     */
    public GeoPoint worldOrigin;
    /**
     * Multipliers for projected x (scaleX) and for the Mercator y term (scaleY), applied before
     * the 2^zoom factor.
     */
    public double scaleX;
    public double scaleY;
    public int minTileY;
    public int maxTileY;
    // Tile file name -> {zoom, x, y, state}
    public HashMap tiles = new HashMap();
    /**
     * Each grey halo radius is 4 pixels larger than the coloured dot drawn over it (22 over 18 at
     * the ends, 14 over 10 elsewhere), which leaves a 4-pixel grey ring around every track point.
     */
    public final float startCircleRadius = 22.0F;
    public final float endCircleRadius = 18.0F;
    public final float pointRadius = 14.0F;
    public final float trackPointRadius = 10.0F;
    public TileDownloader downloader;
    public Paint tilePaint;
    public Paint fillPaint;
    public Paint outlinePaint;
    public Paint trackPaint;
    public Paint highlightPaint;
    public Paint pointPaint;
    public final Context context;
    /**
     * Once set, redraw and setTileState return early and a finished track load is not applied.
     */
    public boolean released = false;
    public boolean online;
    public final ConnectivityReceiver networkMonitor;
    /**
     * redraw does nothing unless this is true, and it starts false.
     */
    public boolean needsRedraw = false;
    /**
     * Bound to the looper of the thread that builds the view; setTileState posts TileRetry
     * runnables to it.
     */
    public final Handler handler = new Handler();

    public TileMapView(Context context) {
        this.context = context;
        // The downloader is one shared instance, built from the application context on first use.
        if (TileDownloader.instance == null) {
            TileDownloader.instance = new TileDownloader(context.getApplicationContext());
        }
        this.downloader = TileDownloader.instance;
        // Assigning the listener here means the most recently built view receives the shared
        // downloader's tile callbacks.
        this.downloader.listener = this;
        this.tilePaint = new Paint();
        this.tilePaint.setColor(ContextCompat.getColor(context, R.color.s2_grey));
        this.tilePaint.setStyle(android.graphics.Paint.Style.STROKE);
        this.tilePaint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.fillPaint.setColor(ContextCompat.getColor(context, R.color.s2_grey));
        this.fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        this.fillPaint.setAntiAlias(true);
        this.outlinePaint = new Paint();
        this.outlinePaint.setColor(ContextCompat.getColor(context, R.color.s2_grey));
        this.outlinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setStrokeWidth(16.0F);
        this.trackPaint = new Paint();
        this.trackPaint.setColor(ContextCompat.getColor(context, R.color.s2_green));
        this.trackPaint.setStyle(android.graphics.Paint.Style.STROKE);
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setStrokeWidth(10.0F);
        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(ContextCompat.getColor(context, R.color.s2_yellow));
        this.highlightPaint.setStyle(android.graphics.Paint.Style.STROKE);
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setStrokeWidth(10.0F);
        this.pointPaint = new Paint();
        this.pointPaint.setColor(ContextCompat.getColor(context, R.color.s2_green));
        this.pointPaint.setStyle(android.graphics.Paint.Style.FILL);
        this.pointPaint.setAntiAlias(true);
        // The initial online flag comes from the active network at construction; a
        // ConnectivityReceiver is then registered for connectivity change broadcasts.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context
                .getSystemService("connectivity");
        boolean online = false;
        if (cm != null) {
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isAvailable()) {
                online = true;
            }
        }
        this.online = online;
        this.networkMonitor = new ConnectivityReceiver(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(networkMonitor, intentFilter);
    }

    // Latitude of the top edge of a Web Mercator tile row.
    public static double tileToLatitude(int tileY, int zoomLevel) {
        // Worked values: tileY 0 gives d = π and about 85.05°, the Mercator top edge; tileY =
        // 2^(zoom-1) gives d = 0, the equator. Passing tileY + 1 gives the bottom edge of the same
        // row.
        double d = Math.PI - (2D * Math.PI * tileY) / Math.pow(2D, zoomLevel);
        return Math.toDegrees(Math.atan(Math.sinh(d)));
    }

    /**
     * Only an offline-to-online transition rebuilds the map: the canvas is cleared, every tile in
     * the stored range is reset to state 0, checked against disk or re-requested, and repainted,
     * so canvas must exist by then. The listener must be a ShareActivityV4, whose isPro flag
     * follows connectivity on every call.
     */
    @Override
    public final void onConnectivityChanged(boolean isConnected) {
        if (isConnected && isConnected != online) {
            canvas.drawColor(Color.LTGRAY);
            fillTileRange(minTileY, maxTileY, maxTileX, minTileX);
            validateTiles();
            redraw();
        }
        // Recorded after the check so the comparison above sees the previous value.
        online = isConnected;
        if (listener != null) {
            ShareActivityV4 activity = (ShareActivityV4) listener;
            activity.isPro = isConnected;
            activity.updateToggleButtons();
        }
    }

    /**
     * Projects a coordinate to world pixels: x = lon * scaleX + worldOrigin.latitude and y =
     * -scaleY * 0.5 * ln((1+s)/(1-s)) + worldOrigin.longitude with s = sin(lat), both multiplied
     * by 2^zoom. At lat 0 and lon 0 the log term is 0, so the result is worldOrigin scaled by
     * 2^zoom.
     */
    public final GeoPoint latLonToPoint(double lat, double lon, int zoomLevel) {
        GeoPoint geopoint = new GeoPoint(0.0D, 0.0D);
        geopoint.latitude = lon * scaleX + worldOrigin.latitude;
        // Capping the sine at 0.9999 keeps 1 - sinLat positive near the north pole, so the log
        // stays finite.
        double sinLat = Math.min(Math.sin(0.017453292519943295D * lat), 0.9999D);
        geopoint.longitude = -scaleY * 0.5D * Math.log((1.0D + sinLat) / (1.0D - sinLat)) + worldOrigin.longitude;
        // An int shift, so zoomLevel must stay below 31 for a positive factor.
        double power = 1 << zoomLevel;
        geopoint.latitude *= power;
        geopoint.longitude *= power;
        return geopoint;
    }

    /**
     * Returns the stored array itself, so a caller changing an element changes the map entry; an
     * unknown key gives null.
     */
    public final int[] getTileState(String tileKey) {
        if (tiles != null) {
            return (int[]) tiles.get(tileKey);
        }
        return null;
    }

    /**
     * Starts from {true, false, false, true, true}. Any state-0 tile clears flags 0 and 3; states
     * 2, 3 and 4 clear flag 0 and set flag 1, and state 2 also sets flag 2; state 1 changes
     * nothing. Example: states {1, 1, 2} give {false, true, true, true, true}. An empty map
     * returns the starting array, and redraw passes flag 3 on as tileLoaded.
     */
    public final boolean[] computeTileFlags() {
        boolean[] flags = {
                true, false, false, true, true
        };
        for (Object value : tiles.values()) {
            int[] tileInfo = (int[]) value;
            int state = tileInfo[3];
            if (state != 0) {
                switch (state) {
                    default:
                        break;
                    case 1:
                        break;
                    case 2:
                        flags[0] = false;
                        flags[1] = true;
                        flags[2] = true;
                        break;
                    case 3:
                        flags[0] = false;
                        flags[1] = true;
                        break;
                    case 4:
                        flags[0] = false;
                        flags[1] = true;
                        break;
                }
            } else {
                flags[0] = false;
                flags[3] = false;
            }
        }
        Iterator keys = tiles.keySet().iterator();
        while (keys.hasNext()) {
            String tileKey = (String) keys.next();
            int[] tileInfo = (int[]) tiles.get(tileKey);
        }
        return flags;
    }

    /**
     * Repaints in layers: grey background, cached tiles, label box, grey track halos, track paths,
     * coloured track dots, then reports to the listener.
     */
    public final void redraw() {
        if (released || !needsRedraw) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        for (Object value : tiles.values()) {
            int[] tileInfo = (int[]) value;
            File tileFile = TileStore.getTileFile(context, tileInfo[0], tileInfo[1], tileInfo[2]);
            // Tiles without a cached file stay as background; a file that fails to decode marks
            // its tile state 4.
            if (tileFile != null && tileFile.exists()) {
                Bitmap tileBitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
                String tileKey = TileStore.tileFileName(tileInfo[0], tileInfo[1], tileInfo[2]);
                if (tileBitmap == null) {
                    tileInfo[3] = 4;
                    // Re-putting an existing key is not a structural change to the HashMap, so the
                    // values() iteration above carries on.
                    tiles.put(tileKey, tileInfo);
                } else if (tileKey != null) {
                    int tileX = ((int[]) tiles.get(tileKey))[1];
                    int tileY = ((int[]) tiles.get(tileKey))[2];
                    // The tile's geographic bounds come from its indices and are projected like
                    // any other point; for zoom 2 and tileX 1, leftLon = 1/4 * 360 - 180 = -90 and
                    // rightLon = 0.
                    double topLat = tileToLatitude(tileY, zoom);
                    double bottomLat = tileToLatitude(tileY + 1, zoom);
                    double leftLon = tileX / Math.pow(2D, zoom) * 360D - 180D;
                    double rightLon = (tileX + 1) / Math.pow(2D, zoom) * 360D - 180D;
                    GeoPoint topLeft = latLonToPoint(topLat, leftLon, zoom);
                    // Subtracting pixelOrigin turns world pixel coordinates into canvas
                    // coordinates.
                    double topLeftX = topLeft.latitude - pixelOrigin.latitude;
                    double topLeftY = topLeft.longitude - pixelOrigin.longitude;
                    GeoPoint bottomRight = latLonToPoint(bottomLat, rightLon, zoom);
                    double bottomRightX = bottomRight.latitude - pixelOrigin.latitude;
                    double bottomRightY = bottomRight.longitude - pixelOrigin.longitude;
                    RectF tileRect = new RectF();
                    tileRect.top = (float) topLeftY;
                    tileRect.left = (float) topLeftX;
                    tileRect.bottom = (float) bottomRightY;
                    tileRect.right = (float) bottomRightX;
                    // The whole tile bitmap is scaled into the projected rectangle, so each tile
                    // stretches to whatever size the projection gives it.
                    Rect srcRect = new Rect(0, 0, tileBitmap.getWidth(), tileBitmap.getHeight());
                    canvas.drawBitmap(tileBitmap, srcRect, tileRect, tilePaint);
                }
            }
        }
        Canvas canv = canvas;
        float inset = bottomInset;
        // Box height is 6% of the canvas height and text size 3%; on a 1000-pixel canvas the box
        // is 60 pixels tall with 30-pixel text.
        float rectHeight = canv.getHeight() * 0.06F;
        float textSize = canv.getHeight() * 0.03F;
        Paint bgPaint = new Paint();
        bgPaint.setColor(ContextCompat.getColor(context, R.color.s2_background));
        bgPaint.setStyle(android.graphics.Paint.Style.FILL);
        // Alpha 100 of 255 leaves the map partly visible through the box.
        bgPaint.setAlpha(100);
        Paint textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.s2_text));
        textPaint.setStyle(android.graphics.Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        String text = context.getString(com.mivatec.prototype.R.string.realmaps);
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float textWidth = textPaint.measureText(text);
        // Label box in the bottom-right corner, above the bottom inset
        RectF rect = new RectF();
        rect.bottom = canv.getHeight() - inset;
        rect.top = rect.bottom - rectHeight;
        rect.right = canv.getWidth();
        // The box is only as wide as the measured text.
        rect.left = rect.right - textWidth;
        canv.drawRect(rect, bgPaint);
        float textX = rect.centerX();
        float textY = rect.centerY();
        // drawText takes a baseline position, so offsetting by the bounds' exact centre centres
        // the glyphs in the box.
        canv.drawText(text, textX - bounds.exactCenterX(), textY - bounds.exactCenterY(), textPaint);
        // First pass draws grey halos, larger at the first and last entries of points, before the
        // paths so the lines cross over them.
        if (bitmap != null && canvas != null && track != null
                && track.points != null && track.points.size() > 0) {
            int lastIdx = track.points.size() - 1;
            int idx = 0;
            for (TrackPoint trackPoint : track.points) {
                if (idx == 0 || idx == lastIdx) {
                    pointPaint.setColor(ContextCompat.getColor(context, R.color.s2_grey));
                    canvas.drawCircle(trackPoint.x, trackPoint.y, startCircleRadius, pointPaint);
                } else {
                    pointPaint.setColor(ContextCompat.getColor(context, R.color.s2_grey));
                    canvas.drawCircle(trackPoint.x, trackPoint.y, pointRadius, pointPaint);
                }
                idx++;
            }
        }
        if (bitmap != null && canvas != null && track != null && track.paths != null && track.paths.size() > 0) {
            // Each path is stroked twice, a 16-pixel grey outline under the 10-pixel green line,
            // leaving a 3-pixel border on each side.
            for (Path path : track.paths) {
                canvas.drawPath(path, outlinePaint);
                canvas.drawPath(path, trackPaint);
            }
        }
        // Second pass draws each point's own colour resource over its halo. Because points holds
        // start and end markers for every segment, only the first and last markers overall get the
        // larger radius.
        if (bitmap != null && canvas != null && track != null
                && track.points != null && track.points.size() > 0) {
            int lastIdx = track.points.size() - 1;
            int idx = 0;
            for (TrackPoint trackPoint : track.points) {
                if (idx == 0 || idx == lastIdx) {
                    pointPaint.setColor(ContextCompat.getColor(context, trackPoint.color));
                    canvas.drawCircle(trackPoint.x, trackPoint.y, endCircleRadius, pointPaint);
                } else {
                    pointPaint.setColor(ContextCompat.getColor(context, trackPoint.color));
                    canvas.drawCircle(trackPoint.x, trackPoint.y, trackPointRadius, pointPaint);
                }
                idx++;
            }
        }
        // listener must be a ShareActivityV4. Its photo bitmap is updated only in settings mode 0,
        // and the placeholder image only when trackBounds is also set.
        if (listener != null) {
            Bitmap mapBitmap = bitmap;
            boolean[] flags = computeTileFlags();
            ShareActivityV4 activity = (ShareActivityV4) listener;
            activity.tileLoaded = flags[3];
            if (activity.settings.mode == 0) {
                activity.photoBitmap = mapBitmap;
                if (activity.trackBounds != null) {
                    activity.placeholderImage.setImageBitmap(mapBitmap);
                }
                activity.updateViewVisibility();
            }
        }
    }

    /**
     * Calls before pixelOrigin is set, after release, or for keys not in tiles are ignored.
     */
    public final void setTileState(int state, String tileKey) {
        if (released || pixelOrigin == null) {
            return;
        }
        int[] tileInfo = getTileState(tileKey);
        if (tileInfo != null) {
            // A reported success is checked against disk; without the file the tile becomes state
            // 3, which the loop below retries.
            if (state == 1) {
                File tileFile = TileStore.getTileFile(context, tileInfo[0], tileInfo[1], tileInfo[2]);
                if (tileFile != null && tileFile.exists()) {
                    tileInfo[3] = 1;
                    tiles.put(tileKey, tileInfo);
                } else {
                    tileInfo[3] = 3;
                    tiles.put(tileKey, tileInfo);
                }
            } else {
                tileInfo[3] = state;
                tiles.put(tileKey, tileInfo);
            }
            redraw();
            // Schedule a delayed retry for tiles in state 2 or 3
            for (Object o : tiles.keySet()) {
                String retryKey = (String) o;
                int[] retryInfo = getTileState(retryKey);
                if (retryInfo != null
                        && (retryInfo[3] == 2 || retryInfo[3] == 3)) {
                    retryInfo[3] = 0;
                    tiles.put(retryKey, retryInfo);
                    TileRetry retry = new TileRetry(this);
                    retry.tileKey = retryKey;
                    handler.postDelayed(retry, 7000L);
                }
            }
        }
    }

    /**
     * Parameters run startY, endY, endX, startX, and both ranges are inclusive; each entry is
     * overwritten with state 0 and stores the outer value at index 1 and the inner at index 2.
     * Example: startY 3 to endY 4 and startX 5 to endX 6 give four entries.
     */
    public final void fillTileRange(int startY, int endY, int endX, int startX) {
        for (int y = startY; y <= endY; y++) {
            for (int x = startX; x <= endX; x++) {
                String tileKey = TileStore.tileFileName(zoom, y, x);
                int[] tileInfo = new int[] {
                        zoom, y, x, 0
                };
                tiles.put(tileKey, tileInfo);
            }
        }
    }

    /**
     * A decodable file sets state 1, a missing file is requested from the downloader, and an
     * undecodable file is deleted and requested again; a refused request sets state 4, otherwise
     * the state is left as it was. Keys are copied to an array first so the loop runs over a fixed
     * snapshot.
     */
    public final void validateTiles() {
        int tileCount = tiles.size();
        String[] tileKeys = new String[tileCount];
        tiles.keySet().toArray(tileKeys);
        for (int i = 0; i < tileCount; i++) {
            String tileKey = tileKeys[i];
            int[] tileInfo = getTileState(tileKey);
            if (tileInfo == null) {
                continue;
            }
            File tileFile = TileStore.getTileFile(context, tileInfo[0], tileInfo[1], tileInfo[2]);
            // getTileFile returns null when the file does not exist, so null here means not
            // cached.
            if (tileFile == null) {
                if (!downloader.requestTile(tileInfo[0], tileInfo[1], tileInfo[2])) {
                    tileInfo[3] = 4;
                }
            } else {
                Bitmap tileBitmap = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
                if (tileBitmap != null) {
                    tiles.put(tileKey, tileInfo);
                    tileInfo[3] = 1;
                } else {
                    // Deleting the unreadable file keeps later getTileFile calls from treating it
                    // as cached.
                    tileFile.delete();
                    if (!downloader.requestTile(tileInfo[0], tileInfo[1], tileInfo[2])) {
                        tileInfo[3] = 4;
                    }
                }
            }
        }
    }

    /**
     * Carries no methods; every use casts it to ShareActivityV4.
     */
    public static interface Listener {
    }

    /**
     * Holds the view weakly, so a running task does not keep it reachable, and a view that is gone
     * or released receives no result.
     */
    public static final class LoadTrackTask extends AsyncTask {
        public final double zoom;
        public final double offsetX;
        public final double offsetY;
        public final double originX;
        public final double originY;
        public final double scaleX;
        public final double scaleY;
        public final WeakReference<TileMapView> viewRef;

        /**
         * Argument order differs from field order: originX and originY come before scaleX and
         * scaleY, and the offsets come last.
         */
        public LoadTrackTask(TileMapView view, double zoom, double originX, double originY, double scaleX,
                double scaleY, double offsetX, double offsetY) {
            viewRef = new WeakReference<>(view);
            this.zoom = zoom;
            this.originX = originX;
            this.originY = originY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * execute must receive a Long workout id as its first argument, since params is cast to
         * Long[]; null is returned once the view has been collected.
         */
        @Override
        public final Object doInBackground(Object[] params) {
            Long[] args = (Long[]) params;
            TileMapView view = viewRef.get();
            if (view != null && view.context != null) {
                long workoutId = args[0].longValue();
                double offsetYVal = offsetY;
                TileMapView.TrackData data = new TileMapView.TrackData();
                ArrayList<TrackPoint> points = data.points;
                float[] prevPoint = null;
                Path currentPath = null;
                int currentSegment = -1;
                String workout = String.valueOf(workoutId);
                android.content.ContentResolver resolver = view.context.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(MatDbProvider.WAYPOINTS_URI, null,
                            "workoutid=?", new String[] { workout }, null);
                    while (cursor != null && cursor.moveToNext()) {
                        // Coordinates are stored scaled by one million, e.g. 47123456 becomes
                        // 47.123456; column 8 holds the segment id.
                        double lat = cursor.getDouble(2) / 1000000.0D;
                        double lon = cursor.getDouble(3) / 1000000.0D;
                        int segId = cursor.getInt(8);
                        float[] point = new float[2];
                        // Same projection as latLonToPoint using the captured origin and scale,
                        // then shifted by the captured offsets into canvas coordinates.
                        double mercX = lon * scaleX + originX;
                        double sinLat = Math.min(Math.sin(0.017453292519943295D * lat), 0.9999D);
                        double mercY = -scaleY * 0.5D * Math.log((1.0D + sinLat) / (1.0D - sinLat)) + originY;
                        double scale = 1 << (int) zoom;
                        point[0] = (float) (mercX * scale - offsetX);
                        point[1] = (float) (mercY * scale - offsetYVal);
                        // A new segment closes the previous one with an end marker
                        if (currentSegment != segId) {
                            // Example: segment ids A, A, B give a start marker at A1, an orange
                            // end at A2, a start at B1 and, after the loop, an orange end at B1,
                            // with two paths.
                            if (prevPoint != null) {
                                points.add(new TrackPoint(prevPoint[0], prevPoint[1], R.color.s2_orange));
                            }
                            points.add(new TrackPoint(point[0], point[1], R.color.track_start));
                            currentPath = new Path();
                            currentPath.moveTo(point[0], point[1]);
                            currentSegment = segId;
                            data.paths.add(currentPath);
                        } else {
                            // Reached on the first row only if its segment id equals the initial
                            // -1; Android then starts the path from (0,0).
                            if (currentPath == null) {
                                currentPath = new Path();
                                data.paths.add(currentPath);
                            }
                            currentPath.lineTo(point[0], point[1]);
                        }
                        prevPoint = point;
                    }
                } catch (Exception ex) {
                    // A failed query or read is only logged; points gathered before it are still
                    // returned.
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Closes the last segment with an orange end marker; an empty result adds nothing.
                if (prevPoint != null) {
                    float[] last = prevPoint;
                    points.add(new TrackPoint(last[0], last[1], R.color.s2_orange));
                }
                return data;
            }
            return null;
        }

        /**
         * Runs on the main thread; the result replaces track, null included, and triggers a
         * repaint.
         */
        @Override
        public final void onPostExecute(Object result) {
            TileMapView.TrackData data = (TileMapView.TrackData) result;
            TileMapView view = viewRef.get();
            if (view != null && !view.released) {
                view.track = data;
                view.redraw();
            }
        }
    }

    /**
     * points holds a start and an end marker for each segment and paths one Path per segment, both
     * in query order.
     */
    public static final class TrackData {
        public final ArrayList<TrackPoint> points = new ArrayList<>();
        public final ArrayList<Path> paths = new ArrayList<>();
    }
}
