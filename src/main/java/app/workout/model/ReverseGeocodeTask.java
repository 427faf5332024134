/*
 * Looks up a place name for a recording's start position on a background thread and hands it to a
 * callback on the main thread. doInBackground asks the platform Geocoder for one address at the
 * session's start latitude and longitude, preferring the locality and then the country name. The
 * string resource is returned instead when the recorder is null, no geocoder is present, no
 * address comes back, both names are null or empty, or the lookup throws. onPostExecute passes the
 * string on only when a callback was given.
 */
package app.workout.model;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.jalsarix.global.R;

import java.util.List;
import java.util.Locale;

public final class ReverseGeocodeTask extends AsyncTask {
    public final LocationNameCallback callback;
    public final Context context;

    public interface LocationNameCallback {
        void onLocationName(String name);
    }

    public ReverseGeocodeTask(Activity activity, LocationNameCallback callback) {
        this.callback = callback;
        this.context = activity;
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        // execute must be given a TrackRecorder array; only its first element is used.
        TrackRecorder recorder = ((TrackRecorder[]) objArr)[0];
        String fallbackResult = context.getString(R.string.Mivatec_Workout);
        if (recorder != null) {
            WorkoutSummary detail = recorder.getSession();
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                if (Geocoder.isPresent()) {
                    List<Address> addresses = geocoder.getFromLocation(detail.startLat, detail.startLon, 1);
                    if (addresses != null && addresses.size() > 0) {
                        String locality = addresses.get(0).getLocality();
                        String country = addresses.get(0).getCountryName();
                        if (locality != null && !locality.isEmpty()) {
                            fallbackResult = locality;
                        } else if (country != null && !country.isEmpty()) {
                            fallbackResult = country;
                        }
                    }
                }
            } catch (Exception ignonred) {
                // ignored
            }
        }
        return fallbackResult;
    }

    @Override
    public void onPostExecute(Object obj) {
        String result = (String) obj;
        LocationNameCallback cb = callback;
        if (cb != null) {
            cb.onLocationName(result);
        }
    }

}
