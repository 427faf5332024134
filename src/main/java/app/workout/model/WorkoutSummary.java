/*
 * Holds one workout's header as public fields that callers fill and read directly, plus a
 * moving-time updater and plain getters. toJson flattens the fields into an org.json object under
 * fixed short keys, and writeJson streams that same object through a Jackson generator. readJson
 * reads a Jackson stream with those keys back into the fields. The key strings in toJson and the
 * case labels in readJson must stay identical, because readJson skips any name it doesn't match.
 * The thumbnail, id, inSync and the two segment-timing fields are not serialized.
 */
package app.workout.model;

import android.graphics.Bitmap;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header of one workout: the values of one row of the provider's workout table (see
 * MatDbProviderUtils.workoutValues and readWorkout), plus the thumbnail drawn from its route.
 * Distances are meters, times milliseconds, speeds meters per second.
 */
public class WorkoutSummary {
    /**
     * Starts at -1, not 0; toJson never writes it and readJson never sets it, so a header read
     * from JSON keeps -1 until the caller assigns one.
     */
    public long id = -1;
    public int gps;
    public int hr;
    public int segments;
    public boolean hasWebAltitude;
    /**
     * Not part of the JSON form; a header built by readJson has no thumbnail until one is drawn.
     */
    public Bitmap thumb;
    public String fileName;
    public int status;
    public String title;
    public String note;
    public int type;
    public int sport;
    public int weather;
    public boolean hasTemperature;
    public double temperature;
    public double wind;
    public double windDirection;
    public int humidity;
    public int rating;
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    public double startLat;
    public double startLon;
    public double endLat;
    public double endLon;
    public double totDist;
    public double totDistFlat;
    public double distFlat;
    public double distClimbing;
    public double distDescent;
    public double distSegments;
    public long startTime;
    public long endTime;
    public long overallDuration;
    public long durationClimbing;
    public long durationDescent;
    public long durationFlat;
    public long segmentsDuration;
    public double minEle;
    public double maxEle;
    public double totEleClimbing;
    public double totEleDescent;
    public double startEle;
    public double endEle;
    public double meanEle;
    public double maxV;
    public double evrV;
    public double meanVClimbing;
    public double meanVDescent;
    public int fitness;
    public int minHr;
    public int maxHr;
    public double evrHr;
    public boolean hasEnergy;
    public int energy;
    public int steps;
    public int elevationStatus;
    public long workoutVersion;
    public boolean deleted;
    public String uuid;
    public int appVersionCode;
    /**
     * Serialized under the key "hashrtimeoutexception", not a name derived from the field;
     * readJson maps that key back here.
     */
    public boolean hasHrTimeoutDetection;
    /**
     * Not written by toJson, so it never survives a JSON round trip.
     */
    public boolean inSync;
    /**
     * This and lastSegmentDuration only feed updateTimeStats; neither goes into JSON, so after
     * readJson both stay 0.
     */
    public long aktSegmentStartTime;
    public long lastSegmentDuration;
    public int tzo;
    public int gpsRateDisplayOn;
    public int gpsRateDisplayOff;
    public boolean hasTzo;
    public boolean hasAutoPause;
    public String goalUuid;
    public String goalData;
    public int goalType;
    /**
     * Serialized as "et", and the three doubles below as "ltet", "tc" and "td", in the order
     * listed.
     */
    public int eleThreshold;
    public double eleThresholdLastTaken;
    public double eleThresholdClimbing;
    public double eleThresholdDescent;

    /**
     * Sets only energy; hasEnergy keeps whatever value it had.
     */
    public void setEnergy(int energy) {
        this.energy = energy;
    }

    /**
     * Moving time: the time before the current segment plus this segment's time up to the given
     * time, if that lies after the segment's start.
     */
    public void updateTimeStats(long time) {
        // Example: lastSegmentDuration 60000, aktSegmentStartTime 100000, time 130000 gives
        // segmentsDuration 90000. A time at or before the segment start leaves segmentsDuration
        // unchanged rather than shrinking it.
        if (time - aktSegmentStartTime > 0) {
            segmentsDuration = lastSegmentDuration + time - aktSegmentStartTime;
        }
    }

    public long getId() {
        return id;
    }

    // read by the GPX/TCX exports
    public long getStartTime() {
        return startTime;
    }

