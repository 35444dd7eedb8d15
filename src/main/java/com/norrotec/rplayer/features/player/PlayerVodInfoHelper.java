/*
 * Fills the information panel of the player screen with details of a movie or TV show, and runs
 * its library bookmark, trailer and download buttons. loadInfo records the item id and type and
 * asks VodInfoViewModel to load details; LiveData observers then store the result as the current
 * item and fill the year, rating, runtime, genre, story, cast, similar, seasons and poster views,
 * show a coming-soon overlay for unreleased titles and check the bookmark state. Library
 * membership lives in a JSON list of string maps read and written through ExternalWatchlistHelper,
 * with background threads doing file work and posting results back to the UI thread. The download
 * button follows DownloadTracker only while the listener is registered between onResume and
 * onPause.
 */
package com.norrotec.rplayer.features.player;

import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.MainActivity;
import com.norrotec.rplayer.activities.TrailerActivity;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.actor.ActorsAdapter;
import com.norrotec.rplayer.features.season.EpisodeAdapter;
import com.norrotec.rplayer.features.season.SeasonsAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.features.similar.SimilarAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.GenreUtils;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.Season;
import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;
import com.norrotec.rplayer.models.TvShow;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;


/**
 * Implements DownloadTracker.Listener so the tracker can call onDownloadsChanged, but it is only
 * registered between onResume and onPause.
 */
public class PlayerVodInfoHelper implements DownloadTracker.Listener {

    private final AppCompatActivity activity;
    private final PlayerUiController ui;
    private final VodInfoViewModel viewModel;
    private final SeasonsViewModel seasonsViewModel;
    private final ActorsAdapter actorsAdapter;
    private final SimilarAdapter similarAdapter;
    /**
     * Replaced with a new adapter each time updateTvOnlySection shows a show that has numbered
     * seasons.
     */
    private SeasonsAdapter seasonsAdapter;
    private EpisodeAdapter episodeAdapter;

    /**
     * Null until loadInfo is called with a non-empty id; read by the bookmark, library and
     * download code.
     */
    private String currentItemId;
    /**
     * Compared against "tv" in handleDownloadButtonClick and against "movie" in
     * updateDownloadButtonState; it is also stored as the "type" value of library entries.
     */
    private String currentItemType;
    /**
     * After an observer runs, at most one of currentMovie and currentTvShow is non-null, because
     * each observer clears the other.
     */
    private Movie currentMovie;
    private TvShow currentTvShow;
    /**
     * Set by the trailerKey observer; a null or empty value makes the trailer button show a toast
     * instead of opening TrailerActivity.
     */
    private String trailerKey = null;
    /**
     * Cached library state that decides whether a tap on the save button adds or removes; set by
     * checkBookmarkStatus, addItemToLibrary and removeItemFromLibrary on the UI thread.
     */
    private boolean isItemInLibrary = false;
    /**
     * Set on the UI thread while a library add is running, so a second tap does not start another.
     */
    private boolean isSavingToLibrary = false;

    private final DownloadTracker downloadTracker;
    private final DownloadHelper downloadHelper;

