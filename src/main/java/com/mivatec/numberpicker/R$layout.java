/*
 * Integer ids of three layouts: the number picker itself, a dialog and a preference variant.
 */
package com.mivatec.numberpicker;

public final class R$layout
{
    public static final int dialog_number_picker = 2131558501;
    public static final int number_picker;
    public static final int pref_number_picker = 2131558636;

    static
    {
        number_picker = 2131558618;
    }

    private R$layout()
    {
    }
}
