/*
 * Receives the intercepted player API response from page JavaScript and turns it into one success
 * or failure on the extractor's coordinator callback. A message is accepted only if it parses and
 * carries the token the extractor generated for the current load. Once accepted, the pending
 * timeout is cancelled first, so both cannot report. Teardown is always posted afterwards,
 * whatever the outcome.
 */
package com.norrotec.rplayer.extractors;

import android.webkit.JavascriptInterface;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Bridge connecting the WebView JS to Android
class StreamFoundBridge {
    final VidLinkExtractor extractor;
    final String userAgent;

    public StreamFoundBridge(VidLinkExtractor extractor, String ua) {
        this.extractor = extractor;
        this.userAgent = ua;
    }

    @JavascriptInterface
    public void onStreamFound(String jsonData) {
        JSONObject message;
        try {
            message = new JSONObject(jsonData);
        } catch (Exception e) {
            return;
        }
        // bridgeToken is volatile, so this thread sees the value set on the main thread for the
        // current load.
        String token = extractor.bridgeToken;
        if (token == null || !token.equals(message.optString("token"))) {
            return;
        }
        extractor.mainHandler.removeCallbacks(extractor.timeoutRunnable);
        try {
            JSONObject json = message.getJSONObject("data");
            // Expects data.stream.playlist as the stream URL and an optional data.stream.captions
            // array.
            if (json.has("stream")) {
                JSONObject stream = json.getJSONObject("stream");
                String playlistUrl = stream.optString("playlist");

                if (!playlistUrl.isEmpty()) {
                    List<SubtitleInfo> subs = new ArrayList<>();
                    JSONArray captions = stream.optJSONArray("captions");
                    if (captions != null) {
                        for (int i = 0; i < captions.length(); i++) {
                            JSONObject cap = captions.getJSONObject(i);
                            // Each caption's id field is used as its URL, and its language serves
                            // as both code and label. Entries without an id are skipped.
                            String url = cap.optString("id");
                            String lang = cap.optString("language");
                            if (!url.isEmpty()) subs.add(new SubtitleInfo(lang, lang, url, "VidLink"));
                        }
                    }
                    extractor.coordinatorCallback.onSuccess(playlistUrl, "https://vidlink.pro", userAgent, subs);
                } else {
                    extractor.coordinatorCallback.onFailure("VidLink: Playlist URL empty");
                }
            } else {
                extractor.coordinatorCallback.onFailure("VidLink: No stream object");
            }
        } catch (Exception e) {
            extractor.coordinatorCallback.onFailure("VidLink Error: " + e.getMessage());
        } finally {
            // Runs in finally, so the WebView is released after a success or any failure.
            extractor.mainHandler.post(this::destroyExtractor);
        }
    }

    private void destroyExtractor() {
        extractor.destroy();
    }
}
