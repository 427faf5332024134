/*
 * Builds the rows of a workout summary list and binds them into list_item2 views. setWorkout
 * clears the adapter, then adds one RowItem per field that applies: date, optional local date,
 * lap, pace, speed and elevation or distance, a min/average/max triple, routes, session, feeling,
 * temperature and note, choosing by workout type and which values are present. getView renders
 * each row and, for a row carrying route thumbnails, replaces the value text with up to five
 * circular images. Clicks go to a SummaryListener: plain rows report their RowItem, route rows
 * pass their thumbnail array. The list given to the superclass is also kept in items, so add and
 * clear change what getView reads.
 */
package app.overview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import app.locale.LanguageLocale;
import app.workout.model.WorkoutSummary;
import app.workout2.ThumbnailLoader;
import app.workout2.UnitFormatter;

import com.mivatec.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class SummaryAdapter extends ArrayAdapter<SummaryAdapter.RowItem> implements View.OnClickListener {
    /**
     * Same list object the ArrayAdapter was built with, so rows added through add() show up here
     * at the positions getView asks for.
     */
    public List<RowItem> items;
    /**
     * Screen density, used to turn the 5 dp thumbnail margin into pixels.
     */
    public final float density;
    public final UnitFormatter formatter;
    /**
     * Set by the owner; while null, row clicks and thumbnail clicks do nothing.
     */
    public SummaryListener listener;
    public final SharedPreferences preferences;
    public final Activity activity;

    public SummaryAdapter(FragmentActivity fragmentActivity, ArrayList arrayList) {
        super(fragmentActivity, R.layout.list_item2, arrayList);
        this.activity = fragmentActivity;
        this.formatter = new UnitFormatter(fragmentActivity);
        this.items = new ArrayList<>();
        this.items = arrayList;
        this.density = fragmentActivity.getResources().getDisplayMetrics().density;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity.getApplicationContext());
    }

    /**
     * A null summary returns before clear(), so the rows already shown stay. The rows are added in
     * a fixed order, which is the order they appear in the list.
     */
    public final void setWorkout(WorkoutSummary workoutSummary, ThumbnailLoader.Thumbnail[] thumbnails) {
        if (workoutSummary == null) {
            return;
        }
        clear();
        String dateLabel = this.activity.getResources().getString(R.string.lbl_w_date);
        long workoutDate = workoutSummary.startTime;
        String formattedDate = UnitFormatter.formatDateTime(3, 3, workoutDate);
        boolean hasFeeling = true;
        add(new RowItem(dateLabel, 1, R.drawable.tb_date, formattedDate));
        // The local-time row is added only when the timezone preference is on (default off) and
        // the summary carries an offset.
        if (this.preferences.getBoolean(this.activity.getString(R.string.pa_timezonesupport), false) && workoutSummary.hasTzo) {
            String localDateLabel = this.activity.getResources().getString(R.string.lbl_w_datelocal);
            // tzo is in seconds and is added to the start instant; for example tzo 3600 adds
            // 3,600,000 ms, and since the result is formatted in UTC the shown clock time is one
            // hour later than UTC.
            long localTime = workoutSummary.tzo * 1000L + workoutSummary.startTime;
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeZone(timeZone);
            // ZONE_OFFSET and DST_OFFSET are zeroed so that no
            // zone shift is applied beyond the offset already added.
            calendar.set(Calendar.ZONE_OFFSET, 0);
            calendar.set(Calendar.DST_OFFSET, 0);
            calendar.setTimeInMillis(localTime);
            Date time = calendar.getTime();
            // The 3 passed for date and time style is DateFormat.SHORT; the format also uses UTC
            // so the already shifted instant prints without further change.
            DateFormat dateTimeInstance = DateFormat.getDateTimeInstance(3, 3, LanguageLocale.getLocale());
            dateTimeInstance.setTimeZone(timeZone);
            add(new RowItem(localDateLabel, 1, R.drawable.tb_date_world, dateTimeInstance.format(time)));
        }
        // Type 4 never gets a lap row, and other types get one only with more than one segment; it
        // shows the span from start to end time.
        if (workoutSummary.type != 4 && workoutSummary.segments > 1) {
            long lapTime = workoutSummary.endTime - workoutSummary.startTime;
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_lap), 2, R.drawable.tb_laps, UnitFormatter.formatHms(lapTime)));
        }
        // Any type other than 1 gets pace and speed from the average speed, plus ascent, descent
        // and elevation unless it is type 4; type 1 instead gets distance, pace and speed, and
        // only when its segment distance is above zero.
        if (workoutSummary.type != 1) {
            UnitFormatter unitFormatter = this.formatter;
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_pace), 3, R.drawable.tb_pace, unitFormatter.formatSpeedAsPace(workoutSummary.evrV, true)));
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_speed), 4, R.drawable.tb_average_speed, unitFormatter.formatSpeed(workoutSummary.evrV, true)));
            if (workoutSummary.type != 4) {
                // Ascent and descent use the five-argument constructor so the summary's elevation
                // threshold is stored in the row's extra field.
                add(new RowItem(5, R.drawable.tb_ascent, this.activity.getResources().getString(R.string.lbl_ascent), this.formatter.formatElevation(workoutSummary.totEleClimbing, true, false), workoutSummary.eleThreshold));
                add(new RowItem(6, R.drawable.tb_descent, this.activity.getResources().getString(R.string.lbl_descent), this.formatter.formatElevation(workoutSummary.totEleDescent, true, false), workoutSummary.eleThreshold));
                // elevationStatus only picks the icon: 2 and 0 each have their own, every other
                // value uses the third; the value is always maxEle.
                int kind = workoutSummary.elevationStatus;
                if (kind == 2) {
                    add(new RowItem(this.activity.getResources().getString(R.string.lbl_elevation), 7, R.drawable.tb_altitude_map, this.formatter.formatElevation(workoutSummary.maxEle, true, false)));
                } else if (kind == 0) {
                    add(new RowItem(this.activity.getResources().getString(R.string.lbl_elevation), 7, R.drawable.tb_elevation_mobile, this.formatter.formatElevation(workoutSummary.maxEle, true, false)));
                } else {
                    add(new RowItem(this.activity.getResources().getString(R.string.lbl_elevation), 7, R.drawable.tb_altitude_alt, this.formatter.formatElevation(workoutSummary.maxEle, true, false)));
                }
            }
        } else if (workoutSummary.distSegments > 0.0d) {
            UnitFormatter unitFormatter = this.formatter;
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_distance), 8, R.drawable.tb_distance, unitFormatter.formatDistancePrecise(workoutSummary.distSegments, true)));
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_pace), 9, R.drawable.tb_pace, unitFormatter.formatSpeedAsPace(workoutSummary.evrV, true)));
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_speed), 10, R.drawable.tb_average_speed, unitFormatter.formatSpeed(workoutSummary.evrV, true)));
        }
        // The triple is shown only when all three parts are above zero; the average is cut to an
        // int, so 60, 72.8 and 90 give "60/72/90" followed by the strokerate unit.
        if (workoutSummary.minHr > 0 && workoutSummary.evrHr > 0.0d && workoutSummary.maxHr > 0) {
            String speedAndFrequencyLabel = this.activity.getResources().getString(R.string.lbl_speedandfrequency);
            String speedAndFrequency = workoutSummary.minHr + "/" + (int) workoutSummary.evrHr + "/" + workoutSummary.maxHr + " " + this.activity.getResources().getString(R.string.strokerate);
            add(new RowItem(speedAndFrequencyLabel, 11, R.drawable.tb_speed_row, speedAndFrequency));
        }
        // The route row is always added; with null or empty thumbnails it shows its "---" value
        // instead of images.
        add(new RowItem(this.activity.getResources().getString(R.string.lbl_route), thumbnails));
        String[] sessionTypes = this.activity.getResources().getStringArray(R.array.lbl_types);
        // fitness values 1 to 4 take the label at the same index of lbl_types and their own icon;
        // 0 and any other value take index 0 with the total icon, so the array needs at least five
        // entries.
        int sessionType = workoutSummary.fitness;
        int sessionIcon = R.drawable.tb_session_total;
        String sessionLabel;
        if (sessionType != 0) {
            if (sessionType != 1) {
                if (sessionType != 2) {
                    if (sessionType != 3) {
                        if (sessionType != 4) {
                            sessionLabel = sessionTypes[0];
                        } else {
                            sessionLabel = sessionTypes[4];
                            sessionIcon = R.drawable.tb_session_cool;
                        }
                    } else {
                        sessionLabel = sessionTypes[3];
                        sessionIcon = R.drawable.tb_session_work;
                    }
                } else {
                    sessionLabel = sessionTypes[2];
                    sessionIcon = R.drawable.tb_session_interval;
                }
            } else {
                sessionLabel = sessionTypes[1];
                sessionIcon = R.drawable.tb_session_warmup;
            }
        } else {
            sessionLabel = sessionTypes[0];
        }
        add(new RowItem(this.activity.getResources().getString(R.string.lbl_sessions), 13, sessionIcon, sessionLabel));
        String[] feelings = this.activity.getResources().getStringArray(R.array.lbl_feeling);
        String feelingLabel = "";
        int feelingIcon;
        // weather 0 to 4 index the lbl_feeling array and pick a matching icon; -1 and any other
        // value leave hasFeeling false, so no feeling row is added.
        int feeling = workoutSummary.weather;
        if (feeling == -1) {
            feelingIcon = 0;
            hasFeeling = false;
        } else if (feeling == 0) {
            feelingLabel = feelings[0];
            feelingIcon = R.drawable.tb_feeling1;
        } else if (feeling == 1) {
            feelingLabel = feelings[1];
            feelingIcon = R.drawable.tb_feeling2;
        } else if (feeling == 2) {
            feelingLabel = feelings[2];
            feelingIcon = R.drawable.tb_feeling3;
        } else if (feeling == 3) {
            feelingLabel = feelings[3];
            feelingIcon = R.drawable.tb_feeling4;
        } else if (feeling != 4) {
            feelingIcon = 0;
            hasFeeling = false;
        } else {
            feelingLabel = feelings[4];
            feelingIcon = R.drawable.tb_feeling5;
        }
        if (hasFeeling) {
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_feeling), 14, feelingIcon, feelingLabel));
        }
        // Temperatures at or below -100 are left out even when hasTemperature is set.
        if (workoutSummary.hasTemperature && workoutSummary.temperature > -100.0d) {
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_temperature), 15, R.drawable.tb_temperature, this.formatter.formatTemperature(workoutSummary.temperature)));
        }
        String comment = workoutSummary.note;
        // The note row is added only for a non-null, non-empty note and shows the text as the
        // row's subtitle.
        if (comment != null && !comment.isEmpty()) {
            add(new RowItem(this.activity.getResources().getString(R.string.lbl_comment), workoutSummary.note));
        }
        notifyDataSetChanged();
    }

    @Override // android.widget.ArrayAdapter, android.widget.Adapter
    public final View getView(int position, View view, ViewGroup viewGroup) {
        Activity activity = this.activity;
        ViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.list_item2, (ViewGroup) null);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) view.findViewById(R.id.layout_item2);
            holder.icon = (ImageView) view.findViewById(R.id.date_img);
            holder.title = (TextView) view.findViewById(R.id.date_text);
            holder.value = (TextView) view.findViewById(R.id.date_value);
            holder.subtitle = (TextView) view.findViewById(R.id.date_comment);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.date_layout);
            holder.extras = (LinearLayout) view.findViewById(R.id.date_extras);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        RowItem rowItem = this.items.get(position);
        holder.item = rowItem;
        holder.icon.setImageResource(rowItem.iconRes);
        // Every icon, including route and note icons, is tinted with the primary_dark color.
        holder.icon.setColorFilter(getContext().getResources().getColor(R.color.primary_dark));
        holder.title.setText(rowItem.title);
        holder.value.setText(rowItem.value);
        String note = rowItem.note;
        // Only note rows have a note, so the subtitle is hidden for all other rows.
        if (note == null || note.isEmpty()) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setText(note);
            holder.subtitle.setVisibility(View.VISIBLE);
        }
        ThumbnailLoader.Thumbnail[] thumbnails = rowItem.routes;
        // Rows without thumbnails show the value text and tag their layout with the holder so this
        // adapter's onClick can find the RowItem.
        if (thumbnails == null || thumbnails.length <= 0) {
            holder.extras.setVisibility(View.GONE);
            holder.value.setVisibility(View.VISIBLE);
            holder.layout.setOnClickListener(this);
            holder.layout.setTag(holder);
        } else {
            holder.extras.setVisibility(View.VISIBLE);
            holder.value.setVisibility(View.GONE);
            // A reused view may still hold images from the row it showed before, so the container
            // is emptied first.
            holder.extras.removeAllViews();
            if (thumbnails.length > 0) {
                // Tagging the layout with the array instead of the holder makes the adapter's own
                // onClick skip this view; only the listener set here reacts, handing the array to
                // showDialog.
                holder.layout.setTag(thumbnails);
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view2) {
                        SummaryAdapter adapter = SummaryAdapter.this;
                        if (adapter.listener != null) {
                            Object tag = view2.getTag();
                            if (tag instanceof ThumbnailLoader.Thumbnail[]) {
                                adapter.listener.showDialog((ThumbnailLoader.Thumbnail[]) tag);
                            }
                        }
                    }
                });
            } else {
                holder.layout.setOnClickListener(null);
            }
            int count = 0;
            for (ThumbnailLoader.Thumbnail thumbnail : thumbnails) {
                // At most five images are shown; a sixth entry adds a "..." label and returns.
                // Seven thumbnails give five images and the ellipsis, exactly five give no
                // ellipsis.
                if (count >= 5) {
                    // more than five routes: end the row with an ellipsis
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -1);
                    int margin = (int) (this.density * 5.0f);
                    layoutParams.setMargins(margin, 0, 0, margin);
                    TextView textView = new TextView(activity);
                    textView.setText("...");
                    textView.setLayoutParams(layoutParams);
                    holder.extras.addView(textView);
                    return view;
                }
                try {
                    Bitmap bitmap = thumbnail.bitmap;
                    // A thumbnail without a bitmap falls back to the route_default drawable.
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.route_default);
                    }
                    Resources resources = activity.getResources();
                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                    roundedDrawable.setCircular(true);
                    roundedDrawable.setAntiAlias(true);
                    roundedDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -1);
                    int margin = (int) (this.density * 5.0f);
                    layoutParams.setMargins(margin, 0, 0, margin);
                    ImageView imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageDrawable(roundedDrawable);
                    imageView.setLayoutParams(layoutParams);
                    imageView.setImageDrawable(roundedDrawable);
                    imageView.setAdjustViewBounds(true);
                    holder.extras.addView(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count++;
            }
        }
        return view;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only plain rows carry a ViewHolder tag, so route rows never reach onItemClick here.
        if (this.listener != null && (view.getTag() instanceof ViewHolder)) {
            ViewHolder holder = (ViewHolder) view.getTag();
            this.listener.onItemClick(holder.item);
        }
    }

    /**
     * Callbacks from the list: a plain row click reports its RowItem, a route row click passes
     * that row's thumbnails.
     */
    public interface SummaryListener {
        void onItemClick(RowItem rowItem);

        void showDialog(ThumbnailLoader.Thumbnail[] thumbnailArr);
    }

    /**
     * One list row; type is the code chosen in setWorkout (1 to 16), routes is set only by the
     * route constructor and note only by the note constructor.
     */
    public static final class RowItem {
        public final int iconRes;
        public String note;
        public ThumbnailLoader.Thumbnail[] routes;
        public final String title;
        public final int type;
        public final String value;
        public int extra;

        public RowItem(final String title, final int tp, final int ic, final String vl) {
            this.type = tp;
            this.iconRes = ic;
            this.title = title;
            this.value = vl;
        }

        /**
         * Route row, type 12; its "---" value is shown only when the thumbnail array is null or
         * empty.
         */
        public RowItem(final String title, final ThumbnailLoader.Thumbnail[] rts) {
            this.type = 12;
            this.iconRes = R.drawable.tb_route;
            this.title = title;
            this.value = "---";
            this.routes = rts;
        }

        /**
         * Note row, type 16, with an empty value; the note text appears as the subtitle.
         */
        public RowItem(final String title, final String nt) {
            this.type = 16;
            this.iconRes = R.drawable.tb_note;
            this.title = title;
            this.value = "";
            this.note = nt;
        }

        public RowItem(final int tp, final int ic, final String title, final String vl, final int ext) {
            this.type = tp;
            this.iconRes = ic;
            this.title = title;
            this.value = vl;
            this.extra = ext;
        }
    }

    /**
     * Views of one inflated row plus the RowItem bound last, so onClick can report the current
     * item.
     */
    public static final class ViewHolder {
        public RowItem item;
        public LinearLayout extras;
        public ImageView icon;
        public RelativeLayout layout;
        public TextView subtitle;
        public TextView title;
        public TextView value;
    }
}
