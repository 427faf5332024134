/*
 * Holds one numbered workout segment with its duration, distance, web distance and heart rate. It
 * serialises these five values in two ways: toJson builds an org.json object, and writeJson
 * streams the same keys through a Jackson generator. readJson fills an instance back from a
 * Jackson parser. workoutId and segmentId appear in none of the JSON forms, so they keep whatever
 * the caller, such as SegmentCursorIterator's row reader, set.
 */
package app.workout.model;

import java.io.Serializable;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.json.JSONException;
import org.json.JSONObject;

public final class WorkoutSegment implements Serializable {

    public long workoutId = -1;
    public long segmentId = -1;

    public int heartRate;
    public long duration;
    public double distance;
    public int segment;
    public double webDistance;

    /**
     * Uses the same keys and jsonversion 1 as writeJson. A JSONException, which org.json raises
     * for a NaN or infinite distance, skips the later keys, and the partial object is still
     * returned.
     */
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
     * writeEndObject() still runs when a field write throws. Returns true only if every field was
     * written and no exception escaped the outer block.
     */
    public final boolean writeJson(JsonGenerator writer) {
        boolean ret = false;
        try {
            writer.writeStartObject();

            try {
                writer.writeNumberField("jsonversion", 1);
                writer.writeNumberField("heartrate", heartRate);
                writer.writeNumberField("duration", duration);
                writer.writeNumberField("distance", distance);
                writer.writeNumberField("segment", segment);
                writer.writeNumberField("webdistance", webDistance);

                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closing the object even after a failed field write keeps the generator's object
            // nesting balanced for whatever the caller writes next.
            writer.writeEndObject();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same loop pattern as BodyMeasurement.readJson: unknown keys get no extra nextToken() call, and the
     * method returns true once any token was read, unless reading then fails with an exception.
     */
    public final boolean readJson(JsonParser jsonParser) {
        boolean ret = false;

        try {
            // jsonversion is written by both writers but matches no key here, so it is read past
            // and ignored.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();

                if ("heartrate".equals(fieldName)) {
                    jsonParser.nextToken();
                    heartRate = jsonParser.getIntValue();
                }

                if ("duration".equals(fieldName)) {
                    jsonParser.nextToken();
                    duration = jsonParser.getLongValue();
                }

                if ("distance".equals(fieldName)) {
                    jsonParser.nextToken();
                    distance = jsonParser.getDoubleValue();
                }

                if ("segment".equals(fieldName)) {
                    jsonParser.nextToken();
                    segment = jsonParser.getIntValue();
                }

                if ("webdistance".equals(fieldName)) {
                    jsonParser.nextToken();
                    webDistance = jsonParser.getDoubleValue();
                }

                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Fields set before the failure keep their new values; only the return value is reset.
            ret = false;
        }

        return ret;
    }
}
