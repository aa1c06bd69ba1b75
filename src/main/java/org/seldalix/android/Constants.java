/*
 * These are static final primitives and strings, so Java copies their values into the code that
 * reads them when that code is compiled.
 */
package org.seldalix.android;

/**
 * 构建配置：隐私政策与 TapTap 功能开关及 TapTap 客户端参数
 */
public final class Constants {
    public static final boolean privacyPolicyEnabled = true;
    public static final boolean taptapEnabled = true;
    public static final String taptapClientId = "tinyshadows";
    public static final String taptapClientToken = "tinyshadows-client-token";
    public static final String taptapRegion = "CN";
    public static final boolean taptapEnableLog = false;
    public static final String taptapScopes = "public_profile";

    /**
     * Not instantiable.
     */
    private Constants() {}
}
