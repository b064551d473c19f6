package com.dorriza.loremyr;

public final class R {
    private R() {}

    public static final class color {
        public static int loremyr_bg = 0x7F050044;
        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7F070072;
        public static int widget_bg = 0x7F070084;
        public static int widget_button = 0x7F070085;
        private drawable() {}
    }

    public static final class id {
        public static int widget_jot = 0x7F0800C2;
        public static int widget_send = 0x7F0800C3;
        private id() {}
    }

    public static final class layout {
        public static int widget = 0x7F0B002B;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7F0E001D;
        public static int asset_statements = 0x7F0E001E;
        public static int browser_no_answer = 0x7F0E001F;
        public static int browser_refused = 0x7F0E0020;
        public static int launch_url = 0x7F0E003E;
        public static int no_browser = 0x7F0E0041;
        public static int replace_message = 0x7F0E0048;
        public static int replace_no = 0x7F0E0049;
        public static int replace_title = 0x7F0E004A;
        public static int replace_yes = 0x7F0E004B;
        public static int setup_done = 0x7F0E004D;
        public static int wallpaper_description = 0x7F0E0050;
        public static int wallpaper_label = 0x7F0E0051;
        public static int widget_description = 0x7F0E0052;
        public static int widget_jot = 0x7F0E0053;
        public static int widget_label = 0x7F0E0054;
        public static int widget_send = 0x7F0E0055;
        public static int your_browser = 0x7F0E0056;
        private string() {}
    }

    public static final class style {
        public static int Launch = 0x7F0F00A1;
        public static int WidgetButton = 0x7F0F0160;
        private style() {}
    }

    public static final class xml {
        public static int wallpaper = 0x7F110002;
        public static int widget_info = 0x7F110003;
        private xml() {}
    }
}
