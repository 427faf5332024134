/*
 * Draws RoutePoints as lines of one fixed color with no shadow, starting a new line after each gap
 * marker. It ignores speed entirely, so both bound setters do nothing and update always returns
 * false. The borders list passed to draw is never touched.
 */
package app.route.render;

import android.content.Context;

import androidx.activity.MiscHelpers;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public final class SimplePolylineRenderer implements PolylineRenderer {

    public float width;

    public final RoundCap endCap;

    public final RoundCap startCap;

    public final int color;

    public SimplePolylineRenderer(Context context) {
        width = 4;
        startCap = new RoundCap();
        endCap = new RoundCap();
        color = ContextCompat.getColor(context, 2131100446);
        // The width is truncated to whole pixels: density 2.625 gives 10.5, which becomes 10.
        width = (int) (4f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(GoogleMap map, ArrayList lines, ArrayList borders, int startIndex, ArrayList points) {
        if (map == null) {
            return;
        }
        if (startIndex >= points.size()) {
            return;
        }
        // When resuming mid-list, the current line continues unless the point before startIndex
        // was a gap.
        boolean expectNewline = (startIndex == 0) || !((RoutePoint) points.get(startIndex - 1)).hasPoint;
        ArrayList linePoints = new ArrayList();
        boolean hasLastLine = true;
        while (startIndex < points.size()) {
            RoutePoint point = (RoutePoint) points.get(startIndex);
            if (!point.hasPoint) {
                expectNewline = true;
            } else {
                LatLng location = point.position;
                if (expectNewline) {
                    // The first flush passes true for the flag and every later one passes false.
                    MiscHelpers.flushPolylinePoints(map, lines, linePoints, color, hasLastLine, width, 2f, startCap, endCap);
                    hasLastLine = false;
                    expectNewline = false;
                }
                linePoints.add(location);
            }
            startIndex++;
        }
        // Points collected after the last gap are flushed when the list ends.
        MiscHelpers.flushPolylinePoints(map, lines, linePoints, color, hasLastLine, width, 2f, startCap, endCap);
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public void setLowerBound(double value) {
    }

    @Override
    public void setUpperBound(double value) {
    }
}
