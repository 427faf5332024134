/*
 * Looks up a row id in the activities provider on a background thread and reports it to a
 * ResultListener, along with a name and index the caller supplies. The caller sets context and
 * listener on the finder, then runs IdLookupTask with the workout id as its first parameter. The
 * task holds the finder only weakly, so if the finder has been collected, no query runs and no
 * callback is made.
 */
package app.workout2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class ActivityFinder
{
  public ResultListener listener;
  public Context context;
  
  public interface ResultListener
  {
    void onRecordFound(String name, int index, long rowId);
  }
  
  public static final class IdLookupTask
    extends AsyncTask<Long, Void, Long>
  {
    public final String name;
    public final int index;
    public final WeakReference<ActivityFinder> outerRef;
    
    public IdLookupTask(ActivityFinder _outer, String _name, int _index)
    {
      this.outerRef = new WeakReference(_outer);
      this.name = _name;
      this.index = _index;
    }
    
    @Override
    public final Long doInBackground(Long... params)
    {
      // -1 is returned when the finder or context is gone, when no row matches, or when the query
      // throws.
      long rowid = -1L;
      try
      {
        ActivityFinder finder = this.outerRef.get();
        if (finder != null)
        {
          Context context = finder.context;
          if (context != null)
          {
            long workoutId = params[0].longValue();
            ContentResolver cr = context.getContentResolver();
            if (cr != null)
            {
              String[] proj = null;
              // Matches the given _id only if its status is "3"; the first column of the first row
              // becomes the result.
              String selection = "_id=? AND status=?";
              String[] selectionArgs = { String.valueOf(workoutId), "3" };
              String sortOrder = "_id DESC";
              Cursor c = cr.query(MatDbProvider.ACTIVITIES_URI, proj, selection, selectionArgs, sortOrder);
              if (c != null)
              {
                if (c.getCount() > 0)
                {
                  c.moveToFirst();
                  rowid = c.getLong(0);
                }
                c.close();
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return Long.valueOf(rowid);
    }
    
    @Override
    public final void onPostExecute(Long res)
    {
      super.onPostExecute(res);
      ActivityFinder finder = this.outerRef.get();
      if (finder != null)
      {
        // Delivered on the main thread. The listener is read only at this point, so a listener set
        // after the task started is still used.
        if (finder.listener != null) {
          finder.listener.onRecordFound(this.name, this.index, res.longValue());
        }
      }
    }
  }
}
