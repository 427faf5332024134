/*
 * Holds one int identifier, main, in a constant class without instances.
 */
package com.jalsarix.global;

public final class R$layout {
    public static final int main = 2131558562;

    private R$layout() {
    }
}
