/*
 * Fixed integer identifiers held as static constants, read without creating an instance.
 */
package androidx.fragment;

public final class R$id {

    public static final int fragment_container_view_tag = 0x7f0a029d;
    public static final int special_effects_controller_view_tag = 0x7f0a05b6;
    public static final int visible_removing_fragment_view_tag = 0x7f0a0692;
    /**
     * Private so no instance of the class can be created.
     */
    private R$id() {

    }
}
