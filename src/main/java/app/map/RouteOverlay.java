/*
 * Draws a recorded workout route on an osmdroid map and keeps the point and marker lists behind
 * it. updateRoute appends loaded track points to pathPoints and feeds them to a WorkoutSplitter
 * whose listener is this overlay, so onMarker turns each splitter marker into a numbered label
 * bitmap stored in markers. draw reads cachedPoints, pathPoints and markers on every frame and
 * reuses scratch Point, Rect and PointL fields instead of allocating, so two draw calls running at
 * once would overwrite each other's coordinates. clearRoute resets the path state to what the
 * constructor sets, except for cachedPoints, which it leaves untouched.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import androidx.core.content.ContextCompat;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.GeometryMath;
import org.osmdroid.util.PointL;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import app.workout2.RecordLoader;
import app.workout.model.Lap;
import app.workout.model.TrackPoint;
import app.workout.model.WorkoutMarker;
import app.workout.model.WorkoutSplitter;

public final class RouteOverlay extends Overlay implements WorkoutSplitter.SplitListener {
    /**
     * Drawn as a thin polyline with cacheLinePaint before anything else; clearRoute does not empty
     * it.
     */
    public final ArrayList<GeoPoint> cachedPoints;
    public final Drawable arrowIcon;
    public final Rect arrowBounds = new Rect();
    public final Paint cacheLinePaint;
    public final Context context;
    /**
     * When true, isScrollEnabled, isZoomEnabled and isRotateEnabled all return false.
     */
    public boolean locked;
    public final Paint fastLinePaint;
    public final Drawable startIcon;
    public final WorkoutSplitter splitter;
    public final Paint neutralLinePaint;
    /**
     * Only flipped by onResume and onPause; volatile so a read on another thread sees the latest
     * write.
     */
    public volatile boolean running;
    public final Paint mediumLinePaint;
    public final Paint slowLinePaint;
    public final Drawable selectedIcon;
    /**
     * Track points drawn twice per frame: once as a gray underlay and once coloured by speed.
     */
    public final ArrayList<TrackPoint> pathPoints;
    public final ArrayList<Marker2> markers;
    public final Drawable endIcon;
    public final Point pointA;
    public final Point pointB;
    /**
     * Speed cutoffs for the coloured line: speed above highThreshold uses fastLinePaint, above
     * mediumThreshold uses mediumLinePaint, otherwise slowLinePaint. With 5 and 3, a speed of 4 is
     * medium and a speed of exactly 3 is slow, because both tests are strict.
     */
    public double highThreshold;
    public double mediumThreshold;
    public boolean showMarkers;
    public GeoPoint selectedPoint;
    public boolean showSelection;
    public float selectionRotation;
    /**
     * 0 labels markers in whole kilometres; any other value labels them in miles.
     */
    public int distanceUnit;
    public final Drawable waypointIcon;
    /**
     * pathLevel, pathIndex and pathRevision mirror pageCount, pagesLoaded and lastIndex of the
     * last accepted LoadResult.
     */
    public int pathLevel;
    public int pathIndex;
    public int pathRevision;
    /**
     * Scratch rectangles shared by the selection, start, end, waypoint and distance-marker icons;
     * each icon sets them again before use.
     */
    public final Rect markerBounds;
    public final Rect clipBounds;
    /**
     * Used for the selection icon and then reused for each distance marker, which is safe only
     * because the marker pass runs after the selection is drawn.
     */
    public final Point selectionPoint;
    /**
     * Scratch points for the whole-overlay visibility test at the start of draw.
     */
    public final PointL centerWorld;
    public final PointL anchorWorld;
    public final PointL centerScreen;
    public final PointL anchorScreen;

    /**
     * Pairs a prebuilt label icon with the map position where it is centred.
     */
    public static final class Marker2 {
        public final Drawable icon;
        public final GeoPoint location;

        public Marker2(BitmapDrawable drawable, GeoPoint geoPoint) {
            this.icon = drawable;
            this.location = geoPoint;
        }
    }

    /**
     * Builds a new GeoPoint on each call; draw calls it for every track point in both path loops,
     * so each frame allocates two GeoPoints per point.
     */
    public static GeoPoint toGeoPoint(TrackPoint trackPoint) {
        return new GeoPoint(trackPoint.latitude, trackPoint.longitude, trackPoint.altitude);
    }

    public RouteOverlay(Context context) {
        this.selectionPoint = new Point();
        this.centerWorld = new PointL();
        this.anchorWorld = new PointL();
        this.centerScreen = new PointL();
        this.anchorScreen = new PointL();
        this.pathLevel = 1;
        this.pathIndex = 0;
        this.pathRevision = -1;
        this.distanceUnit = 0;
        this.showMarkers = true;
        // Initial capacities only reserve space; the lists grow past them as needed.
        this.pathPoints = new ArrayList<>(50000);
        this.cachedPoints = new ArrayList<>(1000);
        this.markers = new ArrayList<>(3000);
        this.pointA = new Point();
        this.pointB = new Point();
        this.markerBounds = new Rect();
        this.clipBounds = new Rect();
        this.context = context;
        this.splitter = new WorkoutSplitter(1);
        // Registering the overlay as listener is what makes splitter.update call onMarker and
        // onLap.
        this.splitter.listener = this;
        this.selectedIcon = context.getDrawable(2131231003);
        this.startIcon = context.getDrawable(2131230999);
        this.endIcon = context.getDrawable(2131231001);
        this.waypointIcon = context.getDrawable(2131230998);
        this.arrowIcon = context.getDrawable(2131231000);
        // Stroke widths scale with display density. At density 2.0 the coloured lines are 8 px and
        // the neutral line is 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        int routeColor = ContextCompat.getColor(context, 2131100570);
        this.cacheLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.cacheLinePaint.setStyle(Paint.Style.STROKE);
        this.cacheLinePaint.setColor(routeColor);
        int strokeWidth = (int) (density * 4.0f);
        this.cacheLinePaint.setStrokeWidth(strokeWidth);
        this.cacheLinePaint.setStrokeCap(Paint.Cap.ROUND);
        // The neutral paint is twice as wide as the coloured paints and is drawn first, so about 2
        // dp of gray shows on each side of the coloured route.
        this.neutralLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.neutralLinePaint.setStyle(Paint.Style.STROKE);
        this.neutralLinePaint.setColor(Color.GRAY);
        this.neutralLinePaint.setStrokeWidth((int) (density * 8.0f));
        this.neutralLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.fastLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fastLinePaint.setStyle(Paint.Style.STROKE);
        this.fastLinePaint.setColor(context.getColor(2131100554));
        this.fastLinePaint.setStrokeWidth(strokeWidth);
        this.fastLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.mediumLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mediumLinePaint.setStyle(Paint.Style.STROKE);
        this.mediumLinePaint.setColor(context.getColor(2131100555));
        this.mediumLinePaint.setStrokeWidth(strokeWidth);
        this.mediumLinePaint.setStrokeCap(Paint.Cap.ROUND);
        this.slowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.slowLinePaint.setStyle(Paint.Style.STROKE);
        this.slowLinePaint.setColor(context.getColor(2131100547));
        this.slowLinePaint.setStrokeWidth(strokeWidth);
        this.slowLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public final boolean isScrollEnabled() {
        return !this.locked;
    }

    public final boolean isZoomEnabled() {
        return !this.locked;
    }

    public final boolean isRotateEnabled() {
        return !this.locked;
    }

    @Override
    public final void onLap(Lap lap) {
    }

    @Override
    public final void onMarker(WorkoutMarker workoutMarker) {
        BitmapDrawable drawable;
        // The kilometre label truncates while the mile label rounds. A marker at 2999 m reads "2"
        // km, and one at 2414 m (about 1.5 mi) rounds to "2".
        if (this.distanceUnit == 0) {
            drawable = createLabelIcon(this.context, String.valueOf((int) (workoutMarker.distance / 1000.0d)));
        } else {
            // Math.round on a double returns a long, hence the cast back to int.
            drawable = createLabelIcon(this.context, String.valueOf((int) Math.round(workoutMarker.distance / 1609.344d)));
        }
        this.markers.add(new Marker2(drawable, new GeoPoint(workoutMarker.lat, workoutMarker.lon)));
    }

    /**
     * Draws the label text centred on a copy of a background drawable and returns the result as a
     * new bitmap; the text is made as large as fits the icon width minus padding on both sides.
     */
    public static BitmapDrawable createLabelIcon(Context context, String str) {
        int padding = (int) (context.getResources().getDisplayMetrics().density * 2.0f);
        Drawable drawable = ContextCompat.getDrawable(context, 2131230997);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(32.0f);
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        // A drawable with no intrinsic width skips the search and leaves the text size at 0.
        if (intrinsicWidth <= 0) {
            intrinsicWidth = 0;
        } else {
            // Binary search for the largest text size that fits inside the icon
            float maxTextWidth = (float) (intrinsicWidth - (padding * 2));
            float low = 2.0f;
            float high = 100.0f;
            while (high - low > 0.5f) {
                float mid = (high + low) / 2.0f;
                paint.setTextSize(mid);
                if (paint.measureText(str) >= maxTextWidth) {
                    high = mid;
                } else {
                    low = mid;
                }
            }
            // Caps the text size, in pixels, at the available text width.
            if (low > maxTextWidth) {
                low = maxTextWidth;
            }
            intrinsicWidth = (int) low;
        }
        // The chosen size is truncated to an int, and the bounds are measured again at that size
        // so the centring below matches what gets drawn.
        paint.setTextSize(intrinsicWidth);
        paint.getTextBounds(str, 0, str.length(), rect);
        Bitmap createBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        drawable.setBounds(0, 0, createBitmap.getWidth(), createBitmap.getHeight());
        drawable.draw(canvas);
        // Subtracting rect.centerX() removes the glyph bounds' own horizontal offset. The baseline
        // sits half the text height below the icon centre, so the glyphs end up vertically
        // centred.
        float textX = ((float) drawable.getIntrinsicWidth()) / 2.0f;
        textX -= (float) rect.centerX();
        canvas.drawText(str, textX, (((float) drawable.getIntrinsicHeight()) / 2.0f) + (((float) rect.height()) / 2.0f), paint);
        return new BitmapDrawable(context.getResources(), createBitmap);
    }

    @Override
    public final void draw(Canvas canvas, Projection mapView) {
        // Rejects the whole frame cheaply. The overlay's bounds become a circle through their
        // centre and north-east corner, and the screen becomes its circumscribed circle.
        BoundingBox bounds = getBounds();
        PointL centerWorld = this.centerWorld;
        mapView.toProjectedPixels((bounds.getLatNorth() + bounds.getLatSouth()) / 2.0d, bounds.getCenterLongitude(), centerWorld);
        PointL anchorWorld = this.anchorWorld;
        mapView.toProjectedPixels(bounds.getLatNorth(), bounds.getLonEast(), anchorWorld);
        double scale = mapView.getProjectedPowerDifference();
        PointL centerScreen = this.centerScreen;
        mapView.getLongPixelsFromProjected(centerWorld, scale, true, centerScreen);
        PointL anchorScreen = this.anchorScreen;
        mapView.getLongPixelsFromProjected(anchorWorld, scale, true, anchorScreen);
        Rect rect = mapView.getIntrinsicScreenRect();
        int halfWidth = rect.width() / 2;
        int halfHeight = rect.height() / 2;
        // Radius of the overlay's bounding circle on screen
        double radiusX = centerScreen.x - anchorScreen.x;
        double radiusY = centerScreen.y - anchorScreen.y;
        double radius = Math.sqrt(radiusY * radiusY + radiusX * radiusX);
        double offsetX = centerScreen.x - (double) halfWidth;
        double offsetY = centerScreen.y - (double) halfHeight;
        double centerDistance = Math.sqrt(offsetY * offsetY + offsetX * offsetX);
        double cornerX = 0.0d - (double) halfWidth;
        double cornerY = 0.0d - (double) halfHeight;
        // Skip drawing when the overlay's circle does not reach the screen's circumcircle
        boolean visible = centerDistance <= Math.sqrt(cornerY * cornerY + cornerX * cornerX) + radius;
        if (!visible) {
            return;
        }
        Point startPoint = this.pointA;
        Point endPoint = this.pointB;
        BoundingBox visibleBounds = mapView.getBoundingBox();
        Iterator<GeoPoint> it = this.cachedPoints.iterator();
        GeoPoint previous = null;
        while (it.hasNext()) {
            GeoPoint next = it.next();
            // A segment is drawn if either endpoint lies in the visible bounding box. A segment
            // that crosses the view with both ends outside it is skipped.
            if (previous != null && (visibleBounds.contains(previous) || visibleBounds.contains(next))) {
                mapView.toPixels(previous, startPoint);
                mapView.toPixels(next, endPoint);
                canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) endPoint.x, (float) endPoint.y, this.cacheLinePaint);
            }
            previous = next;
        }
        // The selection icon is centred on selectedPoint and rotated about that point. Its rotated
        // bounding box is tested against the canvas clip, so icons entirely off screen are not
        // drawn.
        if (this.showSelection) {
            GeoPoint selected = this.selectedPoint;
            if (selected != null) {
                Point selectionPoint = this.selectionPoint;
                mapView.toPixels(selected, selectionPoint);
                Drawable icon = this.selectedIcon;
                int width = icon.getIntrinsicWidth();
                int height = icon.getIntrinsicHeight();
                int left = selectionPoint.x - Math.round(((float) width) * 0.5f);
                int top = selectionPoint.y - Math.round(((float) height) * 0.5f);
                this.markerBounds.set(left, top, width + left, height + top);
                double rotation = (double) this.selectionRotation;
                GeometryMath.getBoundingBoxForRotatatedRectangle(this.markerBounds, selectionPoint.x, selectionPoint.y, (float) rotation, this.clipBounds);
                if (Rect.intersects(this.clipBounds, canvas.getClipBounds())) {
                    // save and restore are both keyed on the same rotation value, so they always
                    // pair up.
                    if (this.selectionRotation != 0.0f) {
                        canvas.save();
                        canvas.rotate(this.selectionRotation, (float) selectionPoint.x, (float) selectionPoint.y);
                    }
                    icon.setBounds(this.markerBounds);
                    icon.draw(canvas);
                    if (rotation != 0.0d) {
                        canvas.restore();
                    }
                }
            }
        }
        // Gray underlay pass. A line joins two consecutive points only when they share a segment,
        // which leaves gaps between segments. lastSegment is updated even for off-screen pairs so
        // those gaps stay correct.
        GeoPoint previousPoint = null;
        int lastSegment = 0;
        for (TrackPoint trackPoint : this.pathPoints) {
            if (previousPoint == null) {
                GeoPoint first = toGeoPoint(trackPoint);
                lastSegment = trackPoint.segment;
                previousPoint = first;
            } else {
                GeoPoint current = toGeoPoint(trackPoint);
                if (visibleBounds.contains(previousPoint) || visibleBounds.contains(current)) {
                    mapView.toPixels(previousPoint, startPoint);
                    mapView.toPixels(current, endPoint);
                    if (trackPoint.segment == lastSegment) {
                        canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) endPoint.x, (float) endPoint.y, this.neutralLinePaint);
                    }
                }
                previousPoint = current;
                lastSegment = trackPoint.segment;
            }
        }
        // Coloured pass. position counts points from 1, so position == size marks the last point.
        // The colour of each line comes from the speed of its later point.
        int size = this.pathPoints.size();
        int position = 0;
        GeoPoint previousGeo = null;
        int segment = 0;
        for (TrackPoint trackPoint : this.pathPoints) {
            position++;
            Rect iconBounds = this.arrowBounds;
            if (previousGeo == null) {
                previousGeo = toGeoPoint(trackPoint);
                segment = trackPoint.segment;
                // The start icon is centred on the first point and is drawn only when that point
                // is inside the visible box.
                if (visibleBounds.contains(previousGeo)) {
                    mapView.toPixels(previousGeo, endPoint);
                    Drawable startDrawable = this.startIcon;
                    int startWidth = startDrawable.getIntrinsicWidth();
                    int startHeight = startDrawable.getIntrinsicHeight();
                    int startLeft = endPoint.x - Math.round(((float) startWidth) * 0.5f);
                    int startTop = endPoint.y - Math.round(((float) startHeight) * 0.5f);
                    iconBounds.set(startLeft, startTop, startWidth + startLeft, startHeight + startTop);
                    GeometryMath.getBoundingBoxForRotatatedRectangle(this.arrowBounds, endPoint.x, endPoint.y, (float) 0.0d, this.clipBounds);
                    startDrawable.setBounds(iconBounds);
                    startDrawable.draw(canvas);
                }
            } else {
                GeoPoint currentGeo = toGeoPoint(trackPoint);
                if (visibleBounds.contains(previousGeo) || visibleBounds.contains(currentGeo)) {
                    mapView.toPixels(previousGeo, startPoint);
                    mapView.toPixels(currentGeo, endPoint);
                    if (trackPoint.segment == segment) {
                        if (trackPoint.speed > this.highThreshold) {
                            canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) endPoint.x, (float) endPoint.y, this.fastLinePaint);
                        } else if (trackPoint.speed > this.mediumThreshold) {
                            canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) endPoint.x, (float) endPoint.y, this.mediumLinePaint);
                        } else {
                            canvas.drawLine((float) startPoint.x, (float) startPoint.y, (float) endPoint.x, (float) endPoint.y, this.slowLinePaint);
                        }
                        // The end icon needs the last point to share a segment with the point
                        // before it and the pair to pass the visibility test; otherwise no end
                        // icon is drawn.
                        if (position == size) {
                            Drawable endDrawable = this.endIcon;
                            int endWidth = endDrawable.getIntrinsicWidth();
                            int endHeight = endDrawable.getIntrinsicHeight();
                            int endLeft = endPoint.x - Math.round(((float) endWidth) * 0.5f);
                            int endTop = endPoint.y - Math.round(((float) endHeight) * 0.5f);
                            iconBounds.set(endLeft, endTop, endWidth + endLeft, endHeight + endTop);
                            GeometryMath.getBoundingBoxForRotatatedRectangle(this.arrowBounds, endPoint.x, endPoint.y, (float) 0.0d, this.clipBounds);
                            endDrawable.setBounds(iconBounds);
                            endDrawable.draw(canvas);
                        }
                    } else if (position > 2 && position < size) {
                        Drawable waypointDrawable = this.waypointIcon;
                        int waypointWidth = waypointDrawable.getIntrinsicWidth();
                        int waypointHeight = waypointDrawable.getIntrinsicHeight();
                        int waypointLeft = endPoint.x - Math.round(((float) waypointWidth) * 0.5f);
                        int waypointTop = endPoint.y - Math.round(((float) waypointHeight) * 0.5f);
                        iconBounds.set(waypointLeft, waypointTop, waypointWidth + waypointLeft, waypointHeight + waypointTop);
                        GeometryMath.getBoundingBoxForRotatatedRectangle(this.arrowBounds, endPoint.x, endPoint.y, (float) 0.0d, this.clipBounds);
                        waypointDrawable.setBounds(iconBounds);
                        waypointDrawable.draw(canvas);
                        Drawable arrowDrawable = this.arrowIcon;
                        int arrowWidth = arrowDrawable.getIntrinsicWidth();
                        int arrowHeight = arrowDrawable.getIntrinsicHeight();
                        int arrowLeft = startPoint.x - Math.round(((float) arrowWidth) * 0.5f);
                        int arrowTop = startPoint.y - Math.round(((float) arrowHeight) * 0.5f);
                        iconBounds.set(arrowLeft, arrowTop, arrowWidth + arrowLeft, arrowHeight + arrowTop);
                        GeometryMath.getBoundingBoxForRotatatedRectangle(this.arrowBounds, startPoint.x, startPoint.y, (float) 0.0d, this.clipBounds);
                        arrowDrawable.setBounds(iconBounds);
                        arrowDrawable.draw(canvas);
                    }
                }
                // segment and previousGeo advance even when the pair was off screen, so the next
                // comparison always uses the directly preceding point.
                segment = trackPoint.segment;
                previousGeo = currentGeo;
            }
        }
        if (this.showMarkers) {
            // Show fewer distance markers at lower zoom levels
            int step;
            // The zoom level is truncated, so 12.7 counts as 12 and uses step 4. Levels below 8 or
            // above 22 fall to step 100.
            switch ((int) mapView.getZoomLevel()) {
                case 8:
                    step = 20;
                    break;
                case 9:
                case 10:
                case 11:
                    step = 10;
                    break;
                case 12:
                    step = 4;
                    break;
                case 13:
                case 14:
                    step = 2;
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    step = 1;
                    break;
                default:
                    step = 100;
                    break;
            }
            // index starts at 1, so index % step == 0 draws the step-th, 2*step-th and later
            // markers. With step 4 these are markers 4, 8, 12 and so on, and with step 1 every
            // marker.
            int index = 1;
            for (Marker2 marker2 : this.markers) {
                if (index % step == 0) {
                    Point markerPoint = this.selectionPoint;
                    mapView.toPixels(marker2.location, markerPoint);
                    Drawable markerIcon = marker2.icon;
                    int markerWidth = markerIcon.getIntrinsicWidth();
                    int markerHeight = markerIcon.getIntrinsicHeight();
                    int markerLeft = markerPoint.x - Math.round(((float) markerWidth) * 0.5f);
                    int markerTop = markerPoint.y - Math.round(((float) markerHeight) * 0.5f);
                    this.markerBounds.set(markerLeft, markerTop, markerWidth + markerLeft, markerHeight + markerTop);
                    GeometryMath.getBoundingBoxForRotatatedRectangle(this.markerBounds, markerPoint.x, markerPoint.y, (float) 0.0d, this.clipBounds);
                    if (Rect.intersects(this.clipBounds, canvas.getClipBounds())) {
                        markerIcon.setBounds(this.markerBounds);
                        markerIcon.draw(canvas);
                    }
                }
                index++;
            }
        }
    }

    @Override
    public final void onResume() {
        // Sets running only if it is not already set; onPause below clears it.
        if (this.running) {
            return;
        }
        this.running = true;
    }

    @Override
    public final void onPause() {
        if (this.running) {
            this.running = false;
        }
    }

    /**
     * Merges a LoadResult into the path, or skips it. It is accepted only if it carries a newer
     * lastIndex than pathRevision, asks for a reload, or force is set. For example, with
     * pathRevision 10, a result with lastIndex 10 and neither flag set does nothing.
     */
    public final void updateRoute(RecordLoader.LoadResult loadResult, boolean force) {
        if (loadResult.lastIndex > this.pathRevision || loadResult.reload || force) {
            // A reload empties the path, markers and splitter before the new points are appended,
            // so the result replaces the route.
            if (loadResult.reload) {
                Log.w("g", "CLEAR CACHE");
                clearRoute();
            }
            this.pathLevel = loadResult.pageCount;
            this.pathRevision = loadResult.lastIndex;
            this.pathIndex = loadResult.pagesLoaded;
            // Without reload the new points are appended after any already held, including when
            // force is set.
            this.pathPoints.addAll(loadResult.points);
            if (force) {
                Log.w("g", "RELOAD PATH");
                // force discards the markers and the splitter state after the append, so the loop
                // below must replay every point to rebuild them.
                this.markers.clear();
                this.splitter.reset();
            }
            // Every new point is passed to the splitter, whose listener is this overlay. When
            // markers were cleared, all points are passed again so every marker is rebuilt.
            for (TrackPoint trackPoint : force ? this.pathPoints : loadResult.points) {
                this.splitter.update(trackPoint.latitude, trackPoint.longitude, trackPoint.altitude, trackPoint.speed, trackPoint.distance, trackPoint.timeRelative, trackPoint.segment, trackPoint.pointId, false);
            }
        }
    }

    /**
     * Resetting pathRevision to -1 lets the next updateRoute whose lastIndex is 0 or more pass the
     * revision check. The splitter reset makes marker generation start over from the next point
     * fed to it.
     */
    public final void clearRoute() {
        this.pathPoints.clear();
        this.markers.clear();
        this.pathLevel = 1;
        this.pathIndex = 0;
        this.pathRevision = -1;
        this.splitter.reset();
    }
}
