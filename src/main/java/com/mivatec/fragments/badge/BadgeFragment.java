/*
 * Shows the details of one badge and lets the user delete it. onCreate builds the GlobalGoal from
 * saved state or from the launching intent's extras, onCreateView keeps references to the views,
 * and onResume fills them from the goal each time the fragment resumes. The delete menu item opens
 * a DeleteWarningDialog targeted at this fragment. Confirming runs DeleteBadgeTask, which marks
 * the row deleted and then either finishes the activity or shows a snackbar. onSaveInstanceState
 * writes the goal JSON under the same key onCreate reads back.
 */
package com.mivatec.fragments.badge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.jalsarix.db.MatDbProvider;
import com.mivatec.R;
import com.mivatec.activity.BadgeActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import app.dialogs.DeleteWarningDialog;
import app.goals.GlobalGoal;
import app.locale.LanguageLocale;
import androidx.core.content.ContextCompat;
import app.workout2.UnitFormatter;

public class BadgeFragment extends Fragment implements DeleteWarningDialog.DeleteWarningCallback {

	public static final int NO_VALUE = 0;

	public TextView titleView;
	public ImageView badgeIcon;
	public TextView nameView;
	public TextView descriptionView;
	public TextView datesView;
	public TextView statsView;
	public TextView typeView;
	public GlobalGoal goal;
	public Context appContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.appContext = getActivity().getApplicationContext();
		setHasOptionsMenu(true);

		// READ FROM SAVED INSTANCE
        if (savedInstanceState != null) {
        	String json = savedInstanceState.getString("GlobalGoalJson");
        	// The restore path reads only the JSON; the separate id and version extras are not
        	// reapplied here.
        	goal = new GlobalGoal(json);
        } else {
    		Intent intent = getActivity().getIntent();
    		if (intent != null && intent.getExtras() != null) {
    			
        		Bundle b = intent.getExtras();
        		if (b != null) {

                	String json = b.getString("GlobalGoalJson");
                	goal = new GlobalGoal(json);
                	goal.version = b.getLong("GlobalGoalVersion");
                	// Defaults to -1 when the extra is absent. DeleteBadgeTask skips negative ids,
                	// so a missing id makes deletion update no rows and show the snackbar instead.
                	goal.goalId = b.getLong("GlobalGoalId", -1L);
        		}
        	}
        }

