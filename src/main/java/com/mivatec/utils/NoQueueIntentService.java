package com.mivatec.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * An IntentService whose waiting requests can be dropped: start requests are handled one at a time,
 * in order, on one background thread, and clearQueue removes the ones not yet begun.
 */
public abstract class NoQueueIntentService extends Service {
    private final String name;
    private volatile Looper looper;
    private volatile Handler handler;
    private int lastStartId;

    public NoQueueIntentService(String name) {
        this.name = name;
    }

    /** Runs on the background thread for each start request. */
    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("NoQueueIntentService[" + name + "]");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    onHandleIntent((Intent) msg.obj);
                }
                stopSelf(msg.arg1);
            }
        };
    }

    /** Drops the start requests that are still waiting. */
    public void clearQueue() {
        if (handler != null) {
            synchronized (this) {
                handler.removeMessages(0);
                handler.sendMessage(handler.obtainMessage(1, lastStartId, 0));
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        synchronized (this) {
            lastStartId = startId;
            Message msg = handler.obtainMessage(0, intent);
            msg.arg1 = startId;
            handler.sendMessage(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
