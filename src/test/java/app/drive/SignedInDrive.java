package app.drive;

import android.content.Context;
import android.preference.PreferenceManager;

import com.mivatec.R;

import app.prefs2.ProviderPreferences;
import app.sync.Backend;
import app.workout2.InstIdManager;
import driveserver.DriveServer;

/**
 * The Drive stand-in reached through the gdru setting, the backup cipher the server's parameters
 * name, an install id, backup on any network and a Google account signed in with Drive's app-data scope.
 */
public final class SignedInDrive {
    public static DriveServer start(Context context) throws Exception {
        DriveServer drive = new DriveServer(Backend.trust());
        InstIdManager.instance = null;
        ProviderPreferences.instance = null;
        String instKey = context.getString(R.string.savedInstId);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(instKey, "inst-1")
                .putBoolean(context.getString(R.string.backup_only_wifi), false).commit();
        ProviderPreferences.getInstance(context).edit().putString(instKey, "inst-1").putString("gdru", drive.url())
                .putString("eal", "AES").putString("etf", "AES/ECB/PKCS5Padding")
                .putInt("eba", 17).putInt("ebb", 42).putInt("ebc", 99).commit();
        ShadowGoogleAuthUtil.signIn(context, "runner@example.com", drive.grant());
        return drive;
    }

    public static void stop(DriveServer drive) throws Exception {
        ShadowGoogleAuthUtil.signOut();
        Backend.restore();
        drive.stop();
    }
}
