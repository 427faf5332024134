/*
 * Carries one workout marker: position, altitude, distance and time totals, and figures relative
 * to a previous marker. It passes between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor move all twenty fields in one fixed order, and CREATE is the factory
 * Android calls to rebuild instances. WorkoutSplitter creates these in its split-marker mode and
 * hands them to SplitListener.onMarker.
 */
package app.workout.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class WorkoutMarker implements Parcelable {

    public long id;
    public long workoutId;
    public int markerType;
    /**
     * WorkoutSplitter fills lat with its interpolated speed and lon with its interpolated pace.
     */
    public double lat;
    public double lon;
    public double altitude;
    public int unit;
    /**
     * From WorkoutSplitter, this is the raw sample time at the split point, which includes the
     * gaps between segments.
     */
    public long durationWithPause;
    public double distanceWithPause;
    public long duration;
    public double distance;
    public int segment;
    public long durationToPrev;
    public double distanceToPrev;
    public long idPrev;
    public double speed;
    public double pace;
    public double climbing;
    public double descent;
    public int steps;

    /**
     * id and workoutId start at -1 rather than 0; every other field starts at its Java default.
     */
    public WorkoutMarker() {
        id = -1;
        workoutId = -1;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        // Lists all twenty fields with labels, in declaration order.
        return "ID=" + id + "; WorkouId=" + workoutId + "; Markertype=" + markerType
                + "; Lat=" + lat + "; Lon=" + lon + "; Altitude=" + altitude + "; Unit=" + unit
                + "; DurationWithPause=" + durationWithPause
                + "; DistanceWithPause=" + distanceWithPause + "; Duration=" + duration + "; Distance=" + distance
                + "; Segment=" + segment + "; Durationtoprev=" + durationToPrev
                + "; Distancetoprev=" + distanceToPrev + "; IdPrev=" + idPrev
                + "; Speed=" + speed + "; Pace=" + pace + "; Climbing=" + climbing
                + "; Descent=" + descent + "; Steps=" + steps;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // A Parcel stores values without names, so this order must match the reads in
        // WorkoutMarker(Parcel) field for field; a mismatch shifts every later value.
        parcel.writeLong(id);
        parcel.writeLong(workoutId);
        parcel.writeInt(markerType);
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeDouble(altitude);
        parcel.writeInt(unit);
        parcel.writeLong(durationWithPause);
        parcel.writeDouble(distanceWithPause);
        parcel.writeLong(duration);
        parcel.writeDouble(distance);
        parcel.writeInt(segment);
        parcel.writeLong(durationToPrev);
        parcel.writeDouble(distanceToPrev);
        parcel.writeLong(idPrev);
        parcel.writeDouble(speed);
        parcel.writeDouble(pace);
        parcel.writeDouble(climbing);
        parcel.writeDouble(descent);
        parcel.writeInt(steps);
    }

    public static final Creator<WorkoutMarker> CREATOR = new CREATE();

    /**
     * The first two reads replace the -1 defaults; all reads follow writeToParcel's order.
     */
    public WorkoutMarker(Parcel parcel) {
        id = -1;
        workoutId = -1;

        id = parcel.readLong();
        workoutId = parcel.readLong();
        markerType = parcel.readInt();
        lat = parcel.readDouble();
        lon = parcel.readDouble();
        altitude = parcel.readDouble();
        unit = parcel.readInt();
        durationWithPause = parcel.readLong();
        distanceWithPause = parcel.readDouble();
        duration = parcel.readLong();
        distance = parcel.readDouble();
        segment = parcel.readInt();
        durationToPrev = parcel.readLong();
        distanceToPrev = parcel.readDouble();
        idPrev = parcel.readLong();
        speed = parcel.readDouble();
        pace = parcel.readDouble();
        climbing = parcel.readDouble();
        descent = parcel.readDouble();
        steps = parcel.readInt();
    }

    /**
     * Raw Creator type, so createFromParcel returns Object; the CREATOR field above is typed for
     * callers.
     */
    static final class CREATE implements Creator {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new WorkoutMarker(parcel);
        }

        @Override
        public final Object[] newArray(int num) {
            return new WorkoutMarker[num];
        }
    }
}
