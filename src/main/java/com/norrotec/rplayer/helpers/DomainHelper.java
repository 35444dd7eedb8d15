package com.norrotec.rplayer.helpers;

/**
 * Addresses of the app's own server. They come from the native library, like the config domains
 * and pins that ContentRepository reads, so none of them is written in the Java code.
 */
public final class DomainHelper {

    static {
        System.loadLibrary("reezn");
    }

    private DomainHelper() {
    }

    /**
     * Full URL of the encrypted config (GET).
     */
    public static native String getConfigUrlNative();

    /**
     * Base of the app's API, ending in "/": endpoints such as "get_channels_db.php" are appended.
     */
    public static native String getApiBaseUrlNative();

    /**
     * Full URL of the licence check (POST).
     */
    public static native String getProCheckUrlNative();

    /**
     * Host names of the app's server; FallbackDomainInterceptor retries the second when the first
     * cannot be reached.
     */
    public static native String getPrimaryDomainNative();

    public static native String getFallbackDomainNative();
}
