/*
 * Draws a workout's route as strokes on a transparent square bitmap. RouteBitmapTask does this in
 * the background for a WorkoutSummary, reading its points through a PointCursorIterator at the
 * factory's fixed 196-pixel size and 8-pixel stroke, then passes the bitmap to the factory's
 * callback on the main thread. renderRoute does the same synchronously for a point list already in
 * memory, with a caller-given size and stroke. Both project the summary's bounding box with
 * SphericalMercator, fit its longer side to the square, flip y so north is up, and start a new
 * stroke whenever the segment number changes.
 */
package app.workout.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;


import java.lang.ref.WeakReference;
import java.util.List;

public final class RouteBitmapFactory {

    public interface ShareCallback {
        void onRouteBitmap(Bitmap bitmap);
    }

    public static final class RouteBitmapTask extends AsyncTask {
        /**
         * Held weakly so the task does not keep the factory and its context alive; once the
         * factory is collected, doInBackground returns null and no callback runs.
         */
        public final WeakReference<RouteBitmapFactory> factoryRef;

        public RouteBitmapTask(RouteBitmapFactory factory) {
            factoryRef = new WeakReference<RouteBitmapFactory>(factory);
        }

        @Override
        public Object doInBackground(Object[] objArr) {
            WorkoutSummary detail = ((WorkoutSummary[]) objArr)[0];
            RouteBitmapFactory factory = factoryRef.get();
            // With a live factory but no context the result is null, and onPostExecute still hands
            // that null to the callback.
            if (factory == null || factory.context == null) {
                return null;
            }
            // The bitmap is made before the null check, so a null summary yields a blank
            // transparent 196 by 196 bitmap.
            Bitmap bitmap = Bitmap.createBitmap((int) factory.size, (int) factory.size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (detail != null) {
                Path path = new Path();
                Paint paint = new Paint();

                paint.setColor(-1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(factory.strokeWidth);
                SphericalMercator projector = new SphericalMercator();
                double[] bottomLeft = SphericalMercator.project(projector, detail.minLat, detail.minLon);
                double[] topRight = SphericalMercator.project(projector, detail.maxLat, detail.maxLon);
                double w = topRight[0] - bottomLeft[0];
                double h = topRight[1] - bottomLeft[1];
                float size = factory.size;
                // The longer side of the projected box fills the square. Example: a box 2000 by
                // 500 projected units gives scale 196 / 2000 = 0.098, so the route spans all 196
                // px across but only 49 px up from the bottom edge.
                double span = Math.max(w, h);
                double scale = size / span;
                if (span == 0) {
                    // Bounds of zero extent put the single position at the centre of the square.
                    scale = 1;
                    bottomLeft[0] -= size / 2;
                    bottomLeft[1] -= size / 2;
                }
                MatDbProviderUtils store = new MatDbProviderUtils(factory.context);
                PointCursorIterator cursor = new PointCursorIterator(store, detail.id);
                TrackPoint previousPoint = null;
                while (cursor.hasNext()) {
                    TrackPoint current = (TrackPoint) cursor.next();
                    double[] projected = SphericalMercator.project(projector, current.latitude, current.longitude);
                    projected[0] = (projected[0] - bottomLeft[0]) * scale;
                    // Projected y grows northward while canvas y grows downward, so the offset is
                    // subtracted from the side to keep north at the top.
                    projected[1] = ((double) size) - (projected[1] - bottomLeft[1]) * scale;
                    if (previousPoint == null) {
                        path.moveTo((float) projected[0], (float) projected[1]);
                        path.lineTo((float) projected[0], (float) projected[1]);
                    } else if (current.segment == previousPoint.segment) {
                        path.lineTo((float) projected[0], (float) projected[1]);
                    } else {
                        // The finished stroke is painted before the path is cleared; the new
                        // segment then starts with a move only, so its first line appears with its
                        // second point.
                        canvas.drawPath(path, paint);
                        path.reset();
                        path.moveTo((float) projected[0], (float) projected[1]);
                    }
                    previousPoint = current;
                }
                cursor.closeCursor();
                canvas.drawPath(path, paint);
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Object obj) {
            Bitmap bitmap = (Bitmap) obj;
            RouteBitmapFactory factory = factoryRef.get();
            if (factory != null && factory.callback != null) {
                factory.callback.onRouteBitmap(bitmap);
            }
        }
    }

    public final Context context;

    public final float size = 196;
    public final float strokeWidth = 8;

    /**
     * Read in onPostExecute on the main thread, so it must be set before the task finishes for the
     * bitmap to be delivered.
     */
    public ShareCallback callback;

    public RouteBitmapFactory(Context ctx) {
        context = ctx;
    }

    /**
     * Synchronous counterpart of RouteBitmapTask for points already in memory: draws them in list
     * order with the caller's size and stroke. A null summary or list, or an empty list, gives a
     * blank bitmap.
     */
    public static Bitmap renderRoute(WorkoutSummary detail, List<TrackPoint> track, float targetSize, float strokeWidth) {
        Paint paint = new Paint();

        paint.setColor(-13158601);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);

        Bitmap bitmap = Bitmap.createBitmap((int) targetSize, (int) targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (detail != null && track != null) {
            Path path = new Path();
            SphericalMercator projector = new SphericalMercator();
            float f = targetSize;
            double[] bottomLeft = SphericalMercator.project(projector, detail.minLat, detail.minLon);
            double[] topRight = SphericalMercator.project(projector, detail.maxLat, detail.maxLon);
            double w = topRight[0] - bottomLeft[0];
            double h = topRight[1] - bottomLeft[1];
            double span = Math.max(w, h);
            double scale = span == 0 ? 1 : ((double) f) / span;
            if (span == 0) {
                // As in RouteBitmapTask, a single position goes to the centre of the square.
                bottomLeft[0] -= f / 2;
                bottomLeft[1] -= f / 2;
            }
            TrackPoint previousPoint = null;
            for (TrackPoint trackPoint : track) {
                double[] point = SphericalMercator.project(projector, trackPoint.latitude, trackPoint.longitude);
                point[0] = (point[0] - bottomLeft[0]) * scale;
                point[1] = ((double) f) - (point[1] - bottomLeft[1]) * scale;
                if (previousPoint == null) {
                    path.moveTo((float) point[0], (float) point[1]);
                    path.lineTo((float) point[0], (float) point[1]);
                } else if (trackPoint.segment == previousPoint.segment) {
                    path.lineTo((float) point[0], (float) point[1]);
                } else {
                    canvas.drawPath(path, paint);
                    path.reset();
                    path.moveTo((float) point[0], (float) point[1]);
                }
                previousPoint = trackPoint;
            }
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    // Mercator projection on the WGS84 ellipsoid, latitude clamped to +/-89.5 degrees
    public static final class SphericalMercator {

        /**
         * x is the longitude in radians times the 6378137 radius. y uses the ellipsoidal Mercator
         * formula with eccent as the eccentricity; latitude 0 gives tan(pi/4) = 1 and a power of
         * 1, so the equator maps to y = 0.
         */
        public static double[] project(SphericalMercator projection, double latitude, double longitude) {
            double[] xy = new double[2];
            double radius = 6378137.0;
            xy[0] = Math.toRadians(longitude) * radius;
            if (latitude > 89.5) {
                latitude = 89.5;
            }
            if (latitude < -89.5) {
                latitude = -89.5;
            }
            double eccent = Math.sqrt(0.006694380004260925);
            double phi = Math.toRadians(latitude);
            double con = Math.sin(phi) * eccent;
            xy[1] = 0.0 - Math.log(Math.tan((1.5707963267948966 - phi) * 0.5) / Math.pow((1.0 - con) / (con + 1.0), eccent * 0.5)) * radius;
            return xy;
        }
    }

}
