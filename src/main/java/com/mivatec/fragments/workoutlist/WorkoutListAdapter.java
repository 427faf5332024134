/*
 * Binds workout rows from a cursor into a sectioned list built on SectionCursorAdapter.
 * getSectionFromCursor joins four per-row group columns into one ';'-separated string. That string
 * is the section value later handed to createSectionViewHolder and bindSectionViewHolder.
 * bindSectionViewHolder splits the string back apart to fill a header showing the period, count,
 * distance and duration. bindItemViewHolder reads workout columns at fixed indexes and picks a
 * track image by type. It highlights the row whose id equals mSelectedTrackId.
 */
package com.mivatec.fragments.workoutlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.utils.SectionCursorAdapter;
import com.mivatec.utils.Sports;
import com.mivatec.utils.ViewHolder;
import com.mivatec.utils.WorkoutFormater;

public class WorkoutListAdapter extends
      SectionCursorAdapter<String, WorkoutListAdapter.GroupHolder, WorkoutListAdapter.ChildHolder> {

   /**
    * Of these values, only WEEK is tested, in bindSectionViewHolder, where it decides whether the
    * week text view is shown.
    */
   public enum Interval {
      YEAR,
      MONTH,
      WEEK
   }

   /**
    * Interface for callback when clicking on child element.
    */
   public interface IChildClick {
      /**
       * Called when a child element was clicked.
       *
       * @param parent
       *                      The ListView container.
       * @param view
       *                      The view that was clicked.
       * @param groupPosition
       *                      The group position of the child that was clicked.
       * @param childPosition
       *                      The child position of the child that was clicked.
       * @param id
       *                      The id of the view that was clicked.
       */
      public void onChildClick(ListView parent, View view, int groupPosition, int childPosition,
            long id);
   }

   private final String TAG = "History_ExpandableListViewAdapter";

   private Context mContext;
   private FragmentActivity mActivity;
   private WorkoutListFragment mFragment;
   /**
    * Defaults to MONTH and is changed only through setInterval; it is read when a section header
    * is bound, so a change shows on headers bound afterwards.
    */
   private Interval mInterval = Interval.MONTH;
   private int mMode = 0;

   private int mLayoutResourceIdParent;
   private int mLayoutResourceIdChild;

   private WorkoutFormater mWorkoutFormater;

   /**
    * Column indexes of the aggregated group statistics in each cursor row; they must match the
    * query that builds the cursor, and their order matches the field order split apart in
    * bindSectionViewHolder.
    */
   static final int CURSOR_GROUP_INTERVAL = 66;
   static final int CURSOR_GROUP_COUNT = 67;
   static final int CURSOR_GROUP_DISTANCE = 68;
   static final int CURSOR_GROUP_DURATION = 69;

   /**
    * Compared with each bound row's id to choose the highlight background; it starts at -1, the
    * same value a ChildHolder's id has before binding.
    */
   private long mSelectedTrackId = -1;

   /**
    * Caches the child row's views, looked up once per inflated view; id stays -1 until
    * bindItemViewHolder stores the row's cursor id, and type and hasHeartratePoints are likewise
    * set on each bind.
    */
   public static class ChildHolder extends ViewHolder {
      public Long id;
      public int type;
      LinearLayout row;
      ImageView sportImageView;
      TextView titelTextView;
      TextView dateTextView;
      TextView lengthTextView;
      ImageView trackImageView;
      RelativeLayout trackImageContainer;
      public boolean hasHeartratePoints;

      public ChildHolder(View view) {
         super(view);
         sportImageView = (ImageView) view.findViewById(R.id.history_listitem_sportimage);
         titelTextView = (TextView) view.findViewById(R.id.history_listitem_titel);
         dateTextView = (TextView) view.findViewById(R.id.history_listitem_date);
         lengthTextView= (TextView) view.findViewById(R.id.history_listitem_length);
         trackImageView = (ImageView) view.findViewById(R.id.history_listitem_trackimage);
         trackImageContainer = (RelativeLayout) view.findViewById(R.id.history_listitem_trackimagecontainer);
         id = (long) -1;
      }
   }

   /**
    * Caches the six header text views that bindSectionViewHolder fills.
    */
   public static class GroupHolder extends ViewHolder {
      public Long id;
      TextView tv_year;
      TextView tv_week;
      TextView tv_month;
      TextView tv_number;
      TextView tv_distance;
      TextView tv_duration;

      public GroupHolder(View view) {
         super(view);
         tv_year = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_year);
         tv_week = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_week);
         tv_month = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_month);
         tv_number = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_number);
         tv_distance = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_distance);
         tv_duration = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_duration);
         id = (long) -1;
      }
   }

   /** Callback interface for child element clicks. */
   private IChildClick mOnChildClick;

   /**
    * Passes a null cursor and flags 0 to the base class; the context is cast to FragmentActivity,
    * so any other kind of Context throws ClassCastException here.
    */
   public WorkoutListAdapter(Context context, Handler threadHandler,
         WorkoutListFragment fragment, int layoutResourceIdParent, int layoutResourceIdChild) {
      super(context, null, 0, layoutResourceIdParent, layoutResourceIdChild);

      mContext = context;
      mActivity = (FragmentActivity) mContext;
      mFragment = fragment;

      mLayoutResourceIdParent = layoutResourceIdParent;
      mLayoutResourceIdChild = layoutResourceIdChild;

      mWorkoutFormater = new WorkoutFormater(context);
   }

   public void setInterval(Interval interval) {
      mInterval = interval;
   }

   /**
    * Sets the callback for when child elements are clicked.
    *
    * @param onChildClick
    *                        The callback operation.
    */
   public void setOnChildClick(IChildClick onChildClick) {
      mOnChildClick = onChildClick;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getSectionFromCursor(Cursor cursor) throws IllegalStateException {
      String sectionName;

      sectionName = cursor.getString(CURSOR_GROUP_INTERVAL)
                  + ";" + cursor.getString(CURSOR_GROUP_COUNT)
                  + ";" + cursor.getString(CURSOR_GROUP_DISTANCE)
                  + ";" + cursor.getString(CURSOR_GROUP_DURATION);
      return sectionName;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected GroupHolder createSectionViewHolder(View view, String section) {
      return new GroupHolder(view);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void bindSectionViewHolder(int position, GroupHolder groupHolder, ViewGroup parent,
         String section) {
      String[] stats = section.split(";");
      String parts[] = stats[0].split(" ");
      String strYear = "";
      String strMonth = "";
      // Two space-separated parts give year and month, one part gives only the year, and any other
      // count leaves both texts empty.
      if (parts.length == 2) {
         strYear = parts[0];
         strMonth = parts[1];
      } else {
         if (parts.length == 1) {
            strYear = parts[0];
         }
      }
      String strNumber = "("+stats[1]+")";
      double distance = Double.valueOf(stats[2]);
      String strDistance = mWorkoutFormater.formatDistance(distance, true);
      long duration = Long.valueOf(stats[3]);
      String strDuration = mWorkoutFormater.formatDuration(duration);
      // Each branch sets visibility explicitly because a holder keeps the state left by its
      // previous bind.
      if (mInterval == Interval.WEEK) {
         groupHolder.tv_week.setVisibility(View.VISIBLE);
      } else {
         groupHolder.tv_week.setVisibility(View.GONE);
      }

      groupHolder.tv_year.setText(strYear);
      groupHolder.tv_month.setText(strMonth);
      groupHolder.tv_number.setText(strNumber);
      groupHolder.tv_distance.setText(strDistance);
      groupHolder.tv_duration.setText(strDuration);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected ChildHolder createItemViewHolder(Cursor cursor, View view) {
      return new ChildHolder(view);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void bindItemViewHolder(ChildHolder childHolder, Cursor cursor, ViewGroup parent) {
      int type = cursor.getInt(10);
      byte[] blob = cursor.getBlob(5);
      Bitmap bitmap = null;
      // A null blob leaves bitmap null, and BitmapFactory also returns null for bytes it cannot
      // decode, so types that show the thumbnail then clear the image.
      if (blob != null) {
         bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
      }
      long starttime = cursor.getLong(33);
      String date = mWorkoutFormater.formatDate(starttime, 2);
      int sportId = cursor.getInt(11);

      double distance = cursor.getDouble(32);
      String valid = mWorkoutFormater.formatDistance(distance, true);
      long id = cursor.getLong(0);

      childHolder.type = type;

      childHolder.titelTextView.setText(cursor.getString(8));
      // Any positive value in column 2 counts as having heart-rate points; zero or negative does
      // not.
      if (cursor.getInt(2) > 0) {
         childHolder.hasHeartratePoints = true;
      } else {
         childHolder.hasHeartratePoints = false;
      }
      childHolder.lengthTextView.setText(valid);
      // Types 1, 4 and 5 show a fixed icon on a transparent background and show the length only
      // when distance is above zero. Type 3 and every other type show the decoded thumbnail and
      // always show the length.
      if (type == 1) {
         childHolder.trackImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
         childHolder.trackImageView.setImageResource(R.drawable.ic_sp_indoor_bl);
         if (distance > 0) {
            childHolder.lengthTextView.setVisibility(View.VISIBLE);
         } else {
            childHolder.lengthTextView.setVisibility(View.INVISIBLE);
         }
      } else if (type == 3) {
         childHolder.trackImageView.setImageBitmap(bitmap);
         childHolder.lengthTextView.setText(valid);
         childHolder.lengthTextView.setVisibility(View.VISIBLE);
      } else if (type == 4) {
         childHolder.trackImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
         childHolder.trackImageView.setImageResource(R.drawable.ic_sel_manual_bl);
         if (distance > 0) {
            childHolder.lengthTextView.setVisibility(View.VISIBLE);
         } else {
            childHolder.lengthTextView.setVisibility(View.INVISIBLE);
         }
      } else if (type == 5) {
         childHolder.trackImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
         childHolder.trackImageView.setImageResource(R.drawable.ic_sel_syncuncomplete_bl);
         if (distance > 0) {
            childHolder.lengthTextView.setVisibility(View.VISIBLE);
         } else {
            childHolder.lengthTextView.setVisibility(View.INVISIBLE);
         }
      } else {
         childHolder.trackImageView.setImageBitmap(bitmap);
         childHolder.lengthTextView.setVisibility(View.VISIBLE);
      }

      childHolder.dateTextView.setText(date);
      childHolder.sportImageView.setImageResource(Sports.getSportParameter(sportId).drawable);
      childHolder.id = id;

      // Both branches set a background, so a recycled holder never keeps the highlight of the row
      // it showed before.
      if (childHolder.id == mSelectedTrackId) {
         childHolder.trackImageContainer.setBackgroundResource(R.color.mivatec20_orange_500);
      } else {
         childHolder.trackImageContainer.setBackgroundResource(R.color.mivatec20_gray_inactive);
      }
   }
}
