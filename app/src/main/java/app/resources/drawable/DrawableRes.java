/*
 * Holds a flat table of named int constants, one per drawable, that other code can pass around
 * instead of literal numbers. Each field is a static final int set from a literal, so it is a
 * compile-time constant that javac copies into every class that reads it; a value edited here only
 * reaches callers once they are recompiled too. There are no methods and no state beyond these
 * constants, so nothing has to be called or set up before a field is read.
 */
package app.resources.drawable;

// Drawable resource ids.
public final class DrawableRes {
    /**
     * Values ascend in declaration order through the whole class, and every one has the high half
     * 0x7f08, which keeps each of them positive. This first one, 0x7f080019, is 2131230745 in
     * decimal: 0x7f080000 is 2130706432, and 0x19 adds 25. That decimal form is what a debugger or
     * a log line prints.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080019;
    public static final int abc_action_bar_item_background_material = 0x7f08001a;
    public static final int abc_btn_borderless_material = 0x7f08001b;
    public static final int abc_btn_check_material = 0x7f08001c;
    public static final int abc_btn_check_material_anim = 0x7f08001d;
    /**
     * These two frame ids are exactly one apart, 0x7f08001e and 0x7f08001f. The numeric suffixes
     * are only part of each identifier and are never read as numbers anywhere in this class.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08001e;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08001f;
    public static final int abc_btn_colored_material = 0x7f080020;
    public static final int abc_btn_default_mtrl_shape = 0x7f080021;
    public static final int abc_btn_radio_material = 0x7f080022;
    public static final int abc_btn_radio_material_anim = 0x7f080023;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080024;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080025;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080026;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080027;
    public static final int abc_cab_background_internal_bg = 0x7f080028;
    public static final int abc_cab_background_top_material = 0x7f080029;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f08002a;
    public static final int abc_control_background_material = 0x7f08002b;
    public static final int abc_dialog_material_background = 0x7f08002c;
    public static final int abc_edit_text_material = 0x7f08002d;
    public static final int abc_ic_ab_back_material = 0x7f08002e;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08002f;
    public static final int abc_ic_clear_material = 0x7f080030;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080031;
    public static final int abc_ic_go_search_api_material = 0x7f080032;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080033;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080034;
    public static final int abc_ic_menu_overflow_material = 0x7f080035;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080036;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080037;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080038;
    public static final int abc_ic_search_api_material = 0x7f080039;
    public static final int abc_ic_star_black_16dp = 0x7f08003a;
    public static final int abc_ic_star_black_36dp = 0x7f08003b;
    public static final int abc_ic_star_black_48dp = 0x7f08003c;
    public static final int abc_ic_star_half_black_16dp = 0x7f08003d;
    public static final int abc_ic_star_half_black_36dp = 0x7f08003e;
    public static final int abc_ic_star_half_black_48dp = 0x7f08003f;
    public static final int abc_ic_voice_search_api_material = 0x7f080040;
    public static final int abc_item_background_holo_dark = 0x7f080041;
    public static final int abc_item_background_holo_light = 0x7f080042;
    public static final int abc_list_divider_material = 0x7f080043;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080044;
    public static final int abc_list_focused_holo = 0x7f080045;
    public static final int abc_list_longpressed_holo = 0x7f080046;
    public static final int abc_list_pressed_holo_dark = 0x7f080047;
    public static final int abc_list_pressed_holo_light = 0x7f080048;
    /**
     * A long name changes nothing at run time, because only the int value is inlined into callers;
     * renaming a field breaks source that refers to it, not compiled callers that already hold the
     * number.
     */
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080049;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08004a;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08004b;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08004c;
    public static final int abc_list_selector_holo_dark = 0x7f08004d;
    public static final int abc_list_selector_holo_light = 0x7f08004e;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08004f;
    public static final int abc_popup_background_mtrl_mult = 0x7f080050;
    public static final int abc_ratingbar_indicator_material = 0x7f080051;
    public static final int abc_ratingbar_material = 0x7f080052;
    public static final int abc_ratingbar_small_material = 0x7f080053;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080054;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080055;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080056;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080057;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080058;
    public static final int abc_seekbar_thumb_material = 0x7f080059;
    public static final int abc_seekbar_tick_mark_material = 0x7f08005a;
    public static final int abc_seekbar_track_material = 0x7f08005b;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08005c;
    public static final int abc_spinner_textfield_background_material = 0x7f08005d;
    public static final int abc_switch_thumb_material = 0x7f08005e;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08005f;
    public static final int abc_tab_indicator_material = 0x7f080060;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080061;
    public static final int abc_text_cursor_material = 0x7f080062;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080063;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080064;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080065;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080066;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080067;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080068;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080069;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08006a;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08006b;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08006c;
    public static final int abc_textfield_search_material = 0x7f08006d;
    /**
     * The run from 0x7f080019 down to this value, 0x7f08006e, has no holes: 0x6e minus 0x19 is 85,
     * and adding one gives 86 ids on 86 consecutive lines.
     */
    public static final int abc_vector_test = 0x7f08006e;
    /**
     * The sequence jumps here from 0x7f08006e to 0x7f080091, and similar jumps follow further
     * down. Neighbouring fields are therefore not always one apart, so no id should be worked out
     * from another by adding an offset; name each constant directly.
     */
    public static final int avd_hide_password = 0x7f080091;
    public static final int avd_show_password = 0x7f080092;
    /**
     * Four consecutive ids, 0x7f0800a6 to 0x7f0800a9, start here. Code that moves between these
     * states should still refer to each constant by name rather than rely on their order.
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f0800a6;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800a7;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0800a8;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800a9;
    /**
     * Another block of four, 0x7f0800b9 to 0x7f0800bc, follows the same one-apart pattern as the
     * checkbox group above it.
     */
    public static final int btn_radio_off_mtrl = 0x7f0800b9;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f0800ba;
    public static final int btn_radio_on_mtrl = 0x7f0800bb;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f0800bc;
    /**
     * Six consecutive values, 0x7f0800f6 to 0x7f0800fb, are declared from here through
     * design_snackbar_background.
     */
    public static final int design_bottom_navigation_item_background = 0x7f0800f6;
    public static final int design_fab_background = 0x7f0800f7;
    public static final int design_ic_visibility = 0x7f0800f8;
    public static final int design_ic_visibility_off = 0x7f0800f9;
    public static final int design_password_eye = 0x7f0800fa;
    public static final int design_snackbar_background = 0x7f0800fb;
    /**
     * Although this field and the next are declared side by side, their values sit far apart:
     * 0x7f0801f8 minus 0x7f080194 is 100.
     */
    public static final int ic_clock_black_24dp = 0x7f080194;
    public static final int ic_keyboard_black_24dp = 0x7f0801f8;
    public static final int ic_mtrl_checked_circle = 0x7f08020e;
    public static final int ic_mtrl_chip_checked_black = 0x7f08020f;
    public static final int ic_mtrl_chip_checked_circle = 0x7f080210;
    public static final int ic_mtrl_chip_close_circle = 0x7f080211;
    /**
     * Another block of ten runs without a hole from 0x7f0802be to 0x7f0802c7: 0x2c7 minus 0x2be is
     * 9, plus one is 10.
     */
    public static final int material_cursor_drawable = 0x7f0802be;
    public static final int material_ic_calendar_black_24dp = 0x7f0802bf;
    public static final int material_ic_clear_black_24dp = 0x7f0802c0;
    public static final int material_ic_edit_black_24dp = 0x7f0802c1;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0802c2;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0802c3;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0802c4;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0802c5;
    public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0802c6;
    public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0802c7;
    /**
     * Nine consecutive ids start here, running 0x7f0802d9 through 0x7f0802e1 and ending at
     * mtrl_tabs_default_indicator.
     */
    public static final int mtrl_dialog_background = 0x7f0802d9;
    public static final int mtrl_dropdown_arrow = 0x7f0802da;
    public static final int mtrl_ic_arrow_drop_down = 0x7f0802db;
    public static final int mtrl_ic_arrow_drop_up = 0x7f0802dc;
    public static final int mtrl_ic_cancel = 0x7f0802dd;
    public static final int mtrl_ic_error = 0x7f0802de;
    public static final int mtrl_popupmenu_background = 0x7f0802df;
    public static final int mtrl_popupmenu_background_dark = 0x7f0802e0;
    public static final int mtrl_tabs_default_indicator = 0x7f0802e1;
    public static final int navigation_empty_icon = 0x7f0802ec;
    /**
     * The notification ids run from 0x7f0802fb to 0x7f080302 without a hole, then resume at
     * 0x7f080306 on the template icon line further down.
     */
    public static final int notification_action_background = 0x7f0802fb;
    public static final int notification_bg = 0x7f0802fc;
    public static final int notification_bg_low = 0x7f0802fd;
    public static final int notification_bg_low_normal = 0x7f0802fe;
    public static final int notification_bg_low_pressed = 0x7f0802ff;
    public static final int notification_bg_normal = 0x7f080300;
    public static final int notification_bg_normal_pressed = 0x7f080301;
    public static final int notification_icon_background = 0x7f080302;
    /**
     * After 0x7f080302 the values skip three numbers before this one, 0x7f080306, so counting
     * lines from notification_action_background would land on the wrong id.
     */
    public static final int notification_template_icon_bg = 0x7f080306;
    public static final int notification_template_icon_low_bg = 0x7f080307;
    public static final int notification_tile_bg = 0x7f080308;
    public static final int notify_panel_notification_icon_bg = 0x7f080309;
    /**
     * Every field is public, static and final, so any code can read these values but none can be
     * reassigned at run time. Because each is a constant expression, the fields may also serve as
     * case labels in a switch statement.
     */
    public static final int test_custom_background = 0x7f080393;
    public static final int tooltip_frame_dark = 0x7f08039a;
    /**
     * This is the last and largest id, 0x7f08039b. Any value added to this table must differ from
     * all the others, because code that compares ids cannot tell apart two fields that hold the
     * same int.
     */
    public static final int tooltip_frame_light = 0x7f08039b;
}
