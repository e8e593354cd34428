package ru.rallerel.gelios.gogpsme;

/**
 * Convenience class that aggregates all resource identifiers
 * used in the project.
 */

public final class R {


    private R() {
    }

    /**
     * Animation resources
     */
    public static final class anim {
        private anim() {
        }


        public static int collapse_rotator = 2130771992;


        public static int dns_hide_translator = 2130771997;


        public static int dns_show_translator = 2130771998;


        public static int expand_rotator = 2130771999;
    }


    /**
     * Array resources
     */
    public static final class array {
        private array() {
        }


        public static int available_lang = 2130903040;


        public static int days = 2130903041;


        public static int map_names = 2130903043;


        public static int map_names_value = 2130903044;


        public static int notifications_type_array = 2130903045;


        public static int system_phone_names = 2130903046;


        public static int track_color_values = 2130903047;
    }


    /**
     * Attribute type resources
     */
    public static final class attr {
        private attr() {
        }


        public static int chat_chat_background = 2130968749;


        public static int chat_fab_mic_fab = 2130968751;


        public static int chat_fab_send_fab = 2130968752;


        public static int chat_outgoing_message_bg = 2130968753;


        public static int chat_player_progress = 2130968750;


        public static int colorPrimarySemiTransparent = 2130968862;


        public static int color_text = 2130968886;


        public static int color_text_hint = 2130968887;


        public static int dashboard_bg = 2130968947;


        public static int dashboard_btn_bg = 2130968948;


        public static int dashboard_buttons_encouragement = 2130968949;


        public static int dashboard_buttons_find = 2130968950;


        public static int dashboard_buttons_listening = 2130968951;


        public static int dashboard_buttons_measurement = 2130968952;


        public static int dashboard_chat = 2130968953;


        public static int dashboard_photo_tracker_default = 2130968954;


        public static int dashboard_photo_user_default = 2130968955;


        public static int geozone_divider_view_color = 2130969134;


        public static int login_password_icon = 2130969320;


        public static int login_user_icon = 2130969321;


        public static int map_buttons_geozones = 2130969326;


        public static int map_buttons_layers = 2130969327;


        public static int map_buttons_location = 2130969328;


        public static int map_buttons_share = 2130969329;


        public static int map_buttons_zoom_in = 2130969330;


        public static int map_buttons_zoom_out = 2130969331;


        public static int map_geozone_center = 2130969332;


        public static int progress_drawable_def = 2130969529;


        public static int settings_title_bg = 2130969574;


        public static int splashGradient = 2130969629;


        public static int tab_icon_dashboard = 2130969716;


        public static int tab_icon_info = 2130969717;


        public static int tab_icon_map = 2130969718;


        public static int tab_icon_notification = 2130969719;


        public static int toggle_button_bg_left = 2130969821;


        public static int toggle_button_bg_right = 2130969822;


        public static int toggle_button_group_bg = 2130969823;
    }


    /**
     * Color resources
     */
    public static final class color {
        private color() {
        }


        public static int black_grey_color_selector = 2131099681;


        public static int black_white_color_selector = 2131099682;


        public static int button_checked = 2131099689;


        public static int button_disable = 2131099690;


        public static int button_normal = 2131099691;


        public static int button_pressed = 2131099692;


        public static int chat_message_counter_bg = 2131099701;


        public static int chat_message_counter_color = 2131099702;


        public static int chat_player_progress_blue = 2131099703;


        public static int chat_player_progress_pink = 2131099704;


        public static int chat_sent_time_text_color = 2131099705;


        public static int colorAccent = 2131099708;


        public static int colorBlack = 2131099709;


        public static int colorBlue = 2131099710;


        public static int colorBrown = 2131099711;


        public static int colorCyan = 2131099712;


        public static int colorGreen = 2131099713;


        public static int colorGrey = 2131099714;


        public static int colorGreyLight = 2131099715;


        public static int colorPalette1 = 2131099716;


        public static int colorPalette10 = 2131099717;


        public static int colorPalette12 = 2131099718;


        public static int colorPalette15 = 2131099719;


        public static int colorPalette16 = 2131099720;


        public static int colorPalette17 = 2131099721;


        public static int colorPalette18 = 2131099722;


        public static int colorPalette2 = 2131099723;


        public static int colorPalette3 = 2131099724;


        public static int colorPalette4 = 2131099725;


        public static int colorPalette5 = 2131099726;


        public static int colorPalette6 = 2131099727;


        public static int colorPalette7 = 2131099728;


        public static int colorPalette8 = 2131099729;


        public static int colorPalette9 = 2131099730;


        public static int colorRed = 2131099731;


        public static int colorTint = 2131099732;


        public static int colorTint2 = 2131099733;


        public static int colorTint3 = 2131099734;


        public static int colorViolet = 2131099735;


        public static int colorYellow = 2131099736;


        public static int colorZoneFill = 2131099737;


        public static int colorZoneStroke = 2131099738;


        public static int color_blue_Palette15 = 2131099706;


        public static int color_blue_Palette5 = 2131099707;


        public static int color_text_blue = 2131099739;


        public static int color_text_blue_hint = 2131099740;


        public static int color_text_pink = 2131099741;


        public static int color_text_pink_hint = 2131099742;


        public static int dashboard_unit_next_end = 2131099754;


        public static int dashboard_unit_next_start = 2131099755;


        public static int geozone_divider_view_color_blue = 2131099810;


        public static int geozone_divider_view_color_pink = 2131099811;


        public static int info_fragment_text_color = 2131099814;


        public static int info_fragment_text_color_hint = 2131099815;


        public static int login_field_bg = 2131099816;


        public static int mapMarkerTitleColorGreen = 2131100252;


        public static int mapMarkerTitleColorRed = 2131100253;


        public static int mapMarkerTitleColorYellow = 2131100254;


        public static int notification_type_bg = 2131100474;


        public static int primary_light_blue = 2131100481;


        public static int primary_light_pink = 2131100482;


        public static int settings_alarm_day_color = 2131100497;


        public static int settings_text_color = 2131100495;


        public static int settings_text_color_hint = 2131100496;


        public static int splashEnd_blue = 2131100498;


        public static int splashEnd_c1 = 2131100499;


        public static int splashEnd_c2 = 2131100500;


        public static int splashEnd_c3 = 2131100501;


        public static int splashEnd_pink = 2131100502;


        public static int splashStart_blue = 2131100503;


        public static int splashStart_pink = 2131100504;


        public static int tabLayout_semitransparent = 2131100511;


