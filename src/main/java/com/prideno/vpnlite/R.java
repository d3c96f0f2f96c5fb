package com.prideno.vpnlite;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f040021;
        public static int purple_200 = 0x7f04008b;
        public static int purple_500 = 0x7f04008c;
        public static int purple_700 = 0x7f04008d;
        public static int teal_200 = 0x7f04009a;
        public static int teal_700 = 0x7f04009b;
        public static int white = 0x7f0400a0;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f060083;
        public static int ic_launcher_foreground = 0x7f060084;
        public static int main_bg_ely = 0x7f060086;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_ElyVpnLiteAndroid = 0x7f0f012e;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110003;

        private xml() {}
    }
}
