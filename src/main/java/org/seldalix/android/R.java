package org.seldalix.android;

/**
 * 隐私政策对话框专用R类
 * 只包含隐私政策功能需要的资源引用
 */
public final class R {
    private R() {}

    /**
     * 颜色资源
     */
    public static final class color {
        public static int accent_color = 0x7f020000;
        public static int background_primary = 0x7f020003;
        public static int background_secondary = 0x7f020004;
        public static int border_color = 0x7f020005;
        public static int button_area_background = 0x7f020006;
        public static int button_outline = 0x7f020007;
        public static int button_outline_pressed = 0x7f020008;
        public static int button_primary = 0x7f020009;
        public static int button_primary_pressed = 0x7f02000a;
        public static int divider_color = 0x7f020019;
        public static int overlay_color = 0x7f02001c;
        public static int primary_color = 0x7f02001d;
        public static int primary_dark = 0x7f02001e;
        public static int primary_light = 0x7f02001f;
        public static int shadow_color = 0x7f020020;
        public static int text_hint = 0x7f020021;
        public static int text_primary = 0x7f020022;
        public static int text_secondary = 0x7f020023;

        private color() {}
    }

    /**
     * 字符串资源
     */
    public static final class string {
        public static int app_name = 0x7f0a0002;

        private string() {}
    }

    /**
     * Layout资源
     */
    public static final class layout {
        public static int dialog_privacy_policy = 0x7f070001;

        private layout() {}
    }

    /**
     * ID资源
     */
    public static final class id {
        public static int btn_accept = 0x7f05002b;
        public static int btn_decline = 0x7f05002c;
        public static int tv_privacy_content = 0x7f050053;

        private id() {}
    }

    /**
     * 样式资源
     */
    public static final class style {
        public static int ModernDialogTheme = 0x7f0b0001;
        public static int PrivacyPolicyButton = 0x7f0b0002;
        public static int PrivacyPolicyTheme = 0x7f0b0003;

        private style() {}
    }

    /**
     * XML资源
     */
    public static final class xml {
        public static int file_paths = 0x7f0d0002;

        private xml() {}
    }

    /**
     * Drawable资源
     */
    public static final class drawable {
        public static int button_outline = 0x7f040000;
        public static int button_primary = 0x7f040001;
        public static int dialog_background = 0x7f040015;

        private drawable() {}
    }
}
