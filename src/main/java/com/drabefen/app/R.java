package com.drabefen.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_brand_logo = 2130968576;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 2131230720;
        public static int ic_launcher_round      = 2131230722;
        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules                 = 2131558401;
        public static int data_extraction_rules        = 2131558402;
        public static int file_paths                   = 2131558403;
        public static int accessibility_service_config = 2131558400;
        public static int method                       = 2131558404;

        private xml() {}
    }

    public static final class string {
        public static int app_name                = 2131361794;
        public static int ime_label               = 2131361811;
        public static int ime_btn_send_clip       = 2131361809;
        public static int ime_btn_switch          = 2131361810;
        public static int ime_status_bar          = 2131361812;
        public static int accessibility_description = 2131361792;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2130837508;

        private color() {}
    }

    public static final class style {
        public static int Theme_DrabeFen = 2131427338;

        private style() {}
    }
}