    /** moving time: the sum of the recorded segments' durations */
    public long getDuration() {
        // While recording, this is the value updateTimeStats keeps current.
        return segmentsDuration;
    }

    public double getDistance() {
        // Returns distSegments, not totDist.
        return distSegments;
    }

    /** number of GPS points; per-point distances exist only when there are points */
    public int getDistanceType() {
        return gps;
    }

    public int getPointCount() {
        // Same value as getDistanceType and getTrackPointCount.
        return gps;
    }

    public int getTrackPointCount() {
        return gps;
    }

    public double getMaxSpeed() {
        return maxV;
    }

    public double getAvgSpeed() {
        return evrV;
    }

    public int getEnergy() {
        return energy;
    }

    public double getAvgHeartRate() {
        return evrHr;
    }

    public double getMeanHeartRate() {
        // Same value as getAvgHeartRate.
        return evrHr;
    }

    public int getMinHeartRate() {
        return minHr;
    }

    public int getMaxHeartRate() {
        return maxHr;
    }

    public double getMinLatitude() {
        return minLat;
    }

    public double getMinLongitude() {
        return minLon;
    }

    public double getMaxLatitude() {
        return maxLat;
    }

    public double getMaxLongitude() {
        return maxLon;
    }

    public int getSport() {
        return sport;
    }

    public int getFitness() {
        return fitness;
    }

    public int getWeather() {
        return weather;
    }

    public double getTemperature() {
        return temperature;
    }

    public String getName() {
        return title;
    }

    public String getDescription() {
        return note;
    }

