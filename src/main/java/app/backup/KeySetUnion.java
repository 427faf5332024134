package app.backup;

import java.util.HashMap;
import java.util.HashSet;

/** Vereinigung der Schlüsselmengen zweier Maps. */
public final class KeySetUnion extends HashSet<String> {

	/**
	 * Erzeugt eine Vereinigung der Schlüssel.
	 *
	 * @param first  Erste Map.
	 * @param second Zweite Map.
	 */
	public KeySetUnion(HashMap first, HashMap second) {
		// A key present in both maps appears only once, because the set drops duplicates.
		addAll(first.keySet());
		addAll(second.keySet());
	}
}
