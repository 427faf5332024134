/*
 * Binds a flat cursor in which each row carries one workout plus the statistics of the period it
 * falls in. All rows share one layout that contains both a period header and a workout item.
 * bindView shows the header only on a row whose period timestamp differs from the previous row's,
 * so a run of rows with equal timestamps appears as one group. mPeriodType decides how the
 * header's period label is formatted, and the mCol constants fix where every value sits in the
 * cursor.
 */
package com.mivatec.fragments.workoutlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivatec.R;
import com.mivatec.utils.Sports;
import com.mivatec.utils.WorkoutFormater;

public class WorkoutListAdapter5 extends CursorAdapter {

   private static final int VIEW_TYPE_GROUP_START = 0;
   private static final int VIEW_TYPE_GROUP_CONT = 1;
   private static final int VIEW_TYPE_COUNT = 2;

   /**
    * Defaults to MONTH and is changed through setPeriodType; bindView reads it to choose the
    * period label format.
    */
   private PeriodType mPeriodType = PeriodType.MONTH;

   /**
    * Cursor layout: indexes 0 to 4 hold the period statistics, repeated on every row of the
    * period, and 5 to 13 hold the workout's own fields; the query feeding this adapter must return
    * columns in exactly this order.
    */
   public static final int mColStatPeriod = 0;
   private static final int mColStatTimestamp = 1;
   private static final int mColStatNumber = 2;
   private static final int mColStatDistance = 3;
   private static final int mColStatDuration = 4;
   private static final int mColId = 5;
   private static final int mColType = 6;
   private static final int mColThumb = 7;
   private static final int mColStarttime = 8;
   private static final int mColSport = 9;
   private static final int mColDistsegments = 10;
   private static final int mColSegementsduration = 11;
   private static final int mColTitle = 12;
   private static final int mColHr = 13;

   private Context mContext;
   private WorkoutFormater mWorkoutFormater;
   private View.OnClickListener mOnClickListener;

   public WorkoutListAdapter5(Context context, Cursor cursorParent) {
      // Set the parent cursor and enable the content observer.
      super(context, cursorParent, true);

      mContext = context.getApplicationContext();
      mWorkoutFormater = new WorkoutFormater(context);
   }

   public void setPeriodType(PeriodType periodType) {
      mPeriodType = periodType;
   }

   /**
    * Each new view gets its holder as a tag; bindView depends on that tag and casts it back, so
    * every view it binds must come from here.
    */
   @Override
   public View newView(Context context, Cursor cursor, ViewGroup parent) {
      View view = null;

      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.workoutlist_withheader_item, parent, false);

      // Store the ViewHolder as a tag on the wrapper view.
      view.setTag(new ViewHolder(view));

