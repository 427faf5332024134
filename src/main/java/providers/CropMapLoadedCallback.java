package providers;

import com.google.android.gms.maps.GoogleMap;
import com.mivatec.fragments.crop.CropFragment;

/**
 * The split screen's map-loaded callback: from now on the route overlays may be drawn and the
 * camera fitted to the workout, which happens at once.
 */
public final class CropMapLoadedCallback implements GoogleMap.OnMapLoadedCallback {
    public final CropFragment fragment;

    public CropMapLoadedCallback(CropFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMapLoaded() {
        fragment.mapLoaded = true;
        fragment.updateViews();
        fragment.moveCameraToBounds(false);
    }
}
