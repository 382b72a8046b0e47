package com.mitenor.app;

public final class R {
	private R() {}

	public static final class color {
		public static int colorAccent = 2131034159;
		public static int colorPrimary = 2131034160;
		public static int colorPrimaryDark = 2131034161;
		public static int ic_launcher_background = 2131034261;
		public static int splashBackground = 2131034932;
        public static int systemBarBackground = 2131034939;
		public static int updateOnPrimary = 2131034942;
		public static int updatePrimary = 2131034943;

		private color() {}
	}

	public static final class drawable {
		public static int ic_stat_mitenor = 2131165390;
		public static int splash_icon = 2131165466;
		public static int splash_screen = 2131165467;

		private drawable() {}
	}

	public static final class layout {
		public static int activity_main = 2131427356;
		public static int widget_loading = 2131428601;

		private layout() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_round = 2131558402;

		private mipmap() {}
	}

	public static final class string {
		public static int agenda_widget_description = 2131755035;
		public static int app_name = 2131755037;
		public static int countdown_widget_description = 2131755076;
		public static int custom_url_scheme = 2131755077;
		public static int friend_activity_widget_description = 2131755087;
		public static int mini_calendar_widget_description = 2131755134;
		public static int package_name = 2131755202;
		public static int push_channel_reminders = 2131755208;
		public static int push_reminder_body = 2131755209;
		public static int push_reminder_fallback = 2131755210;
		public static int title_activity_main = 2131755224;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 2131820555;
		public static int AppTheme_NoActionBar = 2131820556;
		public static int AppTheme_NoActionBarLaunch = 2131820557;
		public static int AppTheme_Update = 2131820558;

		private style() {}
	}

	public static final class xml {
		public static int agenda_widget_info = 2131951616;
		public static int config = 2131951617;
		public static int countdown_widget_info = 2131951618;
		public static int file_paths = 2131951619;
		public static int friend_activity_widget_info = 2131951620;
		public static int mini_calendar_widget_info = 2131951621;

		private xml() {}
	}
}
