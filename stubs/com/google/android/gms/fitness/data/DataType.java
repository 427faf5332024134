package com.google.android.gms.fitness.data;

/** Stand-in for play-services-fitness: the data types the app writes. */
public final class DataType {
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", "activity");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", "activity");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", "location");

    public final String name;
    /**
     * Not in the library's DataType; used to build scope names.
     */
    public final String scope;

    DataType(String name, String scope) {
        this.name = name;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }
}
