/*
 * Binds workout rows from a cursor into list views, grouping them under headers and showing queued
 * items with progress and cancel controls. newView inflates a row and attaches a WorkoutViewHolder
 * as its tag. bindView reads the tag back and fills it from fixed cursor column indexes, with
 * column 6 choosing between a type 10 row and a grouped workout row. The holder's cancel button
 * starts CancelWorkoutTask, which marks the queue entry canceled in the background and then asks
 * the listener, a WorkoutListFragment, to restart its stats loader.
 */
package app.workoutlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.workout2.SportTypes;
import app.workout2.UnitFormatter;

import com.jalsarix.db.MatDbProvider;

import java.lang.ref.WeakReference;

public final class WorkoutListAdapter extends CursorAdapter {
    /**
     * Read only by CancelWorkoutTask, which casts it to WorkoutListFragment.
     */
    public ChangeListener listener;
    /**
     * Selects the headline label format in bindView: 0, 1 or 2, starting at 1; other values leave
     * the headline as it was.
     */
    public int mode = 1;
    /**
     * Read by CancelWorkoutTask to reach the content resolver.
     */
    public final Context appContext;
    public final UnitFormatter formatter;

    public WorkoutListAdapter(Context context) {
        super(context, null, 0);
        appContext = context.getApplicationContext();
        formatter = new UnitFormatter(context);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // Type 10 rows use the progress layout; every other value goes to the grouped workout
        // branch.
        int itemType = cursor.getInt(6);
        if (itemType == 10) {
            WorkoutViewHolder holder = (WorkoutViewHolder) view.getTag();
            // When column 19 is positive, only the progress layout is hidden; the other views keep
            // whatever an earlier bind set on this recycled view.
            if (cursor.getInt(19) > 0) {
                holder.progressLayout.setVisibility(View.GONE);
            } else {
                // The queued row's id comes from column 17; the cancel button sends it to
                // CancelWorkoutTask.
                holder.workoutId = cursor.getLong(17);
                holder.bottomLayout.setVisibility(View.GONE);
                holder.headerLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                byte[] photo = cursor.getBlob(16);
                if (photo != null) {
                    // decodeByteArray returns null for bytes it cannot decode, which clears the
                    // image.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                    holder.photoView.setImageBitmap(bitmap);
                } else {
                    holder.photoView.setImageDrawable(null);
                }
                String linkText = cursor.getString(14);
                Button linkButton = holder.linkButton;
                linkButton.setText(linkText);
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift between rows.
                if (linkText != null && !linkText.isEmpty()) {
                    linkButton.setVisibility(View.VISIBLE);
                } else {
                    linkButton.setVisibility(View.INVISIBLE);
                }
                holder.infoId = cursor.getString(15);
                cursor.getLong(17);
                boolean cancelable = cursor.getInt(18) > 0;
                View cancelButton = holder.cancelButton;
                if (cancelable) {
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            byte[] iconBlob = cursor.getBlob(7);
            // A null blob leaves icon null, which clears the type image for the types that show
            // it.
            Bitmap icon = iconBlob != null ? BitmapFactory.decodeByteArray(iconBlob, 0, iconBlob.length) : null;
            long startTime = cursor.getLong(8);
            UnitFormatter unitFormatter = this.formatter;
            String startText = UnitFormatter.formatDateTime(2, startTime);
            int sportType = cursor.getInt(9);
            double distance = cursor.getDouble(10);
            String distanceString = unitFormatter.formatDistance(distance, true);
            String timeString = UnitFormatter.formatHms(cursor.getLong(11));
            Long workoutId = cursor.getLong(5);
            long groupKey = cursor.getLong(1);
            int groupCount = cursor.getInt(2);
            double groupDistance = cursor.getDouble(3);
            long groupTime = cursor.getLong(4);
            // A row starts a group when it is first or when its column 1 key differs from the
            // previous row's: keys 5, 5, 7 make positions 0 and 2 group starts.
            int position = cursor.getPosition();
            boolean firstInGroup;
            if (position > 0) {
                long currentKey = cursor.getLong(1);
                // The cursor is moved back to position afterwards because the remaining reads in
                // this method use the current row.
                cursor.moveToPosition(position - 1);
                long previousKey = cursor.getLong(1);
                cursor.moveToPosition(position);
                firstInGroup = currentKey != previousKey;
            } else {
                firstInGroup = true;
            }
            WorkoutViewHolder holder = (WorkoutViewHolder) view.getTag();
            holder.progressLayout.setVisibility(View.GONE);
            View headerLayout = holder.headerLayout;
            View bottomLayout = holder.bottomLayout;
            // The header shows on every workout row; the bottom layout shows only on a group's
            // first row.
            if (firstInGroup) {
                headerLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                // Giving the bottom layout a click listener makes it clickable, so taps on it are
                // consumed there instead of reaching the row.
                bottomLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Swallows the click
                    }
                });
            } else {
                headerLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
            }
            // Here workoutId comes from column 5, unlike the column 17 id of queued rows.
            holder.workoutId = workoutId;
            holder.itemType = itemType;
            String name = cursor.getString(12);
            holder.nameText.setText(name);
            holder.hasTrack = cursor.getInt(13) > 0;
            TextView distanceView = holder.distanceText;
            distanceView.setText(distanceString);
            // dateText receives the formatted column 11 value, while summaryText below receives
            // the start time.
            holder.dateText.setText(timeString);
            int mode = this.mode;
            TextView headlineText = holder.headlineText;
            // The mode picks the style passed to formatChartLabel for the group key: 0 uses 3, 1
            // uses 2, and 2 uses 1 after a string resource and a space. With the default mode 1
            // the call is formatChartLabel(2, groupKey).
            if (mode == 0) {
                headlineText.setText(UnitFormatter.formatChartLabel(3, groupKey));
            } else if (mode == 1) {
                headlineText.setText(UnitFormatter.formatChartLabel(2, groupKey));
            } else if (mode == 2) {
                headlineText.setText(context.getString(2131952411) + " " + UnitFormatter.formatChartLabel(1, groupKey));
            }
            // Columns 2, 3 and 4 fill the count, speed and energy fields: a count, a distance
            // formatted with units and a duration.
            holder.countText.setText(String.valueOf(groupCount));
            holder.speedText.setText(unitFormatter.formatDistance(groupDistance, true));
            holder.energyText.setText(UnitFormatter.formatHms(groupTime));
            ImageView typeImage = holder.typeImage;
            // Types 1, 4 and 5 show a fixed drawable on a transparent background and hide the
            // distance when it is 0 or less. Type 3 and any other type show the column 7 icon with
            // the distance always visible.
            if (itemType == 1) {
                typeImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
                typeImage.setImageResource(2131231271);
                if (distance > 0.0) {
                    distanceView.setVisibility(View.VISIBLE);
                } else {
                    distanceView.setVisibility(View.INVISIBLE);
                }
            } else if (itemType == 3) {
                typeImage.setImageBitmap(icon);
                distanceView.setText(distanceString);
                distanceView.setVisibility(View.VISIBLE);
            } else if (itemType == 4) {
                typeImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
                typeImage.setImageResource(2131231172);
                if (distance > 0.0) {
                    distanceView.setVisibility(View.VISIBLE);
                } else {
                    distanceView.setVisibility(View.INVISIBLE);
                }
            } else if (itemType == 5) {
                typeImage.setBackgroundColor(Color.argb(0, 0, 0, 0));
                typeImage.setImageResource(2131231223);
                if (distance > 0.0) {
                    distanceView.setVisibility(View.VISIBLE);
                } else {
                    distanceView.setVisibility(View.INVISIBLE);
                }
            } else {
                typeImage.setImageBitmap(icon);
                distanceView.setVisibility(View.VISIBLE);
            }
            holder.summaryText.setText(startText);
            // getById maps column 9 to a sport type whose iconRes drawable is shown.
            int iconRes = SportTypes.getById(sportType).iconRes;
            holder.sportIcon.setImageResource(iconRes);
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the returned view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(2131558729, parent, false);
        // bindView reads the holder back through getTag(), so every row view must be created here.
        view.setTag(new WorkoutViewHolder(view, this));
        return view;
    }

