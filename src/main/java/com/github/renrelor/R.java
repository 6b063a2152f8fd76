package com.github.renrelor;

/**
 * Resource IDs for the plugin library module.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f060030;
        public static int colorPrimary = 0x7f060031;
        public static int colorPrimaryDark = 0x7f060032;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f070051;
        public static int activity_vertical_margin = 0x7f070052;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_pause       = 0x7f080079;
        public static int ic_play_arrow  = 0x7f08007a;
        public static int ic_skip_next_off = 0x7f08007b;
        public static int ic_skip_next_on  = 0x7f08007c;
        public static int ic_skip_prev_off = 0x7f08007d;
        public static int ic_skip_prev_on  = 0x7f08007e;
    }

    public static final class id {
        private id() {}

        public static int button   = 0x7f090051;
        public static int progress = 0x7f0900aa;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001e;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f110005;
    }
}
