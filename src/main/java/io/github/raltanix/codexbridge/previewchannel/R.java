package io.github.raltanix.codexbridge.previewchannel;

public final class R {

    public static final class style {
        public static final int AppTheme = 0x7f040000;
        public static final int SettingsTheme = 0x7f040001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int ic_bell = 0x7f020000;
        public static final int ic_bridge = 0x7f020001;
        public static final int ic_computer = 0x7f020002;
        public static final int ic_launcher_foreground = 0x7f020003;
        public static final int ic_menu_bell = 0x7f020004;
        public static final int ic_menu_eye = 0x7f020005;
        public static final int ic_menu_eye_off = 0x7f020006;
        public static final int ic_menu_monitor = 0x7f020007;
        public static final int ic_menu_palette = 0x7f020008;
        public static final int ic_menu_refresh_cw = 0x7f020009;
        public static final int ic_menu_settings = 0x7f02000a;
        public static final int ic_menu_user_round = 0x7f02000b;
        public static final int ic_more = 0x7f02000c;
        public static final int ic_notification = 0x7f02000d;
        public static final int ic_phone = 0x7f02000e;
        public static final int ic_settings = 0x7f02000f;
    }

    public static final class color {
        public static final int launcher_background = 0x7f010000;
        public static final int settings_accent = 0x7f010001;
        public static final int settings_danger = 0x7f010002;
        public static final int settings_line = 0x7f010003;
        public static final int settings_muted = 0x7f010004;
        public static final int settings_page = 0x7f010005;
        public static final int settings_pressed = 0x7f010006;
        public static final int settings_surface = 0x7f010007;
        public static final int settings_text = 0x7f010008;
        public static final int settings_track = 0x7f010009;
    }
}
