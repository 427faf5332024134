package com.mivatec.global_utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Appversion {

    /** The installed package's version code, 0 when the package manager doesn't know it. */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
