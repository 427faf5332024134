/*
 * Holds a maximum heart rate and the lower bounds of four zones, read from JSON or derived as 90,
 * 80, 70 and 60 percent of the maximum. toJson writes the same five keys the constructor reads,
 * and zoneFor classifies a heart rate against the bounds.
 */
package app.sensor.model;

import org.json.JSONObject;

public final class HeartRateZones {


    public int maxHr;

    public int maxZoneLowBound;

    public int hardZoneLowBound;


    public int modZoneLowBound;


    public int lightZoneLowBound;

    public HeartRateZones(int defaultMaxHr, String json) {
        // Null, empty or unparseable JSON, or a missing key, falls back to the default. A key read
        // before the failure is then overwritten.
        if (json == null || json.isEmpty()) {
            calculateZones(defaultMaxHr);
        } else {
            try {
                final JSONObject obj = new JSONObject(json);
                maxHr = obj.getInt("maxhr");
                maxZoneLowBound = obj.getInt("maxzlb");
                hardZoneLowBound = obj.getInt("hardzlb");
                modZoneLowBound = obj.getInt("modzlb");
                lightZoneLowBound = obj.getInt("lightzlb");
            } catch (Exception e) {
                calculateZones(defaultMaxHr);
            }

        }
    }


    public String toJson() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("maxhr", maxHr);
            obj.put("maxzlb", maxZoneLowBound);
            obj.put("hardzlb", hardZoneLowBound);
            obj.put("modzlb", modZoneLowBound);
            obj.put("lightzlb", lightZoneLowBound);

        } catch (Exception e) {
            // Should not happen
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Each test can only raise zone, so the bounds must ascend. With bounds 120, 140, 160 and 180,
     * a heart rate of 150 gives 3, a rate equal to a bound such as 140 gives 2, and a rate of 0 or
     * less gives 0.
     */
    public int zoneFor(int heartRate) {
        byte zone = 0;
        if (heartRate > 0) {
            zone = 1;
        }
        if (heartRate > lightZoneLowBound) {
            zone = 2;
        }
        if (heartRate > modZoneLowBound) {
            zone = 3;
        }
        if (heartRate > hardZoneLowBound) {
            zone = 4;
        }
        if (heartRate > maxZoneLowBound) {
            zone = 5;
        }
        return zone;
    }

    /** Lower end of the resting zone below the light zone: half the maximum heart rate. */
    public int getRestingHeartRate() {
        return (int) Math.round(maxHr * 0.5d);
    }

    public void calculateZones(int maxHr) {
        this.maxHr = maxHr;
        // Each bound is rounded. For example, a maximum of 200 gives bounds 180, 160, 140 and 120.
        maxZoneLowBound = (int) Math.round(this.maxHr * 0.9d);
        hardZoneLowBound = (int) Math.round(this.maxHr * 0.8d);
        modZoneLowBound = (int) Math.round(this.maxHr * 0.7d);
        lightZoneLowBound = (int) Math.round(this.maxHr * 0.6d);
    }
}
