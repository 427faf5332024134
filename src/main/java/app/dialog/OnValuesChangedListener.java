package app.dialog;

/**
 * Callback interface to let the host know about the updated values.
 */
public interface OnValuesChangedListener
{
	/**
	 * Delivers the new value together with the index it belongs to.
	 */
	public void onValuesChanged(int value, int index);
}
