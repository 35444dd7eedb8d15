/*
 * Stand-in for Media3's HlsDownloader (media3-exoplayer-hls is not served), which DefaultDownloaderFactory
 * finds by name: it downloads the playlist, each selected media playlist (all when no stream key is given)
 * and their segments, init segments and keys into the cache, through Media3's SegmentDownloader.
 */
package androidx.media3.exoplayer.hls.offline;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.offline.SegmentDownloader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class HlsDownloader extends SegmentDownloader<HlsPlaylist> {

    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {
        super(mediaItem, new HlsPlaylist.Parser(), cacheDataSourceFactory, executor);
    }

    @Override
    protected List<Segment> getSegments(DataSource dataSource, HlsPlaylist playlist, boolean removing)
            throws IOException, InterruptedException {
        List<Segment> segments = new ArrayList<>();
        for (Uri url : playlist.mediaPlaylistUrls()) {
            DataSpec spec = SegmentDownloader.getCompressibleDataSpec(url);
            segments.add(new Segment(0, spec));
            HlsPlaylist media;
            try {
                media = getManifest(dataSource, spec, removing);
            } catch (IOException e) {
                // While removing, a playlist that can't be read leaves only what was found.
                if (!removing) throw e;
                continue;
            }
            long startUs = 0;
            for (int i = 0; i < media.segments.size(); i++) {
                segments.add(new Segment(startUs, new DataSpec(media.segments.get(i))));
                startUs += media.segmentDurationsUs.get(i);
            }
        }
        return segments;
    }
}
