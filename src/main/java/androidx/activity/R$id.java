/*
 * Holds integer view id constants; the private constructor prevents creating instances.
 */
package androidx.activity;

public final class R$id {
    public static final int report_drawn = 2131363076;
    public static final int view_tree_on_back_pressed_dispatcher_owner = 2131363470;

    private R$id() {
    }
}
