/*
 * Headless fragment kept across configuration changes to hold a bitmap LruCache keyed by string.
 * findOrCreateRetainFragment returns the instance registered under TAG or adds a new one.
 */
package com.mivatec.fragments.share;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

@Deprecated
public class RetainBitmapCacheFragment extends Fragment {

    private static final String TAG = "RetainFragment";
    /**
     * Not created here; stays null until a caller assigns it.
     */
    public LruCache<String, Bitmap> mRetainedCache;

    public RetainBitmapCacheFragment() {}

    public static RetainBitmapCacheFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainBitmapCacheFragment fragment = (RetainBitmapCacheFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainBitmapCacheFragment();
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the fragment and all the data across screen rotations
        setRetainInstance(true);
    }
}
