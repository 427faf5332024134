/*
 * Holds a session's header in public fields and writes them out as JSON; the builder fills one
 * Session directly.
 */
package com.google.android.gms.fitness.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

/** Stand-in for play-services-fitness: a workout session's header. */
public final class Session {
    public String name;
    public String identifier;
    public String description;
    public String activity;
    public long startMillis;
    public long endMillis;

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("identifier", identifier)
                .put("description", description).put("activity", activity)
                .put("start", startMillis).put("end", endMillis);
    }

    public static final class Builder {
        public final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            session.startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            session.endMillis = unit.toMillis(time);
            return this;
        }

        /**
         * Returns the same object on every call, so later setters still change it, whereas the
         * library builds a new Session.
         */
        public Session build() {
            return session;
        }
    }
}
