package app.dialog;

/** Callback interface to let the hosting activity know about the sport type that the
 * user has selected.
 *
 */
public interface OnSportTypeSelectedListener
{
	/**
	 * SportTypeDialog passes the picked sport id and its currentType field.
	 */
	public void onSportTypeChanged(int type, int index);
}
