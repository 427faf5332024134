package ui.elevation;

/**
 * The adapter whose rows ElevationCallback moves (GlobalGoalAdapter).
 */
public interface ItemSelectionListener {
}