        public static int tabLayout_semitransparent_blue = 2131100512;


        public static int tab_color_selector = 2131100513;


        public static int track_time_color_selector = 2131100519;


        public static int track_time_picker_title_color = 2131100516;


        public static int track_time_text_color_deselected = 2131100517;


        public static int track_time_text_color_selected = 2131100518;
    }


    /**
     * Dimension resources
     */
    public static final class dimen {
        private dimen() {
        }


        public static int activity_horizontal_margin = 2131165265;


        public static int activity_vertical_margin = 2131165266;


        public static int bar_bottom_offset = 2131165268;


        public static int bar_vertical_offset = 2131165269;


        public static int bar_xaxis_text_size = 2131165270;


        public static int chat_photo_height = 2131165274;


        public static int chat_photo_width = 2131165275;


        public static int dashboard_header_total_height = 2131165284;


        public static int dashboard_image = 2131165285;


        public static int dashboard_image_padding = 2131165286;


        public static int dashboard_toolbar_height = 2131165287;


        public static int geozone_patch_offset = 2131165377;


        public static int graph_axis_text_size = 2131165378;


        public static int graph_legend_text_size = 2131165379;


        public static int graph_params_left_padding = 2131165380;


        public static int graph_params_padding = 2131165381;


        public static int icon_height = 2131165389;


        public static int icon_width = 2131165390;


        public static int left_drawer_width = 2131165394;


        public static int login_field_height = 2131165395;


        public static int login_field_height_half = 2131165396;


        public static int login_field_height_quoter = 2131165397;


        public static int map_photo_icon_height = 2131165786;


        public static int map_photo_icon_width = 2131165787;


        public static int markerTextSize = 2131165788;


        public static int pin_label_corner = 2131166039;


        public static int qr_scanner_view_height = 2131166047;


        public static int qr_scanner_view_width = 2131166048;


        public static int settings_contact_list_item_height = 2131166049;


        public static int settings_image = 2131166050;


        public static int toggle_button_corner = 2131166055;


        public static int toggle_button_corner_x2 = 2131166056;


        public static int toggle_button_stroke = 2131166057;


        public static int zoneStrokeWidth = 2131166066;


        public static int zoneTextSize = 2131166067;
    }


    /**
     * Drawable resources
     */
    public static final class drawable {
        private drawable() {
        }


        public static int alert_day_selector = 2131230841;


        public static int alert_likes_ic = 2131230842;


        public static int alert_minus_ic = 2131230843;


        public static int alert_plus_ic = 2131230844;


        public static int app_bar_save_ic = 2131230845;


        public static int background_label = 2131230848;


        public static int baloon_map_bg = 2131230849;


        public static int border_grey = 2131230851;


        public static int button_bg = 2131230861;


        public static int button_border_grey_bg = 2131230862;


        public static int chat_app_bar_download_photo_ic = 2131230864;


        public static int chat_fab_mic = 2131230865;


        public static int chat_fab_mic_blue = 2131230866;


        public static int chat_fab_mic_pink = 2131230867;


        public static int chat_fab_send = 2131230868;


        public static int chat_fab_send_blue = 2131230869;


        public static int chat_fab_send_pink = 2131230870;


        public static int chat_incoming_message_bg_p = 2131230871;


        public static int chat_message_bg_p = 2131230872;


        public static int chat_outgoing_message_bg_blue = 2131230873;


        public static int chat_outgoing_message_bg_p = 2131230874;


        public static int chat_player_button = 2131230875;


        public static int chat_player_pause_button = 2131230876;


        public static int chat_player_play_button = 2131230877;


        public static int chat_record_button = 2131230878;


        public static int chat_recording_timer_bg = 2131230879;


        public static int chat_send_ok = 2131230880;


        public static int chat_send_status = 2131230881;


        public static int check_box_image = 2131230882;


        public static int check_on = 2131230883;


        public static int contacts_contact_ic = 2131230903;


        public static int contacts_phone_ic = 2131230904;


        public static int contacts_sos_ic = 2131230905;


        public static int dashboard_action_button_selector_blue = 2131230906;


        public static int dashboard_action_button_selector_pink = 2131230907;


        public static int dashboard_app_bar_settings_ic = 2131230908;


        public static int dashboard_app_bar_signal_ok_error_ic = 2131230909;


        public static int dashboard_app_bar_signal_ok_ic = 2131230910;


        public static int dashboard_app_bar_signal_ok_no_error_ic = 2131230911;


        public static int dashboard_arrow_next_unit = 2131230912;


        public static int dashboard_arrow_next_unit_pressed = 2131230913;


        public static int dashboard_arrow_prev_unit = 2131230914;


        public static int dashboard_arrow_prev_unit_pressed = 2131230915;


        public static int dashboard_bg_blue = 2131230916;


        public static int dashboard_bg_pink = 2131230917;


        public static int dashboard_button_bg_blue = 2131230918;


        public static int dashboard_button_bg_pink = 2131230919;


        public static int dashboard_button_bg_pressed_blue = 2131230920;


        public static int dashboard_button_bg_pressed_pink = 2131230921;


        public static int dashboard_buttons_encouragement_ic_blue = 2131230922;


        public static int dashboard_buttons_encouragement_ic_pink = 2131230923;


        public static int dashboard_buttons_find_ic_blue = 2131230924;


        public static int dashboard_buttons_find_ic_pink = 2131230925;


        public static int dashboard_buttons_listening_ic_blue = 2131230926;


        public static int dashboard_buttons_listening_ic_pink = 2131230927;


        public static int dashboard_chat_ic = 2131230928;


        public static int dashboard_chat_ic_blue = 2131230929;


        public static int dashboard_parameters_address_ic = 2131230930;


        public static int dashboard_parameters_alarm_clock_ic = 2131230931;


        public static int dashboard_parameters_balance_ic = 2131230932;


        public static int dashboard_parameters_battery_ic = 2131230933;


        public static int dashboard_parameters_last_mes_ic = 2131230934;


        public static int dashboard_parameters_likes_ic = 2131230935;


        public static int dashboard_parameters_steps_ic = 2131230936;


        public static int dashboard_photo_tracker_default_blue = 2131230937;


        public static int dashboard_photo_tracker_default_pink = 2131230938;


        public static int dashboard_photo_user_default_blue = 2131230939;


        public static int dashboard_photo_user_default_pink = 2131230940;


        public static int dashboard_pink_buttons_measurement_blue = 2131230941;


        public static int dashboard_pink_buttons_measurement_pink = 2131230942;


