package com.mivatec;

import android.app.Application;

import com.mivatec.datahub.DataHub;

import app.userdata.ActivityTracker;

/**
 * The application. Its start sets up the activity tracker, which connects billing, registers the
 * service receivers and starts the data service while an activity past the start shows. Older
 * screens reach their DataHub through IApplicationData.
 */
public class Sport2Track_Application extends Application implements IApplicationData {

    private DataHub dataHub;

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityTracker.getInstance(this);
    }

    @Override
    public synchronized DataHub getDataHub() {
        if (dataHub == null) {
            dataHub = DataHub.newInstance(this);
        }
        return dataHub;
    }
}
