/*
 * Draws TrackPoint lists on a GoogleMap as speed-colored lines over a shadow path, splitting lines
 * where the segment number changes rather than at gap markers. drawSegments reads from startIndex
 * and looks back one point to decide whether to continue. It compares each speed with the
 * RangeTracker's two bounds to choose the low, mid or high color, and appends the results to the
 * caller's polyline lists.
 */
package app.route.render;

import com.mivatec.R;
import android.graphics.Color;

import androidx.activity.MiscHelpers;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.RoundCap;

import app.workout.model.TrackPoint;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public final class SegmentPolylineDrawer {

    public final RoundCap borderEndCap;

    public final RoundCap borderStartCap;

    public final RoundCap lineEndCap;

    public final RoundCap lineStartCap;

    public final RangeTracker tracker;

    public final int lowColor;

    public final int midColor;

    public final int shadowColor;

    public final int highColor;

    public final float lineWidth;

    public final float borderWidth;

    public SegmentPolylineDrawer(Context context, ManualRangeTracker tracker) {
        borderStartCap = new RoundCap();
        borderEndCap = new RoundCap();
        lineStartCap = new RoundCap();
        lineEndCap = new RoundCap();
        this.tracker = tracker;
        lowColor = ContextCompat.getColor(context, R.color.workoutGraphBorderColorLow);
        midColor = ContextCompat.getColor(context, R.color.workoutGraphBorderColorMid);
        highColor = ContextCompat.getColor(context, R.color.workoutGraphBorderColorHigh);
        shadowColor = Color.argb(100, 0, 0, 0);
        float density = context.getResources().getDisplayMetrics().density;
        lineWidth = 4f * density;
        borderWidth = 8f * density;
    }

    public void drawSegments(GoogleMap map, ArrayList lines, ArrayList borders, int startIndex, ArrayList points) {
        if (map == null) {
            return;
        }
        // A negative or out-of-range start returns before any list is read, so the look-back at
        // startIndex - 1 never goes below zero.
        if ((startIndex < 0) || (startIndex >= points.size()))
        {
            return;
        }
        // A point whose type is 6 keeps the current line even across a segment change; otherwise,
        // a segment that differs from the previous point's starts a new line.
        boolean expectNewline = (startIndex == 0) || !(((TrackPoint) points.get(startIndex-1)).segment == ((TrackPoint) points.get(startIndex)).segment || ((TrackPoint) points.get(startIndex)).type == 6);
        TrackPoint lastPoint = null;
        ArrayList linePoints = new ArrayList();
        // The starting color is taken from the last existing polyline, so a resumed draw flushes
        // only when the band actually changes.
        int id = lowColor;
        if (lines.size() != 0) {
            id = ((Polyline) lines.get(lines.size() - 1)).getColor();
        }
        ArrayList borderPoints = new ArrayList();
        boolean hasLastLine = true;
        boolean hasLastBorder = true;
        if (startIndex > 0) {
            lastPoint = (TrackPoint) points.get(startIndex - 1);
        }
        while (startIndex < points.size()) {
            TrackPoint point = (TrackPoint) points.get(startIndex);

            // This applies the same segment rule to each point; lastPoint is null only at index 0,
            // where expectNewline is already true.
            if (lastPoint != null && lastPoint.segment != point.segment && point.type != 6) {
                expectNewline = true;
            }

            LatLng location = new LatLng(point.latitude, point.longitude);
            double speed = point.speed;
            // With lower 5 and upper 12, speed 5 is low, 8 is mid and 13 is high.
            int newColor = speed <= tracker.getLowerBound() ? lowColor : speed <= tracker.getUpperBound() ? midColor : highColor;
            // At a segment break both runs are flushed, and from then on the flag passed to every
            // flush is false.
            if (expectNewline) {
                MiscHelpers.flushPolylinePoints(map, lines, linePoints, id, hasLastLine, lineWidth, 2f, lineStartCap, lineEndCap);
                MiscHelpers.flushPolylinePoints(map, borders, borderPoints, shadowColor, hasLastBorder, borderWidth, 1f, borderStartCap, borderEndCap);
                id = newColor;
                hasLastLine = false;
                expectNewline = false;
                hasLastBorder = false;
            }
            borderPoints.add(location);
            if (id == newColor) {
                linePoints.add(location);
            } else {
                // On a band change the previous point's location opens the new run so adjacent
                // colors join, while the shadow path keeps growing unbroken.
                MiscHelpers.flushPolylinePoints(map, lines, linePoints, id, hasLastLine, lineWidth, 2f, lineStartCap, lineEndCap);
                if (lastPoint != null) {
                    linePoints.add(new LatLng(lastPoint.latitude, lastPoint.longitude));
                }
                id = newColor;
                linePoints.add(location);
                hasLastLine = false;
            }
            startIndex++;
            lastPoint = point;
        }
        // Pending line and shadow points are flushed once the list ends.
        MiscHelpers.flushPolylinePoints(map, lines, linePoints, id, hasLastLine, lineWidth, 2f, lineStartCap, lineEndCap);
        MiscHelpers.flushPolylinePoints(map, borders, borderPoints, shadowColor, hasLastBorder, borderWidth, 1f, borderStartCap, borderEndCap);
    }
}