        public static int dashboard_pink_parameters__temperature_blue = 2131230943;


        public static int dashboard_pink_parameters__temperature_pink = 2131230944;


        public static int dashboard_pink_parameters_last_mes_green = 2131230945;


        public static int dashboard_pink_pressure = 2131230946;


        public static int dashboard_pink_pulse = 2131230947;


        public static int dashboard_unit_next_button_bg = 2131230948;


        public static int dashboard_user_bg = 2131230949;


        public static int dialog_day_color_selector = 2131230955;


        public static int geozones_app_bar_add_ic = 2131231036;


        public static int geozones_geozone_delete_ic = 2131231037;


        public static int geozones_geozone_ic = 2131231038;


        public static int green_toast_bg = 2131231041;


        public static int ic_background = 2131231044;


        public static int ic_car_and_geozone = 2131231051;


        public static int ic_center_geofences_and_name = 2131231052;


        public static int ic_center_geofences_and_name_bg = 2131231053;


        public static int ic_center_geofences_and_name_color = 2131231054;


        public static int ic_center_geofences_bg = 2131231055;


        public static int ic_check_box = 2131231056;


        public static int ic_check_box_outline_blank = 2131231057;


        public static int ic_check_box_part = 2131231058;


        public static int ic_chronology_info_duration = 2131231059;


        public static int ic_chronology_info_time = 2131231060;


        public static int ic_close = 2131231063;


        public static int ic_close_info = 2131231064;


        public static int ic_cursor_small = 2131231065;


        public static int ic_dashboard_image_bg = 2131231066;


        public static int ic_dashboard_signal_selector = 2131231067;


        public static int ic_default_car = 2131231068;


        public static int ic_disclosure_arrow = 2131231069;


        public static int ic_disclosure_horizontal = 2131231070;


        public static int ic_disclosure_horizontal_active = 2131231071;


        public static int ic_exit = 2131231072;


        public static int ic_feedback_icon = 2131231073;


        public static int ic_finish_pin = 2131231074;


        public static int ic_finish_pin_bg = 2131231075;


        public static int ic_finish_pin_color = 2131231076;


        public static int ic_finish_pin_colored = 2131231077;


        public static int ic_foreground = 2131231078;


        public static int ic_geofence = 2131231079;


        public static int ic_geofence_colored = 2131231080;


        public static int ic_last_connected_object = 2131231082;


        public static int ic_launcher_background = 2131231083;


        public static int ic_launcher_foreground = 2131231084;


        public static int ic_location_object = 2131231085;


        public static int ic_map_moving_indicator = 2131231089;


        public static int ic_map_pin_bg = 2131231090;


        public static int ic_map_pin_default = 2131231091;


        public static int ic_map_pin_default_bg = 2131231092;


        public static int ic_map_pin_default_color = 2131231093;


        public static int ic_map_pin_default_colored = 2131231094;


        public static int ic_map_pin_moves_arrow = 2131231095;


        public static int ic_map_pin_normal = 2131231096;


        public static int ic_map_pin_parking_indicator = 2131231097;


        public static int ic_map_pin_selected = 2131231098;


        public static int ic_map_pin_selector = 2131231099;


        public static int ic_map_zoom_in = 2131231100;


        public static int ic_map_zoom_out = 2131231101;


        public static int ic_parking_pin_bg = 2131231110;


        public static int ic_parking_selector = 2131231111;


        public static int ic_password_icon = 2131231112;


        public static int ic_search = 2131231113;


        public static int ic_search_active = 2131231114;


        public static int ic_speed_object = 2131231116;


        public static int ic_start_pin = 2131231117;


        public static int ic_start_pin_color = 2131231118;


        public static int ic_stop_pin_bg = 2131231119;


        public static int ic_stop_selector = 2131231120;


        public static int ic_user_icon = 2131231121;


        public static int icon_with_border_bg = 2131231122;


        public static int legend_drawable_line = 2131231124;


        public static int legend_drawable_square = 2131231125;


        public static int login_bg_blue = 2131231126;


        public static int login_bg_common = 2131231127;


        public static int login_bg_pink = 2131231128;


        public static int login_button_bg_drawable = 2131231129;


        public static int login_button_bg_drawable_selected = 2131231130;


        public static int login_button_selector = 2131231131;


        public static int login_logo = 2131231132;


        public static int login_map_bg = 2131231133;


        public static int login_pas_ic_blue = 2131231134;


        public static int login_text_bg = 2131231135;


        public static int login_user_ic_blue = 2131231136;


        public static int map_app_bar_geozones_ic = 2131231148;


        public static int map_app_bar_track_bg = 2131231149;


        public static int map_app_bar_track_ic = 2131231150;


        public static int map_buttons_geozones_blue = 2131231151;


        public static int map_buttons_geozones_off_blue = 2131231152;


        public static int map_buttons_geozones_off_pink = 2131231153;


        public static int map_buttons_geozones_on_blue = 2131231154;


        public static int map_buttons_geozones_on_pink = 2131231155;


        public static int map_buttons_geozones_pink = 2131231156;


        public static int map_buttons_layers_blue = 2131231157;


        public static int map_buttons_layers_pink = 2131231158;


        public static int map_buttons_my_location_blue = 2131231159;


        public static int map_buttons_my_location_pink = 2131231160;


        public static int map_buttons_share_blue = 2131231161;


        public static int map_buttons_share_pink = 2131231162;


        public static int map_buttons_zoom_in_blue = 2131231163;


        public static int map_buttons_zoom_in_pink = 2131231164;


        public static int map_buttons_zoom_out_blue = 2131231165;


        public static int map_buttons_zoom_out_pink = 2131231166;


        public static int map_geozone_center_blue = 2131231167;


        public static int map_geozone_center_pink = 2131231168;


        public static int map_info_battery_ic = 2131231169;


        public static int map_info_clear_ic = 2131231170;


        public static int map_pin_error = 2131231171;


        public static int map_pin_no_error = 2131231172;


        public static int map_pin_ok = 2131231173;


        public static int new_message_count_bg = 2131231228;


        public static int notifications_app_bar_filter_ic = 2131231242;


        public static int notifications_app_bar_help_ic = 2131231243;


        public static int notifications_message_ic = 2131231244;


        public static int popup_window_bg = 2131231251;


        public static int progress_drawable_def_blue = 2131231254;


        public static int progress_drawable_def_pink = 2131231255;


        public static int progress_drawable_indef = 2131231256;


        public static int replenish_balance = 2131231257;


        public static int settings_add_photo_ic = 2131231258;