    /**
     * The header as JSON under the keys WorkoutSync.readJson and readJson take (the backend's and the
     * backup's format); title and note go as Base64 of their UTF-8 bytes, NaN and infinite doubles as 0.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // readJson has no case for this key; its default branch passes over it.
            json.put("jsonversion", 1);
            json.put("uuid", uuid);
            json.put("filename", fileName);
            json.put("fitness", fitness);
            json.put("goaluuid", goalUuid);
            // A null title is written as Base64 of an empty string, so it reads back as "" rather
            // than null. Base64.DEFAULT may wrap long output in line breaks, which Base64.decode
            // in readJson accepts.
            json.put("title", Base64.encodeToString((title == null ? "" : title).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            json.put("note", Base64.encodeToString((note == null ? "" : note).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            json.put("starttime", startTime);
            json.put("endtime", endTime);
            json.put("overallduration", overallDuration);
            json.put("durationclimbing", durationClimbing);
            json.put("durationdescent", durationDescent);
            json.put("durationflat", durationFlat);
            // The key spelling must match readJson's case label exactly, or the value is dropped
            // on read.
            json.put("segemntsduration", segmentsDuration);
            // doubles and names are parallel arrays, 32 entries each, paired by index; a new value
            // must go in at the same position in both. The loop runs over names.length, so a names
            // array longer than doubles would throw an index exception, which the JSONException
            // catch does not handle.
            double[] doubles = {totDist, totDistFlat, distFlat, distClimbing, distDescent, distSegments, minEle, maxEle,
                    totEleClimbing, totEleDescent, startEle, endEle, meanEle, minLat, maxLat, minLon, maxLon, startLat,
                    startLon, endLat, endLon, maxV, evrV, meanVClimbing, meanVDescent, evrHr, wind, windDirection,
                    temperature, eleThresholdLastTaken, eleThresholdClimbing, eleThresholdDescent};
            String[] names = {"totdist", "totdistflat", "distflat", "distclimbing", "distdescent", "distsegements",
                    "minele", "maxele", "toteleclimbing", "toteledescent", "startele", "endele", "meanele", "minlat",
                    "maxlat", "minlon", "maxlon", "startlat", "startlon", "endlat", "endlon", "maxv", "evrv",
                    "meanvclimbing", "meanvdescent", "evrhr", "wind", "winddirection", "temperature", "ltet", "tc", "td"};
            for (int i = 0; i < names.length; i++) {
                // org.json rejects NaN and infinite doubles with a JSONException, which would skip
                // every later put; mapping them to 0.0 keeps all keys. Example: evrV NaN is
                // written as "evrv": 0.0 and reads back as 0, not NaN.
                json.put(names[i], Double.isNaN(doubles[i]) || Double.isInfinite(doubles[i]) ? 0.0 : doubles[i]);
            }
            json.put("minhr", minHr);
            json.put("maxhr", maxHr);
            json.put("hashrtimeoutexception", hasHrTimeoutDetection);
            json.put("hasenergy", hasEnergy);
            json.put("energy", energy);
            json.put("steps", steps);
            json.put("weather", weather);
            json.put("hastemperature", hasTemperature);
            json.put("humidity", humidity);
            json.put("type", type);
            json.put("sport", sport);
            json.put("status", status);
            json.put("rating", rating);
            json.put("gps", gps);
            json.put("hr", hr);
            json.put("segments", segments);
            json.put("haswebaltitude", hasWebAltitude);
            json.put("elevationstatus", elevationStatus);
            json.put("hastzo", hasTzo);
            json.put("tzo", tzo);
            json.put("gpsratedisplayon", gpsRateDisplayOn);
            json.put("gpsratedisplayoff", gpsRateDisplayOff);
            json.put("hasautopause", hasAutoPause);
            json.put("goaltype", goalType);
            // With org.json, put with a null value removes the key instead of storing it, so a
            // null goalData, goalUuid, uuid or fileName is left out and readJson keeps the field's
            // previous value.
            json.put("goaldata", goalData);
            json.put("et", eleThreshold);
            json.put("workoutversion", workoutVersion);
            json.put("appversioncode", appVersionCode);
            json.put("deleted", deleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /** Writes toJson's object with the generator; false when writing fails. */
    public final boolean writeJson(JsonGenerator writer) {
        // The JSON object is rebuilt on every call, so the stream always reflects the fields as
        // they are now.
        JSONObject json = toJson();
        try {
            writer.writeStartObject();
            // Each value is written according to its boxed type: int and long puts come back as
            // Integer or Long and are written as long, the loop's doubles as Double, flags as
            // Boolean, and everything else is cast to String.
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Boolean) {
                    writer.writeBooleanField(key, (Boolean) value);
                } else if (value instanceof Double) {
                    // Double must be tested before Number, since Double is a Number too; otherwise
                    // 12.7 would reach longValue and be written as 12.
                    writer.writeNumberField(key, (Double) value);
                } else if (value instanceof Number) {
                    writer.writeNumberField(key, ((Number) value).longValue());
                } else {
                    writer.writeStringField(key, (String) value);
                }
            }
            writer.writeEndObject();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the object the parser stands on (toJson's keys) up to its end; null values and unknown
     * keys are skipped. False for an empty object or when reading fails.
     */
    public final boolean readJson(JsonParser parser) {
        boolean read = false;
        try {
            // The parser must already stand on START_OBJECT; each pass consumes one FIELD_NAME and
            // then advances to its value.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                // A JSON null leaves the matching field at its current value rather than resetting
                // it.
                if (parser.nextToken() == JsonToken.VALUE_NULL) {
                    continue;
                }
                // Set for every non-null value, including keys no case matches, such as
                // "jsonversion".
                read = true;
                switch (name) {
                    case "uuid": uuid = parser.getText(); break;
                    case "filename": fileName = parser.getText(); break;
                    case "fitness": fitness = parser.getIntValue(); break;
                    case "goaluuid": goalUuid = parser.getText(); break;
                    // Reverses toJson's encoding; text that is not valid Base64 makes decode
                    // throw, which ends the read with false.
                    case "title": title = new String(Base64.decode(parser.getText(), Base64.DEFAULT), StandardCharsets.UTF_8); break;
                    case "note": note = new String(Base64.decode(parser.getText(), Base64.DEFAULT), StandardCharsets.UTF_8); break;
                    case "starttime": startTime = parser.getLongValue(); break;
                    case "endtime": endTime = parser.getLongValue(); break;
                    case "overallduration": overallDuration = parser.getLongValue(); break;
                    case "durationclimbing": durationClimbing = parser.getLongValue(); break;
                    case "durationdescent": durationDescent = parser.getLongValue(); break;
                    case "durationflat": durationFlat = parser.getLongValue(); break;
                    case "segemntsduration": segmentsDuration = parser.getLongValue(); break;
                    case "totdist": totDist = parser.getDoubleValue(); break;
                    case "totdistflat": totDistFlat = parser.getDoubleValue(); break;
                    case "distflat": distFlat = parser.getDoubleValue(); break;
                    case "distclimbing": distClimbing = parser.getDoubleValue(); break;
                    case "distdescent": distDescent = parser.getDoubleValue(); break;
                    case "distsegements": distSegments = parser.getDoubleValue(); break;
                    case "minele": minEle = parser.getDoubleValue(); break;
                    case "maxele": maxEle = parser.getDoubleValue(); break;
                    case "toteleclimbing": totEleClimbing = parser.getDoubleValue(); break;
                    case "toteledescent": totEleDescent = parser.getDoubleValue(); break;
                    case "startele": startEle = parser.getDoubleValue(); break;
                    case "endele": endEle = parser.getDoubleValue(); break;
                    case "meanele": meanEle = parser.getDoubleValue(); break;
                    case "minlat": minLat = parser.getDoubleValue(); break;
                    case "maxlat": maxLat = parser.getDoubleValue(); break;
                    case "minlon": minLon = parser.getDoubleValue(); break;
                    case "maxlon": maxLon = parser.getDoubleValue(); break;
                    case "startlat": startLat = parser.getDoubleValue(); break;
                    case "startlon": startLon = parser.getDoubleValue(); break;
                    case "endlat": endLat = parser.getDoubleValue(); break;
                    case "endlon": endLon = parser.getDoubleValue(); break;
                    case "maxv": maxV = parser.getDoubleValue(); break;
                    case "evrv": evrV = parser.getDoubleValue(); break;
                    case "meanvclimbing": meanVClimbing = parser.getDoubleValue(); break;
                    case "meanvdescent": meanVDescent = parser.getDoubleValue(); break;
                    case "minhr": minHr = parser.getIntValue(); break;
                    case "maxhr": maxHr = parser.getIntValue(); break;
                    case "evrhr": evrHr = parser.getDoubleValue(); break;
                    case "hashrtimeoutexception": hasHrTimeoutDetection = parser.getBooleanValue(); break;
                    case "hasenergy": hasEnergy = parser.getBooleanValue(); break;
                    case "energy": energy = parser.getIntValue(); break;
                    case "steps": steps = parser.getIntValue(); break;
                    case "weather": weather = parser.getIntValue(); break;
                    case "wind": wind = parser.getDoubleValue(); break;
                    case "winddirection": windDirection = parser.getDoubleValue(); break;
                    case "temperature": temperature = parser.getDoubleValue(); break;
                    case "hastemperature": hasTemperature = parser.getBooleanValue(); break;
                    case "humidity": humidity = parser.getIntValue(); break;
                    case "type": type = parser.getIntValue(); break;
                    case "sport": sport = parser.getIntValue(); break;
                    case "status": status = parser.getIntValue(); break;
                    case "rating": rating = parser.getIntValue(); break;
                    case "gps": gps = parser.getIntValue(); break;
                    case "hr": hr = parser.getIntValue(); break;
                    case "segments": segments = parser.getIntValue(); break;
                    case "haswebaltitude": hasWebAltitude = parser.getBooleanValue(); break;
                    case "elevationstatus": elevationStatus = parser.getIntValue(); break;
                    case "hastzo": hasTzo = parser.getBooleanValue(); break;
                    case "tzo": tzo = parser.getIntValue(); break;
                    case "gpsratedisplayon": gpsRateDisplayOn = parser.getIntValue(); break;
                    case "gpsratedisplayoff": gpsRateDisplayOff = parser.getIntValue(); break;
                    case "hasautopause": hasAutoPause = parser.getBooleanValue(); break;
                    case "goaltype": goalType = parser.getIntValue(); break;
                    case "goaldata": goalData = parser.getText(); break;
                    case "et": eleThreshold = parser.getIntValue(); break;
                    case "ltet": eleThresholdLastTaken = parser.getDoubleValue(); break;
                    case "tc": eleThresholdClimbing = parser.getDoubleValue(); break;
                    case "td": eleThresholdDescent = parser.getDoubleValue(); break;
                    case "workoutversion": workoutVersion = parser.getLongValue(); break;
                    case "appversioncode": appVersionCode = parser.getIntValue(); break;
                    case "deleted": deleted = parser.getBooleanValue(); break;
                    // skipChildren moves past a nested object or array, so the next pass starts at
                    // the following field name; on a scalar value it does nothing.
                    default: parser.skipChildren(); break;
                }
            }
        } catch (Exception e) {
            // Fields assigned before the failure keep their new values; the object is not
            // restored.
            e.printStackTrace();
            return false;
        }
        return read;
    }
}
