package com.dalralor.mhsj.lib;

public final class R {
	public static final class anim {
		public static final int progress_anim = 0x7f040000;
	}

	public static final class array {
		public static final int game_tips = 0x7f070000;
	}

	public static final class attr {
	}

	public static final class drawable {
		public static final int back1 = 0x7f020000;
		public static final int back2 = 0x7f020001;
		public static final int bg = 0x7f020002;
		public static final int bg_loading = 0x7f020003;
		public static final int bg_network_error = 0x7f020004;
		public static final int gc_anim_title = 0x7f020005;
		public static final int gc_arrow_big = 0x7f020006;
		public static final int gc_arrow_little = 0x7f020007;
		public static final int gc_arrow_text = 0x7f020008;
		public static final int gc_center_edit = 0x7f020009;
		public static final int gc_center_help = 0x7f02000a;
		public static final int gc_center_recharge = 0x7f02000b;
		public static final int gc_center_safely = 0x7f02000c;
		public static final int gc_center_save = 0x7f02000d;
		public static final int gc_contract_press = 0x7f02000e;
		public static final int gc_edit_del = 0x7f02000f;
		public static final int gc_gamehall = 0x7f020010;
		public static final int gc_icon_extend = 0x7f020011;
		public static final int gc_icon_shrink = 0x7f020012;
		public static final int gc_more_game = 0x7f020013;
		public static final int gc_notification_icon = 0x7f020014;
		public static final int gc_recommend_flow_one = 0x7f020015;
		public static final int gc_recommend_flow_third = 0x7f020016;
		public static final int gc_recommend_flow_two = 0x7f020017;
		public static final int gc_sound_off = 0x7f020018;
		public static final int gc_sound_on = 0x7f020019;
		public static final int gc_start_cmcc = 0x7f02001a;
		public static final int gc_start_game = 0x7f02001b;
		public static final int gc_start_login = 0x7f02001c;
		public static final int gc_start_logo = 0x7f02001d;
		public static final int gc_step_focused = 0x7f02001e;
		public static final int gc_step_unfocus = 0x7f02001f;
		public static final int gc_title_arrow = 0x7f020020;
		public static final int gc_title_logo = 0x7f020021;
		public static final int gc_user_center = 0x7f020022;
		public static final int ic_progress = 0x7f020023;
		public static final int icon = 0x7f020024;
		public static final int image1 = 0x7f020025;
		public static final int image2 = 0x7f020026;
		public static final int image3 = 0x7f020027;
		public static final int image4 = 0x7f020028;
		public static final int image5 = 0x7f020029;
		public static final int loading = 0x7f02002a;
		public static final int logo = 0x7f02002b;
		public static final int my_progress = 0x7f02002c;
		public static final int progress1 = 0x7f02002d;
		public static final int progress2 = 0x7f02002e;
		public static final int progress3 = 0x7f02002f;
	}

	public static final class id {
		public static final int bottom_layout = 0x7f080002;
		public static final int image_custom_progress = 0x7f080009;
		public static final int image_view = 0x7f08000b;
		public static final int imageview_network_error = 0x7f08000a;
		public static final int imageview_splashview = 0x7f08000e;
		public static final int layout_back = 0x7f080001;
		public static final int layout_custom_progress = 0x7f080007;
		public static final int progress_back = 0x7f080003;
		public static final int progressview_main = 0x7f080000;
		public static final int splashview_main = 0x7f080006;
		public static final int text_custom_progress = 0x7f080008;
		public static final int textview_loading_content = 0x7f080005;
		public static final int textview_title = 0x7f08000c;
		public static final int textview_title_1 = 0x7f08000d;
		public static final int update_progress_bar = 0x7f080004;
	}

	public static final class layout {
		public static final int act_main = 0x7f030000;
		public static final int custom_progress = 0x7f030001;
		public static final int network_error = 0x7f030002;
		public static final int view_imagesplay = 0x7f030003;
		public static final int view_splash = 0x7f030004;
	}

	public static final class raw {
		public static final int opening_sound = 0x7f050000;
	}

	public static final class string {
		public static final int app_name = 0x7f060001;
		public static final int cancel = 0x7f06000c;
		public static final int check_update = 0x7f060004;
		public static final int check_version = 0x7f060005;
		public static final int confirm = 0x7f060003;
		public static final int continue_ = 0x7f060010;
		public static final int download_fatal_error = 0x7f060008;
		public static final int exit = 0x7f06000d;
		public static final int exit_game = 0x7f060002;
		public static final int g_class_name = 0x7f060000;
		public static final int install_fatal_error = 0x7f06000b;
		public static final int message_get_orderid = 0x7f060017;
		public static final int message_get_remote_info = 0x7f060018;
		public static final int message_get_server_list = 0x7f060019;
		public static final int message_start = 0x7f06001a;
		public static final int network_error = 0x7f060012;
		public static final int network_notify = 0x7f060013;
		public static final int new_version_msg = 0x7f06001c;
		public static final int new_version_title = 0x7f06001b;
		public static final int no_space_notify = 0x7f060015;
		public static final int notify = 0x7f06000f;
		public static final int notify_download_error = 0x7f060007;
		public static final int notify_recovery = 0x7f060014;
		public static final int setting = 0x7f06000e;
		public static final int setting_network = 0x7f060011;
		public static final int title_get_orderid = 0x7f060016;
		public static final int update_apk = 0x7f06001d;
		public static final int update_fatal_error = 0x7f06000a;
		public static final int update_res = 0x7f060006;
		public static final int verify_failed = 0x7f060009;
		public static final int waiting = 0x7f06001e;
	}
}
