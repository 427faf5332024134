/*
 * Draws a small square bitmap of a recorded route from an ActivityRecorder. The track's bounding
 * box from the summary is projected with an ellipsoidal Mercator formula, the larger of its two
 * extents is scaled to the bitmap side, and each point in laps is projected and placed inside it.
 * Points are joined in order, and a new line starts whenever the segment number changes, so pauses
 * leave gaps.
 */
package app.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.workout.model.TrackPoint;
import app.workout.model.WorkoutSummary;

public final class RouteThumbnail {

    public static final class MercatorProjection {
        private static final double EARTH_RADIUS = 6378137; // WGS84 Equatorial Radius in Meters
        private static final double LATITUDE_MAX = 89.5; // disregard really extreme latitudes
        public static double[] project(MercatorProjection projection, double lat, double lon) {
            double res[] = new double[2];
            // X is simple
            res[0] = Math.toRadians(lon) * EARTH_RADIUS;
            // Y depends on latitude
            if (lat > LATITUDE_MAX) lat = LATITUDE_MAX;
            // Clamping keeps tan and log finite near the poles.
            if (lat < -LATITUDE_MAX) lat = -LATITUDE_MAX;
            // ellipsoidal Mercator projection
            double eccentricity = Math.sqrt(0.006694380004260925);
            double latRad = Math.toRadians(lat);
            double sinLatRad = Math.sin(latRad);
            double con = eccentricity * sinLatRad;
            double term = Math.pow((1.0 - con) / (1.0 + con),0.5 * eccentricity);
            // The log is negative for northern latitudes, so after negation the value grows with
            // latitude and 0 falls on the equator.
            double yVal = Math.log(Math.tan(0.5 * (Math.PI / 2.0 - latRad)) / term) * EARTH_RADIUS;
            res[1] = 0 - yVal; // inverted for the screen coordinate system
            return res;
        }
    }

    public static final int COLOR = 0xff373737;
    public static final float STROKE_WIDTH = 2.0f;
    public static final float IMAGE_SIZE_DPI = 32f;


    public static Bitmap createThumbnail(final Context context, final ActivityRecorder rec) {
        Paint paint = new Paint();
        paint.setColor(COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float scale = 1.0f;
        if (context != null) {
            scale = context.getResources().getDisplayMetrics().density;
        }
        // Side length in pixels; with no context the density is 1, so the side is 32 pixels.
        final float width = IMAGE_SIZE_DPI * scale;
        paint.setStrokeWidth(STROKE_WIDTH * scale);

        Bitmap overlay = Bitmap.createBitmap((int) width, (int) width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        WorkoutSummary stats =  rec.getStats();
        Path path = new Path();
        // calculate scale
        MercatorProjection projection = new MercatorProjection();
        double[] prjMin = MercatorProjection.project(projection, stats.minLat, stats.minLon);
        double[] prjMax = MercatorProjection.project(projection, stats.maxLat, stats.maxLon);

        double scaleNeeded = Math.max(prjMax[0] - prjMin[0], prjMax[1] - prjMin[1]);
        // Using the larger extent keeps the aspect ratio, for example 2000 by 500 on a 64 pixel
        // side gives 0.032 per unit and a 64 by 16 route. A single point or a zero-size box gives
        // 0, which puts every point in the bottom-left corner.
        final double scalePrj = scaleNeeded > 0 ? width / scaleNeeded : 0;
        TrackPoint last = null;

        double[] prjPoint;

        for (TrackPoint p : rec.laps) {

            prjPoint = MercatorProjection.project(projection, p.latitude, p.longitude);
            prjPoint[0] =  (prjPoint[0] - prjMin[0]) * scalePrj;
            // Y is flipped because screen y grows downward, which puts north at the top.
            prjPoint[1] = width - (prjPoint[1] - prjMin[1]) * scalePrj;
            if (last == null) {
                path.moveTo((float) prjPoint[0], (float) prjPoint[1]);
                // The zero-length line makes a lone point show as a dot with the round cap.
                path.lineTo((float) prjPoint[0], (float) prjPoint[1]);
            } else {
                if (p.segment == last.segment) {
                    path.lineTo((float) prjPoint[0], (float) prjPoint[1]);
                } else {
                    // The finished segment is drawn before the path is reset, so no line joins
                    // points from different segments.
                    canvas.drawPath(path, paint);
                    path.reset();
                    path.moveTo((float) prjPoint[0], (float) prjPoint[1]);
                    path.lineTo((float) prjPoint[0], (float) prjPoint[1]);
                }
            }
            last = p;
        }
        // Draws the last segment, which the loop never draws.
        canvas.drawPath(path, paint);

        return overlay;
    }
}
