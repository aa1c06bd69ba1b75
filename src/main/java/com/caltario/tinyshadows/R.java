package com.caltario.tinyshadows;

/**
 * 主R类 - 用于包com.caltario.tinyshadows中的资源
 */
public final class R {
    private R() {}
    
    /**
     * 颜色资源
     */
    public static final class color {
        public static int colorAccent = 0x7f02000b;
        public static int colorPrimary = 0x7f02000c;
        public static int colorPrimaryDark = 0x7f02000d;
        
        private color() {}
    }
    
    /**
     * Mipmap资源
     */
    public static final class mipmap {
        public static int icon = 0x7f080000;
        public static int icon_background = 0x7f080001;
        public static int icon_foreground = 0x7f080002;
        
        private mipmap() {}
    }
    
    /**
     * 字符串资源
     */
    public static final class string {
        public static int appName = 0x7f0a0001;
        public static int app_name = 0x7f0a0002;
        public static int iconName = 0x7f0a0015;
        public static int private_version = 0x7f0a0016;
        
        private string() {}
    }
    
    /**
     * 样式资源
     */
    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        
        private style() {}
    }
    
    /**
     * XML资源
     */
    public static final class xml {
        public static int backup = 0x7f0d0000;
        
        private xml() {}
    }
}
