package com.norrotec.rplayer;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.inject.Injector;

import javax.inject.Inject;

/**
 * Does the host's part of process start that Robolectric leaves out by default: the content providers
 * that the manifest declares (androidx.startup's InitializationProvider, which sets up
 * ProcessLifecycleOwner, and the FileProvider) are created before the application's onCreate, as
 * Android creates them. Registered in META-INF/services, so it runs for the tests and the start alike.
 */
public class ManifestProvidersPlugin implements TestEnvironmentLifecyclePlugin {

    private final Injector injector;

    @Inject
    public ManifestProvidersPlugin(Injector injector) {
        this.injector = injector;
    }

    @Override
    public void onSetupApplicationState() {
        ((AndroidTestEnvironment) injector.getInstance(TestEnvironment.class)).setInstallContentProviders(true);
    }
}
