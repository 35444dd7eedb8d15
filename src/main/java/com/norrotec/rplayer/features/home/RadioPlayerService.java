/*
 * Hosts the single ExoPlayer and MediaSession that PlaybackFragment's controller connects to.
 * onCreate builds both, and every controller request gets the same session. The service stops
 * itself when the task is removed with nothing playing, and releases the player and the session on
 * destroy.
 */
package com.norrotec.rplayer.features.home;

import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import session.RadioSessionCallback;

public class RadioPlayerService extends MediaSessionService {
    private MediaSession mediaSession;

    @Override
    public void onCreate() {
        super.onCreate();

        ExoPlayer player = new ExoPlayer.Builder(this).build();

        mediaSession = new MediaSession.Builder(this, player)
                .setCallback(new RadioSessionCallback())
                .build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (mediaSession != null) {
            Player player = mediaSession.getPlayer();
            // Stop the service when nothing is set to play
            if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            // The player is released before the session that wraps it, and the field is cleared so
            // a repeated call skips this block.
            mediaSession.getPlayer().release();
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
}
