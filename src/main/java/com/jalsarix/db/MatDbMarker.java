package com.jalsarix.db;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @brief Class for marker representation.
 *
 */
public final class MatDbMarker implements Parcelable
{
    /**
     * Android needs a public static field named CREATOR to rebuild this class from a Parcel. It
     * hands the Parcel to the private constructor, which is the only way a Parcel becomes a
     * marker.
     */
    public static final Parcelable.Creator<MatDbMarker> CREATOR = new Parcelable.Creator<MatDbMarker>()
    {
        @Override
        public MatDbMarker createFromParcel( Parcel source )
        {
            return new MatDbMarker( source );
        }

        @Override
        public MatDbMarker[] newArray( int size )
        {
            // Returns an array of nulls for the framework to fill.
            return new MatDbMarker[size];
        }
    };

    private static final long serialVersionUID = -1538543139055178517L;
    /**
     * -1 marks a marker not yet stored in the database, or one not yet tied to a workout.
     */
    private long mId = -1; // Marker id (database ID)
    private long mWorkoutId = -1; // Workout id (database ID)

    private int mMarkertype; // Marker type
    /**
     * Decimal degrees, so latitude lies in -90..90 and longitude in -180..180. Nothing here
     * enforces those ranges.
     */
    private double mLat; // Marker latitude in decimal degrees
    private double mLon; // Marker longitude in decimal degrees
    private double mAltitude; // Marker altitude in meters
    private int mUnit; // Marker unit

    /**
     * The with-pause values are kept apart from mDuration and mDistance. Each pair is set on its
     * own and nothing reconciles them.
     */
    private long mDurationWithPause; // Marker duration in milliseconds including pauses
    private double mDistanceWithPause; // Marker distance including pauses in meters

    /**
     * Durations are long milliseconds and distances are double metres. Keep these units when
     * filling the fields from other sources.
     */
    private long mDuration; // Marker duration in milliseconds
    private double mDistance; // Marker distance in meters
    private int mSegment; // Marker segment

    private long mDurationtoprev; // Time from previous marker in milliseconds
    private double mDistancetoprev; // Distance to previous marker in meters

    private long mIdPrev; // Id of previous marker

    /**
     * Speed and pace are stored independently, and neither setter updates the other. Consistent
     * values satisfy pace = 60 / speed, e.g. 12 km/h gives 5 min/km.
     */
    private double mSpeed; // Marker speed in km/h
    private double mPace; // Marker pace in min/km
    private double mClimbing; // Marker climbing in meters
    private double mDescent; // Marker descent in meters

    private int mSteps; // Marker steps

    /**
     * @brief Constructor.
     */
    public MatDbMarker()
    {
    }

    /**
     * @brief Constructor.
     *
     * @param id                    Marker database ID
     * @param workoutId             Workout database ID.
     * @param Markertype            Marker type.
     * @param lat                   Marker latitude.
     * @param lon                   Marker longitude.
     * @param altitude              Marker altitude.
     * @param unit                  Marker unit.
     * @param durationWithPause     Marker duration in milliseconds including pauses.
     * @param distanceWithPause     Marker distance in meters including pauses.
     * @param duration              Marker duration in milliseconds.
     * @param distance              Marker distance in meters.
     * @param segment               Marker segment.
     * @param durationToPrev        Time from previous marker in milliseconds.
     * @param distanceToPrev        Distance to previous marker in meters.
     * @param idPrev                ID of previous marker.
     * @param speed                 Marker speed in km/h.
     * @param pace                  Marker pace in min/km.
     * @param climbing              Marker climbing in meters.
     * @param descent               Marker descent in meters.
     * @param steps                 Number of marker steps.
     */
    public MatDbMarker( long id, long workoutId, int Markertype, final double lat, final double lon,
            final double altitude, final int unit, final long durationWithPause, final double distanceWithPause,
            final long duration, final double distance, final int segment, final long durationToPrev,
            final double distanceToPrev, final long idPrev, final double speed, final double pace,
            final double climbing, final double descent, final int steps )
    {
        // Values are copied as given, with no checks on coordinate ranges or negative durations.
        this.mId = id;
        this.mWorkoutId = workoutId;
        this.mMarkertype = Markertype;
        this.mLat = lat;
        this.mLon = lon;
        this.mAltitude = altitude;
        this.mUnit = unit;
        this.mDurationWithPause = durationWithPause;
        this.mDistanceWithPause = distanceWithPause;
        this.mDuration = duration;
        this.mDistance = distance;
        this.mSegment = segment;
        this.mDurationtoprev = durationToPrev;
        this.mDistancetoprev = distanceToPrev;
        this.mIdPrev = idPrev;
        this.mSpeed = speed;
        this.mPace = pace;
        this.mClimbing = climbing;
        this.mDescent = descent;
        this.mSteps = steps;
    }

