package com.google.android.gms.fitness.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Stand-in for play-services-fitness: one timed sample with its field values. */
public final class DataPoint {
    public final DataSource source;
    public long startMillis;
    public long endMillis;
    public final Map<String, Value> values = new LinkedHashMap<>();

    DataPoint(DataSource source) {
        this.source = source;
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        startMillis = unit.toMillis(start);
        endMillis = unit.toMillis(end);
        return this;
    }

    /**
     * Adds any field on demand; the library rejects a field that is not in the source's data type.
     */
    public Value getValue(Field field) {
        Value value = values.get(field.name);
        if (value == null) {
            value = new Value();
            values.put(field.name, value);
        }
        return value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("start", startMillis).put("end", endMillis);
        for (Map.Entry<String, Value> e : values.entrySet())
            json.put(e.getKey(), e.getValue().value);
        return json;
    }

    public static final class Builder {
        public final DataPoint point;

        Builder(DataSource source) {
            point = new DataPoint(source);
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            point.setTimeInterval(start, end, unit);
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            point.getValue(field).setActivity(activity);
            return this;
        }

        public Builder setField(Field field, float value) {
            point.getValue(field).setFloat(value);
            return this;
        }

        public DataPoint build() {
            return point;
        }
    }
}