        public static int settings_not_disturb_ic = 2131231259;


        public static int splash_background = 2131231260;


        public static int splash_screen_logo = 2131231261;


        public static int t_state_selector = 2131231262;


        public static int tab_bar_blue_dashboard_ic = 2131231263;


        public static int tab_bar_blue_dashboard_selected_ic = 2131231264;


        public static int tab_bar_blue_info_ic = 2131231265;


        public static int tab_bar_blue_info_selected_ic = 2131231266;


        public static int tab_bar_blue_map_ic = 2131231267;


        public static int tab_bar_blue_map_selected_ic = 2131231268;


        public static int tab_bar_blue_notifications_ic = 2131231269;


        public static int tab_bar_blue_notifications_selected_ic = 2131231270;


        public static int tab_bar_pink_dashboard_ic = 2131231271;


        public static int tab_bar_pink_dashboard_selected_ic = 2131231272;


        public static int tab_bar_pink_info_ic = 2131231273;


        public static int tab_bar_pink_info_selected_ic = 2131231274;


        public static int tab_bar_pink_map_ic = 2131231275;


        public static int tab_bar_pink_map_selected_ic = 2131231276;


        public static int tab_bar_pink_notifications_ic = 2131231277;


        public static int tab_bar_pink_notifications_selected_ic = 2131231278;


        public static int tab_blue_dashboard_bg = 2131231279;


        public static int tab_blue_info_bg = 2131231280;


        public static int tab_blue_map_bg = 2131231281;


        public static int tab_blue_notification_bg = 2131231282;


        public static int tab_pink_dashboard_bg = 2131231283;


        public static int tab_pink_info_bg = 2131231284;


        public static int tab_pink_map_bg = 2131231285;


        public static int tab_pink_notification_bg = 2131231286;


        public static int toggle_button_bg_left_blue = 2131231288;


        public static int toggle_button_bg_left_pink = 2131231289;


        public static int toggle_button_bg_right_blue = 2131231290;


        public static int toggle_button_bg_right_pink = 2131231291;


        public static int toggle_button_group_bg_blue = 2131231292;


        public static int toggle_button_group_bg_pink = 2131231293;


        public static int toggle_selector = 2131231294;


        public static int toggle_state_off = 2131231295;


        public static int toggle_state_on = 2131231296;


        public static int track_title_window_bg = 2131231299;


        public static int wps_signal = 2131231300;


        public static int wps_signal1 = 2131231301;


        public static int wps_signal_blue = 2131231302;


        public static int wps_signal_rose = 2131231303;


        public static int yellow_toast_bg = 2131231304;


        public static int zoom_button_bg = 2131231305;
    }


    /**
     * Resource identifiers
     */
    public static final class id {
        private id() {
        }


        public static int accept_button = 2131361807;


        public static int action_add = 2131361842;


        public static int action_button_container = 2131361850;


        public static int action_right_drawer = 2131361860;


        public static int action_right_drawer2 = 2131361861;


        public static int action_save = 2131361862;


        public static int action_take_photo = 2131361863;


        public static int addDividerViewRight = 2131361868;


        public static int agreement_container = 2131361871;


        public static int alert_likes_count = 2131361873;


        public static int alert_likes_dec = 2131361874;


        public static int alert_likes_inc = 2131361875;


        public static int btn_more = 2131361896;


        public static int btn_today = 2131361897;


        public static int btn_week = 2131361898;


        public static int btn_yesterday = 2131361899;


        public static int bubble_description = 2131361900;


        public static int bubble_image = 2131361901;


        public static int bubble_subdescription = 2131361903;


        public static int bubble_title = 2131361904;


        public static int button1 = 2131361905;


        public static int button2 = 2131361906;


        public static int button_container = 2131361908;


        public static int cancel_button = 2131361910;


        public static int center_marker = 2131361915;


        public static int change_pass_button1 = 2131361919;


        public static int change_pass_confirm_pass = 2131361920;


        public static int change_pass_confirm_t_l = 2131361921;


        public static int change_pass_container = 2131361922;


        public static int change_pass_new_pass = 2131361923;


        public static int change_pass_old_pass = 2131361924;


        public static int change_pass_old_t_l = 2131361925;


        public static int chat_input_text_view = 2131361926;


        public static int chat_message_send_icon = 2131361927;


        public static int chat_message_time_text_view = 2131361928;


        public static int chat_photo_view = 2131361929;


        public static int chat_photo_view_container = 2131361930;


        public static int chat_player_duration = 2131361931;


        public static int chat_player_progress = 2131361932;


        public static int chat_record_remains_time_view = 2131361933;


        public static int chat_recording_progress = 2131361934;


        public static int chat_sound_play = 2131361935;


        public static int chat_sound_view_container = 2131361936;


        public static int childDividerArrow = 2131361939;


        public static int childIconView = 2131361940;


        public static int childIndicatorView = 2131361941;


        public static int childTextView = 2131361942;


        public static int childTextViewMessage = 2131361943;


        public static int childTextViewTime = 2131361944;


        public static int childTextViewTitle = 2131361945;


        public static int childTextViewType = 2131361946;


        public static int child_fragment = 2131361947;


        public static int child_photo_image_view = 2131361948;


        public static int child_photo_take_photo = 2131361949;


        public static int close_window_button = 2131361956;


        public static int container = 2131361960;


        public static int container_al1 = 2131361961;


        public static int container_al2 = 2131361962;


        public static int container_al3 = 2131361963;


        public static int container_analytic = 2131361964;


        public static int container_dialog_days = 2131361965;


        public static int container_disturb1 = 2131361966;


        public static int container_disturb2 = 2131361967;


        public static int container_disturb3 = 2131361968;


        public static int content_container = 2131361971;


        public static int content_fragment = 2131361972;


        public static int content_frame = 2131361973;


        public static int dashboard_encourage_btn = 2131361983;


        public static int dashboard_find_btn = 2131361984;


        public static int dashboard_measurement_btn = 2131361985;


        public static int dashboard_next_unit = 2131361986;


        public static int dashboard_overhear_btn = 2131361987;


        public static int dashboard_previous_unit = 2131361988;


        public static int date = 2131361989;


        public static int date_time_from = 2131361991;


        public static int date_time_to = 2131361992;


        public static int drawer_layout = 2131362016;


        public static int edit_name = 2131362022;


        public static int execute_button = 2131362033;


        public static int expanded_list_unit = 2131362085;


        public static int fade = 2131362087;


        public static int faq_container = 2131362088;


        public static int feedback_button = 2131362089;