    /**
     * @brief Private constructor.
     *
     * @param source    External source to create object from.
     */
    private MatDbMarker( Parcel source )
    {
        // Fields must be read in exactly the order and types that writeToParcel writes them. A new
        // field has to go at the same position in both, or every later value is misread.
        mId = source.readLong();
        mWorkoutId = source.readLong();
        mMarkertype = source.readInt();
        mLat = source.readDouble();
        mLon = source.readDouble();
        mAltitude = source.readDouble();
        mUnit = source.readInt();
        mDurationWithPause = source.readLong();
        mDistanceWithPause = source.readDouble();
        mDuration = source.readLong();
        mDistance = source.readDouble();
        mSegment = source.readInt();
        mDurationtoprev = source.readLong();
        mDistancetoprev = source.readDouble();
        mIdPrev = source.readLong();
        mSpeed = source.readDouble();
        mPace = source.readDouble();
        mClimbing = source.readDouble();
        mDescent = source.readDouble();
        mSteps = source.readInt();
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Write order mirrors the Parcel constructor, so keep the two in step. flags is never
        // consulted.
        dest.writeLong( mId );
        dest.writeLong( mWorkoutId );
        dest.writeInt( mMarkertype );
        dest.writeDouble( mLat );
        dest.writeDouble( mLon );
        dest.writeDouble( mAltitude );
        dest.writeInt( mUnit );
        dest.writeLong( mDurationWithPause );
        dest.writeDouble( mDistanceWithPause );
        dest.writeLong( mDuration );
        dest.writeDouble( mDistance );
        dest.writeInt( mSegment );
        dest.writeLong( mDurationtoprev );
        dest.writeDouble( mDistancetoprev );
        dest.writeLong( mIdPrev );
        dest.writeDouble( mSpeed );
        dest.writeDouble( mPace );
        dest.writeDouble( mClimbing );
        dest.writeDouble( mDescent );
        dest.writeInt( mSteps );
    }

    /**
     * @brief Reset marker.
     */
    public void reset()
    {
        // Returns the object to its unsaved state, with ids at -1 and every measure at zero. Any
        // new field needs an entry here, or a reused marker carries over stale data.
        mId = -1;
        mWorkoutId = -1;
        mMarkertype = 0;
        mLat = 0.0;
        mLon = 0.0;
        mAltitude = 0.0;
        mUnit = 0;
        mDurationWithPause = 0L;
        mDistanceWithPause = 0.0;
        mDuration = 0L;
        mDistance = 0.0;
        mSegment = 0;
        mDurationtoprev = 0L;
        mDistancetoprev = 0.0;
        mIdPrev = -1;
        mSpeed = 0.0;
        mPace = 0.0;
        mClimbing = 0.0;
        mDescent = 0.0;
        mSteps = 0;
    }

    /**
     * @brief Set marker ID.
     *
     * @param id    Marker ID to set.
     */
    public void setId( long id )
    {
        // A real database id replaces the -1 unsaved marker.
        this.mId = id;
    }

    /**
     * @brief Get marker ID.
     *
     * @return  Marker ID.
     */
    public long getId()
    {
        return mId;
    }

    /**
     * @brief Set workout ID.
     *
     * @param workoutId     Workout ID to set.
     */
    public void setWorkoutId( long workoutId )
    {
        this.mWorkoutId = workoutId;
    }

