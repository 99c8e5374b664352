package com.evralix.guanxu;

public final class R {
    public static final class color {
        public static int ic_launcher_background = 2131034219;
    }

    public static final class drawable {
        public static int android12splash = 2131165272;
        public static int background = 2131165273;
        public static int launch_background = 2131165348;
        public static int splash = 2131165367;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;
        public static int ic_launcher_rounded = 2131492868;
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int honor_app_id = 2131623999;
        public static int oppo_app_id = 2131624008;
        public static int vivo_app_id = 2131624016;
        public static int xiaomi_app_id = 2131624017;
        public static int xiaomi_app_key = 2131624018;
    }

    public static final class style {
        public static int LaunchTheme = 2131689668;
        public static int NormalTheme = 2131689669;
    }

    public static final class xml {
        public static int network_security_config = 2131820548;
        public static int update_file_paths = 2131820549;
    }
}
