/*
 * Records the first time any instance is constructed: the TimeSource time is written under IPAMSK
 * in default preferences only when that key is absent, so later constructions keep the original
 * value. The write uses apply, so it reaches disk asynchronously.
 */
package app.workout2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import app.prefs2.TimeSource;

public final class InstallTimestampStore
{
    public interface StateListener
    {
        void onPaused();
    }

    public final SharedPreferences prefs;
    public final Context context;

    public StateListener listener;

    public int counter = 0;
    
    public InstallTimestampStore(FragmentActivity activity)
    {
        context = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!prefs.contains(IPAMSK))
        {
            SharedPreferences.Editor p = prefs.edit();
            p.putLong(IPAMSK, TimeSource.getInstance2().now());
            p.apply();
        }
    }

    private final static String IPAMSK = "IPAMSK";
}