        public static int feedback_container = 2131362090;


        public static int footer_container = 2131362106;


        public static int geozone_shown = 2131362110;


        public static int group_spinner = 2131362117;


        public static int header = 2131362119;


        public static int header_container = 2131362120;


        public static int icon_al1 = 2131362128;


        public static int icon_al2 = 2131362129;


        public static int icon_al3 = 2131362130;


        public static int icon_disturb1 = 2131362131;


        public static int icon_disturb2 = 2131362132;


        public static int icon_disturb3 = 2131362133;


        public static int image_clock_icon = 2131362141;


        public static int info_address = 2131362144;


        public static int info_battery_container = 2131362145;


        public static int info_battery_level = 2131362146;


        public static int info_fragment = 2131362147;


        public static int info_last_time = 2131362148;


        public static int info_speed = 2131362149;


        public static int input_container = 2131362150;


        public static int input_text_view = 2131362151;


        public static int input_units = 2131362152;


        public static int instruction_container = 2131362153;


        public static int lang_container = 2131362162;


        public static int lang_tv = 2131362163;


        public static int left_drawer = 2131362167;


        public static int like_line = 2131362170;


        public static int list_unit = 2131362176;


        public static int location_fragment = 2131362178;


        public static int login_text = 2131362179;


        public static int logout_button = 2131362180;


        public static int mail_text = 2131362183;


        public static int mapView = 2131362184;


        public static int map_type = 2131362185;


        public static int my_location = 2131362245;


        public static int name_edit_text = 2131362246;


        public static int new_message_counter = 2131362255;


        public static int numberPicker1 = 2131362262;


        public static int parentCountTextView = 2131362285;


        public static int parentIconView = 2131362286;


        public static int parentIndicatorView = 2131362287;


        public static int parentTextView = 2131362290;


        public static int pass_text = 2131362292;


        public static int phone_edit_text = 2131362298;


        public static int phone_text = 2131362299;


        public static int photo_field = 2131362300;


        public static int policy_container = 2131362302;


        public static int popup_fragment = 2131362304;


        public static int popup_fragment_m = 2131362305;


        public static int power_btn = 2131362308;


        public static int pref_auto_refresh = 2131362309;


        public static int pref_notification = 2131362310;


        public static int pref_refresh_interval_value = 2131362311;


        public static int pref_switch_location = 2131362312;


        public static int pref_theme = 2131362313;


        public static int profile_login = 2131362318;


        public static int profile_login_val = 2131362319;


        public static int progress_bar = 2131362320;


        public static int record_message = 2131362325;


        public static int recycler_view = 2131362327;


        public static int refresh_interval = 2131362328;


        public static int registration_button = 2131362329;


        public static int relativeLayout1 = 2131362330;


        public static int repeat_container_custom = 2131362331;


        public static int repeat_container_every = 2131362332;


        public static int repeat_container_once = 2131362333;


        public static int repeat_tv = 2131362334;


        public static int restart_btn = 2131362336;


        public static int right_drawer = 2131362340;


        public static int root_view = 2131362343;


        public static int scroll_content_container = 2131362356;


        public static int search_divider = 2131362362;


        public static int select_all_button = 2131362371;


        public static int select_fragment = 2131362373;


        public static int send_message = 2131362376;


        public static int server_options = 2131362377;


        public static int set_zero_btn = 2131362378;


        public static int setting_alarm1_mode = 2131362379;


        public static int setting_alarm1_time = 2131362380;


        public static int setting_alarm2_mode = 2131362381;


        public static int setting_alarm2_time = 2131362382;


        public static int setting_alarm3_mode = 2131362383;


        public static int setting_alarm3_time = 2131362384;


        public static int setting_disturb1 = 2131362385;


        public static int setting_disturb2 = 2131362386;


        public static int setting_disturb3 = 2131362387;


        public static int setting_name = 2131362388;


        public static int settings_balance_container = 2131362389;


        public static int settings_contacts_container = 2131362390;


        public static int settings_container_lang = 2131362391;


        public static int settings_name_container = 2131362392;


        public static int settings_pedometr_container = 2131362393;


        public static int settings_pwr_save_container = 2131362394;


        public static int singin_container = 2131362400;


        public static int sliding_frame = 2131362403;


        public static int start_chat_button = 2131362425;


        public static int submit_button = 2131362433;


        public static int swipe_refresh_unit = 2131362435;


        public static int switcher_al1 = 2131362437;


        public static int switcher_al2 = 2131362438;


        public static int switcher_al3 = 2131362439;


        public static int switcher_disturb1 = 2131362440;


        public static int switcher_disturb2 = 2131362441;


        public static int switcher_disturb3 = 2131362442;


        public static int switcher_pd = 2131362443;


        public static int switcher_pwr_save = 2131362444;


        public static int tab_widget_divider = 2131362446;


        public static int tabs = 2131362447;


        public static int textView1 = 2131362468;


        public static int theme_blue = 2131362479;


        public static int theme_pink = 2131362480;


        public static int time = 2131362481;


        public static int time_container = 2131362482;


        public static int time_tv = 2131362483;


        public static int timezone_container = 2131362484;


        public static int timezone_tv = 2131362485;


        public static int title_track_distance = 2131362489;


        public static int title_track_time = 2131362490;


        public static int toolbar = 2131362492;


        public static int toolbar_left_button = 2131362493;


        public static int toolbar_right_button = 2131362494;


        public static int toolbar_title = 2131362495;


        public static int track_control = 2131362499;


        public static int tv_alarm_time = 2131362511;


        public static int tv_balance = 2131362512;


        public static int tv_balance_container = 2131362513;


        public static int tv_battery_container = 2131362514;


        public static int tv_battery_level = 2131362515;


        public static int tv_last_time_msg = 2131362516;


        public static int tv_likes_count = 2131362517;


        public static int tv_location_address = 2131362518;


        public static int tv_pressureOne = 2131362519;


        public static int tv_pressureTwo = 2131362520;


        public static int tv_pressure_container = 2131362521;


        public static int tv_pulse = 2131362522;


        public static int tv_pulse_container = 2131362523;


        public static int tv_steps_count = 2131362524;


        public static int tv_temperature = 2131362525;


        public static int tv_temperature_container = 2131362526;


        public static int unit_spinner = 2131362529;


        public static int window_title = 2131362543;


        public static int zone_name_edit_text = 2131362549;


        public static int zone_radius = 2131362550;


        public static int zoom_in = 2131362552;


        public static int zoom_out = 2131362553;
    }


    /**
     * Integer resources
     */
    public static final class integer {
        private integer() {
        }


