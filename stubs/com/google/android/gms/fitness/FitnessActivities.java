/*
 * Only the activity names the app uses; the library's class defines many more.
 */
package com.google.android.gms.fitness;

/** Stand-in for play-services-fitness: the activity names the app maps its sports to. */
public final class FitnessActivities {
    public static final String BIKING_MOUNTAIN = "biking.mountain";
    public static final String BIKING_ROAD = "biking.road";
    public static final String BIKING_SPINNING = "biking.spinning";
    public static final String BIKING_UTILITY = "biking.utility";
    public static final String ELLIPTICAL = "elliptical";
    public static final String GOLF = "golf";
    public static final String HIKING = "hiking";
    public static final String HORSEBACK_RIDING = "horseback_riding";
    public static final String IN_VEHICLE = "in_vehicle";
    public static final String KAYAKING = "kayaking";
    public static final String KITESURFING = "kitesurfing";
    public static final String OTHER = "other";
    public static final String ROWING = "rowing";
    public static final String RUNNING = "running";
    public static final String RUNNING_TREADMILL = "running.treadmill";
    public static final String SAILING = "sailing";
    public static final String SKATING = "skating";
    public static final String SKIING = "skiing";
    public static final String SKIING_CROSS_COUNTRY = "skiing.cross_country";
    public static final String SNOWBOARDING = "snowboarding";
    public static final String SURFING = "surfing";
    public static final String SWIMMING = "swimming";
    public static final String UNKNOWN = "unknown";
    public static final String WALKING = "walking";
    public static final String WALKING_FITNESS = "walking.fitness";
}
