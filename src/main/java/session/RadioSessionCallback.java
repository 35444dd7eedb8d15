package session;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Session callback of RadioPlayerService. Controllers in this app send the station with its URI;
 * controllers in other processes (system media controls, car or watch) send items without it, so
 * the URI is taken from the request metadata, and an item that names no stream is refused.
 */
public class RadioSessionCallback implements MediaSession.Callback {

    @Override
    public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession mediaSession,
            MediaSession.ControllerInfo controller, List<MediaItem> mediaItems) {
        List<MediaItem> playable = new ArrayList<>();
        for (MediaItem item : mediaItems) {
            if (item.localConfiguration != null) {
                playable.add(item);
            } else if (item.requestMetadata.mediaUri != null) {
                playable.add(item.buildUpon().setUri(item.requestMetadata.mediaUri).build());
            } else {
                return Futures.immediateFailedFuture(new UnsupportedOperationException("No stream URI"));
            }
        }
        return Futures.immediateFuture(playable);
    }
}
