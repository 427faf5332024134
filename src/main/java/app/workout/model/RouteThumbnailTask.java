/*
 * Renders a small route thumbnail on a background thread and delivers it to a callback on the main
 * thread. The constructor fixes the paint and a side of 32 times the display density;
 * doInBackground passes the TrackRecorder to renderTrack, which reads points through the
 * recorder's store, while renderWorkout draws a stored WorkoutSummary synchronously. Both project
 * the bounding box with MercatorProjection, fit its longer side to the square, and start a new
 * stroke on each segment change, giving every stroke a round dot at its start.
 */
package app.workout.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;


public final class RouteThumbnailTask extends AsyncTask {

    // Mercator projection on the WGS84 ellipsoid, latitude clamped to +/-89.5 degrees
    public static final class MercatorProjection {
        /**
         * The clamp keeps tan((pi/2 - phi) / 2) above zero; at 90 degrees it would reach 0 and the
         * log would be infinite. Example: longitude 1 gives x = 0.0174533 × 6378137 ≈ 111319.5.
         */
        public static double[] project(double latitude, double longitude) {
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
    public final Paint paint;
    /**
     * Application context, so the task holds no Activity; renderWorkout opens its provider on it.
     */
    public final Context appContext;
    public final ThumbnailCallback callback;
    /**
     * Bitmap side in pixels; the 32 here is replaced in the constructor by 32 times the density.
     */
    public float size = 32.0f;

    public static final int DEFAULT_STATE = 0;

    public RouteThumbnailTask(Context ctx, ThumbnailCallback callback) {
        this.appContext = ctx.getApplicationContext();
        this.callback = callback;
        this.paint = new Paint();
        // Example: density 2.0 gives a 64 by 64 bitmap and a 4 px stroke; density 1.5 gives 48 px
        // and 3 px.
        float density = ctx.getResources().getDisplayMetrics().density;
        this.paint.setColor(-13158601);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.size = 32.0f * density;
        this.paint.setStrokeWidth(density * 2.0f);
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        // execute must be given a TrackRecorder array; a null first element yields a blank bitmap.
        return renderTrack(((TrackRecorder[]) objArr)[0]);
    }

    @Override
    public void onPostExecute(Object obj) {
        // This runs on the main thread.
        Bitmap result = (Bitmap) obj;
        // With no callback the finished bitmap is dropped.
        ThumbnailCallback cb = this.callback;
        if (cb != null) {
            cb.onThumbnail(result);
        }
    }

    /**
     * Draws a stored workout synchronously, reading its points on the calling thread through a new
     * MatDbProviderUtils; a null workout gives a blank bitmap.
     */
    public final Bitmap renderWorkout(WorkoutSummary workout) {
        float f = this.size;
        Bitmap bitmap = Bitmap.createBitmap((int) f, (int) f, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (workout != null) {
            Path path = new Path();
            double[] bottomLeft = MercatorProjection.project(workout.minLat, workout.minLon);
            double[] topRight = MercatorProjection.project(workout.maxLat, workout.maxLon);
            double distanceX = topRight[0] - bottomLeft[0];
            double distanceY = topRight[1] - bottomLeft[1];
            double span = distanceX >= distanceY ? distanceX : distanceY;
            // Example with a 64 px side: a box 1000 wide and 4000 tall gives scale 64 / 4000 =
            // 0.016, so the route is 16 px wide against the left edge and fills the height.
            double scale = span > 0.0 ? ((double) f) / span : 1.0;
            // Negative extents on both axes also take this branch and are drawn at scale 1.
            if (span <= 0.0) {
                // Bounds of zero extent put the single position at the centre of the square.
                bottomLeft[0] -= f / 2;
                bottomLeft[1] -= f / 2;
            }
            MatDbProviderUtils provider = new MatDbProviderUtils(this.appContext);
            long workoutId = workout.id;
            PointCursorIterator cursor = new PointCursorIterator(provider, workoutId);
            TrackPoint previousPoint = null;
            while (cursor.hasNext()) {
                TrackPoint current = (TrackPoint) cursor.next();
                double[] projected = MercatorProjection.project(current.latitude, current.longitude);
                projected[0] = (projected[0] - bottomLeft[0]) * scale;
                projected[1] = ((double) f) - (projected[1] - bottomLeft[1]) * scale;
                // The zero-length lineTo leaves the path non-empty, so the round cap still marks
                // the start of a segment even when it has only one point.
                if (previousPoint == null) {
                    path.moveTo((float) projected[0], (float) projected[1]);
                    path.lineTo((float) projected[0], (float) projected[1]);
                } else if (current.segment == previousPoint.segment) {
                    path.lineTo((float) projected[0], (float) projected[1]);
                } else {
                    // Unlike RouteBitmapFactory, a new segment also gets the zero-length line, so
                    // its start shows as a round dot before any second point.
                    canvas.drawPath(path, this.paint);
                    path.reset();
                    path.moveTo((float) projected[0], (float) projected[1]);
                    path.lineTo((float) projected[0], (float) projected[1]);
                }
                previousPoint = current;
            }
            // The cursor is closed before the final draw, which paints the segment still held in
            // the path.
            cursor.closeCursor();
            canvas.drawPath(path, this.paint);
        }
        return bitmap;
    }

    /**
     * Same drawing as renderWorkout, but the bounds and id come from the recorder's getSession()
     * and points are read through the recorder's own store; doInBackground calls it off the main
     * thread.
     */
    public final Bitmap renderTrack(TrackRecorder recorder) {
        float f = this.size;
        Bitmap bitmap = Bitmap.createBitmap((int) f, (int) f, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (recorder != null) {
            Path path = new Path();
            double[] bottomLeft = MercatorProjection.project(recorder.getSession().minLat, recorder.getSession().minLon);
            double[] topRight = MercatorProjection.project(recorder.getSession().maxLat, recorder.getSession().maxLon);
            double dx = topRight[0] - bottomLeft[0];
            double dy = topRight[1] - bottomLeft[1];
            double span = dx >= dy ? dx : dy;
            double scale = span > 0.0 ? ((double) f) / span : 1.0;
            if (span <= 0.0) {
                bottomLeft[0] -= f / 2;
                bottomLeft[1] -= f / 2;
            }
            MatDbProviderUtils store = recorder.store;
            long sessionId = recorder.getSession().id;
            PointCursorIterator pointCursor = new PointCursorIterator(store, sessionId);
            // Holds the previously drawn point, not the one being drawn.
            TrackPoint current = null;
            while (pointCursor.hasNext()) {
                TrackPoint point = (TrackPoint) pointCursor.next();
                double[] pos = MercatorProjection.project(point.latitude, point.longitude);
                pos[0] = (pos[0] - bottomLeft[0]) * scale;
                pos[1] = ((double) f) - (pos[1] - bottomLeft[1]) * scale;
                if (current == null) {
                    path.moveTo((float) pos[0], (float) pos[1]);
                    path.lineTo((float) pos[0], (float) pos[1]);
                } else if (point.segment == current.segment) {
                    path.lineTo((float) pos[0], (float) pos[1]);
                } else {
                    canvas.drawPath(path, this.paint);
                    path.reset();
                    path.moveTo((float) pos[0], (float) pos[1]);
                    path.lineTo((float) pos[0], (float) pos[1]);
                }
                current = point;
            }
            pointCursor.closeCursor();
            canvas.drawPath(path, this.paint);
        }

        return bitmap;
    }

    /**
     * Receives the thumbnail from onPostExecute on the main thread.
     */
    public interface ThumbnailCallback {
        void onThumbnail(Bitmap thumbnail);
    }

}
