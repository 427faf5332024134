/*
 * Scan callback with no effect, used by connect for the short scan of an uncached device. Single
 * results and failures are ignored, and batch results are only iterated.
 */
package ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.Iterator;
import java.util.List;

// Scan callback that ignores all results
public final class NoopScanCallback extends ScanCallback {
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        Iterator<ScanResult> iterator = results.iterator();

        while (iterator.hasNext()) {
            ScanResult result = iterator.next();
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
    }
}
