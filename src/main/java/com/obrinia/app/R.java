package com.obrinia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash_logo      = 2131165424;
        public static int ic_notification   = 2131165351;
        public static int ic_launcher = 2131165343;

        private drawable() {}
    }
    public static final class layout {
        public static int activity_splash = 2131427358;
        public static int activity_main   = 2131427357;
        public static int activity_crash = 2131427356;

        private layout() {}
    }
    public static final class string {
        public static int app_name                         = 2131755036;
        public static int channel_name                     = 2131755047;
        public static int channel_description              = 2131755046;
        public static int channel_critical_name            = 2131755045;
        public static int channel_critical_description     = 2131755044;
        public static int gcm_defaultSenderId              = 2131755076;
        public static int google_app_id                    = 2131755078;
        public static int google_api_key                   = 2131755077;
        public static int google_crash_reporting_api_key   = 2131755079;
        public static int google_storage_bucket            = 2131755080;
        public static int project_id                       = 2131755189;

        private string() {}
    }
    public static final class id {
        public static int splashLogo = 2131231130;
        public static int webView    = 2131231212;
        public static int crashText  = 2131230855;

        private id() {}
    }
    public static final class color {
        public static int splash_background = 2131034888;
        public static int colorPrimary      = 2131034158;
        public static int colorPrimaryDark  = 2131034159;
        public static int colorAccent       = 2131034157;
        public static int gold              = 2131034217;
        public static int notification_color = 2131034872;

        private color() {}
    }
    public static final class style {
        public static int AppTheme    = 2131820555;
        public static int SplashTheme = 2131820948;

        private style() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }
    public static final class xml {
        public static int network_security_config = 2131951617;

        private xml() {}
    }
}
