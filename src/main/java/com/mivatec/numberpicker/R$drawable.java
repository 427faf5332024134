/*
 * Integer resource ids of the number picker's images: up and down button drawables with their
 * per-state images, input field images, and triangle icons. Android resolves a drawable by this
 * integer, so each value has to match the app's packaged resources.
 */
package com.mivatec.numberpicker;

public final class R$drawable
{
    /**
     * Triangle icons come in four suffix variants, bl, gr, or and ordk, with the down images
     * listed first and the up images after them.
     */
    public static final int ic_sel_triangledown_big_bl = 2131231229;
    public static final int ic_sel_triangledown_big_gr = 2131231230;
    public static final int ic_sel_triangledown_big_or = 2131231231;
    public static final int ic_sel_triangledown_big_ordk = 2131231232;
    public static final int ic_sel_triangleup_big_bl = 2131231236;
    public static final int ic_sel_triangleup_big_gr = 2131231237;
    public static final int ic_sel_triangleup_big_or = 2131231238;
    public static final int ic_sel_triangleup_big_ordk = 2131231239;
    /**
     * numberpicker_down_btn and its holo_dark, holo_light and mivatec20 variants name the
     * down-button drawables. The down_* ids that follow name its images for single states such as
     * normal, pressed, focused, selected and disabled.
     */
    public static final int numberpicker_down_btn = 2131231428;
    public static final int numberpicker_down_btn_holo_dark = 2131231429;
    public static final int numberpicker_down_btn_holo_light = 2131231430;
    public static final int numberpicker_down_btn_mivatec20 = 2131231431;
    public static final int numberpicker_down_disabled = 2131231432;
    public static final int numberpicker_down_disabled_focused = 2131231433;
    public static final int numberpicker_down_disabled_focused_holo_dark = 2131231434;
    public static final int numberpicker_down_disabled_focused_holo_light = 2131231435;
    public static final int numberpicker_down_disabled_holo_dark = 2131231436;
    public static final int numberpicker_down_disabled_holo_light = 2131231437;
    public static final int numberpicker_down_focused_holo_dark = 2131231438;
    public static final int numberpicker_down_focused_holo_light = 2131231439;
    /**
     * The state names combine: a disabled_focused image exists alongside the plain disabled and
     * focused ones, and most states also have holo_dark and holo_light forms.
     */
    public static final int numberpicker_down_normal = 2131231440;
    public static final int numberpicker_down_normal_holo_dark = 2131231441;
    public static final int numberpicker_down_normal_holo_light = 2131231442;
    public static final int numberpicker_down_pressed = 2131231443;
    public static final int numberpicker_down_pressed_holo = 2131231444;
    public static final int numberpicker_down_selected = 2131231445;
    /**
     * Input field images: one base id plus four state images, disabled, normal, pressed and
     * selected.
     */
    public static final int numberpicker_input = 2131231446;
    public static final int numberpicker_input_disabled = 2131231447;
    public static final int numberpicker_input_normal = 2131231448;
    public static final int numberpicker_input_pressed = 2131231449;
    public static final int numberpicker_input_selected = 2131231450;
    /**
     * The up-button group uses the same naming scheme as the down group above: a base drawable,
     * its theme variants, then per-state images.
     */
    public static final int numberpicker_up_btn = 2131231451;
    public static final int numberpicker_up_btn_holo_dark = 2131231452;
    public static final int numberpicker_up_btn_holo_light = 2131231453;
    public static final int numberpicker_up_btn_mivatec20 = 2131231454;
    public static final int numberpicker_up_disabled = 2131231455;
    public static final int numberpicker_up_disabled_focused = 2131231456;
    public static final int numberpicker_up_disabled_focused_holo_dark = 2131231457;
    public static final int numberpicker_up_disabled_focused_holo_light = 2131231458;
    public static final int numberpicker_up_disabled_holo_dark = 2131231459;
    public static final int numberpicker_up_focused_holo_dark = 2131231460;
    public static final int numberpicker_up_focused_holo_light = 2131231461;
    public static final int numberpicker_up_normal = 2131231462;
    public static final int numberpicker_up_normal_holo_dark = 2131231463;
    public static final int numberpicker_up_normal_holo_light = 2131231464;
    public static final int numberpicker_up_pressed = 2131231465;
    public static final int numberpicker_up_pressed_holo = 2131231466;
    public static final int numberpicker_up_selected = 2131231467;

    private R$drawable()
    {
    }
}
