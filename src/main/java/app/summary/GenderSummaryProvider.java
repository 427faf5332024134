package app.summary;

import com.google.android.gms.tasks.OnSuccessListener;

import app.backup2.GoogleFitBackup;

/**
 * Callback that a service hands itself in to as target; each method serves the target type that
 * registers it. (The crop map's callback of the same name is providers.GenderSummaryProvider.)
 */
public final class GenderSummaryProvider implements OnSuccessListener<Object> {
    public final Object target;

    public GenderSummaryProvider(Object target) {
        this.target = target;
    }

    /** Google Fit sign-out finished: the backup is no longer connected. */
    @Override
    public void onSuccess(Object result) {
        GoogleFitBackup backup = (GoogleFitBackup) target;
        backup.connected = false;
    }
}
