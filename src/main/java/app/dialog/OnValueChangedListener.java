package app.dialog;

/**
 * Callback interface to let the host know about the updated value and its unit.
 */
public interface OnValueChangedListener
{
	/**
	 * The value comes as a double, with unitIndex naming its unit.
	 */
	public void onValueChanged(double value, int unitIndex);
}
