/*
 * Integer resource ids of the number picker's attributes: four style attributes for the picker,
 * its buttons and its input text, and five value attributes whose ids appear, in this same order,
 * in R$styleable.numberpicker.
 */
package com.mivatec.numberpicker;

public final class R$attr
{
    public static final int numberPickerDownButtonStyle = 2130969680;
    public static final int numberPickerInputTextStyle = 2130969681;
    public static final int numberPickerStyle = 2130969682;
    public static final int numberPickerUpButtonStyle = 2130969683;
    public static final int numberpicker_defaultValue = 2130969684;
    public static final int numberpicker_endRange = 2130969685;
    public static final int numberpicker_maxValue = 2130969686;
    public static final int numberpicker_startRange = 2130969687;
    public static final int numberpicker_wrap = 2130969688;

    private R$attr()
    {
    }
}
