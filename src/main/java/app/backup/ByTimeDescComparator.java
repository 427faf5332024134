package app.backup;

import java.util.Comparator;

/** Absteigend nach letzter Synchronisation. */
public final class ByTimeDescComparator implements Comparator<SyncEngine.DeviceSyncState> {

	/**
	 * Vergleicht zwei Sync-Zustände.
	 *
	 * @param o1 Erster Zustand.
	 * @param o2 Zweiter Zustand.
	 * @return Vergleichsergebnis.
	 */
	@Override
	public final int compare(SyncEngine.DeviceSyncState o1, SyncEngine.DeviceSyncState o2) {
		// The arguments are swapped, so the most recently synced device sorts first. Long.compare
		// avoids the overflow that subtraction could cause.
		return Long.compare(o2.lastSyncTime, o1.lastSyncTime);
	}
}
