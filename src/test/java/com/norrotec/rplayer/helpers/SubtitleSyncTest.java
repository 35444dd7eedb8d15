/*
 * Runs SubLoadWithSync against subtitle files served by StubServer and checks the events its
 * callback reports. It also checks that SubtitleUnzipper inflates a gzipped subtitle into the app
 * cache. The server is started once for the class, and its url method builds each file address.
 * sync records each callback as a short string and pumps the main looper until two events arrive
 * or ten seconds pass.
 */
package com.norrotec.rplayer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSyncTest {

    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    /** What the sync reports, in order: "on:<ms>", "reasons:<message>", "is", "check". */
    private List<String> sync(List<String> references, String target) throws InterruptedException {
        // The list is synchronized because the callbacks and the polling loop below may run on
        // different threads.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        new SubLoadWithSync(new SubLoadWithSync.ToastCallback() {
            @Override public void on(long ms) { events.add("on:" + ms); }
            // Progress is ignored, so it cannot count toward the two events the loop waits for.
            @Override public void progress(int percentage) { }
            @Override public void check() { events.add("check"); }
            @Override public void reasons(String message, boolean isError) { events.add("reasons:" + message); }
            @Override public void is() { events.add("is"); }
        }).start(references, target, 0);
        long end = System.currentTimeMillis() + 10000;
        // Two events means the check call plus one result. Main-looper tasks are run on each pass
        // so that callbacks posted there get delivered. If ten seconds pass first, fewer events
        // come back and the assertions fail.
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return events;
    }

    @Test
    public void syncShiftsALateReleaseOntoTheReference() throws Exception {
        String reference = server.url("/subs/gz/1001.en.srt.gz");
        // The "web" release runs every cue 1.5 s late: it must move 1.5 s earlier
        assertEquals(Arrays.asList("check", "on:-1500"),
                sync(Arrays.asList(reference), server.url("/subs/file/1001.en.srt?release=web")));
        // Identical cues need no shift, so the result is a zero-offset report instead of an on
        // call.
        assertEquals(Arrays.asList("check", "reasons:Sync OK: 0ms"),
                sync(Arrays.asList(reference), server.url("/subs/file/1001.en.srt")));
        // The Arabic file is reported as too short, again without an on call.
        assertEquals(Arrays.asList("check", "reasons:Target file too short for reliable sync."),
                sync(Arrays.asList(reference), server.url("/subs/file/1001.ar.srt")));
        // When the target is the reference itself, the expected report is that no reference
        // subtitles are left to sync with.
        assertEquals(Arrays.asList("check", "reasons:No reference subtitles to sync with"),
                sync(Arrays.asList(reference), reference));
    }

    @Test
    public void unzipperInflatesGzipSubtitlesIntoTheCache() throws Exception {
        // The gzipped fixture is fetched and inflated into a file under the cache's subs folder.
        File out = SubtitleUnzipper.unzip(context, new OkHttpClient(), server.url("/subs/gz/1001.en.srt.gz"));
        assertEquals(new File(context.getCacheDir(), "subs"), out.getParentFile());
        // Its lines must match the plain fixture on disk; the test then deletes the output and
        // checks that the delete worked.
        assertEquals(Files.readAllLines(StubServer.data("subs/1001.en.srt").toAbsolutePath()), Files.readAllLines(out.toPath()));
        assertTrue(out.delete());
    }
}
