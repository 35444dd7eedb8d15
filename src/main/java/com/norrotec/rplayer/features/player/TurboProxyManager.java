/*
 * Runs a loopback HTTP server that turns stream ids taken from turbo URLs into local DASH URLs and
 * answers each request from the matching TurboSession. resolveTurboUrl starts the server on
 * demand, checks the id with TurboNativeBridge, and maps the stream id to a random session id in
 * both directions. An accept thread hands each connection to a small pool, where handleRequest
 * maps the session id back to its stream and asks the session for the manifest or a segment.
 * Session removal and teardown are posted to one handler thread so they run in order. After
 * stopProxy, the next resolveTurboUrl rebuilds the pool and that thread.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.selvevia.app.player.TurboNativeBridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TurboProxyManager {
    /**
     * Receives the proxy URL of a stream when its session fails or recovers; attached through
     * setRecoveryCallback.
     */
    public interface SessionRecoveryCallback {
        void onFailed(String turboUrl);

        void onRecovered(String turboUrl);
    }

    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * instance.
     */
    private static volatile TurboProxyManager instance;
    /**
     * Sessions keyed by stream id; the two maps below link each stream id to the session id used
     * as the first path segment of proxy URLs.
     */
    private final ConcurrentHashMap<String, TurboSession> activeSessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> sessionIdToStreamId = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> streamIdToSessionId = new ConcurrentHashMap<>();
    /**
     * Callbacks stored by setRecoveryCallback, keyed by stream id.
     */
    private final ConcurrentHashMap<String, SessionRecoveryCallback> recoveryCallbacks = new ConcurrentHashMap<>();
    /**
     * Two core and four maximum threads with a 32-slot queue; once four threads are busy and the
     * queue is full, DiscardOldestPolicy drops the oldest queued connection to make room.
     */
    private volatile ThreadPoolExecutor requestPool = new ThreadPoolExecutor(2, 4, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(32),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Single thread on which session removal and cleanup run, so work posted by closeSession and
     * stopProxy never interleaves.
     */
    private volatile HandlerThread sessionThread = new HandlerThread("turbo-session");
    private volatile Handler sessionHandler;
    private volatile boolean isRunning;
    /**
     * Port chosen by the system when the server socket binds; every proxy URL is built from it.
     */
    private volatile int localPort;
    private ServerSocket serverSocket;

    /**
     * Starts the session thread and loads the server list; the context argument is not kept.
     */
    private TurboProxyManager(final Context context) {
        this.sessionThread.start();
        this.sessionHandler = new Handler(this.sessionThread.getLooper());
        TurboServerLoader.fetchAndUpdateServers();
    }

    /**
     * Returns the stream id from a turbo URL, or null when the input is null, blank or holds no
     * usable id.
     */
    private String extractTurboUrl(final String input) {
        if (input != null) {
            String raw = input.trim();
            if (!raw.isEmpty()) {
                // The url may be encoded several times over
                for (int index = 0; index < 3; ++index) {
                    // At most three decode passes; the loop stops early once decoding changes
                    // nothing, and a malformed escape leaves the text as it was for that pass.
                    try {
                        final String decoded = URLDecoder.decode(raw, StandardCharsets.UTF_8.name()).trim();
                        if (decoded.equals(raw)) {
                            break;
                        }
                        raw = decoded;
                    } catch (Throwable ignored) {
                    }
                }
                final String lowerRaw = raw.toLowerCase(Locale.US);
                if (lowerRaw.startsWith("turbo://")) {
                    return raw.substring("turbo://".length());
                }
                // Otherwise the first key, in this order, whose value up to the next & is
                // non-empty and does not start with http wins, so ?x=1&stream=abc&y=2 gives abc; a
                // value starting with http is skipped and the next key is tried.
                final String[] tokenKeys = {"me_url=", "me_channel=", "channel=", "stream=", "stream_id=", "source_url=", "source="};
                for (int keyIndex = 0; keyIndex < tokenKeys.length; ++keyIndex) {
                    final String tokenKey = tokenKeys[keyIndex];
                    final int tokenStart = lowerRaw.indexOf(tokenKey);
                    if (tokenStart >= 0) {
                        String extracted = raw.substring(tokenStart + tokenKey.length());
                        final int ampIndex = extracted.indexOf('&');
                        if (ampIndex >= 0) {
                            extracted = extracted.substring(0, ampIndex);
                        }
                        extracted = extracted.trim();
                        if (!extracted.isEmpty() && !extracted.toLowerCase(Locale.US).startsWith("http")) {
                            return extracted;
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Only the first call builds the instance, so context arguments passed on later calls are not
     * used.
     */
    public static TurboProxyManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (TurboProxyManager.class) {
                if (instance == null) {
                    instance = new TurboProxyManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Serves one request per connection: the socket is closed in the finally block whatever the
     * outcome.
     */
    private void handleRequest(final Socket socket) {
        try {
            final InputStream input = socket.getInputStream();
            final OutputStream output = socket.getOutputStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            final String requestLine = reader.readLine();
            // Anything other than GET, or a connection closed before the request line arrives,
            // gets 400.
            if (requestLine == null || !requestLine.startsWith("GET ")) {
                this.writeError(output, 400, "Bad Request");
                return;
            }
            // Request headers are read and ignored
            while (true) {
                final String headerLine = reader.readLine();
                if (headerLine == null || headerLine.isEmpty()) {
                    break;
                }
            }
            final String[] requestParts = requestLine.split(" ");
            // The request target is prefixed with a loopback origin so Uri can split path and
            // query; empty segments from repeated slashes are dropped below.
            final Uri requestUri = Uri.parse("http://127.0.0.1" + requestParts[1]);
            final ArrayList<String> pathParts = new ArrayList<>();
            for (final String part : requestUri.getPath().split("/")) {
                if (!part.isEmpty()) {
                    pathParts.add(part);
                }
            }
            if (pathParts.isEmpty()) {
                this.writeError(output, 404, "Not Found");
                return;
            }
            // The first path segment is the session id handed out by resolveTurboUrl; an unknown
            // id, or a stream whose session has been closed, gets 404.
            String streamId = this.sessionIdToStreamId.get(pathParts.get(0));
            if (streamId == null) {
                this.writeError(output, 404, "Session Not Found");
                return;
            }
            final TurboSession session = this.activeSessions.get(streamId);
            if (session == null) {
                this.writeError(output, 404, "Session Not Found");
                return;
            }
            String resourcePath;
            // Everything after the first segment is kept as the resource, so /ab12/a/b.m4s gives
            // a/b.m4s; a bare /ab12 is treated as the manifest.
            if (pathParts.size() > 1) {
                final int firstSlash = requestUri.getPath().indexOf('/', 1);
                resourcePath = requestUri.getPath().substring(firstSlash + 1);
            } else {
                resourcePath = "index.mpd";
            }
            boolean isManifest;
            // Empty, index.mpd and manifest.mpd all mean the manifest; any other resource is a
            // segment.
            if (!resourcePath.isEmpty() && !"index.mpd".equals(resourcePath)) {
                if ("manifest.mpd".equals(resourcePath)) {
                    isManifest = true;
                } else {
                    isManifest = false;
                }
            } else {
                isManifest = true;
            }
            String encodedQuery = requestUri.getEncodedQuery();
            if (encodedQuery == null) {
                encodedQuery = "";
            }
            String targetPath;
            if (isManifest) {
                // The manifest is requested from the session by its turbo URL rather than by a
                // path.
                targetPath = "turbo://" + streamId;
            } else {
                // Segment requests always carry the stream id as "oid"
                String resourceQuery = encodedQuery;
                // Appends oid when absent, so x=1 becomes x=1&oid=<streamId>; when present, every
                // oid value is replaced so the query always names this session's stream.
                if (!encodedQuery.contains("oid=")) {
                    StringBuilder querySb = new StringBuilder(encodedQuery);
                    if (encodedQuery.length() > 0) {
                        querySb.append('&');
                    }
                    querySb.append("oid=").append(streamId);
                    resourceQuery = querySb.toString();
                } else {
                    resourceQuery = encodedQuery.replaceAll("oid=[^&]*", "oid=" + streamId);
                }
                // For /ab12/seg-5.m4s?x=1 the session is asked for
                // /live/seg-5.m4s?x=1&oid=<streamId>.
                targetPath = "/live/" + resourcePath + "?" + resourceQuery;
            }
            final byte[] responseBody = session.fetchResource(targetPath);
            // The type depends only on the extension: .mpd is sent as DASH XML, everything else as
            // MP4.
            final String mimeType = resourcePath.endsWith(".mpd") ? "application/dash+xml" : "video/mp4";
            final String responseHeaders = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: " +
                    mimeType +
                    "\r\n" +
                    "Content-Length: " +
                    responseBody.length +
                    "\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Connection: keep-alive\r\n" +
                    "\r\n";
            output.write(responseHeaders.getBytes(StandardCharsets.UTF_8));
            output.write(responseBody);
            output.flush();
        } catch (Exception requestError) {
            requestError.getMessage();
            // Any failure, including one thrown by the session fetch, is answered with 502, using
            // the exception message as the reason text when there is one.
            try {
                OutputStream errorOutput = socket.getOutputStream();
                String message = requestError.getMessage();
                this.writeError(errorOutput, 502, message == null ? "Turbo proxy error" : message);
            } catch (Exception ignored) {
            }
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private String replaceAttr(final String xml, final String attribute, final String value) {
        final String needle = attribute + "=\"PT";
        final int attributeIndex = xml.indexOf(needle);
        if (attributeIndex == -1) {
            return xml;
        }
        final int valueStart = attributeIndex + needle.length();
        final int valueEnd = xml.indexOf('\"', valueStart);
        if (valueEnd == -1) {
            return xml;
        }
        return xml.substring(0, valueStart) + value.substring(2) + xml.substring(valueEnd);
    }

    private byte[] rewriteManifest(final byte[] manifestBytes, final String streamId) {
        String content = new String(manifestBytes, StandardCharsets.UTF_8);
        content = content.replaceAll("minBufferTime=\"PT[^\"]*\"", "minBufferTime=\"PT6.0S\"");
        content = content.replaceAll("suggestedPresentationDelay=\"PT[^\"]*\"", "suggestedPresentationDelay=\"PT10S\"");
        content = content.replaceAll("minimumUpdatePeriod=\"PT[^\"]*\"", "minimumUpdatePeriod=\"PT2S\"");
        final String baseUrl = "http://127.0.0.1:" + this.localPort + "/" + streamId + "/";
        if (!content.contains("<BaseURL>") && !content.contains("<BaseURL ")) {
            final int periodStart = content.indexOf("<Period");
            if (periodStart > 0) {
                content = content.substring(0, periodStart) +
                        "  <BaseURL>" + baseUrl + "</BaseURL>\n  " + content.substring(periodStart);
            }
        }
        return content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Binds a new loopback listener on a system-chosen port and starts the accept thread;
     * resolveTurboUrl calls it whenever the server is not running.
     */
    private void startProxyServer() throws IOException {
        // A shut-down pool means stopProxy ran, so the pool and the session thread must be
        // rebuilt.
        if (this.requestPool.isShutdown()) {
            // Let the cleanup posted by stopProxy finish before new sessions are registered
            try {
                this.sessionThread.join();
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and goes on to rebuild anyway.
                Thread.currentThread().interrupt();
            }
            this.requestPool = new ThreadPoolExecutor(2, 4, 10L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(32),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            this.sessionThread = new HandlerThread("turbo-session");
            this.sessionThread.start();
            this.sessionHandler = new Handler(this.sessionThread.getLooper());
        }
        this.serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        this.localPort = this.serverSocket.getLocalPort();
        // Set before the accept thread starts so that its loop condition holds.
        this.isRunning = true;
        final Thread acceptThread = new Thread(() -> {
            while (this.isRunning) {
                try {
                    // When stopProxy closes the socket, accept throws; the exception is swallowed
                    // and the loop ends because isRunning is already false.
                    final Socket socket = this.serverSocket.accept();
                    this.requestPool.execute(() -> this.handleRequest(socket));
                } catch (Exception ignored) {
                }
            }
        }, "turbo-accept");
        // Daemon, so the accept loop alone does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.setPriority(5);
        acceptThread.start();
    }

    /**
     * Writes a plain-text error whose body repeats the reason phrase, with Connection: close.
     */
    private void writeError(final OutputStream output, final int statusCode, final String reason) throws IOException {
        final byte[] body = reason.getBytes(StandardCharsets.UTF_8);
        final String headers = "HTTP/1.1 " +
                statusCode +
                " " +
                reason +
                "\r\n" +
                "Content-Type: text/plain; charset=utf-8\r\n" +
                "Content-Length: " +
                body.length +
                "\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n" +
                "\r\n";
        output.write(headers.getBytes(StandardCharsets.UTF_8));
        output.write(body);
        output.flush();
    }

    /**
     * Accepts the same input forms as resolveTurboUrl; input with no extractable id is ignored.
     */
    public void closeSession(final String input) {
        final String streamId = this.extractTurboUrl(input);
        if (streamId == null) {
            return;
        }
        // Removal runs on the session thread, in order with other posted cleanup; the proxy URL
        // stops resolving once both map entries are gone.
        this.sessionHandler.post(() -> {
            final TurboSession session = this.activeSessions.remove(streamId);
            if (session != null) {
                session.close();
            }
            final String sessionId = this.streamIdToSessionId.remove(streamId);
            if (sessionId != null) {
                this.sessionIdToStreamId.remove(sessionId);
            }
        });
    }

    /**
     * Synchronized so concurrent callers cannot start two servers or race while registering a
     * stream.
     */
    public synchronized String resolveTurboUrl(final String input) throws IOException {
        if (!this.isRunning || this.serverSocket == null || this.serverSocket.isClosed()) {
            this.startProxyServer();
        }
        final String streamId = this.extractTurboUrl(input);
        if (streamId == null || streamId.isEmpty()) {
            throw new IOException("Invalid turbo url");
        }
        final String trimmedId = streamId.trim();
        // An id is allowed only when the native check runs and returns true; an exception there
        // also counts as denied.
        boolean allowed = false;
        if (!trimmedId.isEmpty() && TurboNativeBridge.a) {
            try {
                allowed = TurboNativeBridge.nativeIsAllowedStream(trimmedId);
            } catch (Throwable ignored) {
                allowed = false;
            }
        }
        if (!allowed) {
            throw new IOException("Unsafe turbo stream blocked");
        }
        TurboNativeBridge.a(streamId);
        if (TurboNativeBridge.a) {
            try {
                TurboNativeBridge.nativeBuildShieldDigest(streamId);
            } catch (Throwable ignored) {
            }
        }
        // A stream keeps its session id across calls, so repeated resolves of the same stream
        // return the same URL while the port is unchanged.
        String sessionId = this.streamIdToSessionId.get(streamId);
        if (sessionId == null) {
            // A random UUID with its dashes removed gives a 32-character hex id.
            sessionId = UUID.randomUUID().toString().replace("-", "");
            this.streamIdToSessionId.put(streamId, sessionId);
        }
        this.sessionIdToStreamId.put(sessionId, streamId);
        TurboSession session = this.activeSessions.get(streamId);
        if (session == null) {
            session = new TurboSession(streamId);
            // putIfAbsent keeps a single session per stream if another one was registered in the
            // meantime.
            final TurboSession existingSession = this.activeSessions.putIfAbsent(streamId, session);
            if (existingSession != null) {
                session = existingSession;
            }
        }
        session.start();
        return "http://127.0.0.1:" + this.localPort + "/" + sessionId + "/index.mpd";
    }

    /**
     * The callback is stored by stream id but is only wired into a session that already exists;
     * the URL it receives is fixed now from the current port and session id.
     */
    public void setRecoveryCallback(final String streamId, final SessionRecoveryCallback callback) {
        this.recoveryCallbacks.put(streamId, callback);
        final TurboSession session = this.activeSessions.get(streamId);
        if (session != null) {
            final String proxyUrl = "http://127.0.0.1:" + this.localPort + "/" + this.streamIdToSessionId.get(streamId) + "/index.mpd";
            session.setRecoveryListener(new TurboSession.RecoveryListener() {
                @Override
                public void onSessionFailed() {
                    callback.onFailed(proxyUrl);
                }

                @Override
                public void onSessionRecovered() {
                    callback.onRecovered(proxyUrl);
                }
            });
        }
    }

    /**
     * Order matters: isRunning is cleared before the socket closes so the accept loop exits, and
     * cleanup is posted before quitSafely so the session thread still runs it.
     */
    public synchronized void stopProxy() {
        this.isRunning = false;
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        this.sessionHandler.post(() -> {
            for (final TurboSession session : this.activeSessions.values()) {
                try {
                    session.close();
                } catch (Exception ignored) {
                }
            }
            this.activeSessions.clear();
            this.sessionIdToStreamId.clear();
            this.streamIdToSessionId.clear();
        });
        // shutdown lets queued requests finish and marks the pool, so the next startProxyServer
        // rebuilds it along with the session thread.
        this.requestPool.shutdown();
        this.sessionThread.quitSafely();
    }
}
