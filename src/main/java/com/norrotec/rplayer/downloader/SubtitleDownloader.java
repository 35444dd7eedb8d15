/*
 * Fetches subtitle files for a video into a per-request folder under the app's external files, and
 * deletes that folder again on removal. Each subtitle with a language code is queued on a single
 * background thread. The fetched bytes are inflated, unzipped or written as they are, depending on
 * their leading bytes. Files are named after the language, with a counter for repeats.
 */
package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.net.Uri;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SubtitleDownloader {

    private static final String TAG = "SubtitleDownloader";

    private final ExecutorService executor;
    private final OkHttpClient httpClient;
    private final File subtitlesDir;

    public SubtitleDownloader(Context context) {
        // A single thread means subtitle fetches run one after another in submission order.
        this.executor = Executors.newSingleThreadExecutor();
        this.httpClient = new OkHttpClient();
        this.subtitlesDir = new File(context.getExternalFilesDir(null), "Subtitles");
        if (!subtitlesDir.exists()) {
            subtitlesDir.mkdirs();
        }
    }

    public void downloadSubtitlesForVideo(List<SubtitleInfo> subtitles, String videoRequestId) {
        if (subtitles == null || subtitles.isEmpty() || videoRequestId == null) return;

        // Encoding the request id keeps characters such as "/" from creating nested folders.
        // Deletion uses the same encoding to find the folder.
        File videoSpecificDir = new File(subtitlesDir, Uri.encode(videoRequestId));
        if (!videoSpecificDir.exists()) {
            videoSpecificDir.mkdirs();
        }

        HashMap<String, Integer> langCounts = new HashMap<>();

        for (SubtitleInfo subtitle : subtitles) {
            String langCode = subtitle.languageCode;
            // Entries without a language code are skipped entirely and are neither counted nor
            // fetched.
            if (langCode == null || langCode.isEmpty()) continue;

            // Repeats of a language get a counter. For example, two "en" entries become "en.srt"
            // and "en (2).srt".
            int count = langCounts.getOrDefault(langCode, 0) + 1;
            langCounts.put(langCode, count);

            String ext = ".srt";
            if (subtitle.url != null) {
                String lowerUrl = subtitle.url.toLowerCase(Locale.ROOT);
                // Checks run in this order, so a URL containing both ".vtt" and ".ass" gets
                // ".vtt". Anything else, or a missing URL, keeps ".srt".
                if (lowerUrl.contains(".vtt")) ext = ".vtt";
                else if (lowerUrl.contains(".ssa")) ext = ".ssa";
                else if (lowerUrl.contains(".ass")) ext = ".ass";
            }

            String fileName = (count == 1) ? langCode + ext : langCode + " (" + count + ")" + ext;
            File destinationFile = new File(videoSpecificDir, fileName);
            // The file name is fixed here on the calling thread, and only the fetch and write run
            // later on the executor.
            executor.submit(() -> downloadSingleSubtitle(subtitle, destinationFile));
        }
    }

    private void downloadSingleSubtitle(SubtitleInfo subtitle, File destinationFile) {
        // Without a URL there is nothing to fetch, so nothing is written.
        if (subtitle.url == null) return;
        Request request = new Request.Builder().url(subtitle.url).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // A failed status or missing body writes nothing and leaves no file.
            if (response.isSuccessful() && response.body() != null) {
                byte[] subtitleData = response.body().bytes();
                // Data beginning with the gzip header bytes is decompressed into the destination
                // file.
                if (subtitleData.length >= 2 && subtitleData[0] == (byte) 0x1f && subtitleData[1] == (byte) 0x8b) {
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(subtitleData);
                         GZIPInputStream gzipInputStream = new GZIPInputStream(bais);
                         FileOutputStream fos = new FileOutputStream(destinationFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = gzipInputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                } else if (subtitleData.length >= 4 && subtitleData[0] == (byte) 0x50 && subtitleData[1] == (byte) 0x4b && subtitleData[2] == (byte) 0x03 && subtitleData[3] == (byte) 0x04) {
                    // Zip archives are detected by their local file header bytes.
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(subtitleData);
                         ZipInputStream zis = new ZipInputStream(bais)) {
                        ZipEntry entry = zis.getNextEntry();
                        while (entry != null) {
                            if (!entry.isDirectory()) {
                                try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                                    byte[] buffer = new byte[8192];
                                    int len;
                                    while ((len = zis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len);
                                    }
                                }
                                // Only the first non-directory entry is written, and any later
                                // entries are ignored.
                                break;
                            }
                            entry = zis.getNextEntry();
                        }
                    }
                } else {
                    // Anything else is saved byte for byte.
                    try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                        fos.write(subtitleData);
                    }
                }
            }
        } catch (IOException e) {
            // On a network or decode error, a partly written file is deleted so no truncated
            // subtitle remains.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
        }
    }

    public void deleteAllSubtitlesForVideo(String videoRequestId) {
        if (videoRequestId == null || videoRequestId.isEmpty()) return;
        File videoSpecificDir = new File(subtitlesDir, Uri.encode(videoRequestId));
        if (videoSpecificDir.exists() && videoSpecificDir.isDirectory()) {
            // Only files directly in the folder are deleted before the folder itself.
            File[] files = videoSpecificDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            videoSpecificDir.delete();
        }
    }
}
