package app.dialog;

/**
 * Callback interface to let the host know about the selected pair of values.
 */
public interface OnPairSelectedListener
{
	/**
	 * Both values arrive together in a single call to the host.
	 */
	public void onPairSelected(int value1, int value2);
}
