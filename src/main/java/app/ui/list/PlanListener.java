package app.ui.list;

/** Marks the plan screen as the receiver of its list rows' clicks. */
public interface PlanListener {
}
