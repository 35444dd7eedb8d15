/*
 * Checks that the radio MediaSessionService plays a station sent by a MediaController, and that on
 * task removal it stops itself only once nothing is left to play. The catalogue is loaded into
 * PlaylistManager first so that the first radio channel's first URL can serve as the request. A
 * controller connects through the session token, sends an item that holds the URL only in its
 * request metadata, then prepares and plays. The test asserts the service turned that request into
 * a playable item, then calls onTaskRemoved before and after clearing the queue to compare the two
 * outcomes.
 */
package com.norrotec.rplayer.features.home;

import static com.norrotec.rplayer.Ui.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.ListenableFuture;
import com.norrotec.rplayer.Ui;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.channels.PlaylistManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {

    @Test
    public void stationPlaysInTheBackgroundServiceUntilNothingIsLeftToPlay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Ui.freshCatalogue(context);
        PlaylistManagerTest.load(cb -> PlaylistManager.getInstance().loadData(context, cb));
        String station = PlaylistManager.getInstance().getRadioChannels().get(0).getUrls().get(0);

        ServiceController<RadioPlayerService> controller = Robolectric.buildService(RadioPlayerService.class).create();
        RadioPlayerService service = controller.get();
        // onGetSession is given null controller info, since the test only needs the service's
        // session to build a token.
        MediaSession session = service.onGetSession(null);
        ListenableFuture<MediaController> future = new MediaController.Builder(context, session.getToken()).buildAsync();
        // buildAsync connects through the main looper, so the future completes only while await
        // runs it.
        await(future::isDone);
        MediaController remote = future.get();
        // Sent as a system media control sends it: the stream only in the request metadata.
        remote.setMediaItem(new MediaItem.Builder().setRequestMetadata(
                new MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(station)).build()).build());
        remote.prepare();
        remote.play();

        // The player reads the station's stream from the stand-in until it knows its audio track;
        // Robolectric has no decoder to go further.
        Player player = session.getPlayer();
        await(() -> player.getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
        // The URI now sits in localConfiguration, which the sent item lacked, so the service must
        // have resolved the request metadata into it.
        assertEquals(station, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());

        remote.pause();
        remote.clearMediaItems();
        // Pause and clear travel through the controller without running at once; waiting on the
        // player's item count makes sure the service sees an empty queue.
        await(() -> player.getMediaItemCount() == 0);
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The controller is released before the service is destroyed, so its connection ends
        // first.
        remote.release();
        controller.destroy();
    }
}
