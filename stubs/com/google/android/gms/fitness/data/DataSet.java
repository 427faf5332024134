package com.google.android.gms.fitness.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-fitness: the data points of one source. */
public final class DataSet {
    public final DataSource source;
    public final List<DataPoint> points = new ArrayList<>();

    DataSet(DataSource source) {
        this.source = source;
    }

    public static DataSet create(DataSource source) {
        return new DataSet(source);
    }

    public static Builder builder(DataSource source) {
        return new Builder(source);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(source);
    }

    /**
     * Takes any point, even one from another source; the library throws when the point's source
     * differs.
     */
    public void add(DataPoint point) {
        points.add(point);
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (DataPoint p : points)
            list.put(p.toJson());
        return new JSONObject().put("type", source.dataType.name).put("points", list);
    }

    public static final class Builder {
        public final DataSet set;

        Builder(DataSource source) {
            set = new DataSet(source);
        }

        public Builder add(DataPoint point) {
            set.add(point);
            return this;
        }

        public DataSet build() {
            return set;
        }
    }
}
