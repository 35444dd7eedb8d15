/*
 * Decrypts base64 AES-GCM bundles with a key string supplied by native code, through a lazily
 * created, process-wide instance. getInstance creates the instance once under synchronization. The
 * instance keeps only the application context, which decrypt passes to the native key lookup.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {
    static {System.loadLibrary("reezn");}
    
    private static CryptoManager instance;
    private final Context context;
    private native String getAesKeyNative(Context context);
    public native boolean isDeveloperDeviceNative(String deviceId);
    private CryptoManager(Context context) {
        // The application context outlives any Activity, so the singleton holds no screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized CryptoManager getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoManager(context);
        }
        return instance;
    }

    public String decrypt(String encryptedBase64)
        throws InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] encryptedBundle = Base64.decode(encryptedBase64, Base64.DEFAULT);

        // Layout: 12-byte IV, 16-byte tag, then the ciphertext
        if (encryptedBundle == null || encryptedBundle.length < 12 + 16) {
            // Input shorter than IV plus tag returns null instead of throwing; a bundle of exactly
            // 28 bytes passes with an empty ciphertext.
            return null;
        }

        byte[] iv = new byte[12];
        System.arraycopy(encryptedBundle, 0, iv, 0, iv.length);

        byte[] tag = new byte[16];
        System.arraycopy(encryptedBundle, 12, tag, 0, tag.length);

        // A 40-byte bundle yields 12 ciphertext bytes.
        byte[] ciphertext = new byte[encryptedBundle.length - 12 - 16];
        System.arraycopy(encryptedBundle, 28, ciphertext, 0, ciphertext.length);

        // GCM expects the tag appended to the ciphertext
        byte[] ciphertextAndTag = new byte[ciphertext.length + tag.length];
        System.arraycopy(ciphertext, 0, ciphertextAndTag, 0, ciphertext.length);
        System.arraycopy(tag, 0, ciphertextAndTag, ciphertext.length, tag.length);

        // The UTF-8 bytes of the native string are used as the raw key, so they must total 16, 24
        // or 32 bytes, or init throws InvalidKeyException.
        SecretKeySpec secretKeySpec = new SecretKeySpec(getAesKeyNative(this.context).getBytes(StandardCharsets.UTF_8), "AES");
        // 128 bits matches the 16-byte tag cut from the bundle.
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);

        // A tampered bundle or a wrong key fails tag verification and throws AEADBadTagException,
        // a BadPaddingException, instead of returning data.
        byte[] decryptedBytes = cipher.doFinal(ciphertextAndTag);

        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }
}
