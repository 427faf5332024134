package netsetup;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one request queue for its back-end calls; its user starts and stops it.
 */
public final class SharedRequestQueue {

    private static RequestQueue instance;

    public static synchronized RequestQueue getInstance(Context context) {
        if (instance == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
            instance = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        }
        return instance;
    }
}
