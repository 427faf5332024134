package app.dialog;

/** Callback interface to be implemented by the selecting client. The listener will receive the list of items which
 * the user has selected.
 *
 */
public interface OnItemsSelectedListener
{
	/**
	 * SelectItemsDialog passes true on OK and false on Cancel.
	 */
	public void onItemsDone(SelectableItem[] items, boolean includeFiltered);
}
