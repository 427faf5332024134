package com.jalsarix.db;

import com.jalsarix.global.types.UnitLength;

// Markerberechnung.
public class MatDbMarkerCalculator
{
  // Der Aufzählung Type zur Unterscheidung,
  // ob Marker oder Rundenzeit gerechnet wird.
  public enum Type { LAPTIME, MARKER }
  /**
   * Read in the constructor and in setUnit to choose the lap or marker length, and in onWaypoint
   * to choose the event type. Changing it later leaves mSegmentLengt as it was until setUnit runs
   * again.
   */
  public Type mType;
  
  // Das Ergebnis der Berechnung wird über dieses Interface
  // an die Klasse weitergegeben, welche diese Klasse benutzt.
  private IMatDbMarkerInterface mCallback = null;
  /**
   * Called synchronously from inside onWaypoint, once per marker or lap. While no callback is set,
   * results are dropped.
   */
  public interface IMatDbMarkerInterface
  {
    // Ein Marker wurde gefunden.
    void onMarker( MatDbMarker markerItem );
    // Ein Runde wurde gefunden.
    void onLapTimeItem( MatDbLapTimeItem lapTimeItem );
  }

  // Die Variablen für den aktuellen Wegpunkt.  
  private double mWpCurLat;
  private double mWpCurLon;
  private double mWpCurAlt;
  private double mWpCurSpeed;
  private long   mWpCurId;
  private double mWpCurDist;
  private long   mWpCurTime;
  private int    mWpCurSeg;

  // Die Variablen für den vorhergehenden Wegpunkt.
  private double mWpPrevLat;
  private double mWpPrevLon;
  private double mWpPrevAlt;
  private double mWpPrevSpeed;
  private long   mWpPrevId;
  private double mWpPrevDist;
  private long   mWpPrevTime;
  private int    mWpPrevSeg;

  // Die Variablen für den aktuellen Marker oder Rundenzeit.  
  private double mMkCurLat;
  private double mMkCurLon;
  private double mMkCurAlt;
  private double mMkCurDescent;
  private double mMkCurClimbing;
  private double mMkCurSpeed;
  private double mMkCurDistExceptPause;
  private long   mMkCurTimeExceptPause;
  private int    mMkCurSeg;

  // Die Variablen für den vorhergehenden Marker oder Rundenzeit.
  private double mMkPrevLat;
  private double mMkPrevLon;
  private double mMkPrevAlt;
  private double mMkPrevDescent;
  private double mMkPrevClimbing;
  private double mMkPrevSpeed;
  private double mMkPrevDistExceptPause;
  private long   mMkPrevTimeExceptPause;
  private int    mMkPrevSeg;
 
  // Ob der nächste Wegpunkt der erste ist. 
  private boolean mIsFirstWp = true;
  // Der Abstand in Meter, welcher für einen Marker oder Rundenzeit gilt.
  // Die Einheit hat Einfluss auf den Abstand (siehe setUnit). 
  private double  mSegmentLengt = 1000.0d;
  
  // Um den aktuellen Wegpunkt auf der aktuellen Strecke noch übrigen Abstand zu haben,
  // denn der Marker liegt nicht immer auf einem Wegpunkt.
  private double mRealDistanceToLastWaypointInSegment;
  // Die summierte Strecke auf der Segment, die zur Berechnung
  // des vorhergehen Abstandes herangezogen wird (ohne Pause).
  private double  mSummeDistanceAktWpExceptPause;
  private long    mSummeDurationAktWpExceptPause;
  private double  mSummeDistanceMarker;
  private long    mSummeDurationMarker;
  private double  mDistPrevWpToAktWpInSegment;
  private long    mDurationPrevWpToAktWpInSegment;
  private long    mDurationToLastWpOrMk;
  private double  mSummeSpeedHelper;
  private double  mDistPrevWpOrMkExceptPause;
  private double mClimb;
  private double mDesc;

  private int mSteps;
  
  // Konstruktor
  public MatDbMarkerCalculator( IMatDbMarkerInterface callback, Type type )
  {
    mCallback = callback;
    mType = type;

    // Defaultabstand in Metern setzen.
    switch( mType )
    {
      case LAPTIME:
        mSegmentLengt = 500.0d;
        break;
      case MARKER:
        mSegmentLengt = 1000.0d;
        break;
    }
  }

