/*
 * Sets TurboWebSocket's API servers to its built-in list with an empty map, and invalidates its
 * server cache if that throws.
 */
package com.norrotec.rplayer.features.player;

import java.util.Collections;

public final class TurboServerLoader {
    private static final String TAG = "TurboServerLoader";

    public static void fetchAndUpdateServers() {
        try {
            TurboWebSocket.setApiServers(TurboWebSocket.getBuiltInServers(), Collections.emptyMap());
        } catch (Exception exception) {
            exception.getMessage();
            TurboWebSocket.invalidateServerCache();
        }
    }

    private TurboServerLoader() {
    }
}
