package com.mivatec.services.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.mivatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

import app.prefs2.ProviderPreferences;
import app.workout2.InstIdManager;

@RunWith(RobolectricTestRunner.class)
public class BackupWorkerJobTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** The start's backup run with backup on but no Google account: it records that a login is needed and says so. */
    @Test
    public void backupWithoutAccountAsksForLogin() {
        // An earlier test's app start may have made the install id store for its own application.
        InstIdManager.instance = null;
        String instKey = context.getString(R.string.savedInstId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(instKey, "inst-1").putBoolean("BACKUP_IF_POSSIBLE_KEY", true).commit();
        ProviderPreferences.getInstance(context).edit().putString(instKey, "inst-1").commit();

        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, WorkerFactory.getDefaultWorkerFactory(),
                null, (ctx, id, info) -> {
                    SettableFuture<Void> done = SettableFuture.create();
                    done.set(null);
                    return done;
                });
        ListenableWorker.Result result = new BackupWorker(context, params).doWork();

        assertEquals(new ListenableWorker.Result.Success(), result);
        assertEquals(context.getString(R.string.login_required), prefs.getString("BACKUP_LAST_ERROR_MESSAGE_SYNCDATE_KEY", ""));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(43));
    }
}
