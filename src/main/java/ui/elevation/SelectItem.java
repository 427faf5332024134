package ui.elevation;

/**
 * A list row that ElevationCallback tells when a drag or swipe on it has ended.
 */
public interface SelectItem {
    void onItemClear();
}
