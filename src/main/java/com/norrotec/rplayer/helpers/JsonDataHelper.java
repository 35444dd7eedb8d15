/*
 * Fetches the channel playlist over a shared OkHttp client and converts its channels into the
 * app's Channel model. The POST path sends a JSON body and unwraps a RootResponse envelope, whose
 * success flag and data must both be set. The GET path parses the body directly as a
 * JsonPlaylistResponse. Both throw on a non-2xx status or a missing body, and both block in
 * execute, so callers run them off the main thread and handle exceptions. mapToAppChannels takes
 * one category's JsonChannel list at a time.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.norrotec.rplayer.features.appconfig.FallbackDomainInterceptor;
import com.norrotec.rplayer.features.appconfig.SecurityInterceptor;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.JsonChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class JsonDataHelper {

    /**
     * Built lazily and reused by every request in this class. getClient is synchronized so two
     * threads cannot each build a client. Both interceptors run on every call, in the order they
     * are added.
     */
    private static OkHttpClient client;

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new SecurityInterceptor())
                    .addInterceptor(new FallbackDomainInterceptor())
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return client;
    }

    /**
     * Posts the client secret as JSON to the given URL and returns the
     * playlist data from the server's response.
     */
    public static JsonPlaylistResponse fetchFullMasterPlaylist(String url) throws Exception {
        JSONObject json = new JSONObject();
        json.put("secret", "YOUR_CLIENT_SECRET");
        RequestBody emptyBody = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));

        Request request = new Request.Builder()
                .url(url)
                .post(emptyBody)

                .header("X-Reezn-Client", "SecureNativeV2")
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile) ReeznApp/1.0")
                .header("Connection", "close")
                .header("Cache-Control", "no-cache")
                .build();

        // try-with-resources closes the Response, and with it the body stream, once Gson has read
        // it or an exception is thrown.
        try (Response response = getClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                // The message carries only the status code, e.g. "HTTP 503"; when the body is
                // missing the code can be a success code.
                throw new Exception("HTTP " + response.code());
            }

            RootResponse rootResponse = new Gson().fromJson(
                    response.body().charStream(), RootResponse.class);

            // A null rootResponse (empty body) and success=false both become exceptions, and the
            // server's message is included when present.
            if (rootResponse == null || !rootResponse.success) {
                throw new Exception("V2 API Error: " + (rootResponse != null ? rootResponse.message : "Unknown Error"));
            }

            if (rootResponse.data == null) {
                throw new Exception("Secure data payload missing from server response.");
            }

            return rootResponse.data;
        }
    }

    /**
     * Fetches the master playlist of tv_config (its channels grouped by category) with a plain GET.
     * The context is not needed for the request.
     */
    public static JsonPlaylistResponse fetchMasterPlaylist(Context context, String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile) ReeznApp/1.0")
                .build();

        try (Response response = getClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // The body is streamed into Gson through charStream rather than read into a String
            // first.
            JsonPlaylistResponse playlist = new Gson().fromJson(response.body().charStream(), JsonPlaylistResponse.class);
            if (playlist == null) {
                throw new IOException("Empty master playlist");
            }
            return playlist;
        }
    }

    /**
     * Turns the channels of one category into app channels. Fields are copied as they come, still
     * encoded; screens decode them with PlaylistManager.decodeStringIfNecessary. Hidden channels are
     * left out, and a null list gives an empty one.
     */
    public static List<Channel> mapToAppChannels(List<JsonChannel> jsonChannels, String categoryName) {
        List<Channel> channels = new ArrayList<>();
        if (jsonChannels == null) {
            return channels;
        }
        for (JsonChannel jsonChannel : jsonChannels) {
            if (jsonChannel.isHidden) {
                continue;
            }
            Channel channel = new Channel();
            channel.setName(jsonChannel.name);
            channel.setLogo(jsonChannel.logo);
            // Group and category both receive categoryName, so a channel's category comes from the
            // caller, not from its JSON.
            channel.setGroup(categoryName);
            channel.setCategory(categoryName);
            channel.setUserAgent(jsonChannel.ua);
            channel.setReferer(jsonChannel.referer);
            channel.setNetworkLogo(jsonChannel.network_logo);
            channel.setCustomId(jsonChannel.id);
            channel.setOrigin(jsonChannel.origin);
            channel.setNetwork(jsonChannel.network);
            channel.setRadio(jsonChannel.isRadio);
            channel.setAdult(jsonChannel.isAdult);
            channel.setClearKeyId(jsonChannel.clearKeyId);
            channel.setClearKeyVal(jsonChannel.clearKeyVal);

            // Each source URL goes both into sources, with its label, and into urls, in the same
            // order, so index i of either list refers to the same source. A channel without
            // sources gets two empty lists rather than null.
            List<Channel.Source> sources = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            if (jsonChannel.sources != null) {
                for (JsonChannel.JsonSource jsonSource : jsonChannel.sources) {
                    sources.add(new Channel.Source(jsonSource.label, jsonSource.url));
                    urls.add(jsonSource.url);
                }
            }
            channel.setSources(sources);
            channel.setUrls(urls);
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Envelope returned by the POST endpoint; Gson fills its public fields reflectively despite
     * the private constructor.
     */
    public static class RootResponse {
        public boolean success;
        public String message;
        public JsonPlaylistResponse data;

        private RootResponse() {}
    }
}
