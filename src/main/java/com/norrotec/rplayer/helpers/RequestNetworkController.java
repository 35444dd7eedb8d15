/*
 * Turns a RequestNetwork's headers and params into an OkHttp request, sends it asynchronously and
 * hands the outcome to a RequestListener on the UI thread of the request's activity. One shared
 * instance holds two lazily built clients with the same timeouts. URLs mentioning
 * api.themoviedb.org use the client with certificate pinning, and all others use the plain one.
 * Params travel as a query string, a form body or a JSON body, depending on the request type and
 * HTTP method. Failures while building the request, on the network or while reading the body all
 * end in onErrorResponse with the exception message.
 */
package com.norrotec.rplayer.helpers;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.norrotec.rplayer.models.RequestNetwork;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestNetworkController {

    /**
     * Request type that sends params as a query string for GET or as a URL-encoded form body
     * otherwise; any other type serializes params to JSON.
     */
    public static final int REQUEST_PARAM = 0;
    public static final String GET = "GET";

    /**
     * Timeouts in milliseconds: 15 s to connect, 25 s for each read and write.
     */
    private static final int SOCKET_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 25000;

    private static RequestNetworkController mInstance;
    /**
     * Built by its getter on first use and reused for every later request, so its connection pool
     * is shared.
     */
    private OkHttpClient regularClient;
    private OkHttpClient secureClient;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized RequestNetworkController getInstance() {
        if (mInstance == null) {
            mInstance = new RequestNetworkController();
        }
        return mInstance;
    }

    private OkHttpClient getRegularClient() {
        if (regularClient == null) {
            regularClient = new OkHttpClient.Builder()
                    .connectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
        }
        return regularClient;
    }

    /**
     * Adds six pins for the one host; OkHttp refuses a connection whose certificate chain matches
     * none of them, and that error reaches onFailure like any other network failure.
     */
    private OkHttpClient getSecureClient() {
        if (secureClient == null) {
            // TMDB API için SSL Pinning
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add(
                            "api.themoviedb.org",
                            "sha256/51j5e8v9/JEtlD0iws74f24c2576aR39t1G3bNHp3V8="
                    )
                    .add(
                            "api.themoviedb.org",
                            "sha256/J2/T63x22vHu3T0e3J23iS2a8dC+n81d+c2225g+4Xs="
                    )
                    .add(
                            "api.themoviedb.org",
                            "sha256/hS5jgpudDjr6vKk+PINv2jSDKHAa2nmbbEa3yDAKzsc="
                    )
                    .add(
                            "api.themoviedb.org",
                            "sha256/f78NVAesYtdZ9OGSbK7VtGQkSIVykh3DnduuLIJHMu4="
                    )
                    .add(
                            "api.themoviedb.org",
                            "sha256/G9LNNAql897egYsabashkzUCTEJkWBzgoEtk8X/678c="
                    )
                    .add(
                            "api.themoviedb.org",
                            "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
                    )
                    .build();

            secureClient = new OkHttpClient.Builder()
                    .connectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .certificatePinner(certificatePinner)
                    .build();
        }
        return secureClient;
    }

    /**
     * Returns at once; the result arrives later through requestListener on the activity's UI
     * thread, with tag passed back unchanged. Method is compared case-sensitively with "GET", so
     * only exactly "GET" takes the GET branches.
     */
    public void execute(final RequestNetwork req, String Method, String url, final String tag, final RequestNetwork.RequestListener requestListener) {
        Request.Builder builder = new Request.Builder();
        Headers.Builder headerbuilder = new Headers.Builder();

        if (!req.getHeaders().isEmpty()) {
            Map<String, Object> map = req.getHeaders();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Values are stringified with String.valueOf, so 5 becomes "5" and null becomes
                // "null"; a name or value that OkHttp rejects throws here and is reported by the
                // catch below.
                headerbuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        try {
            if (req.getRequestType() == REQUEST_PARAM) {
                if (Method.equals(GET)) {
                    // HttpUrl.parse returns null for a URL it cannot parse, so newBuilder throws
                    // and the catch below reports it.
                    HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

                    if (!req.getParams().isEmpty()) {
                        Map<String, Object> map = req.getParams();
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            // Parameters are percent-encoded and appended after any query already
                            // in url, e.g. ".../search?page=1" with q="a b" becomes
                            // ".../search?page=1&q=a%20b".
                            httpBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    builder.url(httpBuilder.build()).headers(headerbuilder.build()).get();
                } else {
                    FormBody.Builder bodyBuilder = new FormBody.Builder();

                    if (!req.getParams().isEmpty()) {
                        Map<String, Object> map = req.getParams();
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            bodyBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                    FormBody body = bodyBuilder.build();
                    // OkHttp throws here for an unparseable url or for a method that must not
                    // carry a body, such as HEAD; the catch below reports it.
                    builder.url(url).headers(headerbuilder.build()).method(Method, body);
                }
            } else {
                // The JSON body is built for every method but attached only when the method is not
                // GET.
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(req.getParams()));
                if (Method.equals(GET)) {
                    // In JSON mode a GET sends neither a body nor query parameters, so params are
                    // dropped.
                    builder.url(url).headers(headerbuilder.build()).get();
                } else {
                    builder.url(url).headers(headerbuilder.build()).method(Method, body);
                }
            }

            Request request = builder.build();

            // URL kontrolü - TMDB API için pinning'li client kullan
            OkHttpClient client = url.contains("api.themoviedb.org") ? getSecureClient() : getRegularClient();

            // enqueue runs the call on OkHttp's own threads, so each callback below posts back to
            // the UI thread before calling the listener.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // Covers connection errors, timeouts and pin mismatches; the message passed on
                    // may be null.
                    req.getActivity().runOnUiThread(() -> requestListener.onErrorResponse(tag, e.getMessage()));
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Every completed exchange lands here and goes to onResponse, including error
                    // statuses such as 404; the status code is not passed on.
                    final String responseBody;
                    try {
                        // Reads the whole body into memory and closes it; a read failure is
                        // reported as an error instead of a response.
                        responseBody = response.body().string();
                    } catch (final IOException e) {
                        req.getActivity().runOnUiThread(() -> requestListener.onErrorResponse(tag, e.getMessage()));
                        return;
                    }
                    final HashMap<String, Object> responseHeaders = new HashMap<>();
                    // Keeps one value per name; for a repeated header such as Set-Cookie,
                    // Headers.get returns only the last value.
                    for (String name : response.headers().names()) {
                        responseHeaders.put(name, response.headers().get(name));
                    }
                    req.getActivity().runOnUiThread(() -> requestListener.onResponse(tag, responseBody, responseHeaders));
                }
            });
        } catch (final Exception e) {
            // Exceptions thrown while building the request are still delivered on the UI thread,
            // like the asynchronous outcomes.
            req.getActivity().runOnUiThread(() -> notifyErrorResponse(requestListener, tag, e));
        }
    }

    /**
     * Only the exception's message, which may be null, reaches onErrorResponse.
     */
    public static void notifyErrorResponse(RequestNetwork.RequestListener requestListener, String tag, Exception e) {
        RequestNetworkController.reportError(requestListener, tag, e);
    }

    private static void reportError(RequestNetwork.RequestListener requestListener, String tag, Exception e) {
        requestListener.onErrorResponse(tag, e.getMessage());
    }

}
