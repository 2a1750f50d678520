package com.Pribeno.CabinetGuru;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int colorAccent = 2131034114;
        public static final int colorPrimary = 2131034112;
        public static final int colorPrimaryDark = 2131034113;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int activity_vertical_margin = 2131099649;
    }

    public static final class drawable {
        public static final int app_banner = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int notify_icon_small = 2130837506;
        public static final int pause = 2130837507;
        public static final int play = 2130837508;
        public static final int play_pause_toggle = 2130837509;
        public static final int stop = 2130837510;
    }

    public static final class id {
        public static final int large_btn = 2131296256;
        public static final int play_pause = 2131296260;
        public static final int progress = 2131296259;
        public static final int progress_state = 2131296257;
        public static final int stop = 2131296261;
        public static final int tv_progress = 2131296258;
    }

    public static final class layout {
        public static final int notification_download_complete = 2130968576;
        public static final int notification_download_play = 2130968577;
        public static final int notification_item = 2130968578;
    }

    public static final class mipmap {
        public static final int notify_icon_small = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131165184;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int UnityThemeSelector = 2131230722;
    }
}
