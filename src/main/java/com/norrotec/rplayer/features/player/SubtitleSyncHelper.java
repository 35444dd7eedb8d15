/*
 * Estimates a constant time offset between a target subtitle track and one of several reference
 * tracks. calculateSync runs on one background thread. It downloads and parses the target, then
 * downloads and parses each reference in turn and asks findBestMatch for an anchor, first with a
 * seven-cue sequence and then with four. The first reference that yields an anchor ends the
 * search, and that anchor's averaged start-time difference goes to the callback on the main
 * thread; any failure goes to onError instead. Text comes from file: URIs or HTTP, may be
 * gzip-compressed, and is parsed as SSA/ASS or SRT into millisecond Cue objects.
 */
package com.norrotec.rplayer.features.player;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SubtitleSyncHelper {

    private static final String TAG = "SubtitleSyncHelper";

    /**
     * Shared by every download; redirects are followed, including ones that switch between http
     * and https.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Bound to the main looper so both callback methods always run on the UI thread, never on the
     * executor thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so overlapping calculateSync calls run one at a time in submission
     * order.
     */
    private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * offset is in milliseconds, computed as reference start minus target start, so a positive
     * value means the target's cues come earlier. Results built here always carry a scale of 1.0.
     */
    public static class SyncResult {
        public final long offset;
        public final double scale;
        public SyncResult(long offset, double scale) {
            this.offset = offset;
            this.scale = scale;
        }
    }

    public interface SyncCallback {
        void onSuccess(SyncResult result);
        void onError(Exception error);
    }

    /**
     * Returns at once; all network, parsing and matching happens on syncExecutor. startTimeMs
     * restricts anchors to reference cues that start between it and ten minutes later.
     */
    public static void calculateSync(List<String> refUrls, String tarUrl, long startTimeMs, SyncCallback callback) {
        syncExecutor.submit(() -> {
            try {
                String tarText = download(tarUrl);
                List<Cue> tarCues = parseSubtitles(tarText);
                // Fewer than ten parsed cues, including an empty or unparseable file, fails the
                // whole call before any reference is fetched.
                if (tarCues.size() < 10) {
                    throw new Exception("Target file too short for reliable sync.");
                }

                Anchor bestAnchor = null;

                // 1. Scan through reference URLs
                for (String refUrl : refUrls) {
                    // Per-reference try: a download or parse failure in one reference only skips
                    // it, so the next URL is still tried.
                    try {
                        String refText = download(refUrl);
                        List<Cue> refCues = parseSubtitles(refText);
                        // Short references are skipped silently rather than failing the call.
                        if (refCues.size() < 10) continue;

                        // 2. Search for a matching sequence of cue timings
                        int[] sampleSizes = {7, 4};
                        // Seven cues must agree first; the looser four-cue pass runs only when
                        // seven find nothing in this reference.
                        for (int size : sampleSizes) {
                            // Pass 'refUrl' to the helper so the matching source can be identified
                            Anchor anchor = findBestMatch(refCues, tarCues, refUrl, startTimeMs, size);
                            if (anchor.found) {
                                bestAnchor = anchor;
                                break;
                            }
                        }

                        // Stops at the first reference that matched, so list order decides
                        // priority, not which reference scores best.
                        if (bestAnchor != null && bestAnchor.found) {
                            break;
                        }
                    } catch (Exception e) {
                        // Skip this source and try the next one
                    }
                }

                if (bestAnchor == null || !bestAnchor.found) {
                    throw new Exception("Could not find a reliable match sequence in any reference for this scene.");
                }

                // Copied into a final local because bestAnchor is reassigned and cannot be
                // captured by the lambda.
                final Anchor finalAnchor = bestAnchor;
                // Only the offset is passed on; the anchor's texts, score and source are dropped
                // here.
                mainHandler.post(() -> notifySuccess(callback, finalAnchor.offset));

            } catch (Exception e) {
                // Also receives the "too short" and "no match" exceptions thrown above, as well as
                // a target download failure.
                mainHandler.post(() -> notifyError(callback, e));
            }
        });
    }

    private static void notifySuccess(SyncCallback callback, long offset) {
        callback.onSuccess(new SyncResult(offset, 1.0));
    }

    private static void notifyError(SyncCallback callback, Exception e) {
        callback.onError(e);
    }

    /**
     * Result of one search. found is false and score is Long.MAX_VALUE in the placeholder that
     * findBestMatch returns when nothing matched.
     */
    public static class Anchor {
        long offset;
        String refText;
        String tarText;
        boolean found;
        long score;
        int clusterVotes = 0;
        String sourceUrl; // Reference source that produced this anchor

        public Anchor(long off, String r, String t, boolean f, long s, String src) {
            offset = off; refText = r; tarText = t; found = f; score = s; sourceUrl = src;
        }
    }

    private static Anchor findBestMatch(List<Cue> refCues, List<Cue> tarCues, String sourceUrl, long startTimeMs) {
        int sampleSize = 7;
        Anchor bestAnchor = new Anchor(0, "None", "None", false, Long.MAX_VALUE, sourceUrl);
        long maxWindow = 60 * 10000; // 10 mins
        long minTotalError = Long.MAX_VALUE;

        for (int i = 0; i < refCues.size(); i++) {
            Cue refCue = refCues.get(i);

            // Only look for anchors after the start time
            if (refCue.start < startTimeMs) continue;
            if (refCue.start > startTimeMs + maxWindow) break;

            // Ignore short lines
            if (refCue.dur < 500) continue;

            for (int j = 0; j < tarCues.size(); j++) {
                Cue tarCue = tarCues.get(j);

                // Ignore short lines in the target file
                if (tarCue.dur < 500) continue;

                // Check if the starting Fingerprints tightly match
                long startDurDiff = Math.abs(refCue.dur - tarCue.dur);
                if (startDurDiff < 250) {
                    long startOffset = refCue.start - tarCue.start;

                    long totalDurError = 0;
                    long totalClusterDeviation = 0;

                    for (int shift = 0; shift < sampleSize; shift++) {
                        // An incomplete sequence is not a match
                        if (i + shift >= refCues.size() || j + shift >= tarCues.size()) {
                            totalDurError = Long.MAX_VALUE;
                            break;
                        }

                        Cue refSteady = refCues.get(i + shift);
                        Cue tarSteady = tarCues.get(j + shift);

                        long steadyDurDiff = Math.abs(refSteady.dur - tarSteady.dur);
                        long steadyOffset = refSteady.start - tarSteady.start;

                        // If any line in the sequence desyncs significantly, throw it out
                        if (steadyDurDiff > 200 || Math.abs(steadyOffset - startOffset) > 500) {
                            totalDurError = Long.MAX_VALUE;
                            break;
                        }

                        totalDurError += steadyDurDiff;
                        totalClusterDeviation += steadyOffset;
                    }

                    if (totalDurError < minTotalError) {
                        minTotalError = totalDurError;
                        long clusterAvgOffset = totalClusterDeviation / sampleSize;

                        bestAnchor = new Anchor(
                                clusterAvgOffset,
                                refCue.text,
                                tarCue.text,
                                true,
                                totalDurError,
                                sourceUrl
                        );

                        // If the score is nearly flawless, we are done searching
                        if (totalDurError < 50) {
                            return bestAnchor;
                        }
                    }
                }
            }
        }

        return bestAnchor;
    }

    /**
     * Pairs each long reference cue inside the time window with each long target cue of similar
     * duration. It then checks that sampleSize consecutive pairs keep similar durations and a
     * steady start difference. The score is the summed duration difference, and the lowest score
     * wins.
     */
    private static Anchor findBestMatch(List<Cue> refCues, List<Cue> tarCues, String sourceUrl, long startTimeMs, int sampleSize) {
        // Returned unchanged when no candidate sequence survives, which callers detect through
        // found == false.
        Anchor bestAnchor = new Anchor(0, "None", "None", false, Long.MAX_VALUE, sourceUrl);
        long maxWindow = 60 * 10000; // 10 mins
        long minTotalError = Long.MAX_VALUE;

        for (int i = 0; i < refCues.size(); i++) {
            Cue refCue = refCues.get(i);

            // Only look for anchors after the start time
            if (refCue.start < startTimeMs) continue;
            // The break assumes reference cues are in start-time order; after it, no later cue is
            // examined.
            if (refCue.start > startTimeMs + maxWindow) break;

            // Ignore short lines
            if (refCue.dur < 500) continue;

            for (int j = 0; j < tarCues.size(); j++) {
                Cue tarCue = tarCues.get(j);

                // Ignore short lines in the target file
                if (tarCue.dur < 500) continue;

                // Check if the starting Fingerprints tightly match
                long startDurDiff = Math.abs(refCue.dur - tarCue.dur);
                // Example: reference cue at 120000 lasting 2000 and target cue at 118500 lasting
                // 2100 differ by 100 in duration, so they pass, and startOffset is 1500.
                if (startDurDiff < 400) {
                    long startOffset = refCue.start - tarCue.start;

                    long totalDurError = 0;
                    long totalClusterDeviation = 0;

                    // Each following pair must stay within 400 ms in duration and within 800 ms of
                    // the first pair's offset, or the candidate is rejected.
                    for (int shift = 0; shift < sampleSize; shift++) {
                        // An incomplete sequence is not a match
                        if (i + shift >= refCues.size() || j + shift >= tarCues.size()) {
                            // Setting MAX guarantees rejection, because minTotalError also starts
                            // at MAX and the comparison below is strict.
                            totalDurError = Long.MAX_VALUE;
                            break;
                        }

                        Cue refSteady = refCues.get(i + shift);
                        Cue tarSteady = tarCues.get(j + shift);

                        long steadyDurDiff = Math.abs(refSteady.dur - tarSteady.dur);
                        long steadyOffset = refSteady.start - tarSteady.start;

                        // If any line in the sequence desyncs significantly, throw it out
                        if (steadyDurDiff > 400 || Math.abs(steadyOffset - startOffset) > 800) {
                            totalDurError = Long.MAX_VALUE;
                            break;
                        }

                        // Offsets are summed only for a complete, accepted sequence, so the
                        // division below always covers exactly sampleSize values.
                        totalDurError += steadyDurDiff;
                        totalClusterDeviation += steadyOffset;
                    }

                    // With strict less-than, the earliest candidate among equal scores is kept.
                    if (totalDurError < minTotalError) {
                        minTotalError = totalDurError;
                        // Example: four offsets 1500, 1520, 1480, 1500 sum to 6000, and 6000 / 4
                        // gives 1500. Integer division truncates toward zero.
                        long clusterAvgOffset = totalClusterDeviation / sampleSize;

                        bestAnchor = new Anchor(
                                clusterAvgOffset,
                                refCue.text,
                                tarCue.text,
                                true,
                                totalDurError,
                                sourceUrl
                        );

                        // If the score is nearly flawless, we are done searching
                        if (totalDurError < 50) {
                            // Example: duration differences 10, 5, 20, 10 total 45, which ends the
                            // search immediately; a total of 50 or more keeps scanning for a lower
                            // score.
                            return bestAnchor;
                        }
                    }
                }
            }
        }

        return bestAnchor;
    }

    /**
     * Reads a file: URI through its path, reading lines so endings become \n. For any other URL it
     * performs a blocking HTTP GET with a browser-like User-Agent.
     */
    private static String download(String urlStr) throws IOException {
        if (urlStr.startsWith("file:")) {
            String path = android.net.Uri.parse(urlStr).getPath();
            File file = new File(path);
            StringBuilder content = new StringBuilder();
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    content.append(line).append("\n");
                }
            }
            return content.toString();
        }

        Request request = new Request.Builder()
                .url(urlStr)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                .header("Accept", "*/*")
                .build();
        // A non-2xx status throws IOException, which calculateSync treats as a skipped reference
        // or a failed target.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            // The whole body is buffered in memory so its first two bytes can be inspected before
            // decoding.
            byte[] bytes = response.body().bytes();

            // Gzip magic number
            if (bytes.length >= 2 && bytes[0] == (byte) 0x1F && bytes[1] == (byte) 0x8B) {
                // Servers may deliver .gz subtitle files as plain bytes; these are decompressed
                // and decoded as UTF-8 line by line.
                try (java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(bytes);
                     java.util.zip.GZIPInputStream gzis = new java.util.zip.GZIPInputStream(bis);
                     java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(gzis, java.nio.charset.StandardCharsets.UTF_8))) {

                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    return sb.toString();
                }
            } else {
                // Uncompressed bodies are decoded as UTF-8 with no charset detection.
                return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Times are in milliseconds; dur is end minus start and is what the matcher compares.
     */
    public static class Cue {
        long start; long end; long dur; String text;
        public Cue(long s, long e, String t) {
            start = s; end = e; dur = e - s; text = t;
        }
    }

    /**
     * Any text containing an SSA/ASS section header goes to the SSA parser; everything else is
     * treated as SRT.
     */
    private static List<Cue> parseSubtitles(String content) {
        if (content.contains("[Script Info]") || content.contains("[Events]")) {
            return parseSsa(content);
        } else {
            return parseSrt(content);
        }
    }

    private static List<Cue> parseSrt(String content) {
        List<Cue> cues = new ArrayList<>();
        // Cues are separated by a blank line in either Unix or Windows line endings.
        String[] blocks = content.split("\\n\\n|\\r\\n\\r\\n");
        for (String block : blocks) {
            String[] lines = block.split("\\n|\\r\\n");
            // A block needs at least three lines: number, timing and text, or timing plus two text
            // lines.
            if (lines.length < 3) continue;
            int timeLineIdx = 0;
            // An all-digit first line is the cue number, so the timing is read from the next line.
            if (lines[0].trim().matches("\\d+")) timeLineIdx = 1;
            if (timeLineIdx >= lines.length) continue;
            String[] times = lines[timeLineIdx].split(" --> ");
            if (times.length == 2) {
                StringBuilder text = new StringBuilder();
                // Multi-line cue text is joined with single spaces; a timing that fails to parse
                // drops just that block.
                for (int i = timeLineIdx + 1; i < lines.length; i++) text.append(lines[i]).append(" ");
                try {
                    long start = parseTime(times[0]);
                    long end = parseTime(times[1]);
                    cues.add(new Cue(start, end, text.toString().trim()));
                } catch (Exception ignored) {}
            }
        }
        return cues;
    }

    /**
     * Column positions come from the Format line of the [Events] section. Dialogue lines before
     * that Format line are ignored.
     */
    private static List<Cue> parseSsa(String content) {
        List<Cue> cues = new ArrayList<>();
        String[] lines = content.split("\\r?\\n");
        boolean inEvents = false;
        int startIdx = -1, endIdx = -1, textIdx = -1;

        for (String line : lines) {
            line = line.trim();
            if (line.equals("[Events]")) { inEvents = true; continue; }
            if (inEvents && line.startsWith("Format:")) {
                // substring(7) drops "Format:"; keys are compared case-insensitively, so "Start"
                // and "start" both match.
                String[] format = line.substring(7).split(",");
                for(int i=0; i<format.length; i++) {
                    String key = format[i].trim().toLowerCase();
                    if (key.equals("start")) startIdx = i;
                    else if (key.equals("end")) endIdx = i;
                    else if (key.equals("text")) textIdx = i;
                }
                continue;
            }
            if (inEvents && line.startsWith("Dialogue:") && startIdx != -1 && endIdx != -1 && textIdx != -1) {
                // substring(9) drops "Dialogue:", and the split limit of textIdx + 1 keeps commas
                // inside the text column intact.
                String[] parts = line.substring(9).split(",", textIdx + 1);
                if (parts.length > textIdx) {
                    try {
                        long start = parseSsaTime(parts[startIdx].trim());
                        long end = parseSsaTime(parts[endIdx].trim());
                        // Override blocks in braces are removed and \N or \n line breaks become
                        // spaces; cues left with empty text are skipped.
                        String text = parts[textIdx].trim().replaceAll("\\{.*?\\}", "").replaceAll("\\\\N|\\\\n", " ");
                        if (!text.isEmpty()) cues.add(new Cue(start, end, text));
                    } catch (Exception ignored) {}
                }
            }
        }
        return cues;
    }

    /**
     * Example: "0:01:02.35" has a two-digit fraction, read as centiseconds, so 35 becomes 350,
     * giving 60000 + 2000 + 350 = 62350.
     */
    private static long parseSsaTime(String t) {
        String[] parts = t.split(":");
        String[] secMs = parts[2].split("\\.");
        long h = Long.parseLong(parts[0]);
        long m = Long.parseLong(parts[1]);
        long s = Long.parseLong(secMs[0]);
        long ms = Long.parseLong(secMs[1]);
        if (secMs[1].length() != 3) ms *= 10;
        return h * 3600000 + m * 60000 + s * 1000 + ms;
    }

    /**
     * Example: "00:01:02,500" becomes "00:01:02.500" and then 60000 + 2000 + 500 = 62500; the
     * fraction is taken as milliseconds unscaled.
     */
    private static long parseTime(String t) {
        t = t.trim().replace(",", ".");
        String[] parts = t.split(":");
        String[] secMs = parts[2].split("\\.");
        long h = Long.parseLong(parts[0]);
        long m = Long.parseLong(parts[1]);
        long s = Long.parseLong(secMs[0]);
        long ms = Long.parseLong(secMs[1]);
        return h * 3600000 + m * 60000 + s * 1000 + ms;
    }
}
