/*
 * Shows a workout's sport, title, date, duration and energy plus a list of summary rows, without a
 * map. onCreate creates the summary loader and reads the workoutid argument, onStart creates the
 * thumbnail loader, and onResume starts both loads. Their results arrive independently, and each
 * one passes the latest summary and the latest thumbnails to the adapter, so whichever comes last
 * fills the list with both. onStop detaches the thumbnail listener and onDestroyView detaches the
 * adapter's listener.
 */
package app.overview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivatec.R;

import java.util.ArrayList;

import app.dialog.ItemListDialogFragment;
import app.workout.model.WorkoutSummary;
import app.util.StringUtils2;
import app.workout2.SportType;
import app.workout2.SportTypes;
import app.workout2.ThumbnailLoader;
import app.workout2.UnitFormatter;
import app.workout2.WorkoutResultLoader;

/**
 * Shows a summarized overview of a workout.
 * <p/>
 */
public class WorkoutSummaryFragment extends Fragment implements WorkoutResultLoader.Listener,
        ThumbnailLoader.Listener, SummaryAdapter.SummaryListener
{

    /**
     * Set in onAttach and used for strings and the application context.
     */
    public FragmentActivity hostActivity;

    public TextView nameView;
    public TextView dateView;

    /**
     * Names differ from content: distanceView shows the sport name and nameView the title.
     */
    public TextView distanceView;
    public TextView speedView;
    public TextView timeView;
    public TextView heightView;
    public TextView extraView;

    public SummaryAdapter adapter;

    public WorkoutResultLoader typeLoader;
    public ThumbnailLoader waypointLoader;
    public WorkoutSummary workout;
    /**
     * -1 when the workoutid argument is missing; stays 0 without any arguments.
     */
    public long workoutId;

    public UnitFormatter formatter;
    public ThumbnailLoader.Thumbnail[] waypoints;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        hostActivity = getActivity();
        // Formatter for speed and energy units, built once the activity is known.
        formatter = new UnitFormatter(hostActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        typeLoader = new WorkoutResultLoader();
        typeLoader.listener = this;
        // Makes onOptionsItemSelected receive menu clicks.
        setHasOptionsMenu(true);
        final Bundle bundle = getArguments();
        if (bundle != null)
        {
            workoutId = bundle.getLong("workoutid", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View vw = inflater.inflate(R.layout.activity_workout_summary, container, false);
        ListView magicView = (ListView) vw.findViewById(R.id.summary_listview);
        distanceView = ((TextView) vw.findViewById(R.id.name_label));
        nameView = ((TextView) vw.findViewById(R.id.name_text));
        dateView = ((TextView) vw.findViewById(R.id.dateValue));
        speedView = ((TextView) vw.findViewById(R.id.speedLabel));
        timeView = ((TextView) vw.findViewById(R.id.timeValue));
        heightView = ((TextView) vw.findViewById(R.id.heightValue));
        extraView = ((TextView) vw.findViewById(R.id.extraLabel));


        adapter = new SummaryAdapter(getActivity(), new ArrayList<SummaryAdapter.RowItem>());
        adapter.listener = this;
        magicView.setAdapter(adapter);
        return vw;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The adapter may outlive the view, so it stops calling back into this fragment.
        adapter.listener = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is not handled here; the super result is returned unchanged.
        boolean returnValue = super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case android.R.id.home:
                break;
        }
        return returnValue;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Both loads restart on every resume, so the texts reflect changes made while paused.
        typeLoader.load(workoutId, hostActivity.getApplicationContext(), 0);
        // also load thumbnails
        waypointLoader.load(workoutId, hostActivity.getApplicationContext());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Recreated on each start, so onResume always finds a loader with this fragment as
        // listener.
        waypointLoader = new ThumbnailLoader();
        waypointLoader.listener = this;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Thumbnails finishing after stop are no longer delivered here.
        waypointLoader.listener = null;
    }

    @Override
    public void showDialog(final ThumbnailLoader.Thumbnail[] thumb)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any dialog still shown is removed in the same transaction, so at most one stays open.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        // Added to the back stack, so back removes the dialog.
        ft.addToBackStack(null);

        ItemListDialogFragment dialog = ItemListDialogFragment.newInstance();
        dialog.items = thumb;
        dialog.show(ft, "dialog");
    }

    @Override
    public void onThumbnailsLoaded(ThumbnailLoader.Thumbnail[] loaded)
    {
        waypoints = loaded;
        // The summary may still be null when thumbnails arrive first.
        adapter.setWorkout(workout, loaded);
    }

    @Override
    public void onResult(WorkoutSummary type)
    {
        workout = type;
        // update the adapter
        adapter.setWorkout(type, waypoints);
        // The adapter is updated before this check, so it also receives a null summary.
        if (workout == null)
        {
            // nothing to update
            return;
        }
        final int sportType = workout.sport;
        final SportType settings = SportTypes.getById(sportType);
        // The sport's name followed by a comma.
        String name = hostActivity.getString(settings.nameRes) + ",";
        distanceView.setText(name);

        nameView.setText(workout.title);
        dateView.setText(UnitFormatter.formatDateTime(2, workout.startTime));


        String speedLabel = hostActivity.getResources().getString(R.string.mean_duration)
                + " (" + formatter.getSpeedUnit() + ")";
        speedView.setText(speedLabel);
        timeView.setText(UnitFormatter.formatHms(workout.segmentsDuration));

        // Without energy data the field shows three dashes instead of a value.
        if (workout.hasEnergy)
        {
            heightView.setText(formatter.formatEnergy
                    (workout.energy, false));
        }
        else
        {
            heightView.setText("---");
        }

        String extra = hostActivity.getResources().getString(R.string.calories)
                + " (" + formatter.getEnergyUnit() + ")";
        extraView.setText(extra);
    }

    @Override
    public void onProgress2(int progress)
    {
        // nothing to do
    }

    /**
     * Row clicks are ignored on this screen.
     */
    @Override
    public void onItemClick(SummaryAdapter.RowItem item)
    {

    }
}
