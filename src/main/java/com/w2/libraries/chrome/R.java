package com.w2.libraries.chrome;

public final class R {
    public static final class anim {
        public static final int waiting_spinner = 2130968576;
    }
    public static final class attr {
        /**  Font awesome icon background image
         */
        public static final int background_image = 2130771969;
        /**  Font awesome icon tint
         */
        public static final int image_tint = 2130771970;
        /**  Font awesome text label
         */
        public static final int label_text = 2130771973;
        public static final int layout_aspectRatio = 2130771984;
        /**  Override height dimension with given percent.  
          */
        public static final int layout_heightPercent = 2130771976;
        /**  Set margin dimension(s) with given percent instead of
          *absolute values.  
          */
        public static final int layout_marginBottomPercent = 2130771981;
        public static final int layout_marginEndPercent = 2130771983;
        public static final int layout_marginLeftPercent = 2130771978;
        public static final int layout_marginPercent = 2130771977;
        public static final int layout_marginRightPercent = 2130771980;
        public static final int layout_marginStartPercent = 2130771982;
        public static final int layout_marginTopPercent = 2130771979;
        public static final int layout_widthPercent = 2130771975;
        /**  Font awesome text color
         */
        public static final int text_color = 2130771972;
        /**  Font awesome font
         */
        public static final int text_font = 2130771974;
        /**  Font awesome text size
         */
        public static final int text_size = 2130771971;
        /**  Font awesome icon tint
         */
        public static final int tint = 2130771968;
    }
    public static final class color {
        public static final int aqua = 2131230721;
        public static final int black = 2131230722;
        public static final int blue = 2131230723;
        public static final int dark_green = 2131230726;
        public static final int dark_grey = 2131230727;
        public static final int discovery_dialog_robot_name_color = 2131230728;
        public static final int fragment_firstrun_text_color = 2131230730;
        public static final int ftue_chrome_screen_background = 2131230731;
        public static final int grey = 2131230735;
        public static final int light_green = 2131230737;
        public static final int light_grey = 2131230738;
        public static final int notif_dialog_button_bkg_blue = 2131230740;
        public static final int notif_dialog_button_text_blue = 2131230741;
        public static final int offwhite = 2131230742;
        public static final int orange_darker = 2131230743;
        public static final int orange_lighter = 2131230744;
        public static final int personality_slected_dark_blue = 2131230745;
        public static final int robot_blue = 2131230746;
        public static final int robot_green = 2131230747;
        public static final int robot_orange = 2131230748;
        public static final int robot_purple = 2131230749;
        public static final int robot_red = 2131230750;
        public static final int robot_yellow = 2131230751;
        public static final int transparent = 2131230757;
        public static final int white = 2131230760;
    }
    public static final class dimen {
        public static final int about_avatar_badge_margin = 2131099648;
        public static final int about_avatar_badge_size = 2131099649;
        public static final int about_avatar_border_size = 2131099650;
        public static final int about_info_frame_left_margin = 2131099652;
        public static final int about_info_frame_top_bottom_margin = 2131099653;
        public static final int about_info_frame_width = 2131099654;
        public static final int about_personalization_frame_left_right_margin = 2131099655;
        public static final int about_personalization_frame_top_bottom_margin = 2131099656;
        public static final int about_personalization_subframe_bottom_margin = 2131099657;
        public static final int about_ring_frame_size = 2131099658;
        public static final int about_robot_frame_size = 2131099659;
        public static final int about_text_label_size = 2131099660;
        public static final int about_text_size = 2131099661;
        /**  Default screen margins.
    */
        public static final int activity_horizontal_margin = 2131099864;
        public static final int banner_app_link_side = 2131099662;
        public static final int banner_description_top = 2131099664;
        public static final int banner_title_left = 2131099666;
        public static final int choose_robot_background_list_view_side_gap = 2131099670;
        public static final int choose_robot_list_view_side_gap = 2131099671;
        public static final int choose_robot_round_background_side_gap = 2131099869;
        public static final int choose_robot_round_background_top_margin = 2131099672;
        public static final int choose_robot_title2_size = 2131099673;
        public static final int choose_robot_title2_top_margin = 2131099870;
        public static final int choose_robot_title_size = 2131099871;
        public static final int choose_robot_title_top_margin = 2131099674;
        public static final int chrome_greetins_selections_height = 2131099872;
        public static final int chrome_robots_list_side_padding = 2131099675;
        public static final int chrome_search_list_side_gap = 2131099676;
        public static final int df_record_sound_big_button_height = 2131099874;
        public static final int df_record_sound_big_button_width = 2131099875;
        public static final int df_record_sound_count_height = 2131099876;
        public static final int df_record_sound_count_width = 2131099877;
        public static final int fragment_firstrun_text_size = 2131099696;
        public static final int fragment_rm_button_text_size = 2131099697;
        public static final int fragment_rm_container_frame_margin_bottom = 2131099698;
        public static final int fragment_rm_container_frame_margin_top = 2131099699;
        public static final int fragment_rm_norobots_button_height = 2131099700;
        public static final int fragment_rm_norobots_button_width = 2131099701;
        public static final int fragment_rm_norobots_image_height = 2131099702;
        public static final int fragment_rm_norobots_text_top_bottom_margin = 2131099703;
        public static final int fragment_rm_refresh_frame_margin_top = 2131099704;
        public static final int fragment_rm_refresh_image_width = 2131099705;
        public static final int fragment_rm_refresh_text_size = 2131099706;
        public static final int fragment_rm_right_left_margin = 2131099878;
        public static final int fragment_rm_ring_frame_size = 2131099707;
        public static final int fragment_rm_robot_img_size = 2131099879;
        public static final int fragment_rm_sideimage_min_width = 2131099880;
        public static final int fragment_rm_text_size = 2131099708;
        public static final int fragment_rm_top_bottom_margin = 2131099709;
        public static final int fragment_toggle_button_padding = 2131099710;
        public static final int fragment_toggle_button_size = 2131099711;
        public static final int fragment_toggle_dialog_height = 2131099712;
        public static final int fragment_toggle_dialog_width = 2131099713;
        public static final int fragment_toggle_height = 2131099714;
        public static final int fragment_toggle_robot_size = 2131099715;
        public static final int fragment_toggle_text_padding_left = 2131099716;
        public static final int fragment_toggle_text_padding_top = 2131099717;
        public static final int fragment_toggle_text_size = 2131099718;
        public static final int fragment_toggle_width = 2131099719;
        public static final int ftue_frame_side_gap = 2131099724;
        public static final int norobots_screen_margin = 2131099765;
        public static final int norobots_text_width = 2131099766;
        public static final int personality_arrow_top_height = 2131099767;
        public static final int personality_arrow_top_margin = 2131099768;
        public static final int personality_arrow_top_margin_right = 2131099881;
        public static final int personality_arrow_top_width = 2131099769;
        public static final int personality_info_avatar_badge_size = 2131099882;
        public static final int personality_info_check_image_height = 2131099770;
        public static final int personality_info_check_image_width = 2131099771;
        public static final int personality_info_color_image_border_size = 2131099772;
        public static final int personality_info_color_image_size = 2131099773;
        public static final int personality_info_frame_left_margin = 2131099883;
        public static final int personality_info_frame_width = 2131099774;
        public static final int personality_info_name_edittext_width = 2131099775;
        public static final int personality_info_robot_frame_left_margin = 2131099884;
        public static final int personality_info_text_size = 2131099776;
        public static final int personality_info_title_text_size = 2131099777;
        public static final int record_personality_margin_top = 2131099886;
        public static final int record_sound_done_button_padding = 2131099778;
        public static final int record_sound_progress_margin = 2131099887;
        public static final int record_sound_side_views_height = 2131099865;
        public static final int record_sound_transferring_width = 2131099779;
        public static final int recorder_personality_image_view_size = 2131099780;
        public static final int recorder_personality_left = 2131099888;
        public static final int robot_search_title_top_margin = 2131099889;
        public static final int search_robot_title2_top_margin = 2131099890;
        public static final int search_robots_white_view_top_margin = 2131099891;
        public static final int slot_border_extension = 2131099781;
        public static final int slot_border_offset_x = 2131099782;
        public static final int slot_border_offset_y = 2131099783;
        public static final int slot_view_side_gap = 2131099784;
        public static final int sound_record_counter_size = 2131099790;
        public static final int sound_record_semi_counter_size = 2131099791;
        public static final int spinner_size = 2131099818;
        public static final int unused = 2131099893;
        public static final int update_button_left_right_padding = 2131099830;
        public static final int update_button_margin_left = 2131099831;
        public static final int update_button_text_size = 2131099832;
        public static final int update_button_top_bottom_padding = 2131099833;
        public static final int update_done_text_size = 2131099834;
        public static final int update_info_avatar_badge_size = 2131099894;
        public static final int update_info_avatar_border_size = 2131099835;
        public static final int update_info_avatar_border_size_ftue = 2131099895;
        public static final int update_info_frame_width = 2131099836;
        public static final int update_info_robot_frame_left_margin = 2131099896;
        public static final int update_info_selected_item_frame_size = 2131099837;
        public static final int update_info_selected_item_frame_size_height_ftue = 2131099897;
        public static final int update_info_selected_item_frame_size_width_ftue = 2131099898;
        public static final int update_info_text_size = 2131099899;
        public static final int update_message_top_bottom_margin = 2131099838;
        public static final int update_progressbar_height = 2131099839;
        public static final int view_rm_item_avatar_badge_margin = 2131099843;
        public static final int view_rm_item_avatar_badge_size = 2131099844;
        public static final int view_rm_item_avatar_border_size = 2131099845;
        public static final int view_rm_item_main_frame_height = 2131099846;
        public static final int view_rm_item_main_frame_width = 2131099847;
        public static final int view_rm_item_selected_item_frame_size = 2131099848;
        public static final int view_rm_robot_animation_smallest_size = 2131099849;
        public static final int view_rm_robot_name_text_size = 2131099850;
        public static final int vr_back_to_app_button_width = 2131099851;
        public static final int vr_back_to_app_text_size = 2131099852;
        public static final int vr_list_background_top_bottom_gap = 2131099853;
        public static final int vr_list_top_bottom_gap = 2131099854;
        public static final int vr_robot_view_left = 2131099900;
        public static final int vr_robot_view_top = 2131099855;
        public static final int vr_select_a_robot_list_bottom = 2131099856;
        public static final int vr_select_a_robot_list_top = 2131099857;
        public static final int vr_select_a_robot_title_top = 2131099858;
        public static final int vr_select_robot_image_size = 2131099859;
        public static final int vr_slot_number_text_size = 2131099860;
        public static final int vr_title_bottom_gap = 2131099861;
        public static final int vr_transferring_progress_height = 2131099862;
    }
    public static final class drawable {
        public static final int back_to_app_button_background = 2130837509;
        public static final int background_line = 2130837510;
        public static final int choose_robot_list_background = 2130837514;
        public static final int chrome_avatar_badge_ellipsis = 2130837516;
        public static final int chrome_avatar_badge_exclaimation = 2130837517;
        public static final int chrome_avatar_badge_question = 2130837518;
        public static final int chrome_avatar_border_check = 2130837519;
        public static final int chrome_avatar_border_exclaimation = 2130837520;
        public static final int chrome_avatar_border_question = 2130837521;
        public static final int chrome_avatar_dash = 2130837522;
        public static final int chrome_avatar_dot = 2130837523;
        public static final int chrome_background = 2130837524;
        public static final int chrome_badge_connected = 2130837525;
        public static final int chrome_badge_problem = 2130837526;
        public static final int chrome_customize_name_good = 2130837527;
        public static final int chrome_customize_personality_anim_1_hi = 2130837528;
        public static final int chrome_customize_personality_anim_2_wee = 2130837529;
        public static final int chrome_customize_personality_anim_3_woohoo = 2130837530;
        public static final int chrome_customize_personality_anim_4_bragging = 2130837531;
        public static final int chrome_customize_personality_anim_5_dizzy = 2130837532;
        public static final int chrome_customize_personality_anim_6_sing = 2130837533;
        public static final int chrome_icon_back = 2130837534;
        public static final int chrome_icon_settings = 2130837535;
        public static final int chrome_overall_button_dismiss = 2130837536;
        public static final int chrome_overall_button_next = 2130837537;
        public static final int chrome_overall_button_plus = 2130837538;
        public static final int chrome_selection_avatar_progress_background = 2130837539;
        public static final int chrome_selection_panel_no_robots = 2130837540;
        public static final int chrome_selection_panel_right_edge = 2130837541;
        public static final int chrome_selection_refresh = 2130837542;
        public static final int chrome_update_progress = 2130837543;
        public static final int circle_blue = 2130837544;
        public static final int circle_green = 2130837545;
        public static final int circle_orange = 2130837546;
        public static final int circle_purple = 2130837547;
        public static final int circle_red = 2130837548;
        public static final int circle_yellow = 2130837549;
        public static final int circular_progress_bar = 2130837550;
        public static final int color_cursor = 2130837551;
        public static final int connect_robot_hint = 2130837556;
        public static final int connecting_circle = 2130837557;
        public static final int dash_icon = 2130837559;
        public static final int df_record_sound_button_done = 2130837560;
        public static final int df_record_sound_button_play = 2130837561;
        public static final int df_record_sound_button_rerecord = 2130837562;
        public static final int disconnecting_circle = 2130837563;
        public static final int disconnecting_cross = 2130837564;
        public static final int dot_icon = 2130837565;
        public static final int finding_loop = 2130837568;
        public static final int personality_color_border_selected = 2130837590;
        public static final int personality_color_border_unselected = 2130837591;
        public static final int rectangles_background = 2130837647;
        public static final int rounded_corners_editbox = 2130837650;
        public static final int rounded_corners_editbox_red = 2130837651;
        public static final int rounded_corners_green = 2130837652;
        public static final int rounded_corners_shape = 2130837653;
        public static final int rounded_corners_shape_grey = 2130837654;
        public static final int rounded_corners_shape_orange = 2130837655;
        public static final int rounded_corners_shape_white = 2130837656;
        public static final int roundedbutton = 2130837657;
        public static final int select_robot_table_background = 2130837658;
        public static final int selectable_state = 2130837659;
        public static final int spinner_large = 2130837666;
        public static final int transmit_progress = 2130837677;
        public static final int vr_background_double = 2130837678;
        public static final int vr_button_stop = 2130837679;
        public static final int vr_counter_1 = 2130837680;
        public static final int vr_counter_1_active = 2130837681;
        public static final int vr_counter_2 = 2130837682;
        public static final int vr_counter_2_active = 2130837683;
        public static final int vr_counter_3 = 2130837684;
        public static final int vr_counter_3_active = 2130837685;
        public static final int vr_robot_personality_background = 2130837686;
        public static final int vr_slot_background = 2130837687;
        public static final int vr_slot_selection_image = 2130837693;
        public static final int white_circular_progress_bar = 2130837694;
    }
    public static final class id {
        public static final int about_firmware_version = 2131493067;
        public static final int about_firmware_version_label = 2131493066;
        public static final int about_robot_image = 2131493064;
        public static final int about_robot_name = 2131493065;
        public static final int about_robot_name_label = 2131492889;
        public static final int about_serial_number = 2131493069;
        public static final int about_serial_number_label = 2131493068;
        public static final int active_place_bottom = 2131492892;
        public static final int active_place_top = 2131492891;
        public static final int avatar_badge = 2131493083;
        public static final int avatar_border = 2131493082;
        public static final int back_button = 2131492931;
        public static final int back_color_1 = 2131493102;
        public static final int back_color_2 = 2131493103;
        public static final int body = 2131492882;
        public static final int button_back_to_app = 2131493091;
        public static final int button_done = 2131493097;
        public static final int button_play = 2131493095;
        public static final int button_rerecord = 2131493096;
        public static final int button_stop_recording = 2131493098;
        public static final int buttons_frame = 2131492926;
        public static final int checkmark_image = 2131492907;
        public static final int chrome_avatar_border_check = 2131493104;
        public static final int chrome_dialog = 2131493012;
        public static final int chrome_dialog_image = 2131493013;
        public static final int chrome_dialog_robot = 2131493015;
        public static final int chrome_dialog_text = 2131493014;
        public static final int chrome_refresh = 2131492947;
        public static final int chrome_selection_panel_left_edge = 2131492944;
        public static final int chrome_selection_panel_right_edge = 2131492945;
        public static final int chrome_toggle_button = 2131493011;
        public static final int close_button_image = 2131492884;
        public static final int configure_confirm_view_holder = 2131492893;
        public static final int configure_done_fragment_close = 2131492898;
        public static final int configure_done_next_arrow = 2131492897;
        public static final int configure_fragment_close = 2131492911;
        public static final int configure_name = 2131492906;
        public static final int configure_next_arrow = 2131492910;
        public static final int configure_robotName = 2131492905;
        public static final int configure_robot_image = 2131492895;
        public static final int configure_robot_name = 2131492896;
        public static final int configure_robot_view_holder = 2131492899;
        public static final int configure_selected_robot_image = 2131492902;
        public static final int configure_selected_robot_main_frame = 2131492901;
        public static final int confirm_message = 2131492894;
        public static final int connecting_circle = 2131493078;
        public static final int container = 2131492868;
        public static final int content = 2131492934;
        public static final int content_layout = 2131492885;
        public static final int contentview = 2131493100;
        public static final int counter_1 = 2131493094;
        public static final int counter_2 = 2131493093;
        public static final int counter_3 = 2131493092;
        public static final int dialog_yes = 2131492881;
        /**  RM dialog contents
         */
        public static final int dialogfragment_rm_close = 2131492950;
        public static final int disconnecting_circle = 2131493079;
        /**  For running X mark
         */
        public static final int disconnecting_cross = 2131493081;
        public static final int firmwareupdate_next = 2131492930;
        /**  FTUE dialog content
         */
        public static final int ftue_step1 = 2131492935;
        public static final int ftue_step2 = 2131492913;
        public static final int ftue_update_progress = 2131492919;
        public static final int ftue_video_frame = 2131492920;
        public static final int image_view_personality = 2131492888;
        public static final int imageview = 2131493075;
        public static final int label_textview = 2131493076;
        public static final int label_title2 = 2131492890;
        public static final int message = 2131492880;
        public static final int norobots_image = 2131492938;
        public static final int norobots_text = 2131492940;
        public static final int personality_color_border_selected = 2131493105;
        public static final int personality_color_border_unselected = 2131493106;
        public static final int personality_colors_parentframe = 2131492908;
        public static final int personality_favoritecolor = 2131492909;
        public static final int personality_settings_layout = 2131492904;
        public static final int personality_title = 2131492900;
        public static final int personalization_control_fragment_frame = 2131493009;
        public static final int personalize_robot = 2131493070;
        public static final int personalize_robot_button_text = 2131493071;
        public static final int privacy_webView = 2131492883;
        public static final int progressbar_transferring = 2131493101;
        public static final int refresh_buttonframe = 2131492946;
        public static final int refresh_text = 2131492948;
        public static final int rm_message = 2131492936;
        public static final int rm_search_btn = 2131492939;
        public static final int robot_badge = 2131492903;
        public static final int robot_found_view = 2131492941;
        public static final int robot_icon = 2131493080;
        public static final int robot_image_view = 2131493087;
        public static final int robot_view = 2131492915;
        public static final int robot_view_empty = 2131492937;
        public static final int robot_view_list = 2131492943;
        public static final int robot_views_holder = 2131492933;
        public static final int robot_views_scrollview = 2131492942;
        public static final int robots_list_view = 2131492953;
        public static final int rounded_corners_shape_layout = 2131492951;
        public static final int rounded_progress = 2131493099;
        public static final int selected_item_main_frame = 2131493077;
        public static final int selected_item_name = 2131493086;
        public static final int selected_item_settings_button = 2131493084;
        public static final int selected_item_settings_icon = 2131493085;
        public static final int selection_button_back = 2131493088;
        public static final int selection_button_forth = 2131493090;
        public static final int selection_value_image_view = 2131493089;
        public static final int spinner_image = 2131492952;
        public static final int spinning_wait = 2131492949;
        public static final int title = 2131492879;
        public static final int update_info_panel = 2131492922;
        public static final int update_later = 2131492929;
        public static final int update_message_one = 2131492924;
        public static final int update_message_two = 2131492925;
        public static final int update_now = 2131492928;
        public static final int update_progress = 2131492927;
        public static final int update_robot_name = 2131492923;
        public static final int update_robot_view_holder = 2131492912;
        public static final int update_selected_robot_badge = 2131492918;
        public static final int update_selected_robot_border = 2131492917;
        public static final int update_selected_robot_image = 2131492916;
        public static final int update_status = 2131492914;
        public static final int update_video_webview = 2131492921;
        public static final int video_fullscreen_frame = 2131492932;
        public static final int view_bottom_gap = 2131492887;
        public static final int view_top_gap = 2131492886;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131296256;
    }
    public static final class layout {
        public static final int activity_main = 2130903041;
        public static final int dialogfragment_notification = 2130903045;
        public static final int dialogfragment_privacy = 2130903046;
        public static final int dialogfragment_record_audio = 2130903047;
        public static final int dialogfragment_rm_action_confirm = 2130903048;
        public static final int dialogfragment_rm_configure_robot_view = 2130903049;
        public static final int dialogfragment_rm_hardwareupdate_robot_view = 2130903050;
        public static final int dialogfragment_rm_view_ = 2130903051;
        public static final int dialogfragment_rm_view_noimg = 2130903052;
        public static final int dialogfragment_select_robot = 2130903053;
        public static final int fragment_personalization_control = 2130903063;
        public static final int fragment_rm_toggle = 2130903065;
        public static final int personalize_robot_view = 2130903072;
        public static final int view_labeled_image_view = 2130903075;
        public static final int view_rm_item = 2130903076;
        public static final int view_robot_select = 2130903077;
        public static final int view_select_greeding = 2130903078;
        public static final int vr_back_to_application_view = 2130903079;
        public static final int vr_counter_view = 2130903080;
        public static final int vr_done_recording = 2130903081;
        public static final int vr_record_control_view = 2130903082;
        public static final int vr_recording_view = 2130903083;
        public static final int vr_slot_selection_view = 2130903084;
        public static final int vr_transferring_view = 2130903085;
    }
    public static final class string {
        public static final int BLUETOOTH_IS_OFF = 2131361792;
        public static final int BLUETOOTH_LE_NOT_SUPPORTED = 2131361793;
        /**  Activity name or application name.
         */
        public static final int app_name = 2131361796;
        /**  Label on battery dialog
         */
        public static final int battery_low_msg = 2131361799;
        /**  Label on battery dialog
         */
        public static final int battery_low_title = 2131361800;
        public static final int choose_robot_title2 = 2131361803;
        /**  Configure connection messages
          *General greeting message.
          */
        public static final int configure_connection_greeting = 2131361804;
        public static final int configure_done = 2131361805;
        public static final int configure_robot_name = 2131361806;
        public static final int configure_title = 2131361807;
        public static final int connect_prompt = 2131361808;
        public static final int dialog_no = 2131361809;
        /**  Dialog buttons
         */
        public static final int dialog_ok = 2131361810;
        public static final int dialog_yes = 2131361811;
        /**  Error dialogs
         */
        public static final int error_bluetooth_is_off = 2131361812;
        public static final int error_bluetooth_turn_on = 2131361813;
        public static final int firmware_version = 2131361816;
        /**  First run aka FTUE
         */
        public static final int ftue_step1 = 2131361818;
        public static final int ftue_step2 = 2131361819;
        public static final int ftue_step3 = 2131361820;
        public static final int hardware_update_back = 2131361823;
        public static final int hardware_update_complete1 = 2131361824;
        public static final int hardware_update_complete2 = 2131361825;
        public static final int hardware_update_complete3 = 2131361826;
        public static final int hardware_update_later = 2131361827;
        public static final int hardware_update_needed = 2131361828;
        public static final int hardware_update_needed2 = 2131361829;
        public static final int hardware_update_needed_title = 2131361830;
        public static final int hardware_update_now = 2131361831;
        public static final int hardware_update_progress = 2131361832;
        public static final int new_robot_connection_not_allowed_single = 2131361841;
        /**  Label on no internet dialog
         */
        public static final int no_internet_msg = 2131361842;
        /**  Label on no internet dialog
         */
        public static final int no_internet_title = 2131361843;
        public static final int notif_dialog_message = 2131361844;
        public static final int notif_dialog_title = 2131361845;
        public static final int personalize_your_robot = 2131361846;
        /**  Record sound strings
         */
        public static final int record_back_to_app = 2131361849;
        public static final int record_sound_select_slot_label = 2131361850;
        public static final int rm_view_dialog_btle_error_title = 2131361851;
        public static final int rm_view_dialog_btle_restart_confirmation_text = 2131361852;
        public static final int rm_view_dialog_btle_restarting = 2131361853;
        /**  RM view strings
         */
        public static final int rm_view_dialog_button = 2131361854;
        public static final int rm_view_dialog_device_restart_confirmation_text = 2131361855;
        public static final int rm_view_dialog_message_confirmdisconnect = 2131361856;
        public static final int rm_view_dialog_message_connected = 2131361857;
        public static final int rm_view_dialog_message_connecting = 2131361858;
        public static final int rm_view_dialog_message_disconnecting = 2131361859;
        public static final int rm_view_dialog_message_findingrobots = 2131361860;
        public static final int rm_view_dialog_message_norobots = 2131361861;
        public static final int rm_view_dialog_message_selectrobot = 2131361862;
        public static final int rm_view_dialog_message_turnonrobot = 2131361863;
        public static final int rm_view_dialog_refreshrobots = 2131361864;
        public static final int robot_name = 2131361865;
        public static final int serial_number = 2131361866;
        public static final int update_fail_message = 2131361874;
        /**  Update message dialog
         */
        public static final int update_fail_title = 2131361875;
        /**  VR strings
         */
        public static final int vr_prepare_recording_text = 2131361878;
        public static final int vr_recording_text = 2131361879;
        public static final int vr_save_sound_text = 2131361880;
        public static final int vr_transferring_text = 2131361881;
    }
    public static final class style {
        /**  Base application theme.
         */
        public static final int AppBaseTheme = 2131165184;
        /**  Application theme.
         */
        public static final int AppTheme = 2131165185;
    }
    public static final class styleable {
        /**  Support for tinting icons
         */
        public static final int[] ImageViewWithPressTintEffect = { 2130771968 };
        public static final int ImageViewWithPressTintEffect_tint = 0;
        /**  Font awesome support
         */
        public static final int[] LabeledImageView = { 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974 };
        /**  Font awesome icon background image
         */
        public static final int LabeledImageView_background_image = 0;
        /**  Font awesome icon tint
         */
        public static final int LabeledImageView_image_tint = 1;
        /**  Font awesome text label
         */
        public static final int LabeledImageView_label_text = 4;
        /**  Font Awesome text color
         */
        public static final int LabeledImageView_text_color = 3;
        /**  Font awesome font
         */
        public static final int LabeledImageView_text_font = 5;
        /**  Font awesome text size
         */
        public static final int LabeledImageView_text_size = 2;
        /**  These attributes adds support for Percent Layout
         */
        public static final int[] PercentLayout_Layout = { 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984 };
        public static final int PercentLayout_Layout_layout_aspectRatio = 9;
        /**  Height dimension will be used to set the height of the view to given percent
         * of the base size.
         * 
         */
        public static final int PercentLayout_Layout_layout_heightPercent = 1;
        /**  "Margins" set through these attributes will be set to the specified percent of the base size
         * (base size depends on the context) in fractions. 
         */
        public static final int PercentLayout_Layout_layout_marginBottomPercent = 6;
        public static final int PercentLayout_Layout_layout_marginEndPercent = 8;
        public static final int PercentLayout_Layout_layout_marginLeftPercent = 3;
        /**  Set all margins to a given percent
          *
         */
        public static final int PercentLayout_Layout_layout_marginPercent = 2;
        public static final int PercentLayout_Layout_layout_marginRightPercent = 5;
        public static final int PercentLayout_Layout_layout_marginStartPercent = 7;
        public static final int PercentLayout_Layout_layout_marginTopPercent = 4;
        public static final int PercentLayout_Layout_layout_widthPercent = 0;
    }
}
