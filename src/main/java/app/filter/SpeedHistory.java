/*
 * A peak speed and a list of samples, with a comparator that orders Location objects by ascending
 * speed.
 */
package app.filter;

import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;

public final class SpeedHistory {
    public float peakSpeed;
    public final ArrayList samples = new ArrayList();

    public static final class SpeedHistoryComparator implements Comparator {
        public int compare(Object a, Object b) {
            return Float.compare(((Location) a).getSpeed(), ((Location) b).getSpeed());
        }
    }
}
