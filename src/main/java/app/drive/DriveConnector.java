package app.drive;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.backup.CloudRepository;
import app.prefs2.ProviderPreferences;
import app.sync.LockFile;
import app.sync.SyncResult;

/**
 * The backup's Google Drive: the app-data folder of the signed-in account, through the Drive v3
 * client (root URL from the "gdru" setting, Drive's own when unset). Results carry code 1 on
 * success, 11 without an allowed network, 312 on a Drive error.
 */
public final class DriveConnector extends CloudRepository {
    public final DriveApiClient client;
    public final DriveApiClient driveService;
    public final GoogleAccountCredential credential;

    public DriveConnector(Context context, FileErrorLogger logger) {
        super(context, logger);
        credential = GoogleAccountCredential.usingOAuth2(appContext, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        String rootUrl = ProviderPreferences.getInstance(appContext).getString("gdru", "");
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(appContext.getPackageName());
        if (!rootUrl.isEmpty())
            builder.setRootUrl(rootUrl);
        client = new DriveApiClient(builder.build());
        driveService = client;
        // Callers that download or delete without logging in first (the developer file manager)
        // use the signed-in account from the start.
        login();
    }

    /** data true when a Google account with the app-data scope is signed in (it becomes the credential's account). */
    public SyncResult<Boolean> login() {
        SyncResult<Boolean> result = new SyncResult<>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(appContext);
        Account selected = account != null && GoogleSignIn.hasPermissions(account, new Scope(DriveScopes.DRIVE_APPDATA))
                ? account.getAccount() : null;
        credential.setSelectedAccount(selected);
        result.code = 1;
        result.data = selected != null;
        return result;
    }

    /** A network is up and the wifi-only setting allows it. */
    public boolean canAccessNetwork() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && isOnAllowedNetwork();
    }

    /** Every sync file of the app-data folder. */
    public SyncResult<List<LockFile>> listFiles() {
        return query("name contains 'sp.'");
    }

    @Override
    public SyncResult<List<LockFile>> listFiles(String name) {
        return query("name = '" + name + "'");
    }

    /** The manifests of every device for the type. */
    @Override
    public SyncResult<List<LockFile>> listAllManifests(String type) {
        return query("name contains '." + type + ".' and name contains '.manifest'");
    }

    /** The manifests of one device for the type. */
    @Override
    public SyncResult<List<LockFile>> listDeviceManifests(String deviceId, String type) {
        return query("name contains 'sp." + deviceId + "." + type + ".' and name contains '.manifest'");
    }

    /** The data volumes of one device for the type. */
    @Override
    public SyncResult<List<LockFile>> listDeviceVolumes(String deviceId, String type) {
        return query("name contains 'sp." + deviceId + "." + type + ".' and name contains '.vol'");
    }

    /** Uploads the local file dir + name under that name. */
    @Override
    public SyncResult<LockFile> uploadFile(String dir, String name) {
        SyncResult<LockFile> result = new SyncResult<>();
        try {
            if (!isOnAllowedNetwork()) {
                result.code = 11;
                return result;
            }
            File metadata = new File().setName(name).setParents(Collections.singletonList("appDataFolder"));
            File created = client.drive.files().create(metadata,
                    new FileContent("application/octet-stream", new java.io.File(dir + name)))
                    .setFields("id, name, modifiedTime, size").execute();
            result.data = toLockFile(created);
            result.code = 1;
        } catch (IOException e) {
            result.code = 312;
            result.message = "ERROR upload " + name;
            logger.logException("e", result, e);
        }
        return result;
    }

    /** Downloads the remote file into the local file. */
    @Override
    public SyncResult<LockFile> downloadFile(java.io.File local, String fileId) {
        SyncResult<LockFile> result = new SyncResult<>();
        try {
            if (!isOnAllowedNetwork()) {
                result.code = 11;
                return result;
            }
            try (OutputStream out = new FileOutputStream(local)) {
                client.drive.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            result.code = 1;
        } catch (IOException e) {
            result.code = 312;
            result.message = "ERROR download " + fileId;
            logger.logException("e", result, e);
        }
        return result;
    }

    /** Deletes the remote file. */
    @Override
    public SyncResult<Boolean> deleteFile(String fileId) {
        return removeFile(fileId);
    }

    @Override
    public SyncResult<Boolean> removeFile(String fileId) {
        SyncResult<Boolean> result = new SyncResult<>();
        result.data = false;
        try {
            if (!isOnAllowedNetwork()) {
                result.code = 11;
                return result;
            }
            client.drive.files().delete(fileId).execute();
            result.code = 1;
            result.data = true;
        } catch (IOException e) {
            result.code = 312;
            result.message = "ERROR delete " + fileId;
            logger.logException("e", result, e);
        }
        return result;
    }

    public SyncResult<List<LockFile>> query(String query) {
        SyncResult<List<LockFile>> result = new SyncResult<>();
        try {
            if (!isOnAllowedNetwork()) {
                result.code = 11;
                return result;
            }
            List<LockFile> files = new ArrayList<>();
            for (File f : client.list(query))
                files.add(toLockFile(f));
            result.data = files;
            result.code = 1;
        } catch (IOException e) {
            result.code = 312;
            result.message = "ERROR list " + query;
            logger.logException("e", result, e);
        }
        return result;
    }

    public static LockFile toLockFile(File f) {
        LockFile file = new LockFile();
        file.id = f.getId();
        file.name = f.getName();
        file.modifiedTime = f.getModifiedTime() == null ? 0L : f.getModifiedTime().getValue();
        file.size = f.getSize() == null ? 0L : f.getSize();
        return file;
    }
}
