package tasks;

import com.google.android.gms.tasks.OnSuccessListener;

import app.backup2.GoogleDriveBackup;

/** The Drive backup's sign-out finished (request kind as the caller numbers it): it is no longer connected. */
public final class TaskSuccessListener implements OnSuccessListener<Object> {
    public final GoogleDriveBackup backup;
    public final int kind;

    public TaskSuccessListener(GoogleDriveBackup backup, int kind) {
        this.backup = backup;
        this.kind = kind;
    }

    @Override
    public void onSuccess(Object result) {
        backup.connected = false;
    }
}