    /**
     * Parses release and first-air dates in isUnreleased; the fixed US locale keeps the digit
     * parsing independent of the device language.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Must be built on the UI thread with a live activity, since it registers LiveData observers
     * and click listeners on that activity's views.
     */
    public PlayerVodInfoHelper(AppCompatActivity activity, PlayerUiController ui) {
        this.activity = activity;
        this.ui = ui;
        this.downloadTracker = DownloadTracker.getInstance(activity);
        this.downloadHelper = new DownloadHelper(activity);

        // A ViewModelProvider bound to the activity returns the same view model instances to every
        // caller in that activity and keeps them across configuration changes.
        ViewModelProvider locator = new ViewModelProvider(activity);
        this.viewModel = (VodInfoViewModel) locator.get(VodInfoViewModel.class);
        this.seasonsViewModel = (SeasonsViewModel) locator.get(SeasonsViewModel.class);

        // The adapter is created even when the list view is missing, so updateCast can call
        // updateData without its own null check on the adapter.
        actorsAdapter = new ActorsAdapter(activity, new ArrayList<>());
        if (ui.recycler_view_actors != null) {
            ui.recycler_view_actors.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            ui.recycler_view_actors.setHasFixedSize(true);
            // Keeps up to 15 off-screen item views ready so scrolling back does not rebind them.
            ui.recycler_view_actors.setItemViewCacheSize(15);
            ui.recycler_view_actors.setAdapter(actorsAdapter);
        }

        // Starts with an empty type string; updateSimilar later passes "movie" or "tv" with each
        // new data set.
        similarAdapter = new SimilarAdapter(activity, new ArrayList<>(), "");
        if (ui.recycler_view_similar != null) {
            ui.recycler_view_similar.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            ui.recycler_view_similar.setHasFixedSize(true);
            ui.recycler_view_similar.setItemViewCacheSize(15);
            ui.recycler_view_similar.setAdapter(similarAdapter);
        }

        // Observers are attached before click listeners; both read fields that stay unset until
        // loadInfo and the view model deliver data.
        setupObservers();
        setupClickListeners();
    }

    /**
     * Swaps the static bookmark icon for an animated vector and starts it; called right after
     * updateBookmarkUI so the animation replaces the static icon that method just set.
     */
    private void animateBookmark(boolean toSaved) {
        if (ui.imageview_save_icon == null) return;
        int animResId = toSaved ? 
                R.drawable.avd_bookmark_add_to_remove :    // Saved: Add icon transforms INTO Remove icon
                R.drawable.avd_bookmark_remove_to_add;     // Removed: Remove icon transforms INTO Add icon
        ui.imageview_save_icon.setImageDrawable(ContextCompat.getDrawable(activity, animResId));
        Drawable drawable = ui.imageview_save_icon.getDrawable();
        // Only an AnimatedVectorDrawable can be started; any other drawable type is simply shown
        // still.
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    /**
     * Reads the library file on a background thread and scans it for an entry whose "id" equals
     * currentItemId, then posts the result to the UI thread. A missing file falls back to "[]",
     * giving an empty list, and a null parse result also counts as not found.
     */
    private void checkBookmarkStatus() {
        if (currentItemId == null) return;

        new Thread(() -> {
            String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_library.json", "[]");
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<java.util.List<Map<String, String>>>() {}.getType();
            java.util.List<Map<String, String>> library = new com.google.gson.Gson().fromJson(json, type);
            boolean found = false;
            if (library != null) {
                for (Map<String, String> item : library) {
                    // Calling equals on currentItemId means entries without an "id" key never
                    // match.
                    if (currentItemId.equals(item.get("id"))) {
                        found = true;
                        break;
                    }
                }
            }
            final boolean finalFound = found;
            // The flag and the views are only changed on the UI thread, matching how the click
            // handlers read them.
            activity.runOnUiThread(() -> {
                isItemInLibrary = finalFound;
                updateBookmarkUI();
            });
        }).start();
    }

    /**
     * Shows the static icon and label for the cached state; does nothing unless both views exist.
     */
    private void updateBookmarkUI() {
        if (ui.imageview_save_icon != null && ui.textview_save_text != null) {
            if (isItemInLibrary) {
                ui.imageview_save_icon.setImageResource(R.drawable.ic_remove_bookmark);
                ui.textview_save_text.setText(activity.getString(R.string.vod_info_saved_to_library));
            } else {
                ui.imageview_save_icon.setImageResource(R.drawable.ic_add_bookmark);
                ui.textview_save_text.setText(activity.getString(R.string.vod_info_add_to_library));
            }
        }
    }

    /**
     * Takes title, poster and overview from whichever current item is set, validates them, then
     * loads the library on a background thread, prepends a new entry, writes the list back and
     * updates the button on the UI thread.
     */
    private void addItemToLibrary() {
        final String finalTitle;
        final String finalOverview;
        final String finalPosterPath;
        if (currentMovie != null) {
            finalTitle = currentMovie.getTitle();
            finalPosterPath = currentMovie.getPosterPath();
            finalOverview = currentMovie.getOverview();
        } else {
            finalTitle = currentTvShow.getName();
            finalPosterPath = currentTvShow.getPosterPath();
            finalOverview = currentTvShow.getOverview();
        }

        // Validation runs before the busy check, so a tap with missing id or title shows the toast
        // every time and never sets the busy flag.
        if (currentItemId == null || currentItemId.isEmpty() || finalTitle == null || finalTitle.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.toast_invalid_item_data), Toast.LENGTH_SHORT).show();
            return;
        }