        public static int ld_icon_rotation = 2131427340;


        public static int max_chat_msg_length = 2131427377;
    }


    /**
     * Layout resources
     */
    public static final class layout {
        private layout() {
        }


        public static int activity_add_geozone = 2131558428;


        public static int activity_main = 2131558429;


        public static int activity_recycle_view = 2131558430;


        public static int activity_registration = 2131558431;


        public static int activity_select_zone = 2131558432;


        public static int activity_set_alarm = 2131558433;


        public static int activity_settings_tracker = 2131558434;


        public static int activity_settings_unit = 2131558435;


        public static int child_list_view = 2131558437;


        public static int child_list_view_contact = 2131558438;


        public static int child_list_view_contact_header = 2131558439;


        public static int child_list_view_geozones = 2131558440;


        public static int child_list_view_multiselect = 2131558441;


        public static int child_list_view_notification = 2131558442;


        public static int command_in_query = 2131558443;


        public static int command_on_device = 2131558444;


        public static int commands_on_device = 2131558445;


        public static int content_dashboard_actions = 2131558446;


        public static int content_dashboard_actions_tracker = 2131558447;


        public static int content_dashboard_details = 2131558448;


        public static int content_dashboard_details_tracker = 2131558449;


        public static int content_dashboard_toolbar = 2131558450;


        public static int content_dialog_edit_contact = 2131558451;


        public static int content_dialog_edit_name = 2131558452;


        public static int content_dialog_encourage = 2131558453;


        public static int content_dialog_only_for_pro = 2131558454;


        public static int content_dialog_select_days = 2131558455;


        public static int content_dialog_status_info = 2131558456;


        public static int content_info_short = 2131558457;


        public static int content_main_map = 2131558458;


        public static int content_map_a = 2131558459;


        public static int content_number_picker_dialog = 2131558460;


        public static int content_profile = 2131558461;


        public static int content_settings_details = 2131558462;


        public static int content_settings_details_tracker = 2131558463;


        public static int content_zone_parametr = 2131558464;


        public static int fragment_alarm_set = 2131558493;


        public static int fragment_change_pass = 2131558494;


        public static int fragment_chat = 2131558495;


        public static int fragment_contacts_list = 2131558496;


        public static int fragment_date_time_interval = 2131558497;


        public static int fragment_locale_set = 2131558498;


        public static int fragment_login = 2131558499;


        public static int fragment_notifications_list = 2131558500;


        public static int fragment_popup = 2131558501;


        public static int fragment_profile = 2131558502;


        public static int fragment_registration = 2131558503;


        public static int fragment_tab_dashboard = 2131558504;


        public static int fragment_tab_map = 2131558505;


        public static int fragment_time_interval = 2131558506;


        public static int fragment_track = 2131558507;


        public static int fragment_tracker_details = 2131558508;


        public static int fragment_tracker_settings = 2131558509;


        public static int fragment_unit_details = 2131558510;


        public static int fragment_unit_list = 2131558511;


        public static int fragment_unit_settings = 2131558512;


        public static int group_list_view = 2131558513;


        public static int item_chat_message_in = 2131558517;


        public static int item_chat_message_out = 2131558518;


        public static int map_start_track_bubble = 2131558524;


        public static int map_stop_bubble = 2131558525;


        public static int tab_dashboard = 2131558607;


        public static int tab_info = 2131558608;


        public static int tab_map = 2131558609;


        public static int tab_notification = 2131558610;


        public static int test_unit_list = 2131558611;


        public static int view_date_time_picker = 2131558612;


        public static int view_map_location = 2131558613;


        public static int view_map_type = 2131558614;


        public static int view_map_zoom = 2131558615;


        public static int view_show_geozone = 2131558616;


        public static int widget_track_control = 2131558617;
    }


    /**
     * Menu resources
     */
    public static final class menu {
        private menu() {
        }


        public static int menu_add = 2131689472;


        public static int menu_chat = 2131689473;


        public static int menu_map = 2131689474;


        public static int menu_settings = 2131689475;
    }


    /**
     * Mipmap resources
     */
    public static final class mipmap {
        private mipmap() {
        }


        public static int ic_launcher = 2131755008;


        public static int ic_launcher_round = 2131755009;


        public static int ic_status_bar = 2131755010;
    }


    /**
     * Plurals resources
     */
    public static final class plurals {
        private plurals() {
        }


        public static int dashboard_likes_template = 2131820544;


        public static int dashboard_step_template = 2131820545;
    }


    /**
     * Raw resources
     */
    public static final class raw {
        private raw() {
        }


        public static int push_sound = 2131886082;
    }


    /**
     * String resources
     */
    public static final class string {
        private string() {
        }


        public static int account_info_about = 2131951645;


        public static int account_info_account_section = 2131951646;


        public static int account_info_agreement = 2131951647;


        public static int account_info_app_theme_section = 2131951648;


        public static int account_info_change_pass = 2131951649;


        public static int account_info_email_action = 2131951650;


        public static int account_info_faq = 2131951651;


        public static int account_info_fb_action = 2131951652;


        public static int account_info_feedback = 2131951653;


        public static int account_info_instruction = 2131951654;


        public static int account_info_location = 2131951655;


        public static int account_info_phone_action = 2131951656;


        public static int account_info_policy = 2131951657;


        public static int account_info_settings = 2131951658;


        public static int account_info_telegtam_action = 2131951659;


        public static int account_info_user_name = 2131951660;


        public static int account_info_viber_action = 2131951661;


        public static int add_geozone = 2131951662;


        public static int ago = 2131951663;


        public static int analytic_notification_help = 2131951664;


        public static int analytic_notification_list_title = 2131951665;


        public static int analytic_select_zone = 2131951666;

        /**
         * The name of the app
         */

        public static int app_name = 2131951668;

        /**
         * Cancel button
         */

        public static int cancel = 2131951686;

        /**
         * Cancel button
         */

        public static int cancel_button = 2131951687;


        public static int change_password_change = 2131951688;


        public static int change_password_not_match_error = 2131951689;


        public static int change_password_pass_current = 2131951690;


        public static int change_password_pass_new = 2131951691;


        public static int change_password_pass_repeat = 2131951692;


        public static int change_password_title = 2131951693;


        public static int chat_unit_new_message_hint = 2131951697;


        public static int chat_unit_rec_delay = 2131951698;


        public static int chat_unit_take_photo = 2131951699;


        public static int chat_unit_title = 2131951700;


        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951702;


        public static int command_in_query = 2131951703;


