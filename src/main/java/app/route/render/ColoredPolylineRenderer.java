/*
 * Draws a route on a GoogleMap as runs of line colored by speed band, over a translucent black
 * shadow path, and appends them to polyline lists that the caller holds. draw walks the RoutePoint
 * list from startIndex and looks at the point before it only to decide whether to continue. The
 * RangeTracker supplies the two speed bounds that pick the low, mid or high color. update and both
 * bound setters pass straight through to that tracker.
 */
package app.route.render;

import com.mivatec.R;
import android.content.Context;
import android.graphics.Color;

import androidx.activity.MiscHelpers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public final class ColoredPolylineRenderer implements PolylineRenderer {

    public final int lowColor;

    public final int midColor;

    public final int shadowColor;

    public final int highColor;

    public float lineWidth;

    public float borderWidth;

    public final RoundCap borderEndCap;

    public final RoundCap borderStartCap;

    public final RoundCap lineEndCap;

    public final RoundCap lineStartCap;

    public final RangeTracker tracker;

    public ColoredPolylineRenderer(Context context, RangeTracker tracker) {
        lineWidth = 4;
        borderWidth = 8;
        borderStartCap = new RoundCap();
        borderEndCap = new RoundCap();
        lineStartCap = new RoundCap();
        lineEndCap = new RoundCap();
        this.tracker = tracker;
        lowColor = ContextCompat.getColor(context, R.color.workoutGraphBorderColorLow);
        midColor = ContextCompat.getColor(context, R.color.workoutGraphBorderColorMid);
        highColor = ContextCompat.getColor(context, R.color.workoutGraphBorderColorHigh);
        // The shadow color is black at alpha 100 out of 255, drawn under the colored line.
        shadowColor = Color.argb(100, 0, 0, 0);
        // Widths scale with screen density, so a line is 4 dp and its shadow 8 dp: at density 2
        // that is 8 px and 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        lineWidth = 4f * density;
        borderWidth = 8f * density;
    }

    @Override
    public void draw(GoogleMap map, ArrayList lines, ArrayList borders, int startIndex, ArrayList points) {
        if (map == null) {
            return;
        }
        if (startIndex >= points.size()) {
            return;
        }
        // When resuming from an earlier call, a new line starts only if the point before
        // startIndex was a gap; starting at index 0 always begins fresh.
        boolean expectNewline = startIndex == 0 || !((RoutePoint) points.get(startIndex - 1)).hasPoint;
        LatLng lastPoint = null;
        if (startIndex != 0) {
            lastPoint = ((RoutePoint) points.get(startIndex - 1)).position;
        }
        ArrayList linePoints = new ArrayList();
        // The color starts from the last existing polyline, so a resumed draw compares the first
        // new point's band against what is already on the map.
        int color = lowColor;
        if (lines.size() != 0) {
            color = ((Polyline) lines.get(lines.size() - 1)).getColor();
        }
        ArrayList borderPoints = new ArrayList();
        // Both flags are true only for the first flush of each list and false for every later one.
        boolean hasLashBorder = true;
        boolean hasLastLine = true;
        while (startIndex < points.size()) {
            RoutePoint point = (RoutePoint) points.get(startIndex);
            if (!point.hasPoint) {
                expectNewline = true;
                lastPoint = null;
            } else {
                LatLng location = point.position;
                double speed = point.speed;
                // The bounds are inclusive: with lower 10 and upper 20, speed 10 is low, 15 is mid
                // and 20.5 is high.
                int newColor = speed <= tracker.getLowerBound() ? lowColor : (speed <= tracker.getUpperBound() ? midColor : highColor);
                // After a gap, both pending runs are flushed before the new location is added, so
                // no segment is drawn across the gap.
                if (expectNewline) {
                    MiscHelpers.flushPolylinePoints(map, lines, linePoints, color, hasLastLine, lineWidth, 2f, lineStartCap, lineEndCap);
                    MiscHelpers.flushPolylinePoints(map, borders, borderPoints, shadowColor, hasLashBorder, borderWidth, 1f, borderStartCap, borderEndCap);
                    hasLashBorder = false;
                    hasLastLine = false;
                    expectNewline = false;
                    color = newColor;
                }
                // The shadow path ignores color changes and is broken only at gaps.
                borderPoints.add(location);
                if (color == newColor) {
                    linePoints.add(location);
                } else {
                    // On a band change the finished run is flushed and the new run opens with the
                    // previous location, so the two colored pieces meet without a hole between
                    // them.
                    MiscHelpers.flushPolylinePoints(map, lines, linePoints, color, hasLastLine, lineWidth, 2f, lineStartCap, lineEndCap);
                    color = newColor;
                    hasLastLine = false;
                    if (lastPoint != null) {
                        linePoints.add(lastPoint);
                    }
                    linePoints.add(location);
                }
                lastPoint = location;
            }
            startIndex++;
        }
        // The final flushes hand over whatever points are still pending when the list ends.
        MiscHelpers.flushPolylinePoints(map, lines, linePoints, color, hasLastLine, lineWidth, 2f, lineStartCap, lineEndCap);
        MiscHelpers.flushPolylinePoints(map, borders, borderPoints, shadowColor, hasLashBorder, borderWidth, 1f, borderStartCap, borderEndCap);
    }

    @Override
    public boolean update() {
        return tracker.update();
    }

    @Override
    public void setLowerBound(double value) {
        tracker.setLowerBound(value);
    }

    @Override
    public void setUpperBound(double value) {
        tracker.setUpperBound(value);
    }
}
