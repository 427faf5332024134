package ui.elevation;

/**
 * Told about the goal rows of GlobalGoalAdapter (GoalListFragment).
 */
public interface GoalEventListener {
}
