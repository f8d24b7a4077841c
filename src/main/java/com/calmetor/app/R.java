package com.calmetor.app;

public final class R {
    private R() { }

    public static final class xml {
        private xml() { }
        public static int device_admin = 0x7f130000;
    }

    public static final class style {
        private style() { }
        public static int Theme_Forged = 0x7f110227;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f10001d;
        public static int tagline = 0x7f1000ad;
        public static int shield_active = 0x7f1000a8;
        public static int shield_down = 0x7f1000a9;
        public static int day_streak = 0x7f100030;
        public static int panic = 0x7f10009d;
        public static int activate = 0x7f10001b;
        public static int request_disable = 0x7f1000a3;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_foreground = 0x7f070090;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 0x7f050066;
        public static int forged_black = 0x7f05005d;
        public static int forged_white = 0x7f050063;
        public static int forged_crimson = 0x7f05005e;
        public static int forged_violet = 0x7f050062;
        public static int forged_grey = 0x7f05005f;
        public static int forged_purple = 0x7f050061;
        public static int forged_panel = 0x7f050060;
    }

    public static final class raw {
        private raw() { }
        public static int blocklist = 0x7f0f0000;
    }

    public static final class id {
        private id() { }
        public static int statusText = 0x7f080187;
        public static int streakLabel = 0x7f080189;
        public static int streakNumber = 0x7f08018a;
        public static int calendarContainer = 0x7f080059;
        public static int rankName = 0x7f080146;
        public static int rankSubtitle = 0x7f080148;
        public static int rankProgress = 0x7f080147;
        public static int gateText = 0x7f0800b1;
        public static int panicButton = 0x7f080134;
        public static int toggleButton = 0x7f0801b2;
        public static int rootScroll = 0x7f080151;
        public static int themeToggle = 0x7f0801ac;
        public static int wordmarkText = 0x7f0801d0;
        public static int markTodayButton = 0x7f0800d8;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 0x7f0b001c;
    }
}
