/*
 * Pairs a session with its data sets and writes them out as the session's JSON plus a dataSets
 * array.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-fitness: a session with its data sets, to be inserted. */
public final class SessionInsertRequest {
    public Session session;
    public final List<DataSet> dataSets = new ArrayList<>();

    public JSONObject toJson() throws JSONException {
        JSONArray sets = new JSONArray();
        for (DataSet set : dataSets)
            sets.put(set.toJson());
        return session.toJson().put("dataSets", sets);
    }

    public static final class Builder {
        public final SessionInsertRequest request = new SessionInsertRequest();

        public Builder setSession(Session session) {
            request.session = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            request.dataSets.add(dataSet);
            return this;
        }

        public SessionInsertRequest build() {
            return request;
        }
    }
}
