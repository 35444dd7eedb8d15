/*
 * Builds a short guard token for a string, preferring a native routine and falling back to a
 * salted SHA-256 hex digest, then to the string's hash code. The static initializer tries once, at
 * class load, to load the native library and records the result in libraryLoaded, which
 * buildGuardToken reads on each call.
 */
package com.selvevia.app.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Native guard bridge.
 *
 * Prefers the bc_shield native library and falls back to a local SHA-256
 * truncation if the native library is unavailable.
 */
public abstract class TurboNativeBridge {
    public static volatile boolean libraryLoaded = false;

    static {
        try {
            System.loadLibrary("bc_shield");
            libraryLoaded = true;
        } catch (Throwable ignored) {
            libraryLoaded = false;
        }
    }

    public static String buildGuardToken(String input) {
        // Null and blank input both give "0", and trimming makes " a " and "a" yield the same
        // token.
        String safeInput = input == null ? "" : input.trim();
        if (safeInput.isEmpty()) {
            return "0";
        }
        if (libraryLoaded) {
            try {
                // A null or empty native result, or any native error, falls through to the Java
                // digest.
                String native_value = nativeBuildToken(safeInput);
                if (native_value != null && !native_value.isEmpty()) {
                    return native_value;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("YOUR_TOKEN_SALT".getBytes(StandardCharsets.UTF_8));
            byte[] bytes = digest.digest(safeInput.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(20);
            // Hex of the first 10 digest bytes
            for (int i = 0; i < 10 && i < bytes.length; i++) {
                out.append(String.format(Locale.US, "%02x", bytes[i]));
            }
            return out.toString();
        } catch (Throwable ignored) {
            // This last fallback is only reached if the digest step throws.
            return Integer.toHexString(safeInput.hashCode());
        }
    }

    /**
     * Of these native methods, only nativeBuildToken is called here.
     */
    public static native String nativeBuildToken(String input);

    public static native String nativeBuildShieldDigest(String input);

    public static native boolean nativeIsAllowedStream(String value);
}
