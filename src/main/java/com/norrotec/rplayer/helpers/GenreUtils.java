package com.norrotec.rplayer.helpers;

import android.content.Context;

import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns TMDB genre ids (movie and TV lists) into names from the app's string resources, so genre
 * chips follow the app language rather than the TMDB reply language.
 */
public final class GenreUtils {

    private static final Map<Integer, Integer> GENRE_NAMES = new HashMap<>();

    static {
        // Movie genres
        GENRE_NAMES.put(28, R.string.genre_action);
        GENRE_NAMES.put(12, R.string.genre_adventure);
        GENRE_NAMES.put(16, R.string.genre_animation);
        GENRE_NAMES.put(35, R.string.genre_comedy);
        GENRE_NAMES.put(80, R.string.genre_crime);
        GENRE_NAMES.put(99, R.string.genre_documentary);
        GENRE_NAMES.put(18, R.string.genre_drama);
        GENRE_NAMES.put(10751, R.string.genre_family);
        GENRE_NAMES.put(14, R.string.genre_fantasy);
        GENRE_NAMES.put(36, R.string.genre_history);
        GENRE_NAMES.put(27, R.string.genre_horror);
        GENRE_NAMES.put(10402, R.string.genre_music);
        GENRE_NAMES.put(9648, R.string.genre_mystery);
        GENRE_NAMES.put(10749, R.string.genre_romance);
        GENRE_NAMES.put(878, R.string.genre_science_fiction);
        GENRE_NAMES.put(10770, R.string.genre_tv_movie);
        GENRE_NAMES.put(53, R.string.genre_thriller);
        GENRE_NAMES.put(10752, R.string.genre_war);
        GENRE_NAMES.put(37, R.string.genre_western);
        // TV genres that have ids of their own
        GENRE_NAMES.put(10759, R.string.genre_action_adventure);
        GENRE_NAMES.put(10763, R.string.genre_news);
        GENRE_NAMES.put(10764, R.string.genre_reality);
        GENRE_NAMES.put(10765, R.string.genre_science_fiction);
        GENRE_NAMES.put(10766, R.string.genre_soap);
        GENRE_NAMES.put(10767, R.string.genre_talk_show);
        GENRE_NAMES.put(10768, R.string.genre_war);
    }

    private GenreUtils() {
    }

    /**
     * Names in the order of the ids. Ids without a name here (such as TV "Kids", 10762) and null
     * ids are left out, so the result can be shorter than the input, or empty.
     */
    public static List<String> getGenresFromIds(Context context, List<Integer> genreIds) {
        List<String> names = new ArrayList<>();
        if (genreIds == null) return names;
        for (Integer id : genreIds) {
            Integer resId = id != null ? GENRE_NAMES.get(id) : null;
            if (resId != null) {
                names.add(context.getString(resId));
            }
        }
        return names;
    }
}
