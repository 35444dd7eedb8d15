/*
 * Holds the app-wide premium and banned status as LiveData and refreshes it by asking a server
 * about the signed-in Firebase user. With nobody signed in, checkLicense reports false/false at
 * once. Otherwise a new thread posts the user id to the URL from DomainHelper, decrypts the
 * returned payload with CryptoManager, and accepts its flags only when the uid inside matches. For
 * premium users the payload's timestamp and ticket go to the native library loaded in the static
 * block. Every check ends by posting both values, so observers get an update whatever the outcome.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PremiumManager {

    static {
        // Loading in the static initializer means the library is in place before either native
        // method can be called on this class.
        System.loadLibrary("reezn");
    }

    // --- Native methods ---
    private native void setPremiumTicketNative(String uid, long timestamp, String ticket);
    public native boolean isPremiumNative();

    // --- Status holders observed by the UI ---
    private final MutableLiveData<Boolean> isPremium = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isBanned = new MutableLiveData<>();

    // --- Lazily created OkHttp client ---
    private OkHttpClient httpClient;

    // --- Eagerly created singleton ---
    private static final PremiumManager instance = new PremiumManager();

    private PremiumManager() {}

    public static PremiumManager getInstance() {
        return instance;
    }

    /**
     * Built on first use with 15-second connect and read timeouts and the same two interceptors
     * that the playlist client uses.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .build();
        }
        return httpClient;
    }

    public void checkLicense(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            evaluateFinalStatus(false, false);
            return;
        }
        String uid = user.getUid();
        verifyWithApi(uid, context);
    }

    private void verifyWithApi(String uid, Context context) {
        // The network call blocks, so it runs on a plain new thread; each call to checkLicense
        // starts another one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PremiumManager.this.performVerification(uid, context);
            }
        }).start();
    }

    private void performVerification(String uid, Context context) {
        boolean premium = false;
        boolean banned = false;

        try {
            // Build JSON request for plain-uid verification
            JSONObject reqJson = new JSONObject();
            reqJson.put("uid", uid);
            RequestBody requestBody = RequestBody.create(reqJson.toString(), MediaType.parse("application/json; charset=utf-8"));

            String url = DomainHelper.getProCheckUrlNative();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody) // Use POST request with a JSON body
                    .build();

            try (Response response = getHttpClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // A missing or empty "payload" field leaves both flags false.
                    String enc = new JSONObject(response.body().string()).optString("payload", "");

                    if (!enc.isEmpty()) {
                        // Use CryptoManager to decrypt the envelope
                        String dec = CryptoManager.getInstance(context).decrypt(enc.trim());

                        if (dec != null) {
                            // Keeping only the text from the first '{' to the last '}' drops
                            // anything around the JSON object, e.g. "xx{...}yy" becomes "{...}".
                            int startIndex = dec.indexOf("{");
                            int endIndex = dec.lastIndexOf("}");
                            // Extract the JSON object between the outermost braces
                            if (startIndex != -1 && endIndex != -1) {
                                String jsonString = dec.substring(startIndex, endIndex + 1);
                                JSONObject payload = new JSONObject(jsonString);
                                String decUid = payload.optString("uid", "");

                                // Only trust payloads issued for this user
                                if (uid.trim().equals(decUid.trim())) {
                                    premium = payload.optBoolean("isPremium", false);
                                    banned = payload.optBoolean("isBanned", false);

                                    // Hand the ticket to native code for premium users.
                                    if (premium) {
                                        // When absent, timestamp defaults to 0 and ticket to an
                                        // empty string, and they are still passed to native code.
                                        long ts = payload.optLong("timestamp", 0);
                                        String ticket = payload.optString("ticket", "");
                                        setPremiumTicketNative(uid, ts, ticket);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Keep whatever status was read before the failure
        }
        // Forward the verification result
        evaluateFinalStatus(premium, banned);
    }

    private void evaluateFinalStatus(boolean premium, boolean banned) {
        // postValue is used because this runs on the worker thread as well as on the caller's
        // thread. LiveData delivers the value on the main thread, and if two posts to one holder
        // arrive before delivery, only the latest is kept.
        isPremium.postValue(premium);
        isBanned.postValue(banned);
    }

    /**
     * Called by OffersActivity for a matching activation code. Premium comes only from the licence
     * check, so this grants nothing: it runs the check again.
     */
    public void grantTemporaryPremium(Context context) {
        checkLicense(context);
    }

    // Expose status for UI
    public LiveData<Boolean> getPremiumStatus() {
        // Returned as read-only LiveData, so only this class can change the status.
        return isPremium;
    }
    public LiveData<Boolean> getBannedStatus() {
        return isBanned;
    }
}
