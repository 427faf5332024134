/*
 * Draws a workout's GPS track as a small square thumbnail bitmap and can encode a bitmap as PNG
 * bytes. As an AsyncTask it runs createTrackThumb on a background thread and hands the finished
 * bitmap to the registered callback in onPostExecute. Each waypoint is projected with the nested
 * Mercator class into the header's bounding box and scaled to the thumbnail size. Waypoints of one
 * segment form one stroked Path, and a change of segment starts a new one. The constructor sets
 * the pixel sizes once from the display density.
 */
package com.jalsarix.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.jalsarix.db.interfaces.IMatDbProviderUtils;

import java.io.ByteArrayOutputStream;

public class MatDbThumbFactory extends AsyncTask<MatDbWorkout, Integer, Bitmap>
{
  // Konvertiert das TrackThumb-Image zu einer Bytefolge 
  public static byte[] bitmapToByteArray( Bitmap bitmap )
  {
    // A null bitmap yields null rather than an empty array.
    if( bitmap == null )
      return null;

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 has no effect on the output.
    bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );
    return( stream.toByteArray() );
  }

  /**
   * Called from onPostExecute, so the bitmap arrives on the main thread.
   */
  public interface MatDbThumbFactoryCallback
  { 
    public void onThumbBitmap( Bitmap trackThumb );
  }
  
  /**
   * Both sizes are in density-independent units until the constructor multiplies them by the
   * display density.
   */
  private float mStrokeWidth = 2.0f;
  private float mThmubSize   = 32.0f;
  
  private Paint mPaint;
  private Context mContext;
  private MatDbThumbFactoryCallback mMatDbThumbFactoryCallback;
  
  // Konstruktor
  public MatDbThumbFactory( Context context, MatDbThumbFactoryCallback matDbThumbFactoryCallback )
  {
    // The application context is kept because createTrackThumb(MatDbWorkoutHeader) later builds
    // its own MatDbProviderUtils from it.
    mContext = context.getApplicationContext();
    mMatDbThumbFactoryCallback = matDbThumbFactoryCallback;
    mPaint = new Paint();
    mPaint.setColor( 0xff373737 );
    mPaint.setStyle( Paint.Style.STROKE );
    mPaint.setAntiAlias( true );
    mPaint.setStrokeJoin( Paint.Join.ROUND );
    mPaint.setStrokeCap( Paint.Cap.ROUND );

    Resources resources = null;
    if( context != null )
      resources = context.getResources();

    float displayDensity = 1.0f;
    if( context != null )
    {
      resources = context.getResources();
      DisplayMetrics dm = resources.getDisplayMetrics();
      displayDensity = dm.density;
    }

    // Eine bestimmte DPI-Breite auf das Canvas bringen.
    mThmubSize   = mThmubSize   * displayDensity;
    // Example: at density 2.0 the thumbnail becomes 64 x 64 pixels and the stroke 4 pixels wide,
    // so it looks the same size on every screen.
    mStrokeWidth = mStrokeWidth * displayDensity;
    mPaint.setStrokeWidth( mStrokeWidth );
  }
  
  @Override
  protected Bitmap doInBackground( MatDbWorkout... matDbWorkout )
  {
    // Only the first workout passed to execute is drawn; any further arguments are ignored.
    return( createTrackThumb( matDbWorkout[0] ) );
  }

  @Override
  protected void onPostExecute( Bitmap result )
  {
    if( mMatDbThumbFactoryCallback != null )
      mMatDbThumbFactoryCallback.onThumbBitmap( result );
  }

  public Bitmap createTrackThumb( MatDbWorkout matDbWorkout )
  {
    // A new ARGB_8888 bitmap starts fully transparent, so only the track lines are visible. A null
    // workout therefore returns an empty image.
    Bitmap bitmap = Bitmap.createBitmap( (int) mThmubSize, (int) mThmubSize, Bitmap.Config.ARGB_8888 );
    Canvas canvas = new Canvas( bitmap );

    if( matDbWorkout != null )
    {
      Path path = new Path();
      MatDbWaypoint lastWp = null;
      
      Mercator m = new Mercator();
      double[] mercStart = m.merc( matDbWorkout.getMatDbWorkoutHeader().getMinlat(), matDbWorkout.getMatDbWorkoutHeader().getMinlon() );
      double[] mercEnd = m.merc( matDbWorkout.getMatDbWorkoutHeader().getMaxlat(), matDbWorkout.getMatDbWorkoutHeader().getMaxlon() );
      // Mercator x grows eastward and y grows northward, so both extents are measured from the
      // south-west corner of the bounding box.
      double widthInEarthMeters = (mercEnd[0] - mercStart[0]);
      double heightInEarthMeters = (mercEnd[1] - mercStart[1]);
      // Both axes use the larger extent's scale so the track keeps its shape, starting at the
      // bottom-left corner. If every point lies on one spot, the extent is 0 and the factor is
      // set to 0, so the track is drawn as a dot at that corner.
      double widthOrHeightInEarthMeters = (widthInEarthMeters > heightInEarthMeters) ? widthInEarthMeters : heightInEarthMeters;
      
      double factor = (widthOrHeightInEarthMeters > 0) ? mThmubSize / widthOrHeightInEarthMeters : 0;

      // Waypoints are read through the workout's own provider utilities, unlike the header
      // overload.
      IMatDbProviderUtils.MatDbWaypointIterator matDbWaypointIterator = matDbWorkout.getMatDbProviderUtils().getMatDbWaypointIterator( matDbWorkout.getMatDbWorkoutHeader().getId(), -1, false );
      while( matDbWaypointIterator.hasNext() == true )
      {
        MatDbWaypoint matDbWaypoint = matDbWaypointIterator.next();

        double[] mercPos = m.merc( matDbWaypoint.getLat(), matDbWaypoint.getLon() );
        mercPos[0] = (mercPos[0] - mercStart[0]) * factor;
        // Canvas y grows downward, so y is flipped. A waypoint at the minimum latitude lands on y
        // = mThmubSize, the bottom edge.
        mercPos[1] = mThmubSize - ((mercPos[1] - mercStart[1]) * factor);
        
        if( lastWp == null )
        {
          path.moveTo( (float) mercPos[0], (float) mercPos[1] );
          // The zero-length line after moveTo lets the round stroke cap draw a visible dot, even
          // when the track has only one waypoint.
          path.lineTo( (float) mercPos[0], (float) mercPos[1] );
        }
        else
        {
          if( matDbWaypoint.getSegment() == lastWp.getSegment() )
          {
            path.lineTo( (float) mercPos[0], (float) mercPos[1] );
          }
          else
          {
            // When the segment changes, the finished segment is drawn and the path restarts, so no
            // line joins two separate segments.
            canvas.drawPath( path, mPaint );
            path.reset();
            path.moveTo( (float) mercPos[0], (float) mercPos[1] );
          }
        }
        
        lastWp = matDbWaypoint;
      }
      // The iterator is closed before the last segment is stroked. The final drawPath is needed
      // because the loop only draws a path when the segment changes.
      matDbWaypointIterator.close();
      canvas.drawPath( path, mPaint );
    }

    return( bitmap );
  }

  /**
   * Same projection and drawing as the workout overload, but the waypoints come from a new
   * MatDbProviderUtils built from the stored context.
   */
  public Bitmap createTrackThumb( MatDbWorkoutHeader matDbWorkoutHeader )
  {
    Bitmap bitmap = Bitmap.createBitmap( (int) mThmubSize, (int) mThmubSize, Bitmap.Config.ARGB_8888 );
    Canvas canvas = new Canvas( bitmap );

    if( matDbWorkoutHeader != null )
    {
      Path path = new Path();
      MatDbWaypoint lastWp = null;
      
      Mercator m = new Mercator();
      double[] mercStart = m.merc( matDbWorkoutHeader.getMinlat(), matDbWorkoutHeader.getMinlon() );
      double[] mercEnd = m.merc( matDbWorkoutHeader.getMaxlat(), matDbWorkoutHeader.getMaxlon() );
      double widthInEarthMeters = (mercEnd[0] - mercStart[0]);
      double heightInEarthMeters = (mercEnd[1] - mercStart[1]);
      double widthOrHeightInEarthMeters = (widthInEarthMeters > heightInEarthMeters) ? widthInEarthMeters : heightInEarthMeters;
      
      double factor = (widthOrHeightInEarthMeters > 0) ? mThmubSize / widthOrHeightInEarthMeters : 0;

      MatDbProviderUtils matDbProviderUtils = new MatDbProviderUtils( mContext );
      IMatDbProviderUtils.MatDbWaypointIterator matDbWaypointIterator = matDbProviderUtils.getMatDbWaypointIterator( matDbWorkoutHeader.getId(), -1, false );
      while( matDbWaypointIterator.hasNext() == true )
      {
        MatDbWaypoint matDbWaypoint = matDbWaypointIterator.next();

        double[] mercPos = m.merc( matDbWaypoint.getLat(), matDbWaypoint.getLon() );
        mercPos[0] = (mercPos[0] - mercStart[0]) * factor;
        mercPos[1] = mThmubSize - ((mercPos[1] - mercStart[1]) * factor);
        
        if( lastWp == null )
        {
          path.moveTo( (float) mercPos[0], (float) mercPos[1] );
          path.lineTo( (float) mercPos[0], (float) mercPos[1] );
        }
        else
        {
          if( matDbWaypoint.getSegment() == lastWp.getSegment() )
          {
            path.lineTo( (float) mercPos[0], (float) mercPos[1] );
          }
          else
          {
            canvas.drawPath( path, mPaint );
            path.reset();
            path.moveTo( (float) mercPos[0], (float) mercPos[1] );
          }
        }
        
        lastWp = matDbWaypoint;
      }
      matDbWaypointIterator.close();
      canvas.drawPath( path, mPaint );
    }

    return( bitmap );
  }

  
  // Um die Koordinaten zu errechnen.
  private static class Mercator
  {
      /**
       * These are the equatorial and polar radii of the WGS84 ellipsoid in meters, so projected
       * values are in meters.
       */
      private static final double R_MAJOR = 6378137.0;
      private static final double R_MINOR = 6356752.3142;

      /**Convert lat/lng to merc coordinates.
       * @param lat lat
       * @param lng lng
       * @return x and y
       * */
      public double[] merc(double lat, double lng) {
          double[] coords = new double[2];
          coords[0] = mercX(lng);
          coords[1] = mercY(lat);
          return coords;
      }

      private double mercX(double lon) {
          // Longitude maps linearly to arc length along the equator.
          return R_MAJOR * Math.toRadians(lon);
      }

      private double mercY(double lat) {
          // Latitude is clamped because toward ±90 degrees the tangent below approaches zero and
          // its logarithm diverges.
          if (lat > 89.5) lat = 89.5;
          if (lat < -89.5) lat = -89.5;
          double temp = R_MINOR / R_MAJOR;
          double es = 1.0 - (temp * temp);
          double eccent = Math.sqrt(es);
          double phi = Math.toRadians(lat);
          double sinphi = Math.sin(phi);
          double con = eccent * sinphi;
          double com = 0.5 * eccent;
          // This factor corrects for the ellipsoid's eccentricity, so the y value follows the
          // ellipsoidal Mercator formula and not the spherical one.
          con = Math.pow(((1.0-con)/(1.0+con)), com);
          double ts = Math.tan(0.5 * ((Math.PI*0.5) - phi))/con;
          // The negated logarithm makes y positive north of the equator and negative south of it.
          double y = 0 - R_MAJOR * Math.log(ts);
          return y;

      }

  }

}
