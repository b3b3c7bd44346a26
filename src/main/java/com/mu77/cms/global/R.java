package com.mu77.cms.global;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int colorAccent = 0x7f050034;
        public static int colorPrimary = 0x7f050035;
        public static int colorPrimaryDark = 0x7f050036;
        public static int ic_launcher_background = 0x7f050059;
        public static int white = 0x7f05007f;
    }
    public static final class drawable {
        private drawable() {}

        public static int bkcolor = 0x7f07004f;
        public static int dialog_privacy_shape = 0x7f070083;
        public static int ic_launcher_foreground = 0x7f07008c;
        public static int splash = 0x7f07009a;
    }
    public static final class id {
        private id() {}

        public static int btn_agree = 0x7f09004d;
        public static int btn_disagree = 0x7f09004e;
        public static int ll_btn_bottom = 0x7f090095;
        public static int tv_content = 0x7f0900e5;
        public static int tv_title = 0x7f0900e6;
    }
    public static final class layout {
        private layout() {}

        public static int dialog_privacy_show = 0x7f0c0025;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int facebook_app_id = 0x7f0f0053;
        public static int facebook_client_token = 0x7f0f0054;
        public static int server_client_id = 0x7f0f005a;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int SplashStyle = 0x7f1000c1;
    }
    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120002;
    }
}