        public static int command_on_device = 2131951704;


        public static int commands_on_device = 2131951705;


        public static int create_button = 2131951726;


        public static int create_geozone_only_for_pro = 2131951727;


        public static int dashboard_alarm_not_set = 2131951729;


        public static int dashboard_battery_template = 2131951730;


        public static int dashboard_button_encouragement = 2131951731;


        public static int dashboard_button_find = 2131951732;


        public static int dashboard_button_find_track = 2131951733;


        public static int dashboard_button_measurement = 2131951734;


        public static int dashboard_button_overhear = 2131951735;


        public static int dashboard_encourage_dialog_title = 2131951736;

        /**
         * Interval
         */

        public static int date_time_interval = 2131951737;


        public static int day_every = 2131951738;


        public static int day_friday = 2131951739;


        public static int day_monday = 2131951740;


        public static int day_none = 2131951741;


        public static int day_saturday = 2131951742;


        public static int day_short = 2131951743;


        public static int day_short_custom = 2131951744;


        public static int day_short_every = 2131951745;


        public static int day_short_friday = 2131951746;


        public static int day_short_monday = 2131951747;


        public static int day_short_none = 2131951748;


        public static int day_short_saturday = 2131951749;


        public static int day_short_sunday = 2131951750;


        public static int day_short_thursday = 2131951751;


        public static int day_short_tuesday = 2131951752;


        public static int day_short_wednesday = 2131951753;


        public static int day_sunday = 2131951754;


        public static int day_thursday = 2131951755;


        public static int day_tuesday = 2131951756;


        public static int day_wednesday = 2131951757;


        public static int def_notification_channel_description_def = 2131951758;


        public static int def_notification_channel_description_other = 2131951759;


        public static int default_group_name = 2131951760;


        public static int default_web_client_id = 2131951761;


        public static int details_status_info_1 = 2131951762;


        public static int details_status_info_2 = 2131951763;


        public static int details_status_info_3 = 2131951764;


        public static int details_status_info_offline = 2131951765;


        public static int details_status_info_online = 2131951766;


        public static int done_button = 2131951767;


        public static int feedback_email_address = 2131951828;


        public static int feedback_email_subject = 2131951829;


        public static int feedback_facebook_messenger_page = 2131951830;


        public static int feedback_facebook_page_id = 2131951831;


        public static int feedback_phone = 2131951832;


        public static int feedback_send_email = 2131951833;


        public static int feedback_telegram_page_id = 2131951834;


        public static int feedback_viber_page_id = 2131951835;


        public static int field_empty_error = 2131951836;


        public static int firebase_database_url = 2131951838;


        public static int format_date = 2131951840;


        public static int format_time = 2131951846;


        public static int gcm_defaultSenderId = 2131951847;


        public static int google_api_key = 2131951848;


        public static int google_app_id = 2131951849;


        public static int google_crash_reporting_api_key = 2131951850;


        public static int google_storage_bucket = 2131951851;


        public static int hours = 2131951854;


        public static int km = 2131951857;


        public static int location_permission_error = 2131951858;


        public static int login_default = 2131951859;


        public static int login_feedback = 2131951860;

        /**
         * Hints
         */

        public static int login_hint = 2131951861;


        public static int login_out = 2131951862;


        public static int mail_hint = 2131951879;


        public static int mile = 2131951907;


        public static int minutes = 2131951908;


        public static int more = 2131951909;


        public static int more_button = 2131951910;


        public static int network_error_connection_timeout = 2131951974;


        public static int network_error_group_not_exist = 2131951975;


        public static int network_error_internet_connection = 2131951976;


        public static int network_error_login = 2131951977;


        public static int network_error_login_already_exist = 2131951978;


        public static int network_error_login_pass_dns = 2131951979;


        public static int network_error_no_params = 2131951980;


        public static int network_error_password = 2131951981;


        public static int network_error_permission = 2131951982;


        public static int network_error_server = 2131951983;


        public static int network_error_unit_already_exist = 2131951984;


        public static int network_error_unit_not_exist = 2131951985;


        public static int network_error_unknown = 2131951986;


        public static int network_error_user_blocked = 2131951987;


        public static int network_error_username_taken = 2131951988;


        public static int network_error_zone_not_exist = 2131951989;


        public static int no_track_data = 2131951990;


        public static int notification_channel_name_def = 2131951992;


        public static int notification_channel_name_with_sound = 2131951993;


        public static int notification_permission_button_text = 2131951994;


        public static int notification_permission_rationale = 2131951995;


        public static int notification_permission_rationale_in_settings_message = 2131951996;


        public static int notification_permission_title = 2131951997;

        /**
         * OK button
         */

        public static int ok_button = 2131951999;


        public static int pass_hint = 2131952026;


        public static int permission_error = 2131952032;


        public static int phone_hint = 2131952033;


        public static int pref_item_interval = 2131952034;


        public static int pref_item_notification = 2131952035;


        public static int pref_item_refresh = 2131952036;


        public static int profile_agreement_link = 2131952038;


        public static int profile_help_link = 2131952039;


        public static int profile_instruction_link = 2131952040;


        public static int profile_policy_link = 2131952041;


        public static int profile_pro_version_link = 2131952042;


        public static int project_id = 2131952043;


        public static int register = 2131952045;


        public static int report_completed = 2131952046;


        public static int report_connecting = 2131952047;


        public static int report_default_name = 2131952048;


        public static int report_downloaded = 2131952049;


        public static int report_error_empty = 2131952050;


        public static int report_progress = 2131952051;


        public static int report_start_loading = 2131952052;


        public static int search = 2131952055;


        public static int seconds = 2131952060;


        public static int select_all = 2131952061;


        public static int set_radius_hint = 2131952066;


        public static int set_zone_center_title = 2131952067;


        public static int set_zone_name_hint = 2131952068;


        public static int set_zone_param_title = 2131952069;


        public static int settings_alarm_repeat_mode = 2131952070;


        public static int settings_alarm_time = 2131952071;


        public static int settings_alarm_title = 2131952072;


        public static int settings_contacts_common = 2131952073;


        public static int settings_contacts_name_empty = 2131952074;


        public static int settings_contacts_name_hint = 2131952075;


        public static int settings_contacts_phone_center = 2131952076;


        public static int settings_contacts_phone_empty = 2131952077;


        public static int settings_contacts_phone_hint = 2131952078;


        public static int settings_contacts_phone_sos1 = 2131952079;


        public static int settings_contacts_phone_sos2 = 2131952080;


