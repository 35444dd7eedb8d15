/*
 * Downloads a gzip-compressed subtitle with the given OkHttp client, decompresses it as UTF-8 text
 * and saves it as an .srt file in the directory SubtitleCache.get returns. A later call for the
 * same URL returns the saved file without downloading.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SubtitleUnzipper {

    public static File unzip(Context ctx, OkHttpClient client, String url)
            throws IOException {

        File outDir = SubtitleCache.get(ctx);
        // Named by url.hashCode(), so each call with the same URL maps to the same file.
        File outFile = new File(outDir, "sub_" + url.hashCode() + ".srt");

        if (outFile.exists()) return outFile;

        Request req = new Request.Builder().url(url).build();
        try (Response resp = client.newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                throw new IOException("Subtitle download failed");
            }

            // The constructor reads the gzip header at once, so a body that is not gzip fails
            // here, before the output file exists.
            GZIPInputStream gzip =
                    new GZIPInputStream(resp.body().byteStream());

            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(gzip, StandardCharsets.UTF_8));
                 BufferedWriter writer =
                         new BufferedWriter(new OutputStreamWriter(
                                 new FileOutputStream(outFile),
                                 StandardCharsets.UTF_8
                         ))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                }
            } catch (IOException e) {
                // Removes the partial file so the exists() check does not hand out a truncated
                // subtitle on the next call.
                outFile.delete();
                throw e;
            }
        }

        return outFile;
    }
}
