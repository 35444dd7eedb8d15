package com.norrotec.rplayer.drama;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Finds the streams of a drama episode. The episode host lists two servers for an episode:
 * "plus", a player page, and "cloud", a player API, each naming its stream (HLS or MP4) and maybe
 * a WebVTT subtitle. fetchTargets reads that list; resolveSingleTargetAsync opens one server and
 * takes the stream out of it. Work runs on one background thread, which also calls the callbacks.
 */
public class DramaStreamExtractor {

    private static final String EPISODE_API = System.getProperty("drama.episode.url", "http://episodes-host.example/api/episode/");

    private static final Pattern STREAM = Pattern.compile("https?://[^\"'\\s<>]+?\\.(?:m3u8|mp4)(?:\\?[^\"'\\s<>]*)?");
    private static final Pattern SUBTITLE = Pattern.compile("https?://[^\"'\\s<>]+?\\.vtt(?:\\?[^\"'\\s<>]*)?");

    public interface ResolveCallback {
        void onSuccess(String streamUrl, String mp4Url, String vttUrl);

        void onError(String error);
    }

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean destroyed = false;

    /**
     * Reports the "plus" and the "cloud" server of the episode, and its subtitle URL or null.
     */
    public void fetchTargets(String episodeId, ResolveCallback callback) {
        executor.execute(() -> {
            try {
                JSONObject servers = new JSONObject(get(EPISODE_API + URLEncoder.encode(episodeId, "UTF-8")).body);
                String plus = servers.optString("plus", "");
                String cloud = servers.optString("cloud", "");
                if (plus.isEmpty() || cloud.isEmpty()) {
                    fail(callback, "No servers for this episode");
                } else if (!destroyed) {
                    callback.onSuccess(plus, cloud, servers.optString("subtitle", null));
                }
            } catch (Exception e) {
                fail(callback, "Could not load the episode: " + e.getMessage());
            }
        });
    }

    /**
     * Opens one server of the episode. A target that answers with media is the stream itself;
     * otherwise the first HLS or MP4 address in its page or JSON is the stream, with the first
     * WebVTT address as its subtitle.
     */
    public void resolveSingleTargetAsync(String episodeId, String targetUrl, ResolveCallback callback) {
        executor.execute(() -> {
            try {
                Page page = get(targetUrl);
                if (page.media || page.body.startsWith("#EXTM3U")) {
                    if (!destroyed) callback.onSuccess(targetUrl, targetUrl, null);
                    return;
                }
                // JSON escapes slashes; pages don't.
                String text = page.body.replace("\\/", "/");
                Matcher stream = STREAM.matcher(text);
                if (!stream.find()) {
                    fail(callback, "No stream found for episode " + episodeId);
                    return;
                }
                Matcher subtitle = SUBTITLE.matcher(text);
                if (!destroyed) callback.onSuccess(stream.group(), stream.group(), subtitle.find() ? subtitle.group() : null);
            } catch (Exception e) {
                fail(callback, "Could not open the server: " + e.getMessage());
            }
        });
    }

    /**
     * Stops the pending work; callbacks that are still due are not called.
     */
    public void destroy() {
        destroyed = true;
        executor.shutdownNow();
    }

    private void fail(ResolveCallback callback, String error) {
        if (!destroyed) callback.onError(error);
    }

    private Page get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            // Media answers are not read: only their type counts.
            String type = String.valueOf(response.header("Content-Type")).toLowerCase();
            boolean media = type.contains("mpegurl") || type.startsWith("video/") || type.startsWith("audio/");
            String body = media ? "" : new String(response.body().bytes(), StandardCharsets.UTF_8).trim();
            return new Page(media, body);
        }
    }

    private static final class Page {
        final boolean media;
        final String body;

        Page(boolean media, String body) {
            this.media = media;
            this.body = body;
        }
    }
}
