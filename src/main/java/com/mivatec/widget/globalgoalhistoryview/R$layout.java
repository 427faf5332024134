/*
 * Holds one layout resource ID as a constant, and the private constructor prevents instances.
 */
package com.mivatec.widget.globalgoalhistoryview;

public final class R$layout {
    private R$layout() {
    }

    public static final int test = 2131558700;
}
