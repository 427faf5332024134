/*
 * Attribute array and indexes for reading the numberpicker attributes from a TypedArray. Each
 * index constant is the position of its attribute id in the array; for example,
 * numberpicker_numberpicker_wrap is 4, the slot that holds R$attr.numberpicker_wrap's id
 * 2130969688.
 */
package com.mivatec.numberpicker;

public final class R$styleable
{
    public static final int[] numberpicker;
    public static final int numberpicker_numberpicker_defaultValue;
    public static final int numberpicker_numberpicker_endRange;
    public static final int numberpicker_numberpicker_maxValue = 2;
    public static final int numberpicker_numberpicker_startRange;
    public static final int numberpicker_numberpicker_wrap;

    static
    {
        numberpicker_numberpicker_defaultValue = 0;
        numberpicker_numberpicker_endRange = 1;
        numberpicker_numberpicker_startRange = 3;
        numberpicker_numberpicker_wrap = 4;
        // The order of the ids must stay as it is, because each index constant above points at a
        // fixed position.
        numberpicker = (new int[] {
            2130969684, 2130969685, 2130969686, 2130969687, 2130969688
        });
    }

    private R$styleable()
    {
    }
}