  public void setCallback( IMatDbMarkerInterface callback )
  {
    mCallback = callback;
  }

  public void setUnit( UnitLength unitLength )
  {
    // Any unit other than METRIC is taken as miles. The running marker distance keeps its value,
    // so calling this mid-workout changes the spacing of all further markers.
    switch( mType )
    {
      case LAPTIME:
        if( unitLength == UnitLength.METRIC )
          mSegmentLengt = 500.0d;
        else
          mSegmentLengt = 804.672d; // 0.5 Mile
        break;
      case MARKER:
        if( unitLength == UnitLength.METRIC )
          mSegmentLengt = 1000.0d;
        else
          // Generell 1 Mile, 0.5 Mile=804.672, 0.25 Mile=402.336.
          mSegmentLengt = 1609.344d;
        break;
    }
  }

  // Alle Variablen auf Anfang setzen.
  public void reset()
  {
    // Die Variablen für den vorhergehenden Wegpunkt. 
    mWpPrevLat   = 0.0d;
    mWpPrevLon   = 0.0d;
    mWpPrevAlt   = 0.0d;
    mWpPrevSpeed = 0.0d;
    mWpPrevId    = 0;
    mWpPrevDist = 0.0d;
    mWpPrevTime = 0;
    mWpPrevSeg  = 0;

    // Die Variablen für den aktuellen Wegpunkt.
    mWpCurLat   = 0.0d;
    mWpCurLon   = 0.0d;
    mWpCurAlt   = 0.0d;
    mWpCurSpeed = 0.0d;
    mWpCurId    = 0;
    mWpCurDist = 0.0d;
    mWpCurTime = 0;
    mWpCurSeg  = 0;
    
    mMkCurLat              = 0.0d;
    mMkCurLon              = 0.0d;
    mMkCurAlt              = 0.0d;
    mMkCurDescent          = 0.0d;
    mMkCurClimbing         = 0.0d;
    mMkCurSpeed            = 0.0d;
    mMkCurDistExceptPause = 0.0d;
    mMkCurTimeExceptPause = 0;
    mMkCurSeg = 0;

    mMkPrevLat              = 0.0d;
    mMkPrevLon              = 0.0d;
    mMkPrevAlt              = 0.0d;
    mMkPrevDescent          = 0.0d;
    mMkPrevClimbing         = 0.0d;
    mMkPrevSpeed            = 0.0d;
    mMkPrevDistExceptPause = 0.0d;
    mMkPrevTimeExceptPause = 0;
    mMkPrevSeg = 0;
    
    // This sends the next call into the first-waypoint branch. Type, callback and length survive
    // reset, so one instance can process several workouts in a row.
    mIsFirstWp = true;

    mRealDistanceToLastWaypointInSegment = 0.0d;
    mSummeDistanceAktWpExceptPause    = 0.0d;
    mSummeDurationAktWpExceptPause = 0;
    mSummeDistanceMarker = 0.0d;
    mSummeDurationMarker = 0;
    mDistPrevWpToAktWpInSegment    = 0.0d;
    mDurationPrevWpToAktWpInSegment = 0;
    mDurationToLastWpOrMk = 0;
    mSummeSpeedHelper = 0.0d;
    mDistPrevWpOrMkExceptPause = 0.0d;
    mClimb = 0.0d;
    mDesc = 0.0d;
    mSteps = 0;
  }
  