    /**
     * @brief Get workout ID.
     *
     * @return  Workout ID.
     */
    public long getWorkoutId()
    {
        return mWorkoutId;
    }

    /**
     * @brief Get marker duration in milliseconds.
     *
     * @return  Marker duration in milliseconds.
     */
    public long getDuration()
    {
        return mDuration;
    }

    /**
     * @brief Set marker duration in milliseconds.
     *
     * @param duration  Marker duration in milliseconds to set.
     */
    public void setDuration( long duration )
    {
        // Stored as given. Nothing keeps it in step with mDurationWithPause or mDurationtoprev.
        this.mDuration = duration;
    }

    /**
     * @brief Get marker distance.
     *
     * @return  Marker distance.
     */
    public double getDistance()
    {
        return mDistance;
    }

    /**
     * @brief Set marker distance
     *
     * @param distance  Marker distance to set.
     */
    public void setDistance( double distance )
    {
        this.mDistance = distance;
    }

    /**
     * @brief Get marker segment.
     *
     * @return  Marker segment.
     */
    public int getSegment()
    {
        return mSegment;
    }

    /**
     * @brief Set marker segment.
     *
     * @param segment   Marker segment to set.
     */
    public void setSegment( int segment )
    {
        this.mSegment = segment;
    }

    /**
     * @brief Get marker type.
     *
     * @return  Marker type.
     */
    public int getMarkertype()
    {
        return mMarkertype;
    }

    /**
     * @brief Set marker type.
     *
     * @param markertype    Marker type to set.
     */
    public void setMarkertype( int markertype )
    {
        this.mMarkertype = markertype;
    }

    /**
     * @brief Get marker latitude.
     *
     * @return  Marker latitude.
     */
    public double getLat()
    {
        return mLat;
    }

    /**
     * @brief Set marker latitude
     *
     * @param lat   Marker latitude to set.
     */
    public void setLat( double lat )
    {
        this.mLat = lat;
    }

    /**
     * @brief Get marker longitude.
     *
     * @return  Marker longitude.
     */
    public double getLon()
    {
        return mLon;
    }

    /**
     * @brief Set marker longitude.
     *
     * @param lon   Marker longitude to set.
     */
    public void setLon( double lon )
    {
        this.mLon = lon;
    }

    /**
     * @brief Get marker altitude.
     *
     * @return  Marker altitude.
     */
    public double getAltitude()
    {
        return mAltitude;
    }

    /**
     * @brief Set marker altitude.
     *
     * @param altitude  Marker altitude to set.
     */
    public void setAltitude( double altitude )
    {
        this.mAltitude = altitude;
    }

    /**
     * @brief Get marker unit.
     *
     * @return  Marker unit.
     */
    public int getUnit()
    {
        return mUnit;
    }

    /**
     * @brief Set marker unit.
     *
     * @param unit  Marker unit to set.
     */
    public void setUnit( int unit )
    {
        this.mUnit = unit;
    }

    /**
     * @brief Get marker duration with pause in milliseconds.
     *
     * @return  Marker duration with pause in milliseconds.
     */
    public long getDurationWithPause()
    {
        return mDurationWithPause;
    }

    /**
     * @brief Set marker duration with pause in milliseconds.
     *
     * @param durationWithPause     Marker duration with pause in milliseconds to set.
     */
    public void setDurationWithPause( long durationWithPause )
    {
        this.mDurationWithPause = durationWithPause;
    }

    /**
     * @brief Get marker distance with pause in meters.
     *
     * @return  Marker distance with pause in meters.
     */
    public double getDistanceWithPause()
    {
        return mDistanceWithPause;
    }

    /**
     * @brief Set marker distance with pause in meters.
     *
     * @param distanceWithPause     Marker distance with pause in meters to set.
     */
    public void setDistanceWithPause( double distanceWithPause )
    {
        this.mDistanceWithPause = distanceWithPause;
    }

    /**
     * @brief Get time from previous marker in milliseconds.
     *
     * @return  Time from previous marker in milliseconds.
     */
    public long getDurationtoprev()
    {
        return mDurationtoprev;
    }

