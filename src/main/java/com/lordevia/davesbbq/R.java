package com.lordevia.davesbbq;

public final class R {
    public static final class color {
        public static int flame_orange = 0x7f05005b;
        public static int pit_black = 0x7f0502f0;
        public static int pit_dark = 0x7f0502f1;
        public static int white = 0x7f050308;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f070090;
        private drawable() {}
    }

    public static final class id {
        public static int webView = 0x7f0801eb;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int action_flipped = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int channel_description = 0x7f0f002c;
        public static int channel_name = 0x7f0f002d;
        private string() {}
    }

    public static final class style {
        public static int Theme_DavesBBQ = 0x7f100221;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;
        private xml() {}
    }

    private R() {}
}
