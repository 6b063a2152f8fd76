package com.caldalix.app;

/**
 * Resource IDs for this app.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int taw_notification_accent = 0x7f06006c;
    }

    public static final class drawable {
        private drawable() {}

        public static int launch_background = 0x7f08007f;
        public static int taw_launch = 0x7f08008e;
        public static int taw_notification = 0x7f08008f;
        public static int taw_notification_logo = 0x7f080090;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class xml {
        private xml() {}

        public static int taw_backup_rules = 0x7f130002;
        public static int taw_data_extraction_rules = 0x7f130003;
        public static int taw_update_paths = 0x7f130004;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f1100a3;
        public static int NormalTheme = 0x7f1100a4;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f100051;
        public static int google_api_key = 0x7f100055;
        public static int google_app_id = 0x7f100056;
        public static int google_crash_reporting_api_key = 0x7f100057;
        public static int google_storage_bucket = 0x7f100058;
        public static int project_id = 0x7f10005b;
    }
}
