package app.summary;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnSuccessListener;
import com.mivatec.fragments.crop.CropFragment;

import app.backup2.GoogleFitBackup;

/**
 * Callbacks of the screens and services that hand themselves in as target: each method serves the
 * target type that registers it (Google Fit sign-out, the crop map).
 */
public final class GenderSummaryProvider implements OnSuccessListener<Object>, GoogleMap.OnMapLoadedCallback {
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

    /** The crop map is laid out: overlays and camera moves may run now. */
    @Override
    public void onMapLoaded() {
        CropFragment fragment = (CropFragment) target;
        fragment.mapLoaded = true;
        fragment.moveCameraToBounds(false);
        fragment.updateViews();
    }
}
