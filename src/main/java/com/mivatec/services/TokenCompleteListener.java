package com.mivatec.services;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mivatec.services.backup.BackupWorker;

/**
 * The messaging token that requestToken asked for arrived: it is stored and uploaded the way
 * MivatecMessagingService.onNewToken does (kind as the caller numbers the request).
 */
public final class TokenCompleteListener implements OnCompleteListener<String> {
    public final Context context;
    public final int kind;

    public TokenCompleteListener(Context context, int kind) {
        this.context = context.getApplicationContext();
        this.kind = kind;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful() || task.getResult() == null)
            return;
        String token = task.getResult();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("spmtkne", token).apply();
        new BackupWorker.UploadTokenTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }
}
