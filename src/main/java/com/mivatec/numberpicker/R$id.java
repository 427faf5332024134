/*
 * Integer view ids for the picker's decrement and increment buttons and its input field, and for
 * two picker views; each field is assigned exactly once.
 */
package com.mivatec.numberpicker;

public final class R$id
{
    public static final int decrement;
    public static final int increment;
    public static final int num_picker = 2131362864;
    public static final int numpicker_input;
    public static final int pref_num_picker = 2131363026;

    static
    {
        decrement = 2131362236;
        increment = 2131362656;
        numpicker_input = 2131362877;
    }

    private R$id()
    {
    }
}
