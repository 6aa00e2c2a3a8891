package com.ralvivan.iot.support.fingerprint.usb;

/**
 * UsbFingerPrintConfig
 *
 */
public final class FingerprintUsbConfig {
    /**
     * 包模块信息
     */
    public static final String packageName = "com.ralvivan.iot.support.fingerprint.usb";
    /**
     * 编译类型,定为非release为debug
     */
    public static final String buildType = "debug";
    /**
     * 编译版本号
     */
    public static final int versionCode = 1;
    /**
     * 编译版本名
     */
    public static final String versionName = "1.0";
    /**
     * 当前版本依赖的开发人员,多个开发人员由','连接开
     */
    public final static String author = "devuser";
    /**
     * 裁剪开关
     * <p>
     */
    public final static boolean enabled = Boolean
            .parseBoolean("true");


}
