/*
 * Builds a histogram series of workout statistics in the background and hands it to a
 * StatsListener on the main thread. The constructor keeps the context, measurement name, sport
 * list, listener and resolver only weakly. doInBackground queries the workouts provider for rows
 * whose start time lies between startMillis and endMillis. It sorts each row into one of
 * bucketCount consecutive day, week, month or year buckets and adds one sample per bucket to a
 * HistogramChartView, which it returns as the DataSeries. The measurement name and mode choose the
 * aggregation: distance over duration, its inverse, a duration-weighted average of evrhr, or a sum
 * or count of a named column.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;

import app.chart.layers.DataSeries;
import app.chart.type.HistogramChartView;
import app.util.StringUtils2;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public final class ChartDataTask extends AsyncTask<String, Void, DataSeries>
{
  /**
   * Weak references let the caller's objects be collected while the task waits. doInBackground
   * then returns null and nothing is delivered.
   */
  public final WeakReference<Context> contextRef;
  public final WeakReference<String> stringRef;
  public final WeakReference<int[]> sportsRef;
  public final WeakReference<StatsListener> listenerRef;
  public final WeakReference<ContentResolver> resolverRef;
  /**
   * With "evrv", mode 3 plots distance over duration and mode 2 its inverse; "evrhr" with mode 3
   * gives a weighted average. Any other pair falls through to the sum (mode 0) or count (mode 1)
   * branch.
   */
  public final int mode;
  public final long startMillis;
  public final long endMillis;
  /**
   * bucketCount is the number of samples produced. period (0 day, 1 week, 2 month, 3 year) sets
   * each bucket's width, counted from startMillis.
   */
  public final int bucketCount;
  public final int period;
  
  public ChartDataTask(Context context, String measurement, int mode, int[] sports, long startTime, 
    long endTime, int buckets, int chartPeriod, ContentResolver resolver, StatsListener listener)
  {
    super();
    this.contextRef = new WeakReference(context);
    this.stringRef = new WeakReference(measurement);
    this.mode = mode;
    this.sportsRef = new WeakReference(sports);
    this.startMillis = startTime;
    this.endMillis = endTime;
    this.bucketCount = buckets;
    this.period = chartPeriod;
    this.listenerRef = new WeakReference(listener);
    this.resolverRef = new WeakReference(resolver);
  }
  
  @Override
  public final DataSeries doInBackground(String... params)
  {
    // One Calendar is reused: it is reset to startMillis for every row and again for the sample
    // pass. Its default time zone decides where day, week, month and year boundaries fall.
    Calendar cal = Calendar.getInstance();
    
    Context context = this.contextRef.get();
    String statsMode = this.stringRef.get();
    int[] sportTypes = this.sportsRef.get();
    ContentResolver cr = this.resolverRef.get();
    // Any cleared reference aborts the whole task with null, which onPostExecute ignores.
    if ((context == null) || (statsMode == null) || (sportTypes == null) || (cr == null)) {
      return null;
    }
    HistogramChartView mChart = new HistogramChartView(context);
    if ((statsMode.equals("evrv")) && (this.mode == 3))
    {
      String evspd = "";
      boolean firstEVSpeedPrint = true;
      // Builds an OR list over the selected sports; for example, {1, 4} gives " AND (sport = 1 OR
      // sport = 4)". An empty array filters on sport -1 instead.
      if (sportTypes.length != 0)
      {
        for (int sportType : sportTypes) {
          if (firstEVSpeedPrint)
          {
            evspd = StringUtils2.concatInt(" AND (sport = ", sportType);
            firstEVSpeedPrint = false;
          }
          else
          {
            evspd = evspd + " OR sport = " + sportType;
          }
        }
        if (!evspd.isEmpty()) {
          evspd = evspd.concat(")");
        }
      }
      else
      {
        evspd = "AND sport = -1";
      }
      // Values are read by position: 0 is the start time, 1 the distance segments and 2 the
      // segment duration, in this projection's order.
      String[] projection = { "starttime,distsegments,segmentsduration" };
      // Only rows with status 1, not deleted and with positive distsegments are counted, so
      // workouts without distance add nothing to either sum.
      String selection = StringUtils2.concat("starttime BETWEEN ? AND ? ", evspd, " AND status = 1 AND deleted = 0 AND distsegments > 0");
      

      String[] selectionArgs = { Long.toString(this.startMillis), 
        Long.toString(this.endMillis) };
      Cursor c = cr.query(MatDbProvider.WORKOUTS_URI, projection, selection, 
        selectionArgs, null);
      c.moveToFirst();
      
      // summed distance and duration per bucket
      double[] pace = new double[this.bucketCount];
      long[] time = new long[this.bucketCount];
      while (!c.isAfterLast())
      {
        long rowtime = c.getLong(0);
        double rowdist = c.getDouble(1);
        long rowtimes = c.getLong(2);
        
        cal.setTimeInMillis(this.startMillis);
        // Steps through the buckets from startMillis until one interval (start, end] holds the
        // row's start time. A row exactly at startMillis, or past the last bucket's end, is not
        // counted. Each row costs up to bucketCount calendar steps.
        for (int k = 0; k < this.bucketCount; k++)
        {
          long startsam = cal.getTimeInMillis();
          // advance by one bucket: day, week, month or year
          switch (this.period)
          {
          case 0: 
            cal.add(Calendar.DAY_OF_YEAR, 1);
            break;
          case 1: 
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            break;
          case 2: 
            cal.add(Calendar.MONTH, 1);
            break;
          case 3: 
            cal.add(Calendar.YEAR, 1);
          }
          long endsam = cal.getTimeInMillis();
          if ((rowtime > startsam) && (rowtime <= endsam))
          {
            pace[k] += rowdist;
            time[k] += rowtimes;
            break;
          }
        }
        c.moveToNext();
      }
      c.close();
      // samples are placed in the middle of their bucket
      cal.setTimeInMillis(this.startMillis);
      // Offsets are 12 hours, 3 days, 2 weeks or 6 months. Each later sample then moves one full
      // period, so every sample keeps the same offset within its bucket.
      switch (this.period)
      {
      case 0: 
        cal.add(Calendar.HOUR_OF_DAY, 12);
        break;
      case 1: 
        cal.add(Calendar.DAY_OF_YEAR, 3);
        break;
      case 2: 
        cal.add(Calendar.WEEK_OF_YEAR, 2);
        break;
      case 3: 
        cal.add(Calendar.MONTH, 6);
      }
      for (int k = 0; k < this.bucketCount; k++)
      {
        float speed = 0.0F;
        if (time[k] != 0L) {
          // Total distance times 1000 over total duration, so longer workouts weigh more. For
          // example, 5000 over 1,500,000 gives 3.33. Buckets with no duration plot 0.
          speed = (float)(pace[k] * 1000.0D / time[k]);
        }
        mChart.addSample(cal.getTimeInMillis(), speed);
        switch (this.period)
        {
        case 0: 
          cal.add(Calendar.DAY_OF_YEAR, 1);
          break;
        case 1: 
          cal.add(Calendar.WEEK_OF_YEAR, 1);
          break;
        case 2: 
          cal.add(Calendar.MONTH, 1);
          break;
        case 3: 
          cal.add(Calendar.YEAR, 1);
        }
      }
    }
    else if ((statsMode.equals("evrv")) && (this.mode == 2))
    {
      String evspd = "";
      boolean firstEVSpeedPrint = true;
      if (sportTypes.length != 0)
      {
        for (int sportType : sportTypes) {
          if (firstEVSpeedPrint)
          {
            evspd = StringUtils2.concatInt(" AND (sport = ", sportType);
            firstEVSpeedPrint = false;
          }
          else
          {
            evspd = evspd + " OR sport = " + sportType;
          }
        }
        if (!evspd.isEmpty()) {
          evspd = evspd.concat(")");
        }
      }
      else
      {
        evspd = "AND sport = -1";
      }
      String[] projection = { "starttime,distsegments,segmentsduration" };
      String selection = StringUtils2.concat("starttime BETWEEN ? AND ? ", evspd, " AND status = 1 AND deleted = 0 AND distsegments > 0");
      

      String[] selectionArgs = { Long.toString(this.startMillis), 
        Long.toString(this.endMillis) };
      Cursor c = cr.query(MatDbProvider.WORKOUTS_URI, projection, selection, 
        selectionArgs, null);
      c.moveToFirst();
      
      double[] pace = new double[this.bucketCount];
      long[] time = new long[this.bucketCount];
      while (!c.isAfterLast())
      {
        long rowtime = c.getLong(0);
        double rowdist = c.getDouble(1);
        long rowtimes = c.getLong(2);
        
        cal.setTimeInMillis(this.startMillis);
        for (int k = 0; k < this.bucketCount; k++)
        {
          long startsam = cal.getTimeInMillis();
          switch (this.period)
          {
          case 0: 
            cal.add(Calendar.DAY_OF_YEAR, 1);
            break;
          case 1: 
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            break;
          case 2: 
            cal.add(Calendar.MONTH, 1);
            break;
          case 3: 
            cal.add(Calendar.YEAR, 1);
          }
          long endsam = cal.getTimeInMillis();
          if ((rowtime > startsam) && (rowtime <= endsam))
          {
            pace[k] += rowdist;
            time[k] += rowtimes;
            break;
          }
        }
        c.moveToNext();
      }
      c.close();
      cal.setTimeInMillis(this.startMillis);
      switch (this.period)
      {
      case 0: 
        cal.add(Calendar.HOUR_OF_DAY, 12);
        break;
      case 1: 
        cal.add(Calendar.DAY_OF_YEAR, 3);
        break;
      case 2: 
        cal.add(Calendar.WEEK_OF_YEAR, 2);
        break;
      case 3: 
        cal.add(Calendar.MONTH, 6);
      }
      for (int k = 0; k < this.bucketCount; k++)
      {
        float speed = 0.0F;
        // Inverts the ratio to duration over distance times 1000. A bucket is plotted only if the
        // distance is non-zero and the mode 3 ratio exceeds 0.2777777777. For example, 5000 over
        // 1,500,000 has ratio 3.33, so 0.3 is plotted; buckets at or below the threshold plot 0.
        if ((pace[k] != 0.0D) && (pace[k] * 1000.0D / time[k] > 0.2777777777D)) {
          speed = (float)(time[k] / (pace[k] * 1000.0D));
        }
        mChart.addSample(cal.getTimeInMillis(), speed);
        switch (this.period)
        {
        case 0: 
          cal.add(Calendar.DAY_OF_YEAR, 1);
          break;
        case 1: 
          cal.add(Calendar.WEEK_OF_YEAR, 1);
          break;
        case 2: 
          cal.add(Calendar.MONTH, 1);
          break;
        case 3: 
          cal.add(Calendar.YEAR, 1);
        }
      }
    }
    else if ((statsMode.equals("evrhr")) && (this.mode == 3))
    {
      String evspd = "";
      boolean firstEVSpeedPrint = true;
      if (sportTypes.length != 0)
      {
        // Same OR list, built with a StringBuilder; for example, {2} gives " AND (sport = 2)".
        evspd = " AND (";
        for (int k = 0; k < sportTypes.length; k++) {
          if (firstEVSpeedPrint)
          {
            evspd = StringUtils2.builderOf(evspd, "sport = ").append(sportTypes[k]).toString();
            firstEVSpeedPrint = false;
          }
          else
          {
            evspd = StringUtils2.builderOf(evspd, " OR sport = ").append(sportTypes[k]).toString();
          }
        }
        evspd = androidx.fragment.app.StringConcat.concat(evspd, ")");
      }
      else
      {
        evspd = "AND sport = -1";
      }
      // Column 1 is evrhr here, read into rowdist, and column 2 is the duration. No distsegments
      // filter applies, so rows with evrhr 0 are fetched but add no weight.
      String[] projection = { "starttime,evrhr,segmentsduration" };
      String selection = StringUtils2.concat("starttime BETWEEN ? AND ? ", evspd, " AND status = 1 AND deleted = 0");
      

      String[] selectionArgs = { Long.toString(this.startMillis), 
        Long.toString(this.endMillis) };
      Cursor c = cr.query(MatDbProvider.WORKOUTS_URI, projection, selection, 
        selectionArgs, null);
      c.moveToFirst();
      
      double[] pace = new double[this.bucketCount];
      long[] time = new long[this.bucketCount];
      while (!c.isAfterLast())
      {
        long rowtime = c.getLong(0);
        double rowdist = c.getDouble(1);
        long rowtimes = c.getLong(2);
        
        cal.setTimeInMillis(this.startMillis);
        for (int k = 0; k < this.bucketCount; k++)
        {
          long startsam = cal.getTimeInMillis();
          switch (this.period)
          {
          case 0: 
            cal.add(Calendar.DAY_OF_YEAR, 1);
            break;
          case 1: 
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            break;
          case 2: 
            cal.add(Calendar.MONTH, 1);
            break;
          case 3: 
            cal.add(Calendar.YEAR, 1);
          }
          long endsam = cal.getTimeInMillis();
          if ((rowtime > startsam) && (rowtime <= endsam))
          {
            // Adds duration times value divided by 60000, and adds the duration only for non-zero
            // values, so zero-value workouts do not dilute the mean.
            pace[k] += rowtimes * rowdist / 60000.0D;
            if (rowdist != 0.0D) {
              time[k] += rowtimes;
            }
            break;
          }
        }
        c.moveToNext();
      }
      c.close();
      cal.setTimeInMillis(this.startMillis);
      switch (this.period)
      {
      case 0: 
        cal.add(Calendar.HOUR_OF_DAY, 12);
        break;
      case 1: 
        cal.add(Calendar.DAY_OF_YEAR, 3);
        break;
      case 2: 
        cal.add(Calendar.WEEK_OF_YEAR, 2);
        break;
      case 3: 
        cal.add(Calendar.MONTH, 6);
      }
      for (int k = 0; k < this.bucketCount; k++)
      {
        float speed = 0.0F;
        if (time[k] != 0L) {
          // The factor 60000 undoes the division above, giving the duration-weighted mean. For
          // example, values 150 over 1,800,000 ms and 120 over 3,600,000 ms give 702,000,000 /
          // 5,400,000 = 130.
          speed = (float)(pace[k] * 1000.0D * 60.0D / time[k]);
        }
        mChart.addSample(cal.getTimeInMillis(), speed);
        switch (this.period)
        {
        case 0: 
          cal.add(Calendar.DAY_OF_YEAR, 1);
          break;
        case 1: 
          cal.add(Calendar.WEEK_OF_YEAR, 1);
          break;
        case 2: 
          cal.add(Calendar.MONTH, 1);
          break;
        case 3: 
          cal.add(Calendar.YEAR, 1);
        }
      }
    }
    else
    {
      // Fallback for every other measurement and mode pair; here the measurement string is used
      // directly as a column name.
      String evspd = "";
      boolean firstEVSpeedPrint = true;
      if (sportTypes.length != 0)
      {
        evspd = " AND (";
        for (int k = 0; k < sportTypes.length; k++) {
          if (firstEVSpeedPrint)
          {
            evspd = StringUtils2.builderOf(evspd, "sport = ").append(sportTypes[k]).toString();
            firstEVSpeedPrint = false;
          }
          else
          {
            evspd = StringUtils2.builderOf(evspd, " OR sport = ").append(sportTypes[k]).toString();
          }
        }
        evspd = androidx.fragment.app.StringConcat.concat(evspd, ")");
      }
      else
      {
        evspd = "AND sport = -1";
      }
      // statsMode is concatenated into the projection, so it must name a column of the workouts
      // table.
      String[] projection = { "starttime," + statsMode };
      String selection;
      // Energy rows must also have hasenergy = 1.
      if (statsMode.equals("energy")) {
        selection = StringUtils2.concat("starttime BETWEEN ? AND ? ", evspd, " AND status = 1 AND hasenergy =1 AND deleted = 0");
      } else {
        selection = StringUtils2.concat("starttime BETWEEN ? AND ? ", evspd, " AND status = 1 AND deleted = 0");
      }
      String[] selectionArgs = { Long.toString(this.startMillis), 
        Long.toString(this.endMillis) };
      
      Cursor c = cr.query(MatDbProvider.WORKOUTS_URI, projection, selection, 
        selectionArgs, null);
      
      c.moveToFirst();
      
      // mode 0 sums the column value, mode 1 counts the workouts
      float[] mybuckets = new float[this.bucketCount];
      int[] myamount = new int[this.bucketCount];
      while (!c.isAfterLast())
      {
        long rowtime = c.getLong(0);
        double rowdist = c.getDouble(1);
        
        cal.setTimeInMillis(this.startMillis);
        for (int k = 0; k < this.bucketCount; k++)
        {
          long startsam = cal.getTimeInMillis();
          switch (this.period)
          {
          case 0: 
            cal.add(Calendar.DAY_OF_YEAR, 1);
            break;
          case 1: 
            cal.add(Calendar.WEEK_OF_YEAR, 1);
            break;
          case 2: 
            cal.add(Calendar.MONTH, 1);
            break;
          case 3: 
            cal.add(Calendar.YEAR, 1);
          }
          long endsam = cal.getTimeInMillis();
          if ((rowtime > startsam) && (rowtime <= endsam))
          {
            // Any mode other than 0 or 1 leaves both arrays at zero, so every sample is 0.
            if (this.mode == 0) {
              mybuckets[k] += (float)rowdist;
            } else if (this.mode == 1) {
              myamount[k] += 1.0F;
            }
            break;
          }
        }
        c.moveToNext();
      }
      c.close();
      cal.setTimeInMillis(this.startMillis);
      switch (this.period)
      {
      case 0: 
        cal.add(Calendar.HOUR_OF_DAY, 12);
        break;
      case 1: 
        cal.add(Calendar.DAY_OF_YEAR, 3);
        break;
      case 2: 
        cal.add(Calendar.WEEK_OF_YEAR, 2);
        break;
      case 3: 
        cal.add(Calendar.MONTH, 6);
      }
      for (int k = 0; k < this.bucketCount; k++)
      {
        // Only one array is filled for a given mode, so the sum is that mode's value.
        float prntval = mybuckets[k] + myamount[k];
        mChart.addSample(cal.getTimeInMillis(), prntval);
        switch (this.period)
        {
        case 0: 
          cal.add(Calendar.DAY_OF_YEAR, 1);
          break;
        case 1: 
          cal.add(Calendar.WEEK_OF_YEAR, 1);
          break;
        case 2: 
          cal.add(Calendar.MONTH, 1);
          break;
        case 3: 
          cal.add(Calendar.YEAR, 1);
        }
      }
    }
    // The chart view is created off the main thread with the task's context and returned as the
    // series.
    return mChart;
  }
  
  @Override
  public final void onPostExecute(DataSeries s)
  {
    super.onPostExecute(s);
    StatsListener listener = this.listenerRef.get();
    // Nothing reaches the listener if the task aborted or the listener was collected.
    if ((listener != null) && (s != null)) {
      listener.onStatsSelected(s);
    }
  }
}