        public static int settings_contacts_phone_sos3 = 2131952081;


        public static int settings_contacts_system = 2131952082;


        public static int settings_contacts_title = 2131952083;


        public static int settings_locale_lang = 2131952084;


        public static int settings_locale_timezone = 2131952085;


        public static int settings_locale_title = 2131952086;


        public static int settings_unit_alarm_mode_default = 2131952087;


        public static int settings_unit_alarm_time_default = 2131952088;


        public static int settings_unit_alarms = 2131952089;


        public static int settings_unit_balance = 2131952090;


        public static int settings_unit_balance_template = 2131952091;


        public static int settings_unit_contacts = 2131952092;


        public static int settings_unit_create_photo = 2131952093;


        public static int settings_unit_device = 2131952094;


        public static int settings_unit_disturb_default = 2131952095;


        public static int settings_unit_id = 2131952096;


        public static int settings_unit_lang = 2131952097;


        public static int settings_unit_name = 2131952098;


        public static int settings_unit_name_tracker = 2131952099;


        public static int settings_unit_not_disturb = 2131952100;


        public static int settings_unit_pedometer = 2131952101;


        public static int settings_unit_pedometer_to_zero = 2131952102;


        public static int settings_unit_pick_photo = 2131952103;


        public static int settings_unit_prw_save = 2131952104;


        public static int settings_unit_pwr_off = 2131952105;


        public static int settings_unit_pwr_off_device = 2131952106;


        public static int settings_unit_restart = 2131952107;


        public static int settings_unit_save = 2131952108;


        public static int settings_unit_save_changes_msg = 2131952109;


        public static int settings_unit_save_changes_title = 2131952110;


        public static int settings_unit_title = 2131952111;


        public static int storage_permission_error = 2131952115;


        public static int submit = 2131952116;


        public static int tab_button_dashboard = 2131952118;


        public static int tab_button_info = 2131952119;


        public static int tab_button_map = 2131952120;


        public static int tab_button_notification = 2131952121;


        public static int tab_dashboard_title = 2131952122;


        public static int tab_info_title = 2131952123;


        public static int tab_map_title = 2131952124;


        public static int tab_notification_title = 2131952125;


        public static int template_kph = 2131952126;


        public static int template_lmsg_time = 2131952127;


        public static int template_mph = 2131952128;


        public static int theme_blue = 2131952129;


        public static int theme_pink = 2131952130;


        public static int title_track_distance = 2131952131;


        public static int title_track_time = 2131952132;


        public static int today = 2131952133;


        public static int unknown_error = 2131952136;


        public static int week = 2131952139;


        public static int yesterday = 2131952140;


        public static int zone_name_empty_error = 2131952141;


        public static int zone_radius_empty_error = 2131952142;
    }


    /**
     * Style resources
     */
    public static final class style {
        private style() {
        }


        public static int AppTheme = 2132017163;


        public static int AppTheme_AppBarOverlay = 2132017164;


        public static int AppTheme_Base = 2132017165;


        public static int AppTheme_Blue = 2132017166;


        public static int AppTheme_Dialog = 2132017167;


        public static int AppTheme_EditText = 2132017168;


        public static int AppTheme_FullScreen = 2132017169;


        public static int AppTheme_NoActionBar = 2132017170;


        public static int AppTheme_Pink = 2132017171;


        public static int AppTheme_PopupOverlay = 2132017172;


        public static int BaseTextViewStyle = 2132017450;


        public static int DashboardButtonStyle = 2132017454;


        public static int LoginButtonStyle = 2132017487;


        public static int LoginFieldStyle = 2132017488;


        public static int LoginFooterTextStyle = 2132017489;


        public static int LoginTextViewStyle = 2132017490;


        public static int ProgressBar_Horizontal = 2132017556;


        public static int SmallTextViewStyle = 2132017636;


        public static int SplashTheme = 2132017637;


        public static int alertDialogCustom = 2132018367;


        public static int analyticTabLayoutStyle = 2132018368;


        public static int blueButton = 2132018369;


        public static int blueRadioButtonBase = 2132018370;


        public static int blueRadioButtonLeft = 2132018371;


        public static int blueRadioButtonRight = 2132018372;


        public static int check_box_style = 2132018373;


        public static int dialog_day_image = 2132018374;


        public static int grayBorderButton = 2132018375;


        public static int popupInfoTextStyle = 2132018376;


        public static int preferences = 2132018377;


        public static int preferences_divider = 2132018378;


        public static int preferences_divider_full = 2132018379;


        public static int preferences_header = 2132018380;


        public static int preferences_item = 2132018381;


        public static int preferences_name = 2132018382;


        public static int preferences_switcher = 2132018383;


        public static int preferences_value = 2132018384;


        public static int profile = 2132018385;


        public static int profile_first_line = 2132018386;


        public static int profile_second_line = 2132018387;


        public static int profile_sline = 2132018388;


        public static int profile_subtitle = 2132018389;


        public static int profile_subtitle_container = 2132018390;


        public static int profile_value_container = 2132018391;


        public static int settings = 2132018392;


        public static int settings_alarm_repeat_container = 2132018393;


        public static int settings_first_line = 2132018394;


        public static int settings_icon = 2132018395;


        public static int settings_second_line = 2132018396;


        public static int settings_sline = 2132018397;


        public static int settings_subtitle = 2132018398;


        public static int settings_subtitle_container = 2132018399;


        public static int settings_switcher = 2132018400;


        public static int settings_value_container = 2132018401;


        public static int slidingTabLayoutStyle = 2132018402;


        public static int tabLayoutStyle = 2132018403;


        public static int tabTextStyle = 2132018404;


        public static int textViewStyle = 2132018405;


        public static int toolbar = 2132018406;


        public static int toolbar_button = 2132018407;


        public static int toolbar_title = 2132018408;


        public static int toolbar_title_base = 2132018409;


        public static int toolbar_title_with_nav = 2132018410;


        public static int trackTitleText = 2132018411;


        public static int unitInfoFullCategoryContainer = 2132018412;


        public static int unitInfoFullCategoryText = 2132018413;


        public static int unitInfoFullImage = 2132018414;


        public static int unitInfoFullImageNoColor = 2132018415;


        public static int unitInfoFullText = 2132018416;


        public static int unitInfoFullTextPressure = 2132018417;


        public static int unitInfoFull_divider_full = 2132018418;
    }

    /**
     * XML resources
     */
    public static final class xml {
        private xml() {
        }


        public static int network_security_config = 2132148224;


        public static int provider_paths = 2132148225;
    }
}
