package com.norrotec.rplayer.extractors;

import android.content.Context;
import android.util.SparseArray;

import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;

public class ExtractionCoordinator {
    private final Context context;
    private final SparseArray<MediaExtractor> activeExtractors = new SparseArray<>();
    private final List<ExtractorDefinition> definitions = new ArrayList<>();

    public static class ExtractorDefinition {
        public int index;
        public String name;

        public ExtractorDefinition(int i, String n) {
            index = i;
            name = n;
        }

        public String getName() {
            return name;
        }
    }

    public interface Callback {
        void onExtractionComplete(StreamSource source);

        void onExtractionError(String error);

        void onProgress(String message);
    }

    public ExtractionCoordinator(Context c) {
        context = c;
        setupDefinitions();
    }

    private void setupDefinitions() {
        definitions.add(new ExtractorDefinition(0, "VixSrc"));
        definitions.add(new ExtractorDefinition(1, "Vidsrc"));
        definitions.add(new ExtractorDefinition(2, "VidLink"));
        definitions.add(new ExtractorDefinition(3, "MoviesAPI"));
        definitions.add(new ExtractorDefinition(4, "VidsrcRu"));

        definitions.add(new ExtractorDefinition(5, "Neon"));
        definitions.add(new ExtractorDefinition(6, "Yoru"));
        definitions.add(new ExtractorDefinition(7, "Cypher"));
        definitions.add(new ExtractorDefinition(8, "Sage"));
        definitions.add(new ExtractorDefinition(9, "Jett"));
        definitions.add(new ExtractorDefinition(10, "Reyna"));
        definitions.add(new ExtractorDefinition(11, "Breach"));
        definitions.add(new ExtractorDefinition(12, "Vyse"));

        definitions.add(new ExtractorDefinition(13, "Nflix"));
        definitions.add(new ExtractorDefinition(14, "Glory"));
        definitions.add(new ExtractorDefinition(15, "Nazy"));
        definitions.add(new ExtractorDefinition(16, "Atlas"));

        definitions.add(new ExtractorDefinition(17, "Drag"));
        definitions.add(new ExtractorDefinition(18, "Achilles"));
        definitions.add(new ExtractorDefinition(19, "Viet"));

        definitions.add(new ExtractorDefinition(20, "Hindi"));
        definitions.add(new ExtractorDefinition(21, "Bengali"));
        definitions.add(new ExtractorDefinition(22, "Tamil"));
        definitions.add(new ExtractorDefinition(23, "Tamil 2"));
        definitions.add(new ExtractorDefinition(24, "Telugu"));
        definitions.add(new ExtractorDefinition(25, "Malayalam"));

        definitions.add(new ExtractorDefinition(26, "PrimeSrc"));
    }

    public void extractSpecific(int index, String tmdbId, String type, String season, String episode, String year,
            Callback finalCallback) {
        MediaExtractor ext = getOrCreteExtractor(index);
        if (ext == null) {
            finalCallback.onExtractionError("Extractor not found");
            return;
        }

        ext.extract(tmdbId, type, season, episode, year, new MediaExtractor.Callback() {
            @Override
            public void onSuccess(String s, String r, String u, List<SubtitleInfo> subs) {
                StreamSource source = new StreamSource(ext.getName(), s, r);
                source.setUserAgent(u);
                finalCallback.onExtractionComplete(source);
            }

            @Override
            public void onSuccess(String s, String r, String u) {
                onSuccess(s, r, u, new ArrayList<>());
            }

            @Override
            public void onFailure(String e) {
                finalCallback.onExtractionError(e);
            }
        });
    }

    private MediaExtractor getOrCreteExtractor(int index) {
        MediaExtractor e = activeExtractors.get(index);
        if (e != null)
            return e;

        e = createExtractorByIndex(index);
        if (e != null)
            activeExtractors.put(index, e);
        return e;
    }

    private MediaExtractor createExtractorByIndex(int index) {
        switch (index) {
            case 0:
                return new VixSrcExtractor(context);
            case 1:
                return new VidsrcExtractor(context);
            case 2:
                return new VidLinkExtractor(context);
            case 3:
                return new MoviesapiExtractor(context);
            case 4:
                return new VidsrcRuExtractor(context);

            case 5:
                return new VideasyExtractor("Neon", "myflixerzupcloud", false);
            case 6:
                return new VideasyExtractor("Yoru", "cdn", true);
            case 7:
                return new VideasyExtractor("Cypher", "moviebox", false);
            case 8:
                return new VideasyExtractor("Sage", "1movies", false);
            case 9:
                return new VideasyExtractor("Jett", "primesrcme", false);
            case 10:
                return new VideasyExtractor("Reyna", "primewire", false);
            case 11:
                return new VideasyExtractor("Breach", "m4uhd", false);
            case 12:
                return new VideasyExtractor("Vyse", "hdmovie", false);

            case 13:
                return new VidzeeExtractor("Nflix", 0);
            case 14:
                return new VidzeeExtractor("Glory", 1);
            case 15:
                return new VidzeeExtractor("Nazy", 2);
            case 16:
                return new VidzeeExtractor("Atlas", 3);

            case 17:
                return new VidzeeExtractor("Drag", 4);
            case 18:
                return new VidzeeExtractor("Achilles", 5);
            case 19:
                return new VidzeeExtractor("Viet", 6);

            case 20:
                return new VidzeeExtractor("Hindi", 7);
            case 21:
                return new VidzeeExtractor("Bengali", 8);
            case 22:
                return new VidzeeExtractor("Tamil", 9);
            case 23:
                return new VidzeeExtractor("Tamil 2", 10);
            case 24:
                return new VidzeeExtractor("Telugu", 11);
            case 25:
                return new VidzeeExtractor("Malayalam", 12);

            case 26:
                return new PrimeSrcExtractor();

            default:
                return null;
        }
    }

    public void destroyAll() {
        for (int i = 0; i < activeExtractors.size(); i++) {
            MediaExtractor e = activeExtractors.valueAt(i);
            if (e != null)
                e.destroy();
        }
        activeExtractors.clear();
    }

    public List<ExtractorDefinition> getAvailableExtractors() {
        return definitions;
    }
}
