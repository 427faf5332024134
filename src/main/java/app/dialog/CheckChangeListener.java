package app.dialog;

/**
 * The adapter a row's check box reports to: the row holder writes the new check state into the
 * adapter's map of checked items.
 */
public interface CheckChangeListener {
}
