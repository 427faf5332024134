/*
 * Finds the next goal of the current training plan and sets an exact wake-up alarm that sends its
 * id, premium flag and title to PlanScheduleReceiver. scheduleAlarms stores the context and starts
 * ScheduleTask on the thread pool. The task reaches that context only through a weak reference to
 * the scheduler. doInBackground runs two provider queries, plans then goals, fills a ScheduleInfo
 * and registers the alarm itself, off the main thread.
 */
package app.workout2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.jalsarix.db.MatDbProvider;
import com.mivatec.receiver.plans.PlanScheduleReceiver;

import app.prefs2.DateUtils2;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public final class PlanScheduler
{
  public Context context;
  
  /**
   * A null context makes the task return the empty ScheduleInfo without setting an alarm.
   */
  public final void scheduleAlarms(Context _context)
  {
    this.context = _context;
    new ScheduleTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
  }
  
  public static final class ScheduleInfo
  {
    /**
     * -1 means no goal was found; only a non-negative id leads to an alarm.
     */
    public long goalId = -1L;
    public boolean premium = false;
    public String title;
    public long scheduledMillis;
    
    ScheduleInfo()
    {
      this.title = "";
      this.scheduledMillis = 0L;
    }
  }
  
  public static final class ScheduleTask
    extends AsyncTask<Boolean, Void, ScheduleInfo>
  {
    public final WeakReference<PlanScheduler> outerRef;
    
    public ScheduleTask(PlanScheduler _outer)
    {
      this.outerRef = new WeakReference(_outer);
    }
    
    @Override
    public final PlanScheduler.ScheduleInfo doInBackground(Boolean... params)
    {
      PlanScheduler.ScheduleInfo scheduleInfo = new PlanScheduler.ScheduleInfo();
      PlanScheduler outerObject = this.outerRef.get();
      if (outerObject != null)
      {
        Context context = outerObject.context;
        if (context != null)
        {
          ContentResolver cr = context.getContentResolver();
          if (cr != null)
          {
            String uuid = null;
            // Used only after a plan row was read, and that read overwrites it.
            int modele = 1;
            Cursor c = null;
            
            // latest plan with status 1
            String selection = "status=?";
            String[] selectionArgs = { Integer.toString(1) };
            String sortOrder = "_id desc";
            try
            {
              c = cr.query(MatDbProvider.PLANS_URI, null, selection, selectionArgs, sortOrder);
              if (c != null) {
                if (c.getCount() > 0)
                {
                  c.moveToFirst();
                  // Read by column index: 1 is the plan uuid, and 3 is the value that decides
                  // premium.
                  uuid = c.getString(1);
                  modele = c.getInt(3);
                }
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            finally
            {
              if (c != null) {
                c.close();
              }
            }
            // No matching plan, or a failed query, ends the task with the default info, so no
            // alarm is set.
            if (uuid == null) {
              return scheduleInfo;
            }
            // first goal of type 10 of that plan after today
            Calendar myCal = Calendar.getInstance();
            // Only the part before the first space is kept. The comparison below is between
            // strings, so it follows date order only if both sides share one fixed-width format.
            String targetDate = DateUtils2.formatDate(myCal).split(" ")[0];
            
            selection = "type=? AND plan_uuid=? AND exebegindatestring > ?";
            selectionArgs = new String[] { Integer.toString(10), uuid, targetDate };
            // Ascending _id picks the earliest-created matching goal, which need not be the
            // earliest date.
            sortOrder = "_id asc";
            try
            {
              c = cr.query(MatDbProvider.GOALS_URI, null, selection, selectionArgs, sortOrder);
              if (c != null) {
                if (c.getCount() > 0)
                {
                  c.moveToFirst();
                  
                  // Column 0 is the goal id, 3 the title, and 14 the date string parsed below.
                  scheduleInfo.goalId = c.getLong(0);
                  scheduleInfo.premium = (modele > 0);
                  scheduleInfo.title = c.getString(3);
                  String scheduledDateStr = c.getString(14);
                  long scheduledMillis;
                  try
                  {
                    Calendar scheduledCal = Calendar.getInstance();
                    DateUtils2.truncateToDay(scheduledCal);
                    // The date is split on "-" into year, month and day. The month drops by 1
                    // because Calendar months start at 0, so a token of 3 becomes index 2.
                    // Time-of-day fields keep what truncateToDay set.
                    String[] tokens = scheduledDateStr.split("-");
                    scheduledCal.set(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]) - 1, 
                      Integer.parseInt(tokens[2]));
                    scheduledMillis = scheduledCal.getTimeInMillis();
                  }
                  catch (Exception e)
                  {
                    // A malformed or null date leaves scheduledMillis at 0 while goalId is kept,
                    // so the alarm below is still registered for time 0.
                    e.printStackTrace();
                    scheduledMillis = 0L;
                  }
                  scheduleInfo.scheduledMillis = scheduledMillis;
                }
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            finally
            {
              if (c != null) {
                c.close();
              }
            }
          }
        }
        long goalId = scheduleInfo.goalId;
        boolean premium = scheduleInfo.premium;
        String title = scheduleInfo.title;
        long scheduledMillis = scheduleInfo.scheduledMillis;
        // goalId is non-negative only if the goal query ran, which needed a non-null context, so
        // the intent is never built without one.
        if (goalId >= 0L)
        {
          Intent intent = new Intent(context, PlanScheduleReceiver.class);
          intent.putExtra("TRAINGSCHEDULER_GOALID_KEY", goalId);
          intent.putExtra("TRAINGSCHEDULER_ISPREMIUM_KEY", premium);
          intent.putExtra("TRAINGSCHEDULER_TITLE_KEY", title);
          int sdkVer = Build.VERSION.SDK_INT;
          // With the fixed request code 200, a new schedule replaces the pending alarm and its
          // extras rather than adding a second one.
          PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 200, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
          // "alarm" is the value of Context.ALARM_SERVICE.
          AlarmManager mgr = (AlarmManager)context.getSystemService("alarm");
          if (mgr != null) {
            // From API 31, exact alarms need the user's permission. Without it, no alarm is set
            // and nothing reports that.
            if (sdkVer >= Build.VERSION_CODES.S)
            {
              if (mgr.canScheduleExactAlarms()) {
                // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time even in
                // idle mode and wakes the device.
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledMillis, broadcastIntent);
              }
            }
            else {
              mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledMillis, broadcastIntent);
            }
          }
        }
      }
      return scheduleInfo;
    }
    
    @Override
    public final void onPostExecute(PlanScheduler.ScheduleInfo result)
    {
      // The result is not used after scheduling.
      super.onPostExecute(result);
    }
  }
}
