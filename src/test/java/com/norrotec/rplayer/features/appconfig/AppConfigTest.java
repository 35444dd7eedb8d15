/*
 * Checks the app config path against the StubServer. AppConfigManager loads and exposes the
 * config, and ContentRepository falls back first to a second domain and then to the cached
 * payload. SecurityInterceptor adds the request time, debug-mode and HMAC signature headers. The
 * repository test redirects requests by setting the system properties config.url and
 * config.domain.primary, and restores both in a finally block because other tests read them.
 */
package com.norrotec.rplayer.features.appconfig;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private StubServer server;
    private Context app;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configIsFetchedAndOpenedByTheManager() {
        // A one-element array lets the lambda record that loading finished.
        boolean[] done = {false};
        AppConfigManager manager = AppConfigManager.getInstance(app);
        manager.loadConfigurations(() -> done[0] = true);
        await(() -> done[0]);
        AppConfig config = manager.getAppConfig();
        assertEquals("2.0.14", config.appDetails.appVersion);
        assertEquals(server.url("/channels/"), config.tvConfig.allChannelsUrl);
    }

    @Test
    public void fallbackDomainThenCacheServeTheConfigWhenTheServerIsDown() {
        ContentRepository repo = new ContentRepository(app);
        SharedPreferences cache = app.getSharedPreferences("secure_app_cache", Context.MODE_PRIVATE);
        // Saved so the finally block can restore it.
        String url = System.getProperty("config.url");
        try {
            // Primary domain unreachable: FallbackDomainInterceptor sends the request to the fallback.
            System.setProperty("config.domain.primary", "config.invalid");
            // Hosts under ".invalid" never resolve, so the primary domain is sure to fail.
            System.setProperty("config.url", url.replace("localhost", "config.invalid"));
            assertEquals("2.0.14", ((AppConfig) fetch(repo)).appDetails.appVersion);
            // The successful fetch stored its payload under cached_payload, which later steps
            // corrupt and compare against.
            String payload = cache.getString("cached_payload", null);

            // A well-formed reply whose payload can't be opened leaves the last good one cached
            String corrupted = payload.substring(0, 40) + "AAAAAAAA" + payload.substring(48);
            server.handle("/reezn/unreadable", ex -> StubServer.reply(ex, 200, "application/json", "{\"payload\":\"" + corrupted + "\"}"));
            System.setProperty("config.url", server.url("/reezn/unreadable"));
            assertEquals("2.0.14", ((AppConfig) fetch(repo)).appDetails.appVersion);
            assertEquals(payload, cache.getString("cached_payload", null));

            // Nothing is registered at /reezn/gone, so the config comes from the cache.
            System.setProperty("config.url", server.url("/reezn/gone"));
            assertEquals("2.0.14", ((AppConfig) fetch(repo)).appDetails.appVersion);

            cache.edit().putString("cached_payload", corrupted).commit();
            // Unreadable cached data is reported and removed; the next fetch therefore has no
            // cache left and reports the server's 404, so these two calls must stay in this order.
            assertEquals("failed: Cache corrupted.", fetch(repo));
            assertNull(cache.getString("cached_payload", null));
            assertEquals("failed: HTTP Error: 404", fetch(repo));
        } finally {
            System.setProperty("config.domain.primary", "localhost");
            System.setProperty("config.url", url);
        }
    }

    @Test
    public void requestsAreSigned() throws Exception {
        String body = "{\"uid\":\"user-1\"}";
        Request[] sent = {null};
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SecurityInterceptor())
                .addInterceptor(chain -> chain.proceed(sent[0] = chain.request()))
                .build();
        Request request = new Request.Builder().url(server.url("/reezn/check_pro.php"))
                .post(RequestBody.create(body, MediaType.parse("application/json"))).build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
        String time = sent[0].header("X-Request-Time");
        // X-Request-Time is in seconds and must lie within 5 s of the clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) < 5);
        assertEquals("0", sent[0].header("X-DEBUG-MODE"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(System.getProperty("reezn.sign.key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The expected signature is the hex HMAC-SHA256, keyed by the reezn.sign.key property, of
        // method, path, time and body joined with no separator, for example
        // "POST/reezn/check_pro.php" + time + the JSON body.
        String expected = HexFormat.of().formatHex(mac.doFinal(("POST/reezn/check_pro.php" + time + body).getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, sent[0].header("X-Request-Signature"));
    }

    private Object fetch(ContentRepository repo) {
        // Returns the AppConfig, or "failed: " followed by the message; it is null if neither
        // callback ran.
        Object[] result = {null};
        repo.fetchAppConfig(new ContentRepository.AppConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                result[0] = config;
            }

            @Override
            public void onConfigFailed(String message) {
                result[0] = "failed: " + message;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }
}
