package com.alnezo.aryaledger;

public final class R {
    private R() {}

    public static final class string {
        public static int package_name = 2131624006;
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131623994;
        public static int asset_statements = 2131623967;
        public static int title_activity_main = 2131624009;
        public static int widget_financial_description = 2131624012;
        public static int widget_activity_description = 2131624011;
        public static int widget_actions_description = 2131624010;

        private string() {}
    }

    public static final class color {
        public static int colorAccent = 2131099692;
        public static int colorPrimary = 2131099693;
        public static int colorPrimaryDark = 2131099694;
        public static int ic_launcher_background = 2131099716;
        public static int widget_preview_surface = 2131099753;
        public static int widget_preview_text = 2131099754;
        public static int windowBackground = 2131099755;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 2131230859;
        public static int ic_launcher_foreground = 2131230842;
        public static int ic_launcher_background = 2131230841;
        public static int ic_launcher_monochrome = 2131230843;
        public static int offline_mark = 2131230858;
        public static int widget_preview_surface = 2131230863;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int network_security_config = 2131820545;
        public static int update_file_paths = 2131820546;
        public static int widget_activity = 2131820548;
        public static int widget_financial = 2131820549;
        public static int widget_actions = 2131820547;

        private xml() {}
    }

    public static final class id {
        public static int app_root = 2131296320;
        public static int company_web_view = 2131296332;
        public static int offline_message = 2131296379;
        public static int offline_title = 2131296380;
        public static int offline_view = 2131296381;
        public static int retry_connection = 2131296388;
        public static int widget_root = 2131296459;
        public static int widget_background = 2131296457;
        public static int widget_header = 2131296458;
        public static int widget_row_1 = 2131296460;
        public static int widget_row_2 = 2131296461;
        public static int widget_row_3 = 2131296462;
        public static int widget_row_4 = 2131296463;
        public static int widget_row_5 = 2131296464;
        public static int widget_row_6 = 2131296465;
        public static int widget_row_7 = 2131296466;
        public static int widget_row_8 = 2131296467;
        public static int widget_status = 2131296468;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int arya_actions_widget = 2131492893;
        public static int arya_widget = 2131492896;
        public static int arya_activity_preview = 2131492894;
        public static int arya_financial_preview = 2131492895;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        public static int WidgetRow = 2131689837;
        public static int WidgetAction = 2131689836;

        private style() {}
    }
}
