/*
 * Contract for drawing route points from a start index onto a map, appending to the polyline and
 * shadow lists.
 */
package app.route.render;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

public interface PolylineRenderer {

    void draw(GoogleMap map, ArrayList polylines, ArrayList shadows, int dataIndex, ArrayList data);

    boolean update();

    void setLowerBound(double value);

    void setUpperBound(double value);
}