    /**
     * @brief Set time from previous marker in milliseconds.
     *
     * @param durationtoprev    Time from previous marker in milliseconds to set.
     */
    public void setDurationtoprev( long durationtoprev )
    {
        this.mDurationtoprev = durationtoprev;
    }

    /**
     * @brief Get distance from previous marker in meters.
     *
     * @return  Distance from previous marker in meters.
     */
    public double getDistancetoprev()
    {
        return mDistancetoprev;
    }

    /**
     * @brief Set distance from previous marker in meters.
     *
     * @param distancetoprev    Distance from previous marker in meters to set.
     */
    public void setDistancetoprev( double distancetoprev )
    {
        this.mDistancetoprev = distancetoprev;
    }

    /**
     * @brief Get id of previous marker.
     *
     * @return  Id of previous marker.
     */
    public long getIdPrev()
    {
        return mIdPrev;
    }

    /**
     * @brief Set id of previous marker.
     *
     * @param idPrev    Id of previous marker to set.
     */
    public void setIdPrev( long idPrev )
    {
        this.mIdPrev = idPrev;
    }

    /**
     * @brief Get marker speed.
     *
     * @return  Marker speed.
     */
    public double getSpeed()
    {
        return mSpeed;
    }

    /**
     * @brief Set marker speed.
     *
     * @param speed Marker speed to set.
     */
    public void setSpeed( double speed )
    {
        // Does not recompute mPace.
        this.mSpeed = speed;
    }

    /**
     * @brief Get marker pace in min/km.
     *
     * @return  Marker pace in min/km.
     */
    public double getPace()
    {
        return mPace;
    }

    /**
     * @brief Set marker pace in min/km.
     *
     * @param pace  Marker pace in min/km.
     */
    public void setPace( double pace )
    {
        // Does not recompute mSpeed.
        this.mPace = pace;
    }

    /**
     * @brief Get marker climbing in meters.
     *
     * @return  Marker climbing in meters.
     */
    public double getClimbing()
    {
        return mClimbing;
    }

    /**
     *
     * @brief Set marker climbing in meters.
     *
     * @param climbing  Marker climbing in meters.
     */
    public void setClimbing( double climbing )
    {
        this.mClimbing = climbing;
    }

    /**
     * @brief Get marker descent in meters.
     *
     * @return  Marker descent in meters.
     */
    public double getDescent()
    {
        return mDescent;
    }

    /**
     * @brief Set marker descent in meters.
     *
     * @param descent   Marker descent in meters.
     */
    public void setDescent( double descent )
    {
        this.mDescent = descent;
    }

    /**
     * @brief Get number of marker steps.
     *
     * @return  Number of marker steps.
     */
    public int getSteps()
    {
        return mSteps;
    }

    /**
     * @brief Set number of marker steps.
     *
     * @param steps Number of marker steps.
     */
    public void setSteps( int steps )
    {
        this.mSteps = steps;
    }

    /**
     * @brief Override of toString method for marker representation.
     */
    @Override
    public String toString()
    {
        // Lists every field for log output. Add new fields here too so dumps stay complete.
        String s = "ID=" + mId
                + "; WorkouId=" + mWorkoutId
                + "; Markertype=" + mMarkertype
                + "; Lat=" + mLat
                + "; Lon=" + mLon
                + "; Altitude=" + mAltitude
                + "; Unit=" + mUnit
                + "; DurationWithPause=" + mDurationWithPause
                + "; DistanceWithPause=" + mDistanceWithPause
                + "; Duration=" + mDuration
                + "; Distance=" + mDistance
                + "; Segment=" + mSegment
                + "; Durationtoprev=" + mDurationtoprev
                + "; Distancetoprev=" + mDistancetoprev
                + "; IdPrev=" + mIdPrev
                + "; Speed=" + mSpeed
                + "; Pace=" + mPace
                + "; Climbing=" + mClimbing
                + "; Descent=" + mDescent
                + "; Steps=" + mSteps;

        return s;
    }
}