    @Override
    public final void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Has no methods; CancelWorkoutTask casts any listener to WorkoutListFragment, so a listener
     * of another class throws ClassCastException there.
     */
    public interface ChangeListener {}

    /**
     * Caches a row's views and serves as the click listener for its link and cancel buttons,
     * telling them apart by view id.
     */
    public static final class WorkoutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Weak, so the holder does not keep the adapter reachable; once the adapter is collected,
         * a cancel click only logs.
         */
        public final WeakReference<WorkoutListAdapter> adapterRef;
        /**
         * Set from column 15 on queued rows and appended to the link the link button opens.
         */
        public String infoId;
        public int itemType;
        public boolean hasTrack;
        public final ViewGroup headerLayout;
        public final ImageView sportIcon;
        public final TextView nameText;
        public final TextView summaryText;
        public final TextView dateText;
        public final TextView distanceText;
        public final ImageView typeImage;
        public final ViewGroup bottomLayout;
        public final TextView headlineText;
        public final TextView countText;
        public final TextView speedText;
        public final TextView energyText;
        public final ConstraintLayout progressLayout;
        public final ImageView photoView;
        public final Button linkButton;
        public final ImageButton cancelButton;
        /**
         * Starts at -1 and is only set from cursor.getLong, so it is never null when
         * CancelWorkoutTask unboxes it.
         */
        public Long workoutId;

