package com.jalsarix.db;

import java.io.Serializable;

/**
 * @brief This class represents a segment of the workout and is used for creating laps (kilometers overviews, lap times
 *        etc.)
 *
 */
public class MatDbLapTimeSegment implements Serializable
{
    /**
     * Keep this fixed. Changing it makes segments serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -5984460168979023660L;

    /**
     * Both waypoints are serialized with the segment, so MatDbWaypoint must itself be
     * serializable. Otherwise writing a segment throws NotSerializableException.
     */
    private MatDbWaypoint mStartWaypoint; // Beginning of segment
    private MatDbWaypoint mEndWaypoint; // Ending of segment

    private double mDistance; // Segment distance
    /**
     * mDistance covers only this segment, while mTotalDistance runs from the workout start to the
     * segment end.
     */
    private double mTotalDistance; // Distance from workout beginning to the end of segment
    private long mDuration; // Duration in milliseconds!
    /**
     * Speed is stored as set. Nothing in this class derives it from mDistance and mDuration or
     * keeps them consistent.
     */
    private double mSpeed;
    private double mElevationDescent;
    private double mElevationClimbing;

    /**
     * @brief Get the start waypoint.
     *
     * @return  Segment start waypoint.
     */
    public MatDbWaypoint getStartWaypoint()
    {
        return mStartWaypoint;
    }

    /**
     * @brief Set the start waypoint.
     *
     * @param startWaypoint Segment start waypoint to set.
     */
    public void setStartWaypoint( MatDbWaypoint startWaypoint )
    {
        this.mStartWaypoint = startWaypoint;
    }

    /**
     * @brief Get the end waypoint.
     *
     * @return  Segment end waypoint.
     */
    public MatDbWaypoint getEndWaypoint()
    {
        return mEndWaypoint;
    }

    /**
     * @brief Set the end waypoint.
     *
     * @param endWaypoint   Segment end waypoint to set.
     */
    public void setEndWaypoint( MatDbWaypoint endWaypoint )
    {
        this.mEndWaypoint = endWaypoint;
    }

    /**
     * @brief Get the segment distance.
     *
     * @return  Segment distance.
     */
    public double getDistance()
    {
        return mDistance;
    }

    /**
     * @brief Set the segment distance.
     *
     * @param distance  Segment distance to set.
     */
    public void setDistance( double distance )
    {
        this.mDistance = distance;
    }

    /**
     * @brief Get the total distance.
     *
     * @return  Distance to segment end (from workout beginning to segment end).
     */
    public double getTotalDistance()
    {
        return mTotalDistance;
    }

    /**
     * @brief Set the total distance.
     *
     * @param totalDistance Distance to segment end (from workout beginning to segment end).
     */
    public void setTotalDistance( double totalDistance )
    {
        this.mTotalDistance = totalDistance;
    }

    /**
     * @brief Get the segment speed.
     *
     * @return  Segment speed.
     */
    public double getSpeed()
    {
        return mSpeed;
    }

    /**
     * @brief Set the segment speed.
     *
     * @param speed Segment speed.
     */
    public void setSpeed( double speed )
    {
        this.mSpeed = speed;
    }

    /**
     * @brief Get the segment duration in milliseconds.
     *
     * @return  Segment duration in milliseconds.
     */
    public long getDuration()
    {
        return mDuration;
    }

    /**
     * @brief Set the segment duration in milliseconds.
     *
     * @param duration  Segment duration in milliseconds.
     */
    public void setDuration( long duration )
    {
        // Milliseconds. For example, 1000 m covered at 4 m/s is 250,000 ms.
        this.mDuration = duration;
    }

    /**
     * @brief Get the segment descent.
     *
     * @return  Segment descent.
     */
    public double getElevationDescent()
    {
        return mElevationDescent;
    }

    /**
     * @brief Set the segment descent.
     *
     * @param elevDescent   Segment descent to set.
     */
    public void setElevationDescent( double elevDescent )
    {
        this.mElevationDescent = elevDescent;
    }

    /**
     * @brief Get the segment climbing.
     *
     * @return  Segment climbing.
     */
    public double getElevationClimbing()
    {
        return mElevationClimbing;
    }

    /**
     * @brief Set the segment climbing.
     *
     * @param elevClimbing  Segment climbing to set.
     */
    public void setElevationClimbing( double elevClimbing )
    {
        this.mElevationClimbing = elevClimbing;
    }
}