		// Neither saved state nor intent supplied a goal, so a default one keeps onResume and
		// deletion from dereferencing null.
		if (goal == null) {
			goal = new GlobalGoal();
		}
	}

	/**
	 * Holds the fragment only weakly; once it has been collected, both the background step and the
	 * result step do nothing.
	 */
	public static final class DeleteBadgeTask extends AsyncTask<Long, Void, Integer> {

        public final WeakReference<BadgeFragment> activityRef;

        public DeleteBadgeTask(BadgeFragment context) {
            this.activityRef = new WeakReference<>(context);
        }

		@Override
		public final Integer doInBackground(Long... params) {

			long badgeId = params[NO_VALUE];
			int deletedCount = 0;

            BadgeFragment fragment = activityRef.get();

            if (fragment != null) {
            	
            	Context context = fragment.getContext();
            	
				// Mark as deleted in the database
				if (context != null && badgeId >= 0) {
					ContentResolver contentResolver = context.getContentResolver();
					ContentValues values = new ContentValues();
					values.put("deleted", 1);
					String selection = "_id=?";
					String[] selectionArgs = new String[] { Long.toString(badgeId) };
					deletedCount = contentResolver.update(MatDbProvider.BADGES_UPDATE_URI, values, selection, selectionArgs);
				}
            }


			return deletedCount;
		}

		@Override
		public final void onPostExecute(Integer result) {

			BadgeFragment fragment = activityRef.get();

			if (fragment != null) {
				Activity act = fragment.getActivity();
				
				if (act != null) {
					if (result > 0) {
						act.finish();
					} else {
						//nothing was updated in the database
						if (act instanceof BadgeActivity) {
							BadgeActivity activity = (BadgeActivity) act;
							Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.coordinatorLayout), 2131951800, Snackbar.LENGTH_LONG);
					        snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, 2131100556));
					        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(ContextCompat.getColor(activity, 2131100573));
							snackbar.show();
						}
					}
				}	
			}
		}
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps repeated menu creation from stacking duplicate items.
        menu.clear();
        inflater.inflate(2131689472, menu);
        super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The views stored below are read later by onResume, which runs after this method.
		View view = inflater.inflate(2131558433, container, false);

        badgeIcon = view.findViewById(R.id.badgeIcon);
		titleView =  view.findViewById(R.id.titleView);
		descriptionView = view.findViewById(R.id.descrView);
		nameView = view.findViewById(R.id.nameView);
		typeView = view.findViewById(R.id.typeView);
		statsView = view.findViewById(R.id.statsView);
		datesView = view.findViewById(R.id.datesView);
		
        return view;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if (id == R.id.delete) {
			FragmentManager fm = getFragmentManager();
			if (fm == null) {
				return false;
			}
			FragmentTransaction ft = fm.beginTransaction();
			
			// Any existing dialog tagged "dialog" is removed in its own committed transaction
			// before the new one is shown under the same tag, so two never stack.
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.commit();
			ft = fm.beginTransaction();
			
			String title = getResources().getString(2131951740);
			DeleteWarningDialog fragment = DeleteWarningDialog.newInstance(title);
			
			// This fragment implements DeleteWarningCallback and is set as the dialog's target
			// with request code 1.
			fragment.setTargetFragment(this, 1);
			fragment.show(ft, "dialog");
		}
		return false;
	}

	@Override
	public void onDeleteConfirmed() {

	    // delete only in database
	    new DeleteBadgeTask(BadgeFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
		 		goal.goalId);
	}

	@Override
	public void onDeleteCancelled() {
	}	
	
	@Override
	public void onResume() {

		super.onResume();
		
    	// Periods 0, 1 and 2 each get their own icon; any other value falls into default, which
    	// shares case 0's icon.
    	switch (goal.period) {
			default:
			case 0: {
				badgeIcon.setImageResource(2131231326);
				break;
			}
			case 1: {
				badgeIcon.setImageResource(2131231327);
				break;
			}
			case 2: {
				badgeIcon.setImageResource(2131231328);
				break;
			}
		}
    	
    	titleView.setText(2131951721);
    	
		nameView.setText(goal.title);

		String periodStr = "";
		
		switch (goal.period) {
			default:
			case 0:
				periodStr = appContext.getString(2131953151);
				break;
			case 1:
				periodStr = appContext.getString(2131952687);
				break;
			case 2:
				periodStr = appContext.getString(2131953174);
				break;
		}
		
		String language = LanguageLocale.getLanguage();
		int days = goal.rangeDays;
		String descrRange;
		// Chooses the unit word for the day count. For example, 1 uses the singular string; in
		// Russian 3 and 22 use the 2–4 form, while 13 and 5 fall to the general form.
		if (days == 1) {
			descrRange = appContext.getString(2131952753);
		} else if (language.contentEquals("ru")
				&& days % 10 >= 2 && days % 10 <= 4 && (days % 100 < 12 || days % 100 > 14)) {
			// Russian uses a separate plural form for these counts
			descrRange = days + " " + appContext.getString(2131952564);
		} else {
			descrRange = days + " " + appContext.getString(2131952563);
		}

		// Chinese puts the range before the period
		descriptionView.setText(language.equals("zh") ?
				String.format(appContext.getString(2131952446), descrRange, periodStr) :
				String.format(appContext.getString(2131952446), periodStr, descrRange));

		// Both the goal value and the range value are formatted by printDoubleValue according to
		// goal.type.
		String statsStr = appContext.getString(2131951848) + ": " + printDoubleValue(appContext, goal.type, goal.value)
			+ " " + appContext.getString(2131952107) + ": " + printDoubleValue(appContext, goal.type, goal.rangeValue); 
		statsView.setText(statsStr);
		
		String typeStr;
		// Types 0 to 5 map to labels; any other type leaves the label empty.
		switch (goal.type) {
			case 0:
				typeStr = appContext.getString(2131951764);
				break;
			case 1:
				typeStr = appContext.getString(2131951773);
				break;
			case 2:
				typeStr = appContext.getString(2131951784);
				break;
			case 3:
				typeStr = appContext.getString(2131951716);
				break;
			case 4:
				typeStr = appContext.getString(2131951745);
				break;
			case 5:
				typeStr = appContext.getString(2131952049);
				break;
			default:
				typeStr = "";
				break;
		}
		
		typeView.setText(typeStr);
		
		// The end is shown one millisecond before rangeEnd. When rangeEnd lies exactly at the
		// start of a day, the displayed end date is therefore the previous day.
		datesView.setText(
				formatDate((int) goal.rangeDateOffset, goal.rangeStart)
				+ " - "
				+ formatDate((int) goal.rangeDateOffset, goal.rangeEnd - 1));
	}

	/**
	 * Formats a millisecond time as a short date in the default locale, shifted by offset, a raw
	 * offset from UTC in milliseconds. The zone is set on both the calendar and the formatter, so
	 * the device zone does not affect the result. For example, offset -18000000 (five hours behind
	 * UTC) shows a time just after midnight UTC as the previous day.
	 */
	public static String formatDate(int offset, long time) {

		SimpleTimeZone tz = new SimpleTimeZone(offset, "Dummy");
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		Calendar cal = formatter.getCalendar();
		cal.setTimeInMillis(time);
		cal.setTimeZone(tz);
		Date date = cal.getTime();
		formatter.setTimeZone(tz);

		return formatter.format(date);
	}

	/**
	 * Type 0 is formatted as distance with zero decimals, 1 as hours, minutes and seconds after
	 * truncating to long, 2 as energy, and 3 and 4 as elevation. Any other type truncates to an
	 * integer, so 7.9 becomes "7".
	 */
	private static String printDoubleValue(Context context, int type, double value) {

		UnitFormatter uf = new UnitFormatter(context);
		String str;
 
		switch (type) {
			case 0: {
				str = uf.formatDistanceDecimals(value, 0, true);
				break;
			}
			case 1: {
				str = UnitFormatter.formatHms((long) value);
				break;
			}
			case 2: {
				str = uf.formatEnergy(value, true); 
				break;
			}
			case 3:
			case 4: {
				str = uf.formatElevation(value, true, true);
				break;
			}
			default: {
				str = "" + (int) value;
			}
		}

		return str;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Uses the same key onCreate reads when savedInstanceState is non-null.
		savedInstanceState.putString("GlobalGoalJson", goal.toJson().toString());
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();
	}
}
