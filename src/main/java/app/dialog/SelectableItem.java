package app.dialog;

/*
 * A data object for storing metadata about each item (text, icon, etc).
 */
public final class SelectableItem {

    public final int value;
    public final String label;
    public final int iconRes;
    public boolean checked;

    /**
     * newLabelRes is stored as iconRes. Its sign decides whether the adapter shows, hides or
     * blanks the icon.
     */
    public SelectableItem(final boolean isChecked, final String newLabel, final int newLabelRes, final int newValue) {
        super();
        this.iconRes = newLabelRes;
        this.label = newLabel;
        this.value = newValue;
        this.checked = isChecked;
    }
}
