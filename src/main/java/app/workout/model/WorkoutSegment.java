package app.workout.model;

import java.io.Serializable;

import m2.f_2;
import m2.i_2;
import m2.l_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * workoutId and segmentId appear in neither JSON form.
 */
public final class WorkoutSegment implements Serializable {

    public long workoutId = -1;
    public long segmentId = -1;

    public int heartRate;
    public long duration;
    public double distance;
    public int segment;
    public double webDistance;

    public final JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("jsonversion", 1);
            obj.put("heartrate", heartRate);
            obj.put("duration", duration);
            obj.put("distance", distance);
            obj.put("segment", segment);
            obj.put("webdistance", webDistance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public final int getHeartRate() {
        return heartRate;
    }

    public final long getDuration() {
        return duration;
    }

    /**
     * i() still runs when a field write throws. Returns true only if every field was written and
     * no exception escaped the outer block.
     */
    public final boolean writeJson(f_2 writer) {
        boolean ret = false;
        try {
            writer.D();

            try {
                // The int and long writers take the value first; the double writer takes the name
                // first.
                writer.t(1, "jsonversion");
                writer.t(heartRate, "heartrate");
                writer.u(duration, "duration");
                writer.w("distance", distance);
                writer.t(segment, "segment");
                writer.w("webdistance", webDistance);

                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            writer.i();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same loop pattern as BodyMeasurement.readJson: unknown keys get no extra z() call, and the
     * method returns true once any token was read.
     */
    public final boolean readJson(i_2 jsonParser) {
        boolean ret = false;

        try {
            while (jsonParser.z() != l_2.END_OBJECT) {
                String fieldName = jsonParser.h();

                if ("heartrate".equals(fieldName)) {
                    jsonParser.z();
                    heartRate = jsonParser.p();
                }

                if ("duration".equals(fieldName)) {
                    jsonParser.z();
                    duration = jsonParser.r();
                }

                if ("distance".equals(fieldName)) {
                    jsonParser.z();
                    distance = jsonParser.j();
                }

                if ("segment".equals(fieldName)) {
                    jsonParser.z();
                    segment = jsonParser.p();
                }

                if ("webdistance".equals(fieldName)) {
                    jsonParser.z();
                    webDistance = jsonParser.j();
                }

                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
