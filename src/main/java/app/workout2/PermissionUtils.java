/*
 * Static checks of what the app may do on the current Android version, plus click listeners that
 * open the matching system settings screens. Each check tests version codes first and treats a
 * feature an older release lacks as granted or absent, so callers get one boolean regardless of
 * API level. The notification check combines the app-wide switch, the pause state and the
 * importance of a series of channels.
 */
package app.workout2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.mivatec.R;

import app.util.NotificationChannelFactory;
import androidx.core.content.ContextCompat;

public final class PermissionUtils
{
    /**
     * Reads the flag stored under the showEnablePref string in default preferences; false when it
     * was never set.
     */
    public static boolean isPrefEnabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.showEnablePref), false);
    }

    public static boolean canScheduleExactAlarm(Context context)
    {
        // Exact alarms need a grant only from API 31; below that, and when no AlarmManager is
        // returned, the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                return alarmManager.canScheduleExactAlarms();
        }

        return true;
    }

    /**
     * True only on API 31 or later when a non-empty description was saved for the sync channel;
     * older versions always get false.
     */
    public static boolean hasSavedChannelDesc(Context context)
    {
        boolean hasDescription = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // The description is stored under the sync channel id plus "_desc", in the
            // "<package>_preferences" file, which is the file default shared preferences use.
            String descKey = context.getString(R.string.syncChannelId) + "_desc";

            SharedPreferences prefs = context.getSharedPreferences(
                    context.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE);

            String desc = prefs.getString(descKey, "");
            hasDescription = desc != null && !desc.isEmpty();
        }

        return hasDescription;
    }

    public static boolean hasBluetoothPermissions(Context context)
    {
        // Below API 31 there are no runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions, so
        // older versions count as granted without a check; from 31 both must be granted.
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;

        if (!hasPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if ( ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                hasPermission = true;
        }

        return hasPermission;
    }

    public static boolean hasLocationPermissions(Context context)
    {
        boolean hasPermission;

        // Both must be granted; a user who allowed only approximate location gets false.
        hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        return hasPermission;
    }

    /**
     * Starts from true, so below API 24 nothing is checked and true is returned. Once any step
     * sets false, later steps can only keep it false.
     */
    public static boolean areNotificationsFullyEnabled(Context context)
    {
        boolean bRes = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Context appContext = context.getApplicationContext();

            NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Check if notifications are enabled at all
            bRes = notificationManager.areNotificationsEnabled();
            // From API 29, notifications being paused also counts as disabled; this is asked only
            // when they are enabled.
            if (bRes && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                bRes = !notificationManager.areNotificationsPaused();

            // Check if each channel is enabled (channels can be disabled on Oreo and above)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // A channel set to IMPORTANCE_NONE, which is how a user blocks a single channel,
                // forces false; a lower but nonzero importance does not.
                NotificationChannel channel = notificationManager.getNotificationChannel("NOTIFICATION_CHANNEL_ID_EXPORTIMPORT");

                // A null channel does not make the result false.
                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                channel = notificationManager.getNotificationChannel("equipment_notification_channel_id");

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                // Two channels come from NotificationChannelFactory lookups instead of fixed ids;
                // they are tested the same way.
                channel = NotificationChannelFactory.queryChannel(notificationManager);

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                channel = notificationManager.getNotificationChannel("Mivatec_Messages");

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                channel = notificationManager.getNotificationChannel("NOTIFICATION_CHANNEL_ID_BACKUP");

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                channel = notificationManager.getNotificationChannel("equipment_notification_channel_id");

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                channel = notificationManager.getNotificationChannel("10001");

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;

                channel = NotificationChannelFactory.fetchChannel(notificationManager);

                if (channel != null)
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                        bRes = false;
            }
        }

        return bRes;
    }

    /**
     * The package: URI points the application-details screen at this app, where the user can
     * change its permissions.
     */
    public static void openAppSettings(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);

        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Uses the clicked view's context to open this app's details screen.
     */
    public static final class AppSettingsClickListener implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View v)
        {
            PermissionUtils.openAppSettings(v.getContext());
        }
    }

    public static final class NotificationSettingsClickListener implements android.view.View.OnClickListener
    {
        @Override
        public void onClick(android.view.View v)
        {
            Context context = v.getContext();
            android.content.Intent intent;

            // From API 26 the per-app notification screen is opened by package name; older
            // versions fall back to the application-details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                intent = new android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }
            else
            {
                intent = new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                android.net.Uri uri = android.net.Uri.fromParts("package", context.getPackageName(), null);

                intent.setData(uri);
            }

            context.startActivity(intent);
        }
    }

    /**
     * Opens the system screen for location sources so the user can turn location on.
     */
    public static final class LocationSettingsClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            v.getContext().startActivity(new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
}
