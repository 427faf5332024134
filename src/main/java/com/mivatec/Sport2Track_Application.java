package com.mivatec;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.mivatec.datahub.DataHub;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;

import app.userdata.ActivityTracker;

/**
 * The application. It starts crash reporting first (the code puts custom data on ACRA's error
 * reporter), then sets up the activity tracker, which connects billing, registers the service
 * receivers and starts the data service while an activity past the start shows. Older screens
 * reach their DataHub through IApplicationData. WorkManager, which the workers are enqueued on,
 * initialises itself on first use from the configuration given here.
 */
public class Sport2Track_Application extends Application implements IApplicationData, Configuration.Provider {

    private DataHub dataHub;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this, new CoreConfigurationBuilder(this)
                .setEnabled(true)
                .setReportFormat(StringFormat.JSON));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The push messaging takes its settings from the google_app_id / project_id resources.
        FirebaseApp.initializeApp(this);
        ActivityTracker.getInstance(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public synchronized DataHub getDataHub() {
        if (dataHub == null) {
            dataHub = DataHub.newInstance(this);
        }
        return dataHub;
    }
}
