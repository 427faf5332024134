/*
 * Turns one workout header into a list of icon, label and value rows for a ListView and draws each
 * row. setWorkoutHeader empties the adapter and adds rows in a fixed order: start date, optional
 * pause, pace, speed, elevation or distance, heart rate, fitness, weather, temperature and note.
 * Which rows appear depends on the workout type, segment counts and which values are present.
 * ArrayAdapter keeps the list passed to the constructor as its backing list, so the rows added
 * through add() are the ones getView reads via mList. getView inflates each row layout once and
 * caches its child views in a DetailsViewHolder stored as the view's tag.
 */
package com.mivatec.fragments.overview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsarix.db.MatDbWorkoutHeader;
import com.mivatec.R;
import com.mivatec.utils.WorkoutFormater;

import java.util.ArrayList;
import java.util.List;

public class OverviewFragmentDetailsAdapter extends ArrayAdapter<OverviewFragmentDetailsAdapter.OverviewDetailsRow> {

	/**
	 * An Activity rather than a plain Context, because getView needs its getLayoutInflater() and
	 * setWorkoutHeader reads strings and string arrays from its resources.
	 */
	private final Activity mContext;
	private List<OverviewDetailsRow> mList;
	private WorkoutFormater mWorkoutFormater;

	OverviewFragmentDetailsAdapter(Activity context, int textViewResource, List<OverviewDetailsRow> list) {
		super(context, textViewResource, list);
		mContext = context;
		mWorkoutFormater = new WorkoutFormater(context);
		mList = new ArrayList<>();
		this.mList = list;
	}