      return view;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void bindView(View view, Context context, Cursor cursor) {

      int type = cursor.getInt(mColType);
      byte[] blob = cursor.getBlob(mColThumb);
      Bitmap bitmap = null;
      if (blob != null) {
         bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
      }
      long starttime = cursor.getLong(mColStarttime);
      String date = mWorkoutFormater.formatDate(starttime, 2);
      int sportId = cursor.getInt(mColSport);
      double distance = cursor.getDouble(mColDistsegments);
      String valid = mWorkoutFormater.formatDistance(distance, true);
      long duration = cursor.getLong(mColSegementsduration);
      String durationValue = mWorkoutFormater.formatDuration(duration);
      Long id = cursor.getLong(mColId);

      long stat_timestamp = cursor.getLong(mColStatTimestamp);
      int stat_number = cursor.getInt(mColStatNumber);
      double stat_distance = cursor.getDouble(mColStatDistance);
      long stat_duration = cursor.getLong(mColStatDuration);

      // isNewGroup moves the cursor to the previous row and back again, so the title and
      // heart-rate reads below still see the current row.
      boolean isNewGroup = isNewGroup(cursor, cursor.getPosition());

      // Need to get the ViewHolder from the view.
      final ViewHolder vh = (ViewHolder) view.getTag();

      // The empty listener makes the header clickable, so taps on it are consumed and do nothing.
      if (isNewGroup) {
         vh.vh_child.setVisibility(View.VISIBLE);
         vh.vh_header.setVisibility(View.VISIBLE);
         vh.vh_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
         });
      } else {
         vh.vh_child.setVisibility(View.VISIBLE);
         vh.vh_header.setVisibility(View.GONE);
      }
      vh._id = id;
      vh.type = type;
      vh.titelTextView.setText(cursor.getString(mColTitle));
      if (cursor.getInt(mColHr) > 0) {
         vh.hasHeartratePoints = true;
      } else {
         vh.hasHeartratePoints = false;
      }
      vh.lengthTextView.setText(valid);
      vh.durationTextView.setText(durationValue);

      // WEEK, MONTH and YEAR pass styles 1, 2 and 3 to formatDateAxis with the period's timestamp.
      switch (mPeriodType) {
         case WEEK:
            vh.tv_periode.setText(mWorkoutFormater.formatDateAxis(stat_timestamp,1));
            break;
         case MONTH:
            vh.tv_periode.setText(mWorkoutFormater.formatDateAxis(stat_timestamp,2));
            break;
         case YEAR:
            vh.tv_periode.setText(mWorkoutFormater.formatDateAxis(stat_timestamp,3));
            break;
      }
      vh.tv_number.setText(String.valueOf(stat_number));
      vh.tv_distance.setText(mWorkoutFormater.formatDistance(stat_distance, true));
      vh.tv_duration.setText(mWorkoutFormater.formatDuration(stat_duration));

      // Types 1, 4 and 5 show a fixed icon with the length visible only for a distance above zero.
      // Type 3 and all other types show the thumbnail bitmap, which is null when the blob is
      // missing or cannot be decoded.
      if (type == 1) {
         vh.trackImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
         vh.trackImageView.setImageResource(R.drawable.ic_sp_indoor_bl);
         if (distance > 0) {
            vh.lengthTextView.setVisibility(View.VISIBLE);
         } else {
            vh.lengthTextView.setVisibility(View.INVISIBLE);
         }
      } else if (type == 3) {
         vh.trackImageView.setImageBitmap(bitmap);
         vh.lengthTextView.setText(valid);
         vh.lengthTextView.setVisibility(View.VISIBLE);
      } else if (type == 4) {
         vh.trackImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
         vh.trackImageView.setImageResource(R.drawable.ic_sel_manual_bl);
         if (distance > 0) {
            vh.lengthTextView.setVisibility(View.VISIBLE);
         } else {
            vh.lengthTextView.setVisibility(View.INVISIBLE);
         }
      } else if (type == 5) {
         vh.trackImageView.setBackgroundColor(Color.argb(0, 0, 0, 0));
         vh.trackImageView.setImageResource(R.drawable.ic_sel_syncuncomplete_bl);
         if (distance > 0) {
            vh.lengthTextView.setVisibility(View.VISIBLE);
         } else {
            vh.lengthTextView.setVisibility(View.INVISIBLE);
         }
      } else {
         vh.trackImageView.setImageBitmap(bitmap);
         vh.lengthTextView.setVisibility(View.VISIBLE);
      }

      vh.dateTextView.setText(date);
      vh.sportImageView.setImageResource(Sports.getSportParameter(sportId).drawable);
   }

   /**
    * Only delegates to CursorAdapter, which reacts to the content observer enabled in the
    * constructor.
    */
   @Override
   protected void onContentChanged() {
      super.onContentChanged();
   }

   /**
    * Checks whether the row at the given position starts a new period group,
    * i.e. its period timestamp differs from the previous row's.
    */
   private boolean isNewGroup(Cursor cursor, int position) {

      boolean isNew = true;

      if (position > 0) {
         long c1 = cursor.getLong(mColStatTimestamp);

         cursor.moveToPosition(position - 1);
         long c2 = cursor.getLong(mColStatTimestamp);
         if (c1 == c2) {
            isNew = false;
         }

         cursor.moveToPosition(position);
      }

      return isNew;
   }

   /**
    * Holds both the workout views and the header views of the combined layout. _id, type and
    * hasHeartratePoints are public and are set on each bindView. Code holding the view can read
    * them through its tag.
    */
   public static class ViewHolder extends RecyclerView.ViewHolder
         implements View.OnClickListener {

      public Long _id;
      public int type;
      public boolean hasHeartratePoints;
      View row;
      ViewGroup vh_child;
      ViewGroup vh_header;
      ImageView sportImageView;
      TextView titelTextView;
      TextView dateTextView;
      TextView lengthTextView;
      TextView durationTextView;
      ImageView trackImageView;
      RelativeLayout trackImageContainer;

      TextView tv_periode;
      TextView tv_number;
      TextView tv_distance;
      TextView tv_duration;

      View.OnClickListener mOnClickListener;

      public ViewHolder(View view) {
         super(view);

         // Global
         _id = (long) -1;

         // Track
         row = view.findViewById(R.id.history_listitem_root);

         vh_child = (ViewGroup) view.findViewById(R.id.workoutlist_child_RelativeLayout);
         sportImageView = (ImageView) view.findViewById(R.id.history_listitem_sportimage);
         titelTextView = (TextView) view.findViewById(R.id.history_listitem_titel);
         dateTextView = (TextView) view.findViewById(R.id.history_listitem_date);
         durationTextView = (TextView) view.findViewById(R.id.history_listitem_duration);
         lengthTextView= (TextView) view.findViewById(R.id.history_listitem_length);
         trackImageView = (ImageView) view.findViewById(R.id.history_listitem_trackimage);
         trackImageContainer = (RelativeLayout) view.findViewById(R.id.history_listitem_trackimagecontainer);

         // Stats
         vh_header = (ViewGroup) view.findViewById(R.id.workoutlist_header_RelativeLayout);
         tv_periode = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_periode);
         tv_number = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_number);
         tv_distance = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_distance);
         tv_duration = (TextView) view.findViewById(R.id.history_listitem_parent_text_view_duration);
      }

      /**
       * Forwards the root row view rather than the clicked view, and does nothing while
       * mOnClickListener is null.
       */
      @Override
      public void onClick(View view) {
         if (mOnClickListener != null) {
            mOnClickListener.onClick(row);
         }
      }
   }
}
