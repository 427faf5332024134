/*
 * Holds int identifiers for drawables as static final constants in a class with no instances;
 * callers reach each value by its field name.
 */
package com.jalsarix.global;

public final class R$drawable {
    /**
     * The ten values from animation00 to animation09 are consecutive, so animation00 + 9 equals
     * animation09, and animation_location comes right after them.
     */
    public static final int animation00 = 2131230841;
    public static final int animation01 = 2131230842;
    public static final int animation02 = 2131230843;
    public static final int animation03 = 2131230844;
    public static final int animation04 = 2131230845;
    public static final int animation05 = 2131230846;
    public static final int animation06 = 2131230847;
    public static final int animation07 = 2131230848;
    public static final int animation08 = 2131230849;
    public static final int animation09 = 2131230850;
    public static final int animation_location = 2131230851;
    public static final int ic_launcher = 2131230983;

    private R$drawable() {
    }
}
