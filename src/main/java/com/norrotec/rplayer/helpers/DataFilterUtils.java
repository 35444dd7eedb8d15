/*
 * Filters a mixed list down to the movies and TV shows that have a poster path, a backdrop path
 * and a non-blank overview, keeping their order.
 */
package com.norrotec.rplayer.helpers;

import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;

public final class DataFilterUtils {

	private DataFilterUtils() {
		// Throws so the class cannot be instantiated, even through reflection.
		throw new UnsupportedOperationException();
	}

	public static List<Object> filterContentList(List<?> items) {
		if (items == null) {
			// A null list yields a new empty list, never null.
			return new ArrayList<>();
		}
		List<Object> filteredList = new ArrayList<>();
		// Items of any other type, and null items, are dropped.
		for (Object item : items) {
			if (item instanceof Movie) {
				Movie movie = (Movie) item;
				if (isValid(movie)) {
					filteredList.add(movie);
				}
			} else if (item instanceof TvShow) {
				TvShow tvShow = (TvShow) item;
				if (isValid(tvShow)) {
					filteredList.add(tvShow);
				}
			}
		}
		return filteredList;
	}

	/**
	 * All three fields must be non-null and non-empty. The overview is trimmed first, so
	 * whitespace-only text fails, while the paths are checked as given.
	 */
	private static boolean isValid(Movie movie) {
		return movie != null &&
			movie.getPosterPath() != null && !movie.getPosterPath().isEmpty() &&
			movie.getBackdropPath() != null && !movie.getBackdropPath().isEmpty() &&
			movie.getOverview() != null && !movie.getOverview().trim().isEmpty();
	}

	private static boolean isValid(TvShow tvShow) {
		return tvShow != null &&
			tvShow.getPosterPath() != null && !tvShow.getPosterPath().isEmpty() &&
			tvShow.getBackdropPath() != null && !tvShow.getBackdropPath().isEmpty() &&
			tvShow.getOverview() != null && !tvShow.getOverview().trim().isEmpty();
	}
}