  /**
   * Waypoints must arrive in order. distMeter and durationMillis are running totals. Only
   * differences between consecutive waypoints of the same segment are summed, so a pause between
   * segments counts as neither distance nor time. The first call never reports anything, even with
   * lastWp set.
   */
  public void onWaypoint( double lat, double lon, double altMeter, double speedKph, double distMeter, long durationMillis, int segment, long workoutId, boolean lastWp )
  {
    mWpCurLat   = lat;
    mWpCurLon   = lon;
    mWpCurAlt   = altMeter;
    mWpCurSpeed = speedKph;
    mWpCurId    = workoutId;
    mWpCurDist = distMeter;
    mWpCurTime = durationMillis;
    mWpCurSeg  = segment;

    // The first waypoint only anchors the start. Marker distance starts at 0, but marker time and
    // the pause-free duration start at this waypoint's durationMillis.
    if( mIsFirstWp == true )
    {
      mMkCurLat  = mWpCurLat;
      mMkCurLon  = mWpCurLon;
      mMkCurDescent  = 0.0d;
      mMkCurClimbing = 0.0d;
      mMkCurDistExceptPause = 0.0d;
      mMkCurTimeExceptPause = mWpCurTime;
      mMkCurSeg   = mWpCurSeg;
      mMkCurSpeed = 0.0d;

      mSummeDurationAktWpExceptPause= mWpCurTime;
      mSummeSpeedHelper = 0.0d;
      mDistPrevWpOrMkExceptPause = 0.0d;
      mDurationToLastWpOrMk = 0;
      
      mMkPrevLat              = mMkCurLat;
      mMkPrevLon              = mMkCurLon;
      mMkPrevAlt              = mMkCurAlt;
      mMkPrevDescent          = mMkCurDescent;
      mMkPrevClimbing         = mMkCurClimbing;
      mMkPrevSpeed            = mMkCurSpeed;
      mMkPrevDistExceptPause = mMkCurDistExceptPause;
      mMkPrevTimeExceptPause = mMkCurTimeExceptPause;
      mMkPrevSeg              = mMkCurSeg;
      mIsFirstWp = false;
      
      mClimb = 0.0d;
      mDesc = 0.0d;
    }
    else
    {
      // Workout in einem Segment.
      if( mWpCurSeg == mWpPrevSeg )
      {
        // Der Abstand im Workout, welcher gemessen wurde, bezieht
        // die ganze bisherige Strecke mit ein (inkl. Pause).
        mDistPrevWpToAktWpInSegment    = mWpCurDist- mWpPrevDist;
        // Diesen verwendet man, um die Strecke des Segmentes zu erhalten.
        mSummeDistanceAktWpExceptPause = mSummeDistanceAktWpExceptPause + mDistPrevWpToAktWpInSegment;
        mDistPrevWpOrMkExceptPause = mWpCurDist- mWpPrevDist;

        // Die Strecke vor dem Segment
        double distBeforeSegment = mSummeDistanceAktWpExceptPause-mDistPrevWpToAktWpInSegment;
        
        mDurationToLastWpOrMk = mWpCurTime- mWpPrevTime;
        long durationSegment = mWpCurTime- mWpPrevTime;
        
        // Die summierte Dauer bis zum vorherigen Wegpunkt.
        long summeDurationPrevWp = mSummeDurationAktWpExceptPause;
        long durationBeforeSegment = mSummeDurationAktWpExceptPause;
        mSummeDurationAktWpExceptPause = mSummeDurationAktWpExceptPause + durationSegment;
                
        double mAltitudePrevWpToAktWp = mWpCurAlt - mWpPrevAlt;
        
        // Alle Marker ermitteln, die zwischen dem vorherigen
        // und dem aktuellen Wegpunkt liegen.
        while( (mMkCurDistExceptPause + mSegmentLengt) < mSummeDistanceAktWpExceptPause )
        {
          // Die Strecke bis zum nächsten Marker kumulieren.
          mMkCurDistExceptPause = mMkCurDistExceptPause + mSegmentLengt;

          // Den Koordinatenwert zwischen den beiden Wegpunkten ermitteln.
          double ratio = ((mDistPrevWpToAktWpInSegment - mSummeDistanceAktWpExceptPause)+mMkCurDistExceptPause) / mDistPrevWpToAktWpInSegment;
          
          // ratio is the marker's share of this step: (marker distance - sum before this waypoint)
          // / step. Example: sum 950, step 100, marker at 1000 gives ratio 0.5. The loop test is
          // strict, so a marker lying exactly on the new sum waits for the next waypoint, where it
          // gets ratio 0. A step of 0 never enters the loop, and one step can emit several
          // markers.
          if( ratio <= 1.0d )
          {
            // Die zugehörige Koordinate linear zwischen den Wegpunkten interpolieren.
            mMkCurLat = mWpPrevLat + ((mWpCurLat - mWpPrevLat) * ratio);
            mMkCurLon = mWpPrevLon + ((mWpCurLon - mWpPrevLon) * ratio);
            mMkCurAlt = mWpPrevAlt + ((mWpCurAlt - mWpPrevAlt) * ratio);
            // Time is interpolated on the step's duration and truncated to ms. Example: step 10000
            // ms, ratio 0.5, pause-free sum 300000 gives 305000.
            long durationSegment2 = (long) (((mWpCurTime-mWpPrevTime) * ratio));
            mMkCurTimeExceptPause = durationSegment2 + summeDurationPrevWp;
            mMkCurSeg   = mWpCurSeg;
 
            // Die Distanz im Marker summieren.
            mSummeDistanceMarker += mSegmentLengt;
            
            mDistPrevWpOrMkExceptPause= mSummeDistanceMarker - distBeforeSegment;
            mSummeDurationMarker += (mMkCurTimeExceptPause - mMkPrevTimeExceptPause);
            mDurationToLastWpOrMk = mSummeDurationMarker - durationBeforeSegment;
            
            // Time-weighted speed. Each time slice is multiplied by the speed of the waypoint that
            // closes it; here the slice runs from the previous waypoint or marker up to this
            // marker.
            mSummeSpeedHelper += (mMkCurTimeExceptPause - durationBeforeSegment) * mWpCurSpeed;

            // Die Durchschnittsgeschwindigkeit seit dem vorherigen Marker,
            // auf zwei Nachkommastellen gerundet.
            mMkCurSpeed  = Math.round(mSummeSpeedHelper*100/(mMkCurTimeExceptPause - mMkPrevTimeExceptPause));
            mMkCurSpeed  = mMkCurSpeed/100.0d;
 
            // Die Strecke für den nächsten Durchgang sichern.
            distBeforeSegment  = mSummeDistanceMarker;
            durationBeforeSegment = mSummeDurationMarker;
            
            // Je nach Anforderung, Marker oder Rundenzeit.
            if( mType == Type.MARKER )
            {
              MatDbMarker markerItem = new MatDbMarker();
              markerItem.setWorkoutId( mWpCurId );
              markerItem.setSegment( mWpCurSeg );
              markerItem.setDistance( mSummeDistanceMarker );
              markerItem.setLat( mMkCurLat );
              markerItem.setLon( mMkCurLon );
              markerItem.setAltitude( mMkCurAlt );
              markerItem.setDurationWithPause( mWpPrevTime + durationSegment2 );
              if( mCallback != null )
                mCallback.onMarker( markerItem );
            }
            if( mType == Type.LAPTIME )
            {
              // Eine Runde aus dem Abstand zum vorherigen Marker erstellen.
              MatDbLapTimeItem lapTimeItem = new MatDbLapTimeItem();
              // A full lap always has exactly the configured length. totalduration is the
              // pause-free total up to the current waypoint, not up to the marker. Speed is in
              // m/s: 500 m in 150000 ms gives 3.33.
              lapTimeItem.distance = mSegmentLengt;
              lapTimeItem.duration = mMkCurTimeExceptPause  - mMkPrevTimeExceptPause;
              lapTimeItem.totalduration = mSummeDurationAktWpExceptPause;
              
              // Die Geschwindigkeit in m/s.
              lapTimeItem.speed = lapTimeItem.distance/(lapTimeItem.duration/1000.0d);
              
              // The lap's climb and descent are what was collected since the last lap plus the
              // change up to the marker, measured from the previous waypoint or from the previous
              // lap in this step. What remains of this step is left for the next lap.
              double mAltitudeDifference = (mMkCurAlt - mWpCurAlt) + mAltitudePrevWpToAktWp;
              if( mAltitudeDifference > 0.0d )
                mClimb = mClimb + mAltitudeDifference;
              else
                mDesc = mDesc + (mAltitudeDifference);

              lapTimeItem.climbing = mClimb;
              lapTimeItem.descent = Math.abs( mDesc);
              
              if( mCallback != null )
                mCallback.onLapTimeItem( lapTimeItem );
              mClimb = 0.0d;
              mDesc = 0.0d;
              
              // Die Höhendifferenz zum Wegpunkt um den bereits gezählten Anteil verringern.
              mAltitudePrevWpToAktWp = mAltitudePrevWpToAktWp-(mAltitudeDifference);
            }

            // Den vorherigen Marker auf die Werte des aktuellen setzen.  
            mMkPrevLat             = mMkCurLat;
            // From here on, the next marker's interval, duration and speed are measured.
            mMkPrevLon             = mMkCurLon;
            mMkPrevAlt             = mMkCurAlt;
            mMkPrevDescent         = mMkCurDescent;
            mMkPrevClimbing        = mMkCurClimbing;
            mMkPrevSpeed           = mMkCurSpeed;
            mMkPrevDistExceptPause = mMkCurDistExceptPause;
            mMkPrevTimeExceptPause = mMkCurTimeExceptPause;
            mMkPrevSeg             = mMkCurSeg;
            
            mSummeSpeedHelper = 0.0d;
            // Remaining time from this marker to the current waypoint. It is weighted with the
            // current speed after the loop.
            mDurationToLastWpOrMk = mSummeDurationAktWpExceptPause-mSummeDurationMarker;
          }
        }
        
        // Geschwindigkeit und Höhenänderung bis zum aktuellen Wegpunkt berücksichtigen.
        mSummeSpeedHelper += mDurationToLastWpOrMk*mWpCurSpeed;
        long alldurationBeforeSegment = mSummeDurationAktWpExceptPause;
        long prevMarkerDuration = mMkPrevTimeExceptPause;
        // Summed for both types, but only ever reported in lap items.
        if( mAltitudePrevWpToAktWp > 0.0d )
          mClimb = mClimb + mAltitudePrevWpToAktWp;
        else
          mDesc = mDesc + (mAltitudePrevWpToAktWp);
        
        // Beim letzten Wegpunkt die angebrochene Runde melden.
        if( lastWp == true )
        {
          // A closing lap is sent only when the last waypoint continues the same segment. Example
          // with length 500: a sum of 1320 sends laps at 500 and 1000, then 320 m here. Because of
          // the strict loop test, a sum of exactly 1000 reports its second 500 m here rather than
          // as a full lap.
          if( mType == Type.LAPTIME )
          {
            MatDbLapTimeItem lapTimeItem = new MatDbLapTimeItem();
            lapTimeItem.distance = mSummeDistanceAktWpExceptPause- mSummeDistanceMarker;
            lapTimeItem.duration = mSummeDurationAktWpExceptPause- mMkPrevTimeExceptPause;
            lapTimeItem.totalduration = mSummeDurationAktWpExceptPause;
            lapTimeItem.speed = lapTimeItem.distance/(lapTimeItem.duration/1000.0d);
            lapTimeItem.climbing = mClimb;
            lapTimeItem.descent = Math.abs(mDesc);
            
            if( mCallback != null )
              mCallback.onLapTimeItem( lapTimeItem );
          }
        }
      }
      else
      {
        // Wenn das Segment gewechselt hat.
        mRealDistanceToLastWaypointInSegment = 0.0d;
        
        // A segment change skips the step entirely. The previous waypoint is then moved to the new
        // segment's first point.
        mMkPrevLat             = mMkCurLat;
        mMkPrevLon             = mMkCurLon;
        mMkPrevAlt             = mMkCurAlt;
        mMkPrevDescent         = mMkCurDescent;
        mMkPrevClimbing        = mMkCurClimbing;
        mMkPrevSpeed           = mMkCurSpeed;
        mMkPrevDistExceptPause = mMkCurDistExceptPause;
        mMkPrevTimeExceptPause = mMkCurTimeExceptPause;
        mMkPrevSeg             = mMkCurSeg;
      }
    }

    // This runs on every call, including the first one and segment changes, so the next step is
    // measured from this waypoint.
    mWpPrevLat   = mWpCurLat;
    mWpPrevLon   = mWpCurLon;
    mWpPrevAlt   = mWpCurAlt;
    mWpPrevSpeed = mWpCurSpeed;
    mWpPrevId    = mWpCurId;
    mWpPrevDist = mWpCurDist;
    mWpPrevTime = mWpCurTime;
    mWpPrevSeg  = mWpCurSeg;
  }
}
