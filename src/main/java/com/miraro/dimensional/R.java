package com.miraro.dimensional;

public final class R {
    private R() { }

    public static final class color {
        

        public static int black = 0x7f050021;

        public static int blue = 0x7f050022;

        public static int dark_brown = 0x7f050040;

        public static int ic_launcher_background = 0x7f050071;

        public static int icon_with_text_background = 0x7f050072;

        public static int purple_200 = 0x7f05030b;

        public static int purple_500 = 0x7f05030c;

        public static int purple_700 = 0x7f05030d;

        public static int teal_200 = 0x7f05031a;

        public static int teal_700 = 0x7f05031b;

        public static int white = 0x7f050339;

        private color() { }
    }

    public static final class drawable {
        

        public static int ic_launcher_foreground = 0x7f0700a8;

        public static int icon_with_text_foreground = 0x7f0700b5;

        public static int notification_icon = 0x7f0700f9;

        private drawable() { }
    }

    public static final class id {
        

        public static int main = 0x7f080125;

        public static int main_container = 0x7f080126;

        public static int webview = 0x7f080242;

        private id() { }
    }

    public static final class layout {
        

        public static int activity_main = 0x7f0b001c;

        public static int activity_splash = 0x7f0b001d;

        private layout() { }
    }

    public static final class mipmap {
        

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;

        public static int icon = 0x7f0e0003;

        public static int icon_with_text = 0x7f0e0004;

        public static int icon_with_text_round = 0x7f0e0005;

        private mipmap() { }
    }

    public static final class string {
        

        public static int app_name = 0x7f11001e;

        public static int asset_statements = 0x7f110020;

        public static int default_notification_channel_id = 0x7f11006c;

        public static int default_web_client_id = 0x7f11006e;

        public static int firebase_database_url = 0x7f11007b;

        public static int gcm_defaultSenderId = 0x7f11007c;

        public static int google_api_key = 0x7f11007d;

        public static int google_app_id = 0x7f11007e;

        public static int google_crash_reporting_api_key = 0x7f11007f;

        public static int google_storage_bucket = 0x7f110080;

        public static int project_id = 0x7f1100f4;

        private string() { }
    }

    public static final class style {
        

        public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 0x7f12022c;

        public static int Theme_App_SplashScreen = 0x7f120216;

        public static int Theme_Dimensional = 0x7f120234;

        private style() { }
    }

    public static final class xml {
        

        public static int backup_rules = 0x7f140000;

        public static int data_extraction_rules = 0x7f140002;

        public static int file_paths = 0x7f140003;

        private xml() { }
    }
}
