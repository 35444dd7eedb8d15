package com.norrotec.rplayer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubs.server.StubServer;

/**
 * Starts the stand-in server before Robolectric creates the application of each test, so the
 * address settings point at it before MyApplication's start-up reads them, as they would be set
 * before the app's process starts. Registered in META-INF/services.
 */
public class StandInServerPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            StubServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