        // Ignores taps while an earlier add is still writing; the flag is cleared only in the
        // UI-thread callback after the save.
        if (isSavingToLibrary) return;
        isSavingToLibrary = true;
        new Thread(() -> {
            String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_library.json", "[]");
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {}.getType();
            List<Map<String, String>> library = new com.google.gson.Gson().fromJson(json, type);
            // An empty or unreadable file yields null, so a new list is started and the first save
            // creates the library.
            if (library == null) library = new ArrayList<>();
            
            Map<String, String> newItem = new HashMap<>();
            newItem.put("id", currentItemId);
            newItem.put("title", finalTitle);
            // Every stored value is a string; a missing overview is saved as an empty string.
            newItem.put("story", finalOverview != null ? finalOverview : "");
            newItem.put("type", currentItemType);
            // The poster URL is the base from the tmdb.image.url system property (or the built-in
            // default) plus "w500" plus the path, so a path of "/p.jpg" gives the base followed by
            // "w500/p.jpg"; no path stores "".
            newItem.put("poster", finalPosterPath != null ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + finalPosterPath : "");
            
            // Inserting at index 0 keeps the newest entry first in the saved list.
            library.add(0, newItem);
            
            ExternalWatchlistHelper.saveWatchlist(activity, "reezn_library.json", new com.google.gson.Gson().toJson(library));
            
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, activity.getString(R.string.toast_item_added_to_library), Toast.LENGTH_SHORT).show();
                isItemInLibrary = true;
                isSavingToLibrary = false;
                updateBookmarkUI();
                animateBookmark(true);
            });
        }).start();
    }

    /**
     * Shows a confirmation bottom sheet; only a tap on the linear12 view removes the item, and
     * closing the sheet any other way leaves the library and state unchanged.
     */
    private void removeItemFromLibrary() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity, R.style.TransparentBottomSheetDialogTheme);
        View sheetView = LayoutInflater.from(activity).inflate(R.layout.sheet_deletelibrary, null);
        bottomSheetDialog.setContentView(sheetView);

        sheetView.findViewById(R.id.linear12).setOnClickListener(v -> {
            String json = ExternalWatchlistHelper.loadWatchlist(activity, "reezn_library.json", "[]");
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {}.getType();
            List<Map<String, String>> library = new com.google.gson.Gson().fromJson(json, type);
            if (library != null) {
                // Removes every entry with the current id, so repeated entries for the same item
                // all go in one pass.
                library.removeIf(item -> currentItemId.equals(item.get("id")));
                ExternalWatchlistHelper.saveWatchlist(activity, "reezn_library.json", new com.google.gson.Gson().toJson(library));
            }
            
            // The button switches to the not-saved state even when the file could not be parsed
            // and nothing was written.
            isItemInLibrary = false;
            updateBookmarkUI();
            Toast.makeText(activity, activity.getString(R.string.toast_item_removed_from_library), Toast.LENGTH_SHORT).show();
            bottomSheetDialog.dismiss();
        });
        bottomSheetDialog.show();
    }

    /**
     * Each button gets a listener only if its view exists in the current layout.
     */
    private void setupClickListeners() {
        if (ui.linear_save != null) {
            ui.linear_save.setOnClickListener(v -> {
                // Taps before any details have arrived are ignored, so the add and remove paths
                // always have a current item.
                if (currentMovie == null && currentTvShow == null) return;

                if (isItemInLibrary) {
                    removeItemFromLibrary();
                } else {
                    addItemToLibrary();
                }
            });
        }
        if (ui.linear_trailer != null) {
            ui.linear_trailer.setOnClickListener(v -> {
                if (trailerKey != null && !trailerKey.isEmpty()) {
                    Intent intent = new Intent(activity, TrailerActivity.class);
                    // TrailerActivity receives the trailer key under the "key" extra.
                    intent.putExtra("key", trailerKey);
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_trailer_not_available), Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (ui.linear_download_option != null) {
            ui.linear_download_option.setOnClickListener(v -> handleDownloadButtonClick());
        }
    }

    /**
     * TV shows get only a toast, since downloads for them start from a season. For a movie, an
     * existing download with the id "movie_" plus the item id opens the local downloads screen;
     * otherwise the player's current stream, if already extracted, is handed to DownloadHelper
     * before the download flow starts.
     */
    private void handleDownloadButtonClick() {
        if ("tv".equals(currentItemType)) {
            Toast.makeText(activity, activity.getString(R.string.toast_download_select_season), Toast.LENGTH_LONG).show();
            return;
        }

        // Same id form as in updateDownloadButtonState, so both look up the same download entry.
        String downloadId = "movie_" + currentItemId;
        Download existingDownload = findDownloadById(downloadId);

        if (existingDownload != null) {
            navigateToLocalFragment();
            return;
        }

        if (currentMovie == null) return;

        // Get current server state from PlayerServerHelper if available
        String preServerName = null;
        String preStreamUrl = null;
        String preStreamReferer = null;
        String preStreamUserAgent = null;
        List<SubtitleInfo> preSubtitles = null;

        // Stream details are only gathered when this helper is hosted by ReeznPlayer and its
        // server helper exists.
        if (activity instanceof ReeznPlayer) {
            ReeznPlayer reezn = (ReeznPlayer) activity;
            PlayerServerHelper serverHelper = reezn.getServerHelper();
            if (serverHelper != null) {
                preServerName = serverHelper.getCurrentServerName();
                StreamSource currentStream = serverHelper.getCurrentStreamSource();
                // Only a stream whose extraction succeeded is passed on; otherwise the URL,
                // referer, user agent and subtitles all stay null and only the server name may be
                // set.
                if (currentStream != null && currentStream.getState() == StreamSource.ExtractionState.SUCCESS) {
                    preStreamUrl = currentStream.getUrl();
                    preStreamReferer = currentStream.getReferer();
                    preStreamUserAgent = currentStream.getUserAgent();
                    preSubtitles = serverHelper.getCachedSubtitles();
                }
            }
        }

        // Takes the first four characters, so "2021-05-04" gives "2021"; a null or shorter date
        // leaves the year null.
        String releaseYear = null;
        if (currentMovie.getReleaseDate() != null && currentMovie.getReleaseDate().length() >= 4) {
            releaseYear = currentMovie.getReleaseDate().substring(0, 4);
        }

        // The prefetched data must be set before startMovieDownloadFlow so that flow can see it.
        downloadHelper.setPreFetchedData(preServerName, preStreamUrl, preStreamReferer, preStreamUserAgent, preSubtitles);
        // The backdrop URL is built like the poster URL, or "" without a backdrop; the runtime is
        // formatted with US grouping, so 125 becomes "125" and 1234 would become "1,234".
        downloadHelper.startMovieDownloadFlow(
            currentMovie.getTitle(),
            currentItemId,
            currentMovie.getImdbId(),
            (currentMovie.getBackdropPath() != null && !currentMovie.getBackdropPath().isEmpty()) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + currentMovie.getBackdropPath() : "",
            NumberFormat.getNumberInstance(Locale.US).format(currentMovie.getRuntime()),
            releaseYear
        );
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity, finishing the activities
     * above it, and the "local" extra tells it which screen to open.
     */
    private void navigateToLocalFragment() {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Linear scan of the tracker's downloads comparing request ids; returns null when none
     * matches.
     */
    private Download findDownloadById(String downloadId) {
        for (Download download : downloadTracker.getDownloads()) {
            if (download.request.id.equals(downloadId)) {
                return download;
            }
        }
        return null;
    }

    /**
     * The tracker may call this off the UI thread, so the view update is posted to it.
     */
    @Override
    public void onDownloadsChanged() {
        activity.runOnUiThread(this::updateDownloadButtonState);
    }

    /**
     * Registers for changes and refreshes at once, because changes made while paused were not
     * heard.
     */
    public void onResume() {
        downloadTracker.addListener(this);
        updateDownloadButtonState();
    }

    /**
     * Unregisters so the tracker stops calling into this helper while the screen is not visible.
     */
    public void onPause() {
        downloadTracker.removeListener(this);
    }

    /**
     * Non-movie items, including the case where no type has been set yet, always show the plain
     * download label. For a movie, the button reflects the state of the download with the matching
     * id.
     */
    private void updateDownloadButtonState() {
        if (ui.download_button_text == null || ui.download_button_icon == null) return;

        if (!"movie".equals(currentItemType)) {
            ui.download_button_text.setText(activity.getString(R.string.download));
            ui.download_button_icon.setImageResource(R.drawable.ic_download);
            return;
        }

        String downloadId = "movie_" + currentItemId;
        Download download = findDownloadById(downloadId);

        if (download == null) {
            ui.download_button_text.setText(activity.getString(R.string.download));
            ui.download_button_icon.setImageResource(R.drawable.ic_download);
        } else switch (download.state) {
            // State 2 is Download.STATE_DOWNLOADING in Media3, shown with an animated icon that is
            // started here.
            case 2:
                ui.download_button_text.setText(activity.getString(R.string.downloading));
                ui.download_button_icon.setImageResource(R.drawable.avd_downloading);
                Drawable drawable = ui.download_button_icon.getDrawable();
                if (drawable instanceof AnimatedVectorDrawable) {
                    ((AnimatedVectorDrawable) drawable).start();
                }
                break;
            // State 3 is Download.STATE_COMPLETED.
            case 3:
                ui.download_button_text.setText(activity.getString(R.string.downloaded));
                ui.download_button_icon.setImageResource(R.drawable.ic_downloaded);
                break;
            // Every other state, such as queued, stopped or failed, shows the queued label and
            // paused icon.
            default:
                ui.download_button_text.setText(activity.getString(R.string.queued));
                ui.download_button_icon.setImageResource(R.drawable.ic_download_paused);
                break;
        }
    }

    /**
     * Observers are tied to the activity lifecycle, so LiveData delivers values only while it is
     * started and removes them when it is destroyed.
     */
    private void setupObservers() {
        viewModel.movieDetails.observe(activity, movie -> {
            if (movie != null) {
                if (ui.vod_info_container != null) {
                    ui.vod_info_container.setVisibility(View.VISIBLE);
                }
                this.currentMovie = movie;
                // Clearing the show keeps addItemToLibrary and the download code from seeing data
                // of an earlier item.
                this.currentTvShow = null;
                
                // A release date in the future hides the player and shows the coming-soon overlay.
                if (isUnreleased(movie.getReleaseDate())) {
                    showComingSoonOverlay(movie.getBackdropPath());
                }
                
                if (movie.getGenres() != null) updateGenres(movie.getGenres());
                populatePrimaryInfo(movie);
                updateStory(movie.getOverview());
                updateCast(movie);
                loadPoster(movie.getPosterPath());
                updateSimilar(movie);
                updateTvOnlySection(movie);
                // Runs last so the bookmark check happens after the current item is stored.
                checkBookmarkStatus();
            }
        });

        viewModel.tvShowDetails.observe(activity, tvShow -> {
            if (tvShow != null) {
                if (ui.vod_info_container != null) {
                    ui.vod_info_container.setVisibility(View.VISIBLE);
                }
                this.currentTvShow = tvShow;
                this.currentMovie = null;
                
                // The Episode and Season intent extras describe which episode the player was
                // opened for.
                String episodeNum = activity.getIntent().getStringExtra("Episode");
                String seasonNum = activity.getIntent().getStringExtra("Season");
                
                // The unreleased check only runs for episode 1 of season 1 or when no episode was
                // given; opening, say, season 2 episode 3 never shows the overlay from the show's
                // first air date.
                if (("1".equals(episodeNum) && "1".equals(seasonNum)) || (episodeNum == null && seasonNum == null)) {
                    if (isUnreleased(tvShow.getFirstAirDate())) {
                        showComingSoonOverlay(tvShow.getBackdropPath());
                    }
                }
                
                if (tvShow.getGenres() != null) updateGenres(tvShow.getGenres());
                populatePrimaryInfo(tvShow);
                updateStory(tvShow.getOverview());
                updateCast(tvShow);
                updateSimilar(tvShow);
                loadPoster(tvShow.getPosterPath());
                updateTvOnlySection(tvShow);
                checkBookmarkStatus();
            }
        });

        viewModel.trailerKey.observe(activity, key -> {
            // The key may arrive before or after the details; the trailer button reads whatever
            // was last stored.
            this.trailerKey = key;
        });
    }

    /**
     * Year, rating and runtime are each shown only when present; missing ones are not hidden here,
     * so they keep whatever visibility they already had.
     */
    private void populatePrimaryInfo(Movie movie) {
        if (ui.primaryInfoRow == null) return;
        ui.primaryInfoRow.setVisibility(View.VISIBLE);

        if (movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4) {
            ui.sheetYear.setText(movie.getReleaseDate().substring(0, 4));
            ui.sheetYear.setVisibility(View.VISIBLE);
        }

        if (movie.getVoteAverage() > 0) {
            // DecimalFormat "0.0" rounds to one decimal, so 7.86 becomes "★ 7.9"; US symbols keep
            // the dot as separator.
            ui.sheetRating.setText("★ " + new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(movie.getVoteAverage()));
            ui.sheetRating.setVisibility(View.VISIBLE);
        }

        if (movie.getRuntime() > 0) {
            // Whole hours and leftover minutes: 125 gives "2h 5m", 120 gives "2h 0m", and 45 gives
            // "45m".
            int hours = movie.getRuntime() / 60;
            int minutes = movie.getRuntime() % 60;
            String text = hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
            ui.sheetRuntime.setText(text);
            ui.sheetRuntime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same layout as the movie version, using the first air date for the year.
     */
    private void populatePrimaryInfo(TvShow tvShow) {
        if (ui.primaryInfoRow == null) return;
        ui.primaryInfoRow.setVisibility(View.VISIBLE);

        if (tvShow.getFirstAirDate() != null && tvShow.getFirstAirDate().length() >= 4) {
            ui.sheetYear.setText(tvShow.getFirstAirDate().substring(0, 4));
            ui.sheetYear.setVisibility(View.VISIBLE);
        }

        if (tvShow.getVoteAverage() > 0) {
            ui.sheetRating.setText("★ " + new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US)).format(tvShow.getVoteAverage()));
            ui.sheetRating.setVisibility(View.VISIBLE);
        }

        // Only the first episode run time is used; a null or empty list gives 0, so no runtime is
        // shown.
        int runtime = (tvShow.getEpisodeRunTime() != null && !tvShow.getEpisodeRunTime().isEmpty()) 
                ? tvShow.getEpisodeRunTime().get(0) : 0;
        if (runtime > 0) {
            int hours = runtime / 60;
            int minutes = runtime % 60;
            String text = hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
            ui.sheetRuntime.setText(text);
            ui.sheetRuntime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first genre is displayed; its id is turned into a name by GenreUtils on a
     * background thread and the view is set on the UI thread, hidden if no name comes back.
     */
    private void updateGenres(List<Genre> genres) {
        if (ui.sheetGenre == null) return;
        if (genres == null || genres.isEmpty()) {
            ui.sheetGenre.setVisibility(View.GONE);
            return;
        }
        
        List<Integer> genreIds = new ArrayList<>();
        genreIds.add(genres.get(0).getId());

        new Thread(() -> {
            List<String> genreNames = GenreUtils.getGenresFromIds(activity, genreIds);
            activity.runOnUiThread(() -> {
                if (!genreNames.isEmpty()) {
                    ui.sheetGenre.setText(genreNames.get(0));
                    ui.sheetGenre.setVisibility(View.VISIBLE);
                } else {
                    ui.sheetGenre.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * Story heading and text are shown or hidden together; null and empty stories both hide them.
     */
    private void updateStory(String story) {
        if (ui.story_title == null || ui.textview_story == null) return;
        if (!TextUtils.isEmpty(story)) {
            ui.story_title.setVisibility(View.VISIBLE);
            ui.textview_story.setVisibility(View.VISIBLE);
            ui.textview_story.setText(story);
        } else {
            ui.story_title.setVisibility(View.GONE);
            ui.textview_story.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most the first 8 cast members; the subList is copied into a new list because a
     * subList is only a view of the original list.
     */
    private void updateCast(Movie movie) {
        if (ui.cast_section == null) return;
        if (movie != null && movie.getCredits() != null && movie.getCredits().cast != null && !movie.getCredits().cast.isEmpty()) {
            ui.cast_section.setVisibility(View.VISIBLE);
            actorsAdapter.updateData(new ArrayList<>(movie.getCredits().cast.subList(0, Math.min(movie.getCredits().cast.size(), 8))));
        } else {
            ui.cast_section.setVisibility(View.GONE);
        }
    }

    private void updateCast(TvShow tvShow) {
        if (ui.cast_section == null) return;
        if (tvShow != null && tvShow.getCredits() != null && tvShow.getCredits().cast != null && !tvShow.getCredits().cast.isEmpty()) {
            ui.cast_section.setVisibility(View.VISIBLE);
            actorsAdapter.updateData(new ArrayList<>(tvShow.getCredits().cast.subList(0, Math.min(tvShow.getCredits().cast.size(), 8))));
        } else {
            ui.cast_section.setVisibility(View.GONE);
        }
    }

    /**
     * Passes "movie" along with the results so the adapter knows the type of the listed titles.
     */
    private void updateSimilar(Movie movie) {
        if (ui.similar_section == null) return;
        if (movie != null && movie.getSimilar() != null && movie.getSimilar().results != null && !movie.getSimilar().results.isEmpty()) {
            ui.similar_section.setVisibility(View.VISIBLE);
            similarAdapter.updateData(movie.getSimilar().results, "movie");
        } else {
            ui.similar_section.setVisibility(View.GONE);
        }
    }

    private void updateSimilar(TvShow tvShow) {
        if (ui.similar_section == null) return;
        if (tvShow != null && tvShow.getSimilar() != null && tvShow.getSimilar().results != null && !tvShow.getSimilar().results.isEmpty()) {
            ui.similar_section.setVisibility(View.VISIBLE);
            similarAdapter.updateData(tvShow.getSimilar().results, "tv");
        } else {
            ui.similar_section.setVisibility(View.GONE);
        }
    }

    /**
     * Movies have no seasons, so the TV-only area is always hidden.
     */
    private void updateTvOnlySection(Movie movie) {
        if (ui.tv_only_section != null) {
            ui.tv_only_section.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the seasons of a show, leaving out season number 0, so seasons 0, 1 and 2 become a
     * list of 1 and 2. If only season 0 exists, the area stays visible but its title and list are
     * hidden.
     */
    private void updateTvOnlySection(TvShow tvShow) {
        if (ui.tv_only_section == null) return;
        if (tvShow == null || tvShow.getSeasons() == null || tvShow.getSeasons().isEmpty()) {
            ui.tv_only_section.setVisibility(View.GONE);
            return;
        }

        ui.tv_only_section.setVisibility(View.VISIBLE);
        java.util.List<Season> filteredSeasons = new ArrayList<>();
        for (Season s : tvShow.getSeasons()) {
            if (s.getSeasonNumber() != 0) filteredSeasons.add(s);
        }

        if (filteredSeasons.isEmpty()) {
            ui.seasons_title.setVisibility(View.GONE);
            ui.recycler_view_seasons.setVisibility(View.GONE);
            return;
        }

        ui.seasons_title.setVisibility(View.VISIBLE);
        ui.recycler_view_seasons.setVisibility(View.VISIBLE);

        // An empty IMDb id is passed when the show has no external ids.
        String imdbId = tvShow.getExternalIds() != null ? tvShow.getExternalIds().imdbId : "";
        // Tapping a season asks SeasonsViewModel to load that season's details by show id and
        // season number.
        seasonsAdapter = new SeasonsAdapter(activity, filteredSeasons, String.valueOf(tvShow.getId()), imdbId, tvShow.getName(), tvShow.getFirstAirDate(), season -> {
            seasonsViewModel.loadSeasonDetails(String.valueOf(tvShow.getId()), String.valueOf(season.getSeasonNumber()));
        });
        ui.recycler_view_seasons.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ui.recycler_view_seasons.setAdapter(seasonsAdapter);
    }

    /**
     * Glide ties the image request to the activity, and nothing is loaded for a missing or empty
     * path.
     */
    private void loadPoster(String posterPath) {
        if (ui.imageview_poster != null && posterPath != null && !posterPath.isEmpty()) {
            String url = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + posterPath;
            com.bumptech.glide.Glide.with(activity).load(url).into(ui.imageview_poster);
        }
    }

    /**
     * True only when the date parses as yyyy-MM-dd and lies after now. The parsed date is midnight
     * local time, so on the release day itself it is already in the past and returns false; a
     * malformed value such as "2024-05" throws and also returns false.
     */
    private boolean isUnreleased(String releaseDate) {
        if (releaseDate == null || releaseDate.isEmpty()) return false;
        try {
            Date date = DATE_FORMATTER.parse(releaseDate);
            return date != null && date.after(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing unless the overlay view exists; otherwise it hides every player control that
     * exists, loads the backdrop into the overlay image and stops playback when hosted by
     * ReeznPlayer.
     */
    private void showComingSoonOverlay(String backdropPath) {
        if (ui.coming_soon_overlay != null) {
            ui.coming_soon_overlay.setVisibility(View.VISIBLE);
            if (ui.playerView != null) ui.playerView.setVisibility(View.GONE);
            if (ui.playPauseButton != null) ui.playPauseButton.setVisibility(View.GONE);
            if (ui.bottomActionButtons != null) ui.bottomActionButtons.setVisibility(View.GONE);
            if (ui.topControls != null) ui.topControls.setVisibility(View.GONE);
            if (ui.timeContainer != null) ui.timeContainer.setVisibility(View.GONE);
            if (ui.rotateButton != null) ui.rotateButton.setVisibility(View.GONE);
            if (ui.errorLayout != null) ui.errorLayout.setVisibility(View.GONE);
            if (ui.loadingView != null) ui.loadingView.setVisibility(View.GONE);
            if (backdropPath != null && !backdropPath.isEmpty()) {
                String backdropUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + backdropPath;
                com.bumptech.glide.Glide.with(activity).load(backdropUrl).into(ui.coming_soon_image);
            }
            
            if (activity instanceof ReeznPlayer) {
                ((ReeznPlayer) activity).stopPlayer();
            }
        }
    }

    /**
     * Null or empty ids or types are ignored; id and type are stored before the view model loads,
     * so observers and the bookmark check see them.
     */
    public void loadInfo(String tmdbId, String type) {
        if (tmdbId != null && !tmdbId.isEmpty() && type != null && !type.isEmpty()) {
            this.currentItemId = tmdbId;
            this.currentItemType = type;
            viewModel.loadDetails(tmdbId, type);
        }
    }
}
