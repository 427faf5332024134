/*
 * Re-arms the plan alarms through PlanScheduler on every broadcast it receives, whatever the
 * intent's action, and passes the application context rather than the receiver's.
 */
package com.mivatec.receiver.plans;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.workout2.PlanScheduler;

public class AlarmRebootReceiver extends BroadcastReceiver
{
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        new PlanScheduler().scheduleAlarms(context.getApplicationContext());
    }
}
