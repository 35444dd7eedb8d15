/*
 * Downloads three subtitles for one video through SubtitleDownloader, all served by the local
 * StubServer as a zip, a gzip and a plain file. It then checks that the files saved under
 * Subtitles/movie_1001 in the app's external files dir hold the unpacked text and that a repeated
 * language gets a numbered name. Finally it checks that deleting the video's subtitles removes
 * that folder.
 */
package com.norrotec.rplayer.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.norrotec.rplayer.models.SubtitleInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleDownloaderTest {

    @Test
    public void savesEachSubtitleUnpackedAndNumbersRepeatedLanguages() throws Exception {
        StubServer server = StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        SubtitleDownloader downloader = new SubtitleDownloader(context);
        downloader.downloadSubtitlesForVideo(Arrays.asList(
                new SubtitleInfo("en", "English", server.url("/subdl-dl/subtitle/1001-en.zip"), "SubDL"),
                new SubtitleInfo("en", "English", server.url("/subs/gz/1001.en.srt.gz"), "OpenSubtitles"),
                new SubtitleInfo(null, "Unknown", server.url("/subs/file/1001.en.srt"), "Wyzie")), "movie_1001");

        File dir = new File(context.getExternalFilesDir(null), "Subtitles/movie_1001");
        File zipped = new File(dir, "en.srt");
        // The second English subtitle does not overwrite en.srt; it gets " (2)" before the
        // extension.
        File gzipped = new File(dir, "en (2).srt");
        String text = new String(Files.readAllBytes(StubServer.data("subs/1001.en.srt")));
        // Polls in 10 ms steps for up to 10 000 ms until the second file is as long as the
        // expected text, because the download may still be writing when the call returns.
        long end = System.currentTimeMillis() + 10000;
        while (gzipped.length() < text.length() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(text, new String(Files.readAllBytes(zipped.toPath())));
        assertEquals(text, new String(Files.readAllBytes(gzipped.toPath())));
        // The entry with a null language code adds no third file, so exactly two remain.
        assertEquals(2, dir.list().length);

        downloader.deleteAllSubtitlesForVideo("movie_1001");
        assertFalse(dir.exists());
    }
}
