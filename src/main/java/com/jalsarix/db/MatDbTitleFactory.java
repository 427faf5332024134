/*
 * Builds a workout title off the UI thread by reverse-geocoding the start coordinates in a
 * workout's header, then hands the title to the listener given at construction. doInBackground
 * tries the locality first, then the country name, and otherwise keeps the Mivatec_Workout string.
 * onPostExecute receives that string on the main thread, as AsyncTask does, and forwards it to the
 * listener.
 */
package com.jalsarix.db;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.jalsarix.global.R;

import java.util.List;
import java.util.Locale;

public class MatDbTitleFactory extends AsyncTask<MatDbWorkout, Integer, String> {
    private static final String TAG = MatDbTitleFactory.class.getName();
    /**
     * Optional listener; it is only read in onPostExecute, so it may be null.
     */
    private MatDbTitleFactoryCallback mMatDbTitleFactoryCallback;
    private Context mContext;

    public MatDbTitleFactory(Context context, MatDbTitleFactoryCallback matDbTitleFactoryCallback) {
        super();
        mMatDbTitleFactoryCallback = matDbTitleFactoryCallback;
        mContext = context;
    }

    /**
     * Only the first workout passed is used. The title falls back to the Mivatec_Workout
     * string when the workout is null, no geocoder exists, or the lookup finds nothing or throws.
     */
    protected String doInBackground(MatDbWorkout... mywork) {
        // Starting with the fallback means that every early exit below, including a swallowed
        // exception, still returns a usable title.
        String TitleString = mContext.getString(R.string.Mivatec_Workout);
        // Callers must pass at least one workout, because this index is read outside the try
        // block.
        if (mywork[0] != null) {
            MatDbWorkoutHeader head = mywork[0].getMatDbWorkoutHeader();
            List<Address> list = null;
            try {
                Geocoder myLocation = new Geocoder(mContext, Locale.getDefault());
                if (Geocoder.isPresent()) {
                    // Asks for a single address only. A null header or a geocoder I/O failure
                    // throws here, lands in the empty catch and leaves the fallback title.
                    list = myLocation.getFromLocation(head.getStartlat(), head.getStartlon(), 1);
                    if (list != null && list.size() > 0) {
                        String s1 = list.get(0).getLocality();
                        String s2 = list.get(0).getCountryName();

                        // Locality wins over country. For example, locality null and country
                        // "Austria" gives "Austria", while both null or empty restores the
                        // fallback string.
                        if (s1 == null || s1.isEmpty()) {
                            if(s2 == null || s2.isEmpty()) {
                                TitleString = mContext.getString(R.string.Mivatec_Workout);
                            } else {
                                TitleString = s2;
                            }
                        } else {
                            TitleString = s1;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return TitleString;
    }

    protected void onPostExecute(String result) {
        // With no listener the title is computed and then dropped.
        if (mMatDbTitleFactoryCallback != null) {
            mMatDbTitleFactoryCallback.onTitle(result);
        }
    }

    /**
     * Listen to callback of MatDbTitleFactory
     *
     */
    public interface MatDbTitleFactoryCallback {
        /**
         * Callback when title is created
         *
         * @param Title String
         */
        public void onTitle(String Title);
    }
}
