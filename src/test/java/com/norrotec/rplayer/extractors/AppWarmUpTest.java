package com.norrotec.rplayer.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.norrotec.rplayer.features.landing.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/**
 * The application warms up in the foreground and cancels the warm-up in the background. It needs the
 * process start of a new process (androidx.startup runs each initializer once a process), so the pom runs
 * it in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWarmUpTest {

    @Test
    public void appWarmsUpInTheForegroundCancelsInTheBackgroundAndWarmsUpAgain() throws Exception {
        WarmUpManager warmUps = WarmUpManager.getInstance();
        ActivityController<LandingActivity> app = Robolectric.buildActivity(LandingActivity.class).setup();
        WebViewWarmUp first = warmUps.current;
        assertEquals(StubServer.start().url("/vidsrc/"), shadowOf(first.webView).getLastLoadedUrl());
        app.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the process reports ON_STOP 700 ms after the last stop
        assertNull(warmUps.current);
        app.start();
        assertNotNull(warmUps.current);
        assertNotSame(first, warmUps.current);
    }
}
