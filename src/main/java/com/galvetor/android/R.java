package com.galvetor.android;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int months_full = 0x7f030000;
        public static int months_short = 0x7f030001;
    }

    public static final class color {
        private color() {}

        public static int accent_primary = 0x7f06001b;
        public static int accent_primary_pressed = 0x7f06001c;
        public static int accent_secondary = 0x7f06001d;
        public static int background_primary = 0x7f060024;
        public static int status_error = 0x7f0603b7;
        public static int surface = 0x7f0603b8;
        public static int surface_elevated = 0x7f0603b9;
        public static int text_on_accent = 0x7f0603c0;
        public static int text_primary = 0x7f0603c1;
        public static int text_secondary = 0x7f0603c2;
        public static int text_tertiary = 0x7f0603c3;
    }

    public static final class drawable {
        private drawable() {}

        public static int logo = 0x7f0800b0;
    }

    public static final class font {
        private font() {}

        public static int montserrat_bold = 0x7f090000;
        public static int montserrat_bold_ttf = 0x7f090001;
        public static int montserrat_thin = 0x7f090002;
        public static int montserrat_thin_ttf = 0x7f090003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class plurals {
        private plurals() {}

        public static int appsettings_files = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int about_about_text = 0x7f12001b;
        public static int about_app_name = 0x7f12001c;
        public static int about_mission_text = 0x7f12001d;
        public static int about_role_developer = 0x7f12001e;
        public static int about_role_participants = 0x7f12001f;
        public static int about_role_supervisor = 0x7f120020;
        public static int about_role_testers = 0x7f120021;
        public static int about_section_about = 0x7f120022;
        public static int about_section_legal = 0x7f120023;
        public static int about_section_links = 0x7f120024;
        public static int about_section_mission = 0x7f120025;
        public static int about_section_team = 0x7f120026;
        public static int about_supervisor_note = 0x7f120027;
        public static int about_telegram = 0x7f120028;
        public static int about_title = 0x7f120029;
        public static int about_version_fmt = 0x7f12002a;
        public static int acc_login = 0x7f12002b;
        public static int acc_login_available = 0x7f12002c;
        public static int acc_login_changed = 0x7f12002d;
        public static int acc_login_checking = 0x7f12002e;
        public static int acc_login_min = 0x7f12002f;
        public static int acc_login_taken = 0x7f120030;
        public static int acc_notif_permission_hint = 0x7f120031;
        public static int acc_push_followers = 0x7f120032;
        public static int acc_push_messages = 0x7f120033;
        public static int acc_push_reactions = 0x7f120034;
        public static int acc_push_recommendations = 0x7f120035;
        public static int acc_save_settings = 0x7f120036;
        public static int acc_section_change_login = 0x7f120037;
        public static int acc_section_notifications = 0x7f120038;
        public static int acc_section_profile = 0x7f120039;
        public static int acc_section_sessions = 0x7f12003a;
        public static int acc_session_current = 0x7f12003b;
        public static int acc_session_revoke = 0x7f12003c;
        public static int acc_session_revoked = 0x7f12003d;
        public static int acc_settings_saved = 0x7f12003e;
        public static int acc_show_online = 0x7f12003f;
        public static int acc_unknown_device = 0x7f120040;
        public static int acc_unknown_platform = 0x7f120041;
        public static int account_settings_title = 0x7f120042;
        public static int accounts_active = 0x7f120043;
        public static int accounts_active_fmt = 0x7f120044;
        public static int accounts_add = 0x7f120045;
        public static int accounts_added = 0x7f120046;
        public static int accounts_login_failed = 0x7f120047;
        public static int accounts_logout = 0x7f120048;
        public static int accounts_logout_confirm_fmt = 0x7f120049;
        public static int accounts_switch = 0x7f12004a;
        public static int accounts_switched_fmt = 0x7f12004b;
        public static int accounts_title = 0x7f12004c;
        public static int action_logout = 0x7f12004d;
        public static int add_account_subtitle = 0x7f12004e;
        public static int add_account_title = 0x7f12004f;
        public static int app_api_key = 0x7f120051;
        public static int app_name = 0x7f120052;
        public static int appsettings_cache_audio = 0x7f120054;
        public static int appsettings_cache_cleared = 0x7f120055;
        public static int appsettings_cache_images = 0x7f120056;
        public static int appsettings_cache_section = 0x7f120057;
        public static int appsettings_cache_total = 0x7f120058;
        public static int appsettings_cache_videos = 0x7f120059;
        public static int appsettings_clear_cache = 0x7f12005a;
        public static int appsettings_language_auto = 0x7f12005b;
        public static int appsettings_language_section = 0x7f12005c;
        public static int appsettings_title = 0x7f12005d;
        public static int archived_empty = 0x7f12005e;
        public static int archived_title = 0x7f12005f;
        public static int auth_app_title = 0x7f120060;
        public static int auth_enter_login = 0x7f120061;
        public static int auth_enter_password = 0x7f120062;
        public static int auth_login_btn = 0x7f120063;
        public static int auth_login_or_email = 0x7f120064;
        public static int auth_password = 0x7f120065;
        public static int blacklist_block = 0x7f120067;
        public static int blacklist_empty = 0x7f120068;
        public static int blacklist_load_error = 0x7f120069;
        public static int blacklist_title = 0x7f12006a;
        public static int blacklist_unblock = 0x7f12006b;
        public static int cd_avatar = 0x7f120078;
        public static int cd_avatar_short = 0x7f120079;
        public static int cd_back = 0x7f12007a;
        public static int cd_back_to_profile = 0x7f12007b;
        public static int cd_change_avatar = 0x7f12007c;
        public static int cd_confirm = 0x7f12007d;
        public static int cd_hide_password = 0x7f12007e;
        public static int cd_logo = 0x7f12007f;
        public static int cd_menu = 0x7f120080;
        public static int cd_more_reactions = 0x7f120081;
        public static int cd_post_image = 0x7f120082;
        public static int cd_post_menu = 0x7f120083;
        public static int cd_reaction = 0x7f120084;
        public static int cd_send = 0x7f120085;
        public static int cd_send_comment = 0x7f120086;
        public static int cd_send_error = 0x7f120087;
        public static int cd_sending = 0x7f120088;
        public static int cd_show_password = 0x7f120089;
        public static int chat_blocked_by_me = 0x7f12008d;
        public static int chat_blocked_by_them = 0x7f12008e;
        public static int chat_copy = 0x7f12008f;
        public static int chat_date_full_fmt = 0x7f120090;
        public static int chat_edit = 0x7f120091;
        public static int chat_edit_hint = 0x7f120092;
        public static int chat_edited_short = 0x7f120093;
        public static int chat_editing_title = 0x7f120094;
        public static int chat_last_seen_at_fmt = 0x7f120095;
        public static int chat_last_seen_long_ago = 0x7f120096;
        public static int chat_last_seen_recent = 0x7f120097;
        public static int chat_message_hint = 0x7f120098;
        public static int chat_online_at_fmt = 0x7f120099;
        public static int chat_online_date_at_fmt = 0x7f12009a;
        public static int chat_online_over_year = 0x7f12009b;
        public static int chat_online_yesterday_at_fmt = 0x7f12009c;
        public static int chat_retry_send = 0x7f12009d;
        public static int chat_status_online = 0x7f12009e;
        public static int chat_today = 0x7f12009f;
        public static int chat_yesterday = 0x7f1200a0;
        public static int common_cancel = 0x7f1200a4;
        public static int common_delete = 0x7f1200a5;
        public static int common_more = 0x7f1200b5;
        public static int common_no_description = 0x7f1200b6;
        public static int common_press_back_again_to_exit = 0x7f1200b8;
        public static int common_save = 0x7f1200b9;
        public static int create_gallery = 0x7f1200bc;
        public static int create_gallery_permission = 0x7f1200bd;
        public static int create_next = 0x7f1200be;
        public static int create_title = 0x7f1200bf;
        public static int date_days_ago_fmt = 0x7f1200c0;
        public static int date_hours_ago_fmt = 0x7f1200c1;
        public static int date_just_now = 0x7f1200c2;
        public static int date_minutes_ago_fmt = 0x7f1200c3;
        public static int date_recently = 0x7f1200c4;
        public static int dialog_date_short_fmt = 0x7f1200c7;
        public static int edit_profile_button_text = 0x7f1200c9;
        public static int error_auth = 0x7f1200cb;
        public static int error_auth_required = 0x7f1200cc;
        public static int error_process_data = 0x7f1200ce;
        public static int error_server_response = 0x7f1200cf;
        public static int error_unauthorized = 0x7f1200d0;
        public static int feed_error_load_posts = 0x7f1200d5;
        public static int feed_error_load_posts_fmt = 0x7f1200d6;
        public static int feed_posts_empty = 0x7f1200d7;
        public static int follow = 0x7f1200d8;
        public static int followers_title = 0x7f1200d9;
        public static int following_title = 0x7f1200da;
        public static int gcm_defaultSenderId = 0x7f1200db;
        public static int google_api_key = 0x7f1200dc;
        public static int google_app_id = 0x7f1200dd;
        public static int google_crash_reporting_api_key = 0x7f1200de;
        public static int google_storage_bucket = 0x7f1200df;
        public static int legal_platform = 0x7f1200e5;
        public static int legal_privacy = 0x7f1200e6;
        public static int legal_terms = 0x7f1200e7;
        public static int list_load_error = 0x7f1200e8;
        public static int load_error_fmt = 0x7f1200e9;
        public static int login_create = 0x7f1200ea;
        public static int login_forgot = 0x7f1200eb;
        public static int login_title = 0x7f1200ec;
        public static int logout_done = 0x7f1200ed;
        public static int menu_about = 0x7f12014e;
        public static int menu_account_settings = 0x7f12014f;
        public static int menu_app_settings = 0x7f120150;
        public static int menu_archived_posts = 0x7f120151;
        public static int menu_blacklist = 0x7f120152;
        public static int menu_logout = 0x7f120153;
        public static int menu_saved_posts = 0x7f120154;
        public static int menu_switch_account = 0x7f120155;
        public static int menu_title = 0x7f120156;
        public static int msg_blocked_short = 0x7f120157;
        public static int msg_blocked_you_fmt = 0x7f120158;
        public static int msg_connecting = 0x7f120159;
        public static int msg_delete_dialog = 0x7f12015a;
        public static int msg_delete_error = 0x7f12015b;
        public static int msg_dialog_deleted = 0x7f12015c;
        public static int msg_edit_error = 0x7f12015d;
        public static int msg_generic_error = 0x7f12015e;
        public static int msg_load_dialogs_error = 0x7f12015f;
        public static int msg_load_messages_error = 0x7f120160;
        public static int msg_new_message = 0x7f120161;
        public static int msg_no_dialogs = 0x7f120162;
        public static int msg_no_messages = 0x7f120163;
        public static int msg_nothing_found = 0x7f120164;
        public static int msg_notif_off = 0x7f120165;
        public static int msg_notif_on = 0x7f120166;
        public static int msg_pin = 0x7f120167;
        public static int msg_search_user_hint = 0x7f120168;
        public static int msg_start_hint = 0x7f120169;
        public static int msg_title = 0x7f12016a;
        public static int msg_typing = 0x7f12016b;
        public static int msg_unblocked_you_fmt = 0x7f12016c;
        public static int msg_unpin = 0x7f12016d;
        public static int notif_comment_anon_fmt = 0x7f1201b4;
        public static int notif_comment_named_fmt = 0x7f1201b5;
        public static int notif_reaction_anon = 0x7f1201b6;
        public static int notif_reaction_named_fmt = 0x7f1201b7;
        public static int notif_reaction_prefix_fmt = 0x7f1201b8;
        public static int notif_reaction_suffix = 0x7f1201b9;
        public static int notif_reply_anon_fmt = 0x7f1201ba;
        public static int notif_reply_named_fmt = 0x7f1201bb;
        public static int notif_subscription_anon = 0x7f1201bc;
        public static int notif_subscription_named_fmt = 0x7f1201bd;
        public static int post_add_comment_hint = 0x7f1201c3;
        public static int post_archive_failed = 0x7f1201c4;
        public static int post_archived = 0x7f1201c5;
        public static int post_comment_added = 0x7f1201c6;
        public static int post_comment_delete_failed = 0x7f1201c7;
        public static int post_comment_deleted = 0x7f1201c8;
        public static int post_comment_empty = 0x7f1201c9;
        public static int post_comment_send_failed = 0x7f1201ca;
        public static int post_comments_title = 0x7f1201cb;
        public static int post_data_process_error = 0x7f1201cc;
        public static int post_delete_comment_title = 0x7f1201cd;
        public static int post_delete_failed = 0x7f1201ce;
        public static int post_delete_title = 0x7f1201cf;
        public static int post_deleted = 0x7f1201d0;
        public static int post_edit_failed = 0x7f1201d1;
        public static int post_edit_saved = 0x7f1201d2;
        public static int post_edit_title = 0x7f1201d3;
        public static int post_load_error = 0x7f1201d4;
        public static int post_load_failed_unauth = 0x7f1201d5;
        public static int post_menu_archive = 0x7f1201d6;
        public static int post_menu_edit = 0x7f1201d7;
        public static int post_menu_open_browser = 0x7f1201d8;
        public static int post_menu_report = 0x7f1201d9;
        public static int post_menu_save = 0x7f1201da;
        public static int post_menu_unarchive = 0x7f1201db;
        public static int post_menu_unsave = 0x7f1201dc;
        public static int post_reply = 0x7f1201dd;
        public static int post_report_sent = 0x7f1201de;
        public static int post_save_failed = 0x7f1201df;
        public static int post_saved = 0x7f1201e0;
        public static int post_unarchive_failed = 0x7f1201e1;
        public static int post_unarchived = 0x7f1201e2;
        public static int post_unsave_failed = 0x7f1201e3;
        public static int post_unsaved = 0x7f1201e4;
        public static int profile_create_post = 0x7f1201e5;
        public static int profile_field_description = 0x7f1201e6;
        public static int profile_field_display_name = 0x7f1201e7;
        public static int profile_field_profession = 0x7f1201e8;
        public static int profile_image_process_error = 0x7f1201e9;
        public static int profile_menu = 0x7f1201ea;
        public static int profile_messages = 0x7f1201eb;
        public static int profile_posts_empty = 0x7f1201ec;
        public static int profile_posts_load_error = 0x7f1201ed;
        public static int profile_qr_close = 0x7f1201ee;
        public static int profile_qr_share = 0x7f1201ef;
        public static int profile_qr_title = 0x7f1201f0;
        public static int profile_settings_title = 0x7f1201f1;
        public static int profile_stat_followers = 0x7f1201f2;
        public static int profile_stat_following = 0x7f1201f3;
        public static int profile_stat_posts = 0x7f1201f4;
        public static int profile_write = 0x7f1201f5;
        public static int project_id = 0x7f1201f6;
        public static int publish_add_description = 0x7f1201f7;
        public static int publish_choose_photo = 0x7f1201f8;
        public static int publish_chunk_error_fmt = 0x7f1201f9;
        public static int publish_done = 0x7f1201fa;
        public static int publish_image_process_error = 0x7f1201fb;
        public static int publish_processing = 0x7f1201fc;
        public static int publish_publish = 0x7f1201fd;
        public static int publish_sending_file = 0x7f1201fe;
        public static int publish_title = 0x7f1201ff;
        public static int publish_uploading = 0x7f120200;
        public static int reaction_add_failed = 0x7f120203;
        public static int reaction_remove_failed = 0x7f120204;
        public static int reactions_pick_title = 0x7f120205;
        public static int recommendations_empty = 0x7f120206;
        public static int recommendations_load_error = 0x7f120207;
        public static int recommendations_login_required = 0x7f120208;
        public static int recovery_back_to_login = 0x7f120209;
        public static int recovery_enter_login = 0x7f12020a;
        public static int recovery_login_email_label = 0x7f12020b;
        public static int recovery_send_btn = 0x7f12020c;
        public static int recovery_sent_subtitle = 0x7f12020d;
        public static int recovery_sent_title = 0x7f12020e;
        public static int recovery_title = 0x7f12020f;
        public static int reg_agree_text = 0x7f120210;
        public static int reg_checking = 0x7f120211;
        public static int reg_confirm_label = 0x7f120212;
        public static int reg_email_available = 0x7f120213;
        public static int reg_email_hint = 0x7f120214;
        public static int reg_email_invalid = 0x7f120215;
        public static int reg_email_unavailable = 0x7f120216;
        public static int reg_fill_all = 0x7f120217;
        public static int reg_login_available = 0x7f120218;
        public static int reg_login_label = 0x7f120219;
        public static int reg_login_min6_error = 0x7f12021a;
        public static int reg_login_min6_hint = 0x7f12021b;
        public static int reg_login_unavailable = 0x7f12021c;
        public static int reg_password_label = 0x7f12021d;
        public static int reg_password_min8_error = 0x7f12021e;
        public static int reg_password_min8_hint = 0x7f12021f;
        public static int reg_passwords_mismatch = 0x7f120220;
        public static int reg_register_btn = 0x7f120221;
        public static int reg_repeat_password = 0x7f120222;
        public static int reg_title = 0x7f120223;
        public static int saved_empty = 0x7f120224;
        public static int saved_title = 0x7f120225;
        public static int search_accounts = 0x7f120226;
        public static int search_hint = 0x7f120227;
        public static int search_posts = 0x7f120229;
        public static int search_posts_load_error = 0x7f12022a;
        public static int search_posts_not_found = 0x7f12022b;
        public static int search_query_fmt = 0x7f12022c;
        public static int search_results_fmt = 0x7f12022d;
        public static int search_show_all = 0x7f12022e;
        public static int search_users_load_error = 0x7f12022f;
        public static int search_users_not_found = 0x7f120230;
        public static int server_response = 0x7f120235;
        public static int size_bytes_fmt = 0x7f120238;
        public static int size_gb_fmt = 0x7f120239;
        public static int size_kb_fmt = 0x7f12023a;
        public static int size_mb_fmt = 0x7f12023b;
        public static int start_no_internet = 0x7f12023d;
        public static int status_blocked_desc = 0x7f120242;
        public static int status_blocked_title = 0x7f120243;
        public static int status_current_fmt = 0x7f120244;
        public static int status_email_desc = 0x7f120245;
        public static int status_email_title = 0x7f120246;
        public static int status_logout_btn = 0x7f120247;
        public static int status_session_expired = 0x7f120248;
        public static int status_title = 0x7f120249;
        public static int status_unknown = 0x7f12024a;
        public static int title_global_wall = 0x7f12024e;
        public static int title_notifications = 0x7f12024f;
        public static int title_profile = 0x7f120250;
        public static int title_recommendations = 0x7f120251;
        public static int title_subscriptions_wall = 0x7f120252;
        public static int unfollow = 0x7f120255;
        public static int user_blocked = 0x7f120256;
        public static int user_unblocked = 0x7f120257;
        public static int val_comment_length = 0x7f120258;
        public static int val_feed_count_skip = 0x7f120259;
        public static int val_feed_recommend_count = 0x7f12025a;
        public static int val_feed_subs_count = 0x7f12025b;
        public static int val_feed_subs_skip = 0x7f12025c;
        public static int val_notif_count = 0x7f12025d;
        public static int val_offset_negative = 0x7f12025e;
        public static int val_post_count_offset = 0x7f12025f;
        public static int val_search_count = 0x7f120260;
        public static int val_search_query_empty = 0x7f120261;
        public static int val_search_skip = 0x7f120262;
    }

    public static final class style {
        private style() {}

        public static int Theme_GalveTor = 0x7f1302bc;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;
    }
}
