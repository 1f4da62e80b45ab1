package com.zensario.app;

public final class R {

    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int NDateDark = 0x7f070001;
        public static final int NDateLight = 0x7f070002;
        public static final int NativeTheme = 0x7f070003;
    }

    public static final class string {
        public static final int app_mode = 0x7f060000;
        public static final int app_name = 0x7f060001;
        public static final int channel_link = 0x7f060002;
        public static final int channel_updates = 0x7f060003;
        public static final int download_failed = 0x7f060004;
        public static final int download_started = 0x7f060005;
        public static final int link_text = 0x7f060006;
        public static final int link_title = 0x7f060007;
        public static final int no_app = 0x7f060008;
        public static final int no_webview = 0x7f060009;
        public static final int notice_count = 0x7f06000a;
        public static final int notice_new = 0x7f06000b;
        public static final int notice_open = 0x7f06000c;
        public static final int offline_secure = 0x7f06000d;
        public static final int offline_text = 0x7f06000e;
        public static final int offline_title = 0x7f06000f;
        public static final int pick_file = 0x7f060010;
        public static final int request_count = 0x7f060011;
        public static final int request_from = 0x7f060012;
        public static final int request_new = 0x7f060013;
        public static final int retry = 0x7f060014;
        public static final int site_url = 0x7f060015;
        public static final int start_path = 0x7f060016;
        public static final int store = 0x7f060017;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class layout {
        public static final int main = 0x7f040000;
    }

    public static final class id {
        public static final int bar = 0x7f030000;
        public static final int offline = 0x7f030001;
        public static final int offline_text = 0x7f030002;
        public static final int retry = 0x7f030003;
        public static final int splash = 0x7f030004;
        public static final int web = 0x7f030005;
    }

    public static final class drawable {
        public static final int bar = 0x7f020000;
        public static final int btn = 0x7f020001;
        public static final int i_accessibility = 0x7f020002;
        public static final int i_arrow_left = 0x7f020003;
        public static final int i_arrow_right = 0x7f020004;
        public static final int i_award = 0x7f020005;
        public static final int i_baby = 0x7f020006;
        public static final int i_backpack = 0x7f020007;
        public static final int i_badge_check = 0x7f020008;
        public static final int i_badge_percent = 0x7f020009;
        public static final int i_ban = 0x7f02000a;
        public static final int i_banknote = 0x7f02000b;
        public static final int i_bed = 0x7f02000c;
        public static final int i_bed_double = 0x7f02000d;
        public static final int i_bell = 0x7f02000e;
        public static final int i_binoculars = 0x7f02000f;
        public static final int i_briefcase = 0x7f020010;
        public static final int i_briefcase_business = 0x7f020011;
        public static final int i_brush = 0x7f020012;
        public static final int i_building_2 = 0x7f020013;
        public static final int i_bus = 0x7f020014;
        public static final int i_calendar = 0x7f020015;
        public static final int i_calendar_check = 0x7f020016;
        public static final int i_calendar_days = 0x7f020017;
        public static final int i_camera = 0x7f020018;
        public static final int i_car = 0x7f020019;
        public static final int i_car_front = 0x7f02001a;
        public static final int i_check = 0x7f02001b;
        public static final int i_check_check = 0x7f02001c;
        public static final int i_check_circle = 0x7f02001d;
        public static final int i_chef_hat = 0x7f02001e;
        public static final int i_chevron_down = 0x7f02001f;
        public static final int i_chevron_left = 0x7f020020;
        public static final int i_chevron_right = 0x7f020021;
        public static final int i_circle_alert = 0x7f020022;
        public static final int i_circle_check = 0x7f020023;
        public static final int i_circle_help = 0x7f020024;
        public static final int i_circle_user = 0x7f020025;
        public static final int i_circle_x = 0x7f020026;
        public static final int i_clipboard_list = 0x7f020027;
        public static final int i_clock = 0x7f020028;
        public static final int i_coffee = 0x7f020029;
        public static final int i_compass = 0x7f02002a;
        public static final int i_cooking_pot = 0x7f02002b;
        public static final int i_copy = 0x7f02002c;
        public static final int i_credit_card = 0x7f02002d;
        public static final int i_crown = 0x7f02002e;
        public static final int i_download = 0x7f02002f;
        public static final int i_earth = 0x7f020030;
        public static final int i_external_link = 0x7f020031;
        public static final int i_eye = 0x7f020032;
        public static final int i_eye_off = 0x7f020033;
        public static final int i_file = 0x7f020034;
        public static final int i_file_check = 0x7f020035;
        public static final int i_file_text = 0x7f020036;
        public static final int i_file_user = 0x7f020037;
        public static final int i_fish = 0x7f020038;
        public static final int i_gem = 0x7f020039;
        public static final int i_gift = 0x7f02003a;
        public static final int i_globe = 0x7f02003b;
        public static final int i_graduation_cap = 0x7f02003c;
        public static final int i_hammer = 0x7f02003d;
        public static final int i_hand_coins = 0x7f02003e;
        public static final int i_hand_helping = 0x7f02003f;
        public static final int i_hand_platter = 0x7f020040;
        public static final int i_handshake = 0x7f020041;
        public static final int i_hard_hat = 0x7f020042;
        public static final int i_headset = 0x7f020043;
        public static final int i_heart = 0x7f020044;
        public static final int i_heart_pulse = 0x7f020045;
        public static final int i_home = 0x7f020046;
        public static final int i_hospital = 0x7f020047;
        public static final int i_hotel = 0x7f020048;
        public static final int i_hourglass = 0x7f020049;
        public static final int i_id_card = 0x7f02004a;
        public static final int i_image = 0x7f02004b;
        public static final int i_info = 0x7f02004c;
        public static final int i_landmark = 0x7f02004d;
        public static final int i_languages = 0x7f02004e;
        public static final int i_laptop = 0x7f02004f;
        public static final int i_layout_grid = 0x7f020050;
        public static final int i_list_filter = 0x7f020051;
        public static final int i_lock = 0x7f020052;
        public static final int i_log_out = 0x7f020053;
        public static final int i_luggage = 0x7f020054;
        public static final int i_mail = 0x7f020055;
        public static final int i_mail_check = 0x7f020056;
        public static final int i_map = 0x7f020057;
        public static final int i_map_pin = 0x7f020058;
        public static final int i_map_pinned = 0x7f020059;
        public static final int i_message_circle = 0x7f02005a;
        public static final int i_minus = 0x7f02005b;
        public static final int i_moon = 0x7f02005c;
        public static final int i_moon_star = 0x7f02005d;
        public static final int i_mountain = 0x7f02005e;
        public static final int i_palmtree = 0x7f02005f;
        public static final int i_paperclip = 0x7f020060;
        public static final int i_pencil = 0x7f020061;
        public static final int i_phone = 0x7f020062;
        public static final int i_pill = 0x7f020063;
        public static final int i_plane = 0x7f020064;
        public static final int i_plane_takeoff = 0x7f020065;
        public static final int i_plus = 0x7f020066;
        public static final int i_refresh_cw = 0x7f020067;
        public static final int i_rotate_ccw = 0x7f020068;
        public static final int i_route = 0x7f020069;
        public static final int i_ruler = 0x7f02006a;
        public static final int i_scissors = 0x7f02006b;
        public static final int i_search = 0x7f02006c;
        public static final int i_send = 0x7f02006d;
        public static final int i_share_2 = 0x7f02006e;
        public static final int i_shield = 0x7f02006f;
        public static final int i_shield_check = 0x7f020070;
        public static final int i_ship = 0x7f020071;
        public static final int i_ship_wheel = 0x7f020072;
        public static final int i_shopping_bag = 0x7f020073;
        public static final int i_shopping_cart = 0x7f020074;
        public static final int i_sliders_horizontal = 0x7f020075;
        public static final int i_smartphone = 0x7f020076;
        public static final int i_snowflake = 0x7f020077;
        public static final int i_sparkles = 0x7f020078;
        public static final int i_stamp = 0x7f020079;
        public static final int i_star = 0x7f02007a;
        public static final int i_stethoscope = 0x7f02007b;
        public static final int i_store = 0x7f02007c;
        public static final int i_sun = 0x7f02007d;
        public static final int i_sun_moon = 0x7f02007e;
        public static final int i_sunrise = 0x7f02007f;
        public static final int i_syringe = 0x7f020080;
        public static final int i_target = 0x7f020081;
        public static final int i_tent = 0x7f020082;
        public static final int i_ticket = 0x7f020083;
        public static final int i_ticket_check = 0x7f020084;
        public static final int i_train_front = 0x7f020085;
        public static final int i_trash_2 = 0x7f020086;
        public static final int i_tree_palm = 0x7f020087;
        public static final int i_trending_up = 0x7f020088;
        public static final int i_umbrella = 0x7f020089;
        public static final int i_upload = 0x7f02008a;
        public static final int i_user = 0x7f02008b;
        public static final int i_user_check = 0x7f02008c;
        public static final int i_user_round = 0x7f02008d;
        public static final int i_users = 0x7f02008e;
        public static final int i_utensils = 0x7f02008f;
        public static final int i_utensils_crossed = 0x7f020090;
        public static final int i_wallet = 0x7f020091;
        public static final int i_waves = 0x7f020092;
        public static final int i_wifi = 0x7f020093;
        public static final int i_wifi_off = 0x7f020094;
        public static final int i_wrench = 0x7f020095;
        public static final int i_x = 0x7f020096;
        public static final int i_x_circle = 0x7f020097;
        public static final int i_zap = 0x7f020098;
        public static final int ic_logo = 0x7f020099;
        public static final int ic_stat = 0x7f02009a;
        public static final int n_splash = 0x7f02009b;
    }

    public static final class color {
        public static final int brand = 0x7f010000;
        public static final int gold = 0x7f010001;
        public static final int icon_bg = 0x7f010002;
        public static final int icon_fg = 0x7f010003;
        public static final int ink = 0x7f010004;
        public static final int muted = 0x7f010005;
        public static final int n_ground = 0x7f010006;
        public static final int n_teal = 0x7f010007;
        public static final int navy = 0x7f010008;
        public static final int on_gold = 0x7f010009;
        public static final int paper = 0x7f01000a;
    }
}
