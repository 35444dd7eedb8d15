/*
 * Stand-in for Media3's HLS playlists and their parser (media3-exoplayer-hls is not served): one class for a
 * multivariant playlist (its variants and its audio and subtitle renditions that have a URI) or a media
 * playlist (its segments, #EXT-X-MAP init segment and AES key, whether it ends). Stream keys select
 * variants (group 0), audio renditions (1) and subtitle renditions (2), as in Media3.
 */
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.common.util.UriUtil;
import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylist implements FilterableManifest<HlsPlaylist> {

    public static final int GROUP_INDEX_VARIANT = 0;
    public static final int GROUP_INDEX_AUDIO = 1;
    public static final int GROUP_INDEX_SUBTITLE = 2;

    /** A variant or rendition: the URL of its media playlist and its format. */
    public static final class Entry {
        public final Uri url;
        public final Format format;

        Entry(Uri url, Format format) {
            this.url = url;
            this.format = format;
        }
    }

    public final Uri baseUri;
    public final boolean multivariant;
    /** Indexed by GROUP_INDEX_*: variants, audio renditions, subtitle renditions. */
    public final List<List<Entry>> groups;
    /** Segment URLs of a media playlist, with their durations in microseconds. */
    public final List<Uri> segments;
    public final List<Long> segmentDurationsUs;
    public final boolean hasEndTag;

    private HlsPlaylist(Uri baseUri, boolean multivariant, List<List<Entry>> groups, List<Uri> segments,
            List<Long> durations, boolean hasEndTag) {
        this.baseUri = baseUri;
        this.multivariant = multivariant;
        this.groups = groups;
        this.segments = segments;
        this.segmentDurationsUs = durations;
        this.hasEndTag = hasEndTag;
    }

    public long durationUs() {
        long total = 0;
        for (long d : segmentDurationsUs) total += d;
        return total;
    }

    /** The media playlists of a multivariant playlist, or this playlist itself. */
    public List<Uri> mediaPlaylistUrls() {
        if (!multivariant) return Collections.singletonList(baseUri);
        List<Uri> urls = new ArrayList<>();
        for (List<Entry> group : groups) {
            for (Entry e : group) if (!urls.contains(e.url)) urls.add(e.url);
        }
        return urls;
    }

    @Override
    public HlsPlaylist copy(List<StreamKey> streamKeys) {
        if (!multivariant) return this;
        List<List<Entry>> kept = new ArrayList<>();
        for (int g = 0; g < groups.size(); g++) {
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < groups.get(g).size(); i++) {
                if (streamKeys.contains(new StreamKey(g, i))) entries.add(groups.get(g).get(i));
            }
            kept.add(entries);
        }
        return new HlsPlaylist(baseUri, true, kept, segments, segmentDurationsUs, hasEndTag);
    }

    public static final class Parser implements ParsingLoadable.Parser<HlsPlaylist> {
        private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

        @Override
        public HlsPlaylist parse(Uri uri, InputStream in) throws IOException {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!text.trim().startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist: " + uri);
            String base = uri.toString();
            String[] lines = text.split("\r?\n");
            List<List<Entry>> groups = new ArrayList<>();
            for (int i = 0; i < 3; i++) groups.add(new ArrayList<>());
            List<Uri> segments = new ArrayList<>();
            List<Long> durations = new ArrayList<>();
            boolean multivariant = false;
            boolean end = false;
            long nextDurationUs = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    multivariant = true;
                    String url = null;
                    while (url == null && ++i < lines.length) {
                        String next = lines[i].trim();
                        if (!next.isEmpty() && !next.startsWith("#")) url = next;
                    }
                    if (url != null) groups.get(GROUP_INDEX_VARIANT).add(variant(base, url, line, groups.get(0).size()));
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    String type = attr(line, "TYPE");
                    String url = attr(line, "URI");
                    int group = "AUDIO".equals(type) ? GROUP_INDEX_AUDIO : "SUBTITLES".equals(type) ? GROUP_INDEX_SUBTITLE : -1;
                    if (group < 0 || url == null) continue;
                    multivariant = true;
                    Format format = new Format.Builder()
                            .setId(attr(line, "GROUP-ID") + ":" + attr(line, "NAME"))
                            .setLabel(attr(line, "NAME"))
                            .setLanguage(attr(line, "LANGUAGE"))
                            .setSelectionFlags("YES".equals(attr(line, "DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0)
                            .setContainerMimeType(MimeTypes.APPLICATION_M3U8)
                            .setSampleMimeType(group == GROUP_INDEX_AUDIO ? MimeTypes.AUDIO_AAC : MimeTypes.TEXT_VTT)
                            .build();
                    groups.get(group).add(new Entry(resolve(base, url), format));
                } else if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8).split(",")[0].trim();
                    nextDurationUs = (long) (Double.parseDouble(value) * C.MICROS_PER_SECOND);
                } else if (line.startsWith("#EXT-X-MAP:") || line.startsWith("#EXT-X-KEY:")) {
                    String url = attr(line, "URI");
                    if (url != null) {
                        segments.add(resolve(base, url));
                        durations.add(0L);
                    }
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    end = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    segments.add(resolve(base, line));
                    durations.add(nextDurationUs);
                    nextDurationUs = 0;
                }
            }
            return new HlsPlaylist(uri, multivariant, groups, segments, durations, end);
        }

        private static Entry variant(String base, String url, String line, int index) {
            String codecs = attr(line, "CODECS");
            String resolution = attr(line, "RESOLUTION");
            String bandwidth = attr(line, "BANDWIDTH");
            Format.Builder format = new Format.Builder()
                    .setId(Integer.toString(index))
                    .setContainerMimeType(MimeTypes.APPLICATION_M3U8)
                    .setCodecs(codecs)
                    // Without CODECS the stand-in takes H.264 video, as its streams are.
                    .setSampleMimeType(codecs != null ? MimeTypes.getVideoMediaMimeType(codecs) : MimeTypes.VIDEO_H264)
                    .setPeakBitrate(bandwidth != null ? Integer.parseInt(bandwidth) : Format.NO_VALUE);
            if (resolution != null && resolution.contains("x")) {
                String[] wh = resolution.split("x");
                format.setWidth(Integer.parseInt(wh[0])).setHeight(Integer.parseInt(wh[1]));
            }
            return new Entry(resolve(base, url), format.build());
        }

        private static String attr(String line, String name) {
            Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
            while (m.find()) {
                if (m.group(1).equals(name)) {
                    String v = m.group(2);
                    return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
                }
            }
            return null;
        }

        private static Uri resolve(String base, String url) {
            return UriUtil.resolveToUri(base, url);
        }
    }
}
