/*
 * Stand-in for the app's own server as the native library names it: the config (GET) and the licence check
 * (POST {"uid"}). Both check the request signature of SecurityInterceptor (HMAC-SHA256, hex, of method + path
 * + X-Request-Time + body, with the key of the setting reezn.sign.key) and answer with an AES-GCM envelope
 * (Base64 of IV 12 | tag 16 | ciphertext) under the key of the setting reezn.aes.key, which CryptoManager
 * opens through the native stand-in. Both keys are drawn at random when unset. The licence always says not
 * premium and not banned. Data: stubs/data/app-config.json ("{base}" = this server). Points config.url,
 * pro.check.url, api.base.url (the API base, "/", where other parts serve get_channels_db.php ...) and the
 * config domains (localhost) with well-formed pins (there is no TLS here, so pins are never checked).
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AppServerPart {

    /** Seconds that X-Request-Time may differ from this server's clock. */
    private static final long MAX_SKEW = 300;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AppServerPart() {
    }

    static void install(StubServer s) {
        setIfUnset("reezn.aes.key", randomKey());
        setIfUnset("reezn.sign.key", randomKey());
        s.handle("/reezn/config", ex -> config(s, ex));
        s.handle("/reezn/check_pro.php", AppServerPart::licence);
        s.point("config.url", "/reezn/config");
        s.point("pro.check.url", "/reezn/check_pro.php");
        s.point("api.base.url", "/");
        for (String which : new String[] {"primary", "fallback"}) {
            System.setProperty("config.domain." + which, "localhost");
            System.setProperty("config.pin." + which, "sha256/" + Base64.getEncoder().encodeToString(sha256("stand-in " + which)));
        }
    }

    private static void config(StubServer s, HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            StubServer.reply(ex, 405, "application/json", "{\"error\":\"GET only\"}");
            return;
        }
        if (!signed(ex, "")) return;
        String payload = encrypt(StubServer.text("app-config.json").replace("{base}", s.url("")));
        JsonObject reply = new JsonObject();
        reply.addProperty("payload", payload);
        StubServer.reply(ex, 200, "application/json", reply.toString());
    }

    private static void licence(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.reply(ex, 405, "application/json", "{\"error\":\"POST only\"}");
            return;
        }
        String body = StubServer.body(ex);
        if (!signed(ex, body)) return;
        String uid;
        try {
            uid = JsonParser.parseString(body).getAsJsonObject().get("uid").getAsString();
        } catch (RuntimeException e) {
            uid = "";
        }
        if (uid.isEmpty()) {
            StubServer.reply(ex, 400, "application/json", "{\"error\":\"uid missing\"}");
            return;
        }
        JsonObject status = new JsonObject();
        status.addProperty("uid", uid);
        status.addProperty("isPremium", false);
        status.addProperty("isBanned", false);
        JsonObject reply = new JsonObject();
        reply.addProperty("payload", encrypt(status.toString()));
        StubServer.reply(ex, 200, "application/json", reply.toString());
    }

    /** Answers 401 and returns false unless the request carries a fresh, valid signature. */
    private static boolean signed(HttpExchange ex, String body) throws IOException {
        boolean ok;
        try {
            long time = Long.parseLong(ex.getRequestHeaders().getFirst("X-Request-Time"));
            ok = Math.abs(Instant.now().getEpochSecond() - time) <= MAX_SKEW && StubServer.signed(ex, body);
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) StubServer.reply(ex, 401, "application/json", "{\"error\":\"bad signature\"}");
        return ok;
    }

    static String encrypt(String text) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] key = System.getProperty("reezn.aes.key").getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            int textLength = sealed.length - 16;
            byte[] envelope = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, envelope, 0, 12);
            System.arraycopy(sealed, textLength, envelope, 12, 16);
            System.arraycopy(sealed, 0, envelope, 28, textLength);
            return Base64.getEncoder().encodeToString(envelope);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 32 letters and digits: AES-256 as CryptoManager uses the key's UTF-8 bytes. */
    private static String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) key.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return key.toString();
    }

    private static void setIfUnset(String property, String value) {
        if (System.getProperty(property) == null) System.setProperty(property, value);
    }
}
