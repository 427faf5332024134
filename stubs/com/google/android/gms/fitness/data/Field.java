package com.google.android.gms.fitness.data;

/** Stand-in for play-services-fitness: the fields the app sets on data points. */
public final class Field {
    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_DISTANCE = new Field("distance");

    public final String name;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
