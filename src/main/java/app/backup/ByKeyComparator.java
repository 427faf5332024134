package app.backup;

import app.sync.LockFile;

import java.util.Comparator;

/** Absteigend nach Sortierschlüssel. */
public final class ByKeyComparator implements Comparator<LockFile> {

	/**
	 * Vergleicht Dateien anhand ihres Sortierschlüssels.
	 *
	 * @param o1 Erste Datei.
	 * @param o2 Zweite Datei.
	 * @return Vergleichsergebnis.
	 */
	@Override
	public final int compare(LockFile o1, LockFile o2) {
		// The arguments are swapped for descending order, so the largest sortKey comes first after
		// sorting.
		return o2.sortKey().compareTo(o1.sortKey());
	}
}
