package com.norrotec.rplayer.features.player;

/**
 * Texts shared by the player's server handling.
 */
final class ServerConstants {
    /**
     * Put before an extractor's own error text when a server fails to give a stream.
     */
    static final String WEBVIEW_ERROR_PREFIX = "Server error: ";

    private ServerConstants() {
    }
}
