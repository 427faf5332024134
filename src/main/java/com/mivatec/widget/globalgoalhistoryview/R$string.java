/*
 * Holds one string resource ID as a constant, and the private constructor prevents instances.
 */
package com.mivatec.widget.globalgoalhistoryview;

public final class R$string {
    private R$string() {
    }

    public static final int app_name = 2131952482;
}