	/**
	 * Rebuilds every row from the given header. A null header returns early and leaves the rows
	 * already shown untouched.
	 */
	public void setWorkoutHeader(MatDbWorkoutHeader workoutHeader){
		if(workoutHeader == null){
			return;
		}
		// Removes the previous workout's rows so that calling this again does not append
		// duplicates.
		clear();

		// The start date is added unconditionally, so it is always the first row.
		add(new OverviewDetailsRow(R.drawable.ic_wet_date_bl,
								   mContext.getResources().getString(R.string.Start_Date), mWorkoutFormater.formatDateTime(workoutHeader.getStarttime(),3,3)));

		// Type 4 never gets a pause row. Other types get one only when the workout has more than
		// one segment.
		if(workoutHeader.getType() != 4){
			if (workoutHeader.getSegments() > 1) {
				// Pause time is the overall duration minus the time inside segments. For example,
				// 3600 overall and 3300 in segments gives 300.
				long value = workoutHeader.getOverAllDuration() - workoutHeader.getSegmentsDuration();
				add(new OverviewFragmentDetailsAdapter.OverviewDetailsRow(R.drawable.ic_sel_duration_pause_ap_bl,
						mContext.getResources().getString(R.string.Duration_Pause),
						mWorkoutFormater.formatDuration(value)));
			}
		}

		// Every type except 1 gets average pace and speed, both derived from getEvrv(). Type 1
		// instead gets distance, pace and speed, but only when getDistsegments() is positive;
		// otherwise it gets none of these rows.
		if(workoutHeader.getType() != 1){
			add(new OverviewDetailsRow(R.drawable.ic_sel_pace_bl,
									   mContext.getResources().getString(R.string.Avg_Pace_short), mWorkoutFormater.formatPacefromSpeed(workoutHeader.getEvrv(), true)));
			add(new OverviewDetailsRow(R.drawable.ic_sel_speed_bl,
									   mContext.getResources().getString(R.string.Avg_Speed_short), mWorkoutFormater.formatSpeed(workoutHeader.getEvrv(), true)));

			// Climb, descent and elevation rows are skipped for type 4.
			if(workoutHeader.getType() != 4){
				add(new OverviewDetailsRow(R.drawable.ic_sel_eleclimbing_bl,
										   mContext.getResources().getString(R.string.Climb), mWorkoutFormater.formatElevation(workoutHeader.getToteleclimbing(), true, false)));
				add(new OverviewDetailsRow(R.drawable.ic_sel_eledescent_bl,
										   mContext.getResources().getString(R.string.Descent), mWorkoutFormater.formatElevation(workoutHeader.getToteledescent(), true, false)));

				// All three branches show the same getMaxele() value. Only the icon changes: one
				// for status 2, one for status 0 and a generic one for any other status.
				if(workoutHeader.getElevationStatus() == 2) {
					add(new OverviewDetailsRow(R.drawable.ic_sel_elevation_dem_bl,
											   mContext.getResources().getString(R.string.Elevation), mWorkoutFormater.formatElevation(workoutHeader.getMaxele(), true, false)));
				}else if(workoutHeader.getElevationStatus() == 0) {
					add(new OverviewDetailsRow(R.drawable.ic_sel_elevation_gps_bl,
											   mContext.getResources().getString(R.string.Elevation), mWorkoutFormater.formatElevation(workoutHeader.getMaxele(), true, false)));
				}else{
					add(new OverviewDetailsRow(R.drawable.ic_sel_elevation_bl,
											   mContext.getResources().getString(R.string.Elevation), mWorkoutFormater.formatElevation(workoutHeader.getMaxele(), true, false)));
				}
			}
		}else if(workoutHeader.getDistsegments() > 0) {
			add(new OverviewDetailsRow(R.drawable.ic_sel_distance_bl,
									   mContext.getResources().getString(R.string.Distance), mWorkoutFormater.formatDistance(workoutHeader.getDistsegments(), true)));
			add(new OverviewDetailsRow(R.drawable.ic_sel_pace_bl,
									   mContext.getResources().getString(R.string.Avg_Pace_short), mWorkoutFormater.formatPacefromSpeed(workoutHeader.getEvrv(), true)));
			add(new OverviewDetailsRow(R.drawable.ic_sel_speed_bl,
									   mContext.getResources().getString(R.string.Avg_Speed_short), mWorkoutFormater.formatSpeed(workoutHeader.getEvrv(), true)));
		}

		// The heart-rate row needs min, average and max all above zero. It reads like "95/142/178
		// bpm", with the average truncated to an int.
		if(workoutHeader.getMinhr() > 0 && workoutHeader.getEvrhr() > 0 && workoutHeader.getMaxhr() > 0) {
			add(new OverviewDetailsRow(R.drawable.ic_sel_heartrate_bl,
									   mContext.getResources().getString(R.string.Heartrate),
									   workoutHeader.getMinhr() + "/" + (int) (workoutHeader.getEvrhr()) + "/" + workoutHeader.getMaxhr() + " " + mContext.getResources().getString(R.string.Workouteditor_Activity_Bpm)));
		}

		// Fitness values 0–4 select the matching array entry and mood icon, and any other value
		// falls back to entry 0. The lbl_types array must have at least five entries.
		String[] fitnessStrings = mContext.getResources().getStringArray(R.array.lbl_types);
		int iconRes;
		String fitness;
		switch(workoutHeader.getFitness()){
			case 0:
				fitness = fitnessStrings[0];
				iconRes = R.drawable.ic_mood_fantastic_bl;
				break;

			case 1:
				fitness = fitnessStrings[1];
				iconRes = R.drawable.ic_mood_good_bl;
				break;

			case 2:
				fitness = fitnessStrings[2];
				iconRes = R.drawable.ic_mood_neutral_bl;
				break;

			case 3:
				fitness = fitnessStrings[3];
				iconRes = R.drawable.ic_mood_bad_bl;
				break;

			case 4:
				fitness = fitnessStrings[4];
				iconRes = R.drawable.ic_mood_ill_bl;
				break;

			default:
				fitness = fitnessStrings[0];
				iconRes = R.drawable.ic_mood_fantastic_bl;
		}

		add(new OverviewDetailsRow(iconRes,
								   mContext.getResources().getString(R.string.Fitness), fitness));

		//weather
		String[] weatherStrings = mContext.getResources().getStringArray(R.array.lbl_feeling);
		String weather;
		boolean weatherFound;
		// Weather -1, or any value outside 0–4, sets weatherFound to false, so no weather row is
		// added. iconRes is reused from the fitness step and reassigned in every case.
		switch(workoutHeader.getWeather()){
			case -1:
				weather = "";
				iconRes = 0;
				weatherFound = false;
				break;

			case 0:
				weather = weatherStrings[0];
				iconRes = R.drawable.ic_wet_sunny_bl;
				weatherFound = true;
				break;

			case 1:
				weather = weatherStrings[1];
				iconRes = R.drawable.ic_wet_unsettled_bl;
				weatherFound = true;
				break;

			case 2:
				weather = weatherStrings[2];
				iconRes = R.drawable.ic_wet_cloudy_bl;
				weatherFound = true;
				break;

			case 3:
				weather = weatherStrings[3];
				iconRes = R.drawable.ic_wet_rainy_bl;
				weatherFound = true;
				break;

			case 4:
				weather = weatherStrings[4];
				iconRes = R.drawable.ic_wet_snowy_bl;
				weatherFound = true;
				break;

			default:
				weather = "";
				iconRes = 0;
				weatherFound = false;
		}

		if(weatherFound) {
			add(new OverviewDetailsRow(iconRes,
												mContext.getResources().getString(R.string.Weather), weather));
		}

		//temperature
		if(workoutHeader.hasTemperature() && workoutHeader.getTemperature() > -100){
			add(new OverviewDetailsRow(R.drawable.ic_wet_temp_bl,
									   mContext.getResources().getString(R.string.Temperature), mWorkoutFormater.formatTemperature(workoutHeader.getTemperature(),true)));
		}

		//note
		if(workoutHeader.getNote() != null && !workoutHeader.getNote().isEmpty()){
			// The note goes into the details field with an empty value, which makes getView show
			// the details TextView for this row only.
			add(new OverviewDetailsRow(R.drawable.ic_sel_note_bl,
									   mContext.getResources().getString(R.string.Note), "", workoutHeader.getNote()));
		}

		// Tells the attached ListView to redraw with the rebuilt rows.
		notifyDataSetChanged();
	}

