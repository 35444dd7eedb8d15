/*
 * Stand-in for Media3's HlsMediaSource (media3-exoplayer-hls is not served), which DefaultMediaSourceFactory
 * and DownloadHelper find by name. It loads the multivariant playlist and the first media playlist, gives a
 * timeline with their duration (live when the playlist has no end tag) and a period whose track groups are
 * the variants and the audio and subtitle renditions, and maps selected tracks to stream keys for downloads.
 * It plays no samples: every selected track gets an empty stream.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.StreamKey;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.EmptySampleStream;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource extends BaseMediaSource {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    @Nullable private Loader loader;
    @Nullable private HlsPlaylist multivariant;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener transferListener) {
        loader = new Loader("HlsMediaSource");
        load(mediaItem.localConfiguration.uri);
    }

    private void load(Uri uri) {
        ParsingLoadable<HlsPlaylist> loadable = new ParsingLoadable<>(dataSourceFactory.createDataSource(), uri,
                C.DATA_TYPE_MANIFEST, new HlsPlaylist.Parser());
        loader.startLoading(loadable, new Loader.Callback<ParsingLoadable<HlsPlaylist>>() {
            @Override
            public void onLoadCompleted(ParsingLoadable<HlsPlaylist> loaded, long elapsedMs, long durationMs) {
                HlsPlaylist playlist = loaded.getResult();
                if (playlist.multivariant && multivariant == null) {
                    multivariant = playlist;
                    List<Uri> media = playlist.mediaPlaylistUrls();
                    if (!media.isEmpty()) {
                        load(media.get(0));
                        return;
                    }
                }
                boolean ended = playlist.hasEndTag;
                refreshSourceInfo(new SinglePeriodTimeline(ended ? playlist.durationUs() : C.TIME_UNSET, ended,
                        !ended, !ended, multivariant != null ? multivariant : playlist, mediaItem));
            }

            @Override
            public void onLoadCanceled(ParsingLoadable<HlsPlaylist> loaded, long elapsedMs, long durationMs,
                    boolean released) {
            }

            @Override
            public Loader.LoadErrorAction onLoadError(ParsingLoadable<HlsPlaylist> loaded, long elapsedMs,
                    long durationMs, IOException error, int errorCount) {
                return Loader.DONT_RETRY_FATAL;
            }
        }, 0);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (loader != null) loader.maybeThrowError();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return new Period(multivariant);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    protected void releaseSourceInternal() {
        if (loader != null) loader.release();
        loader = null;
        multivariant = null;
    }

    /** Track groups of the playlist; group i of the array is entry {@code keys[i]} of the playlist. */
    private static final class Period implements MediaPeriod {
        private final TrackGroupArray trackGroups;
        private final List<StreamKey> groupKeys = new ArrayList<>();

        Period(@Nullable HlsPlaylist playlist) {
            List<TrackGroup> groups = new ArrayList<>();
            if (playlist != null) {
                List<HlsPlaylist.Entry> variants = playlist.groups.get(HlsPlaylist.GROUP_INDEX_VARIANT);
                if (!variants.isEmpty()) {
                    Format[] formats = new Format[variants.size()];
                    for (int i = 0; i < formats.length; i++) formats[i] = variants.get(i).format;
                    groups.add(new TrackGroup("main", formats));
                    groupKeys.add(new StreamKey(HlsPlaylist.GROUP_INDEX_VARIANT, 0));
                }
                for (int g = HlsPlaylist.GROUP_INDEX_AUDIO; g <= HlsPlaylist.GROUP_INDEX_SUBTITLE; g++) {
                    for (int i = 0; i < playlist.groups.get(g).size(); i++) {
                        groups.add(new TrackGroup(g + ":" + i, playlist.groups.get(g).get(i).format));
                        groupKeys.add(new StreamKey(g, i));
                    }
                }
            }
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        }

        @Override
        public void prepare(Callback callback, long positionUs) {
            callback.onPrepared(this);
        }

        @Override
        public void maybeThrowPrepareError() {
        }

        @Override
        public TrackGroupArray getTrackGroups() {
            return trackGroups;
        }

        @Override
        public List<StreamKey> getStreamKeys(List<ExoTrackSelection> trackSelections) {
            List<StreamKey> keys = new ArrayList<>();
            for (ExoTrackSelection selection : trackSelections) {
                StreamKey group = groupKeys.get(trackGroups.indexOf(selection.getTrackGroup()));
                for (int i = 0; i < selection.length(); i++) {
                    StreamKey key = new StreamKey(group.groupIndex,
                            group.groupIndex == HlsPlaylist.GROUP_INDEX_VARIANT ? selection.getIndexInTrackGroup(i)
                                    : group.streamIndex);
                    if (!keys.contains(key)) keys.add(key);
                }
            }
            return keys;
        }

        @Override
        public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
                SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
            for (int i = 0; i < selections.length; i++) {
                if (selections[i] == null || !mayRetainStreamFlags[i]) streams[i] = null;
                if (selections[i] != null && streams[i] == null) {
                    streams[i] = new EmptySampleStream();
                    streamResetFlags[i] = true;
                }
            }
            return positionUs;
        }

        @Override
        public void discardBuffer(long positionUs, boolean toKeyframe) {
        }

        @Override
        public long readDiscontinuity() {
            return C.TIME_UNSET;
        }

        @Override
        public long seekToUs(long positionUs) {
            return positionUs;
        }

        @Override
        public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
            return positionUs;
        }

        @Override
        public long getBufferedPositionUs() {
            return C.TIME_END_OF_SOURCE;
        }

        @Override
        public long getNextLoadPositionUs() {
            return C.TIME_END_OF_SOURCE;
        }

        @Override
        public boolean continueLoading(LoadingInfo loadingInfo) {
            return false;
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public void reevaluateBuffer(long positionUs) {
        }
    }
}