        @Override
        public final void onClick(View view) {
            // The link button opens its URL with a VIEW intent; startActivity throws
            // ActivityNotFoundException if no app handles it.
            if (view.getId() == 2131361925) {
                String url = "http://www.fitnessinfo.example/info/" + infoId;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
            } else if (view.getId() == 2131361924) {
                // If the adapter was collected, no task runs, but the cancel log entry is still
                // written.
                WorkoutListAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    // The id is passed as a Long array so doInBackground can cast its parameters
                    // back to Long[].
                    new CancelWorkoutTask(adapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[] {
                        workoutId
                    });
                }
                Log.v("WorkoutListAdapter5", "Cancel");
            }
        }

        public WorkoutViewHolder(View view, WorkoutListAdapter adapter) {
            super(view);
            view.findViewById(2131362612);
            headerLayout = (ViewGroup) view.findViewById(2131363601);
            sportIcon = (ImageView) view.findViewById(2131362613);
            nameText = (TextView) view.findViewById(2131362615);
            summaryText = (TextView) view.findViewById(2131362604);
            dateText = (TextView) view.findViewById(2131362605);
            distanceText = (TextView) view.findViewById(2131362606);
            typeImage = (ImageView) view.findViewById(2131362616);
            RelativeLayout layout = (RelativeLayout) view.findViewById(2131362617);
            bottomLayout = (ViewGroup) view.findViewById(2131363609);
            headlineText = (TextView) view.findViewById(2131362611);
            countText = (TextView) view.findViewById(2131362610);
            speedText = (TextView) view.findViewById(2131362608);
            energyText = (TextView) view.findViewById(2131362609);
            progressLayout = (ConstraintLayout) view.findViewById(2131363599);
            photoView = (ImageView) view.findViewById(2131361926);
            linkButton = (Button) view.findViewById(2131361925);
            // Both buttons share this holder's onClick, which dispatches on their ids.
            linkButton.setOnClickListener(this);
            cancelButton = (ImageButton) view.findViewById(2131361924);
            cancelButton.setOnClickListener(this);
            workoutId = -1L;
            adapterRef = new WeakReference<>(adapter);
        }
    }

    /**
     * Raw AsyncTask: the parameters and the result are cast by hand to Long[] and Long.
     */
    public static final class CancelWorkoutTask extends AsyncTask {
        public final WeakReference<WorkoutListAdapter> adapterRef;

        public CancelWorkoutTask(WorkoutListAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // Only the first id is used.
            Long[] ids = (Long[]) params;
            WorkoutListAdapter adapter = adapterRef.get();
            long workoutId = ids[0];
            if (adapter != null) {
                Context appContext = adapter.appContext;
                if (appContext != null) {
                    ContentResolver contentResolver = appContext.getContentResolver();
                    Uri uri = MatDbProvider.QUEUE_URI;
                    String[] selectionArgs = {Long.toString(workoutId)};
                    ContentValues values = new ContentValues();
                    values.put("canceled", Integer.valueOf(1));
                    // Sets canceled to 1 on the queue row whose _id matches; if the adapter is
                    // gone, nothing is updated but the id is still returned.
                    contentResolver.update(uri, values, "_id=?", selectionArgs);
                }
            }
            return workoutId;
        }

        @Override
        public final void onPostExecute(Object result) {
            // Runs on the main thread once the update returns; nothing happens if the adapter was
            // collected or has no listener.
            Long id = (Long) result;
            super.onPostExecute(id);
            WorkoutListAdapter adapter = adapterRef.get();
            if (adapter != null) {
                id.longValue();
                ChangeListener listener = adapter.listener;
                if (listener != null) {
                    ((WorkoutListFragment) listener).restartStatsLoader();
                }
            }
        }
    }
}