	/**
	 * Caches the four child views of one row layout so getView does not look them up again when a
	 * view is recycled.
	 */
	public static class DetailsViewHolder {
		ImageView vIcon;
		TextView mDescription;
		TextView mValue;
		TextView mDetails;
	}

	/**
	 * One displayed row. The three-argument constructor leaves details null, which getView treats
	 * as "hide the details line".
	 */
	static class OverviewDetailsRow{
		int iconResId;
		String description;
		String value;
		String details;

		OverviewDetailsRow(int iconResId, String description, String value){
			this.iconResId = iconResId;
			this.description = description;
			this.value = value;
		}

		OverviewDetailsRow(int iconResId, String description, String value, String details){
			this.iconResId = iconResId;
			this.description = description;
			this.value = value;
			this.details = details;
		}
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {

		/*
		 * The ViewHolder allows to avoid the call to findViewById() on each row
		 */
		DetailsViewHolder holder;

		/*
		 * Recycling an existing view is much faster than creating a new one.
		 */
		if (itemView == null) {
			LayoutInflater inflater = mContext.getLayoutInflater();

			/*
			 * Inflate the view using the layout specified
			 */
			itemView = inflater.inflate(R.layout.overview_details_row, null);

			holder = new DetailsViewHolder();
			holder.vIcon = (ImageView) itemView.findViewById(R.id.overview_details_row_imageView);
			holder.mDescription = (TextView) itemView.findViewById(R.id.overview_details_row_description_textView);
			holder.mValue = (TextView) itemView.findViewById(R.id.overview_details_row_value_textView);
			holder.mDetails = (TextView) itemView.findViewById(R.id.overview_details_row_details_textView);

			// Storing the holder as the tag lets recycled views skip the findViewById lookups on
			// later calls.
			itemView.setTag(holder);
		}

		/*
		 * Update the TextViews with the information of the current row
		 */
		holder = (DetailsViewHolder) itemView.getTag();

		// Reads from mList, which is the adapter's backing list, so positions match the order in
		// which setWorkoutHeader added the rows.
		OverviewDetailsRow currentRow = mList.get(position);
		holder.vIcon.setImageResource(currentRow.iconResId);

		holder.mDescription.setText(currentRow.description);
		holder.mValue.setText(currentRow.value);

		// The details view is set both ways because a recycled view may still carry the visibility
		// from an earlier row, such as a hidden note line.
		if(currentRow.details == null || currentRow.details.isEmpty()) {
			holder.mDetails.setVisibility(View.GONE);
		}else {
			holder.mDetails.setText(currentRow.details);
			holder.mDetails.setVisibility(View.VISIBLE);
		}

		return itemView;
	}
}
