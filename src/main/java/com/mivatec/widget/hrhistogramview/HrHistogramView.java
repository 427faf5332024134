package com.mivatec.widget.hrhistogramview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.mivatec.R;

import app.sensor.model.HeartRateZones;

/**
 * Time spent in each of the five heart rate zones, one HrLine row per zone, the top zone first.
 * zoneDurations[1..5] hold the milliseconds per zone; zoneDurations[0] collects the gaps that
 * timeout detection leaves out of every zone. The fields are filled under the view's monitor.
 */
public class HrHistogramView extends View {
    public HeartRateZones heartRateZones;
    public final HrLine zone1Bar = new HrLine();
    public final HrLine zone2Bar = new HrLine();
    public final HrLine zone3Bar = new HrLine();
    public final HrLine zone4Bar = new HrLine();
    public final HrLine zone5Bar = new HrLine();
    public long[] zoneDurations = new long[6];
    public long accumulatedTime;
    public long lastTimestamp;
    public int lastSegment = 1;
    public boolean timeoutDetection;
    public long totalDuration;

    public HrHistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        final HrLine[] bars = {zone1Bar, zone2Bar, zone3Bar, zone4Bar, zone5Bar};
        final int[] colors = {Color.rgb(158, 158, 158), Color.rgb(30, 136, 229), Color.rgb(67, 160, 71),
                Color.rgb(251, 140, 0), Color.rgb(229, 57, 53)};
        final int[] names = {R.string.hrzone_1, R.string.hrzone_2, R.string.hrzone_3, R.string.hrzone_4,
                R.string.hrzone_5};
        for (int i = 0; i < bars.length; i++) {
            bars[i].setBarColor(colors[i]);
            bars[i].setDescription(context.getString(names[i]));
            bars[i].setLineWidth(4 * density);
            bars[i].setTextSize(14 * density);
            bars[i].setTextColor(Color.DKGRAY);
            bars[i].setPercentageColor(Color.WHITE);
            bars[i].setLightTextColor(Color.GRAY);
        }
    }

    public void setTimeoutDetection(boolean enabled) {
        timeoutDetection = enabled;
    }

    public void setTotalDuration(long duration) {
        totalDuration = duration;
    }

    /** Zones from the default split of maxHr; the top bar has no upper end. */
    public synchronized void setMaxHr(int maxHr) {
        heartRateZones = new HeartRateZones(maxHr, null);
        zone1Bar.start = 0;
        zone1Bar.end = heartRateZones.lightZoneLowBound;
        zone2Bar.start = heartRateZones.lightZoneLowBound;
        zone2Bar.end = heartRateZones.modZoneLowBound;
        zone3Bar.start = heartRateZones.modZoneLowBound;
        zone3Bar.end = heartRateZones.hardZoneLowBound;
        zone4Bar.start = heartRateZones.hardZoneLowBound;
        zone4Bar.end = heartRateZones.maxZoneLowBound;
        zone5Bar.start = heartRateZones.maxZoneLowBound;
        zone5Bar.end = 0;
    }

    public synchronized void clearHr() {
        lastTimestamp = -1L;
        lastSegment = 1;
        zoneDurations = new long[6];
        accumulatedTime = 0L;
    }

    /**
     * Credits the time since the previous point of the same segment to the zone of heartRate, or
     * to the gap bucket when timeout detection is on and the gap is 2 s or more.
     */
    public synchronized void addHr(int heartRate, long timestamp, int segment) {
        if (heartRateZones != null && lastTimestamp >= 0L && segment == lastSegment) {
            final long delta = timestamp - lastTimestamp;
            accumulatedTime += delta;
            if (timeoutDetection && delta >= 2000L) {
                zoneDurations[0] += delta;
            } else {
                zoneDurations[Math.max(1, heartRateZones.zoneFor(heartRate))] += delta;
            }
        }
        lastTimestamp = timestamp;
        lastSegment = segment;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        final HrLine[] bars = {zone5Bar, zone4Bar, zone3Bar, zone2Bar, zone1Bar};
        long max = 1L;
        for (int zone = 1; zone <= 5; zone++) {
            max = Math.max(max, zoneDurations[zone]);
        }
        final float rowHeight = getHeight() / (float) bars.length;
        float percentageWidth = 0f;
        float valueWidth = 0f;
        for (int i = 0; i < bars.length; i++) {
            final HrLine bar = bars[i];
            bar.setDur(zoneDurations[5 - i]);
            bar.setTot(totalDuration);
            bar.setMax(max);
            bar.set(0f, i * rowHeight, getWidth(), (i + 1) * rowHeight);
            percentageWidth = Math.max(percentageWidth, bar.measurePercentageWidth());
            valueWidth = Math.max(valueWidth, bar.measureValueWidth());
        }
        for (HrLine bar : bars) {
            bar.setPercentageBarWith(percentageWidth);
            bar.setMaxBarWidth(getWidth() - percentageWidth - valueWidth);
            bar.onDraw(canvas);
        }
    }
}
