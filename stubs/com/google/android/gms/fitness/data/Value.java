package com.google.android.gms.fitness.data;

/** Stand-in for play-services-fitness: one field's value on a data point. */
public final class Value {
    public Object value;

    public void setActivity(String activity) {
        value = activity;
    }

    public void setFloat(float value) {
        this.value = value;
    }
}
