package club.taltara.app;

/** Build-system resource ID declarations. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837523;
        public static int splash_background_color = 2130837526;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968603;
        public static int ic_stat_push = 2130968604;
        public static int splash_background = 2130968618;
        public static int splash_emblem = 2130968619;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131361793;
        public static int download_failed = 2131361820;
        public static int gcm_defaultSenderId = 2131361825;
        public static int google_api_key = 2131361826;
        public static int google_app_id = 2131361827;
        public static int google_crash_reporting_api_key = 2131361828;
        public static int google_storage_bucket = 2131361829;
        public static int load_failed = 2131361830;
        public static int loading = 2131361831;
        public static int pick_file = 2131361832;
        public static int project_id = 2131361833;
        public static int push_channel_messages = 2131361834;
        public static int retry = 2131361835;
        public static int save_failed = 2131361836;
        public static int saved_to_album = 2131361837;
        public static int share_target_missing = 2131361838;
    }

    public static final class style {
        private style() {}
        public static int Theme_Sublimic = 2131427333;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
    }
}
