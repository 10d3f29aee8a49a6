/*
 * Holds named int constants that other code reads by static reference, for example
 * DrawableIds.mtrl_dialog_background. Every value shares the upper half 0x7f08, and the list is
 * ordered two ways at once: names ascend alphabetically and values ascend strictly with them, with
 * no value repeated. Runs of adjacent values alternate with gaps, so the table is a lookup by
 * name, not a range that can be walked. Nothing here keeps state or needs calls in any order; the
 * class only supplies values at compile time.
 */
package ui.resources;

/**
 * Declared abstract, so it cannot be instantiated with new; it has no instance members, and its
 * fields are reached through the class name.
 */
abstract public class DrawableIds {

  /**
   * Each field is static final with a literal initializer, so it is a compile-time constant that
   * javac copies into every class reading it; a changed value here reaches already compiled
   * callers only once they are rebuilt. The same property lets these names serve as switch case
   * labels. The abc_ run is contiguous: 79 constants from 0x7f08002f to 0x7f08007d, each one above
   * the previous (0x7d minus 0x2f is 0x4e, that is 78 steps).
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f08002f;
  public static final int abc_action_bar_item_background_material = 0x7f080030;
  public static final int abc_btn_borderless_material = 0x7f080031;
  public static final int abc_btn_check_material = 0x7f080032;
  public static final int abc_btn_check_material_anim = 0x7f080033;
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080034;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080035;
  public static final int abc_btn_colored_material = 0x7f080036;
  public static final int abc_btn_default_mtrl_shape = 0x7f080037;
  public static final int abc_btn_radio_material = 0x7f080038;
  public static final int abc_btn_radio_material_anim = 0x7f080039;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08003a;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08003b;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08003c;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08003d;
  public static final int abc_cab_background_internal_bg = 0x7f08003e;
  public static final int abc_cab_background_top_material = 0x7f08003f;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080040;
  public static final int abc_control_background_material = 0x7f080041;
  public static final int abc_dialog_material_background = 0x7f080042;
  public static final int abc_edit_text_material = 0x7f080043;
  public static final int abc_ic_ab_back_material = 0x7f080044;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080045;
  public static final int abc_ic_clear_material = 0x7f080046;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080047;
  public static final int abc_ic_go_search_api_material = 0x7f080048;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080049;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08004a;
  public static final int abc_ic_menu_overflow_material = 0x7f08004b;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08004c;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08004d;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08004e;
  public static final int abc_ic_search_api_material = 0x7f08004f;
  public static final int abc_ic_voice_search_api_material = 0x7f080050;
  public static final int abc_item_background_holo_dark = 0x7f080051;
  public static final int abc_item_background_holo_light = 0x7f080052;
  public static final int abc_list_divider_material = 0x7f080053;
  public static final int abc_list_divider_mtrl_alpha = 0x7f080054;
  public static final int abc_list_focused_holo = 0x7f080055;
  public static final int abc_list_longpressed_holo = 0x7f080056;
  public static final int abc_list_pressed_holo_dark = 0x7f080057;
  public static final int abc_list_pressed_holo_light = 0x7f080058;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080059;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f08005a;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f08005b;
  public static final int abc_list_selector_disabled_holo_light = 0x7f08005c;
  public static final int abc_list_selector_holo_dark = 0x7f08005d;
  public static final int abc_list_selector_holo_light = 0x7f08005e;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08005f;
  public static final int abc_popup_background_mtrl_mult = 0x7f080060;
  public static final int abc_ratingbar_indicator_material = 0x7f080061;
  public static final int abc_ratingbar_material = 0x7f080062;
  public static final int abc_ratingbar_small_material = 0x7f080063;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080064;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080065;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080066;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080067;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080068;
  public static final int abc_seekbar_thumb_material = 0x7f080069;
  public static final int abc_seekbar_tick_mark_material = 0x7f08006a;
  public static final int abc_seekbar_track_material = 0x7f08006b;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f08006c;
  public static final int abc_spinner_textfield_background_material = 0x7f08006d;
  public static final int abc_star_black_48dp = 0x7f08006e;
  public static final int abc_star_half_black_48dp = 0x7f08006f;
  public static final int abc_switch_thumb_material = 0x7f080070;
  public static final int abc_switch_track_mtrl_alpha = 0x7f080071;
  public static final int abc_tab_indicator_material = 0x7f080072;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f080073;
  public static final int abc_text_cursor_material = 0x7f080074;
  public static final int abc_text_select_handle_left_mtrl = 0x7f080075;
  public static final int abc_text_select_handle_middle_mtrl = 0x7f080076;
  public static final int abc_text_select_handle_right_mtrl = 0x7f080077;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080078;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080079;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08007a;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08007b;
  public static final int abc_textfield_search_material = 0x7f08007c;
  public static final int abc_vector_test = 0x7f08007d;
  /**
   * Values jump from 0x7f08007d to 0x7f080081 here, skipping three numbers no constant in this
   * table uses, and 0x7f080083 after this pair is unused too, so an identifier must never be
   * computed as another plus an offset.
   */
  public static final int avd_hide_password = 0x7f080081;
  public static final int avd_show_password = 0x7f080082;
  /**
   * The btn_ run is contiguous from 0x7f080084 to 0x7f08008b, eight constants, before the jump to
   * 0x7f0800bc.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f080084;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080085;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f080086;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080087;
  public static final int btn_radio_off_mtrl = 0x7f080088;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080089;
  public static final int btn_radio_on_mtrl = 0x7f08008a;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08008b;
  /**
   * Five adjacent values, 0x7f0800bc through 0x7f0800c0; after these the spacing widens sharply,
   * the next constant being 0x7f080136, 118 above.
   */
  public static final int design_fab_background = 0x7f0800bc;
  public static final int design_ic_visibility = 0x7f0800bd;
  public static final int design_ic_visibility_off = 0x7f0800be;
  public static final int design_password_eye = 0x7f0800bf;
  public static final int design_snackbar_background = 0x7f0800c0;
  /**
   * The ic_ constants are the most scattered part of the table: only three short runs are
   * contiguous, 0x7f08014c to 0x7f080151 (six values), 0x7f0801fc to 0x7f0801fe (three) and
   * 0x7f08020c to 0x7f08020f (four), while the rest stand alone.
   */
  public static final int ic_arrow_back_black_24 = 0x7f080136;
  public static final int ic_call_answer = 0x7f08014c;
  public static final int ic_call_answer_low = 0x7f08014d;
  public static final int ic_call_answer_video = 0x7f08014e;
  public static final int ic_call_answer_video_low = 0x7f08014f;
  public static final int ic_call_decline = 0x7f080150;
  public static final int ic_call_decline_low = 0x7f080151;
  public static final int ic_clear_black_24 = 0x7f08015e;
  public static final int ic_clock_black_24dp = 0x7f080160;
  public static final int ic_keyboard_black_24dp = 0x7f0801db;
  public static final int ic_m3_chip_check = 0x7f0801fc;
  public static final int ic_m3_chip_checked_circle = 0x7f0801fd;
  public static final int ic_m3_chip_close = 0x7f0801fe;
  public static final int ic_mtrl_checked_circle = 0x7f08020c;
  public static final int ic_mtrl_chip_checked_black = 0x7f08020d;
  public static final int ic_mtrl_chip_checked_circle = 0x7f08020e;
  public static final int ic_mtrl_chip_close_circle = 0x7f08020f;
  public static final int ic_search_black_24 = 0x7f08027b;
  /**
   * In decimal, as these values appear when printed with Integer.toString, 0x7f0802c2 is
   * 2131231426: the shared upper half 0x7f080000 is 2131230720 and 0x2c2 adds 706. Every constant
   * here is below 0x80000000, so signed int comparison orders them the same way as their hex
   * spelling.
   */
  public static final int indeterminate_static = 0x7f0802c2;
  /**
   * The m3_ and material_ names form one unbroken run across the prefix change: 0x7f0802c8 to
   * 0x7f0802dc, 21 constants, eleven with the m3_ prefix and ten with material_.
   */
  public static final int m3_avd_hide_password = 0x7f0802c8;
  public static final int m3_avd_show_password = 0x7f0802c9;
  public static final int m3_bottom_sheet_drag_handle = 0x7f0802ca;
  public static final int m3_password_eye = 0x7f0802cb;
  public static final int m3_popupmenu_background_overlay = 0x7f0802cc;
  public static final int m3_radiobutton_ripple = 0x7f0802cd;
  public static final int m3_selection_control_ripple = 0x7f0802ce;
  public static final int m3_tabs_background = 0x7f0802cf;
  public static final int m3_tabs_line_indicator = 0x7f0802d0;
  public static final int m3_tabs_rounded_line_indicator = 0x7f0802d1;
  public static final int m3_tabs_transparent_background = 0x7f0802d2;
  public static final int material_cursor_drawable = 0x7f0802d3;
  public static final int material_ic_calendar_black_24dp = 0x7f0802d4;
  public static final int material_ic_clear_black_24dp = 0x7f0802d5;
  public static final int material_ic_edit_black_24dp = 0x7f0802d6;
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0802d7;
  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0802d8;
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0802d9;
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0802da;
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0802db;
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0802dc;
  /**
   * The mtrl_ run is the longest contiguous block: 37 constants from 0x7f080377 to 0x7f08039b
   * (0x39b minus 0x377 is 0x24, or 36 steps), reached after a jump of 155 from 0x7f0802dc.
   */
  public static final int mtrl_bottomsheet_drag_handle = 0x7f080377;
  public static final int mtrl_checkbox_button = 0x7f080378;
  public static final int mtrl_checkbox_button_checked_unchecked = 0x7f080379;
  public static final int mtrl_checkbox_button_icon = 0x7f08037a;
  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f08037b;
  public static final int mtrl_checkbox_button_icon_checked_unchecked = 0x7f08037c;
  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f08037d;
  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f08037e;
  public static final int mtrl_checkbox_button_icon_unchecked_checked = 0x7f08037f;
  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f080380;
  public static final int mtrl_checkbox_button_unchecked_checked = 0x7f080381;
  public static final int mtrl_dialog_background = 0x7f080382;
  public static final int mtrl_dropdown_arrow = 0x7f080383;
  public static final int mtrl_ic_arrow_drop_down = 0x7f080384;
  public static final int mtrl_ic_arrow_drop_up = 0x7f080385;
  public static final int mtrl_ic_cancel = 0x7f080386;
  public static final int mtrl_ic_check_mark = 0x7f080387;
  public static final int mtrl_ic_checkbox_checked = 0x7f080388;
  public static final int mtrl_ic_checkbox_unchecked = 0x7f080389;
  public static final int mtrl_ic_error = 0x7f08038a;
  public static final int mtrl_ic_indeterminate = 0x7f08038b;
  public static final int mtrl_navigation_bar_item_background = 0x7f08038c;
  public static final int mtrl_popupmenu_background = 0x7f08038d;
  public static final int mtrl_popupmenu_background_overlay = 0x7f08038e;
  /**
   * Ordering is plain character order, so mtrl_switch_thumb precedes mtrl_switch_thumb_checked and
   * both precede mtrl_switch_track; a new constant placed by name keeps the values ascending only
   * if its value also lies between its neighbours.
   */
  public static final int mtrl_switch_thumb = 0x7f08038f;
  public static final int mtrl_switch_thumb_checked = 0x7f080390;
  public static final int mtrl_switch_thumb_checked_pressed = 0x7f080391;
  public static final int mtrl_switch_thumb_checked_unchecked = 0x7f080392;
  public static final int mtrl_switch_thumb_pressed = 0x7f080393;
  public static final int mtrl_switch_thumb_pressed_checked = 0x7f080394;
  public static final int mtrl_switch_thumb_pressed_unchecked = 0x7f080395;
  public static final int mtrl_switch_thumb_unchecked = 0x7f080396;
  public static final int mtrl_switch_thumb_unchecked_checked = 0x7f080397;
  public static final int mtrl_switch_thumb_unchecked_pressed = 0x7f080398;
  public static final int mtrl_switch_track = 0x7f080399;
  public static final int mtrl_switch_track_decoration = 0x7f08039a;
  public static final int mtrl_tabs_default_indicator = 0x7f08039b;
  /**
   * Sits alone at 0x7f08039f, four above the end of the mtrl_ run, with 0x7f0803a0 unused before
   * the notification_ run.
   */
  public static final int navigation_empty_icon = 0x7f08039f;
  /**
   * The notification_ run holds twelve adjacent values, 0x7f0803a1 to 0x7f0803ac, and
   * notify_panel_notification_icon_bg at 0x7f0803ad extends it to thirteen, since notify_ sorts
   * directly after notification_.
   */
  public static final int notification_action_background = 0x7f0803a1;
  public static final int notification_bg = 0x7f0803a2;
  public static final int notification_bg_low = 0x7f0803a3;
  public static final int notification_bg_low_normal = 0x7f0803a4;
  public static final int notification_bg_low_pressed = 0x7f0803a5;
  public static final int notification_bg_normal = 0x7f0803a6;
  public static final int notification_bg_normal_pressed = 0x7f0803a7;
  public static final int notification_icon_background = 0x7f0803a8;
  public static final int notification_oversize_large_icon_bg = 0x7f0803a9;
  public static final int notification_template_icon_bg = 0x7f0803aa;
  public static final int notification_template_icon_low_bg = 0x7f0803ab;
  public static final int notification_tile_bg = 0x7f0803ac;
  public static final int notify_panel_notification_icon_bg = 0x7f0803ad;
  /**
   * The last three constants are spread out: 0x7f0803fd, then a gap of seven before the adjacent
   * pair 0x7f080404 and 0x7f080405.
   */
  public static final int test_level_drawable = 0x7f0803fd;
  public static final int tooltip_frame_dark = 0x7f080404;
  /**
   * 0x7f080405 is the largest value, 2131231749 in decimal, so the table spans 983 numbers from
   * 0x7f08002f while defining only 188 constants.
   */
  public static final int tooltip_frame_light = 0x7f080405;

}
