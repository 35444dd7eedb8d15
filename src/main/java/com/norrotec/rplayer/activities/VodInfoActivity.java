/*
 * Shows the detail screen for one movie or TV show whose id and type arrive as intent extras,
 * loading them through VodInfoViewModel and reacting to its LiveData. The observers store the
 * result in currentMovie or currentTvShow, clearing the other, and hold adult titles behind a
 * blocking warning sheet. They then fill the header, story, genres, seasons, cast, similar titles
 * and media strip. Buttons start the player, a trailer, a movie download or an info dialog, and
 * toggle a bookmark in a JSON list kept through ExternalWatchlistHelper. Download state comes from
 * the shared DownloadTracker, which reports changes only while the screen is resumed.
 */
package com.norrotec.rplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.extractors.ExtractionCoordinator;
import com.norrotec.rplayer.features.actor.ActorsAdapter;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.features.season.SeasonsActivity;
import com.norrotec.rplayer.features.season.SeasonsAdapter;
import com.norrotec.rplayer.features.similar.SimilarAdapter;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.GenreUtils;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.Image;
import com.norrotec.rplayer.models.ImagesResponse;
import com.norrotec.rplayer.models.MediaAdapter;
import com.norrotec.rplayer.models.MediaItem;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.Season;
import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.TvShow;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that also listens for download changes and for taps on the media strip. Its whole state
 * lives in the fields below and is filled by the view model observers.
 */
public class VodInfoActivity extends AppCompatActivity implements DownloadTracker.Listener, MediaAdapter.OnMediaClickListener {

    private SharedPreferences library_data;

    private ScrollView contentScroll;
    private View noConnectionLayout;
    private Button btnRetry;
    private LottieAnimationView loadingAnimation;
    private FrameLayout background;
    private LinearLayout button_watch;
    private LinearLayout tv_only_section;
    private LinearLayout cast_section;
    private LinearLayout similar_section;
    private ChipGroup genres_chip_group;
    private LinearLayout scrollingHeader;
    private TextView headerTitle;
    private ImageView headerBackButton;
    private TextView textview_story;
    private TextView story_title;
    private TextView seasons_title;
    private RecyclerView recycler_view_seasons;
    private RecyclerView recycler_view_actors;
    private RecyclerView recycler_view_similar;

    private LinearLayout libraryButton, media_section;
    private RecyclerView recycler_view_media;
    private LinearLayout trailerButton;
    private LinearLayout linear_info_button;
    private LinearLayout linear_download_option;
    private TextView textview_save;
    private ImageView libraryButtonIcon;
    private ImageView image_network;
    private TextView downloadButtonText;
    private ImageView downloadButtonIcon;

    private SeasonsAdapter seasonsAdapter;
    private ActorsAdapter actorsAdapter;
    private SimilarAdapter similarAdapter;
    private MediaAdapter mediaAdapter;

    private VodInfoViewModel viewModel;

    /**
     * At most one of these two holds a value at a time: each details observer sets its own field
     * and nulls the other. The watch, info and bookmark handlers pick the branch by which one is
     * non-null.
     */
    private Movie currentMovie;
    private TvShow currentTvShow;
    /**
     * Raw intent extras. The type is compared against "movie" and "tv" across the class, and the
     * id is both the view model key and the library and download key.
     */
    private String currentItemId;
    private String currentItemType;
    private String currentItemTitle = "";

    /**
     * Mirrors whether the stored library list holds an entry with currentItemId. It is refreshed
     * by checkBookmarkStatus and flipped by the add and remove paths, and it decides which of the
     * two the library button runs.
     */
    private boolean isItemInLibrary = false;
    /**
     * Stays null until the view model posts a key; the trailer button shows a toast while it is
     * null or empty.
     */
    private String trailerKey = null;

    /**
     * Name under which ExternalWatchlistHelper loads and saves the bookmark list, a JSON array of
     * string maps.
     */
    private static final String LIBRARY_FILENAME = "reezn_library.json";
    private SharedPreferences watched_data;
    private ExtractionCoordinator extractionCoordinator;
    private ArrayList<StreamSource> extractedSources;
    private DownloadTracker downloadTracker;
    private DownloadHelper downloadHelper;

    private WebView adsterra_banner_1;
    private LinearLayout bannerContainer;

    /**
     * Updated by the PremiumManager observer; onResume reads it to decide whether to load the
     * banner again.
     */
    private boolean isUserPremium = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vodinfo);

        // Preferences and the download tracker must exist before views and listeners use them, and
        // views must be bound before any setup step touches them.
        initializeLogicDependencies();
        initializeViews();

        // The extras are read before setupRecyclerViews because SimilarAdapter is built with
        // currentItemType.
        currentItemId = getIntent().getStringExtra("id");
        currentItemType = getIntent().getStringExtra("type");

        viewModel = new ViewModelProvider(this).get(VodInfoViewModel.class);

        setupRecyclerViews();
        setupObservers();
        setupClickListeners();
        setupScrollListener();

        // Premium status is observed before the id check below, so the banner is shown or hidden
        // even when the screen falls straight into the error view. A premium user gets the
        // container hidden, and anyone else gets a banner load on each emission.
        PremiumManager.getInstance().getPremiumStatus().observe(this, isPremium -> {
            isUserPremium = isPremium;
            if (isUserPremium) {
                if (bannerContainer != null) {
                    bannerContainer.setVisibility(View.GONE);
                }
            } else {
                loadBannerAd();
            }
        });

        // Without an id or a type nothing can be requested. The error view is shown and
        // loadDetails is never called; the retry button also refuses to load while either value is
        // null.
        if (currentItemId == null || currentItemId.isEmpty() || currentItemType == null) {
            showErrorView();
            return;
        }

        viewModel.loadDetails(currentItemId, currentItemType);
    }

    private void initializeViews() {
        contentScroll = findViewById(R.id.vscroll1);
        noConnectionLayout = findViewById(R.id.linear7);
        // The retry button is looked up inside the no-connection layout, so it only exists in that
        // error state's view tree.
        btnRetry = noConnectionLayout.findViewById(R.id.btnRetry);
        loadingAnimation = findViewById(R.id.lottie1);
        background = findViewById(R.id.background);
        button_watch = findViewById(R.id.button_watch);
        tv_only_section = findViewById(R.id.tv_only_section);
        cast_section = findViewById(R.id.cast_section);
        similar_section = findViewById(R.id.similar_section);
        genres_chip_group = findViewById(R.id.genres_chip_group);
        // The genre chips are display only, so the group takes neither clicks nor focus.
        genres_chip_group.setClickable(false);
        genres_chip_group.setFocusable(false);

        scrollingHeader = findViewById(R.id.scrolling_header);
        headerTitle = findViewById(R.id.header_title);
        extractionCoordinator = new ExtractionCoordinator(this);

        headerBackButton = findViewById(R.id.header_back_button);
        textview_story = findViewById(R.id.textview_story);
        story_title = findViewById(R.id.story_title);
        seasons_title = findViewById(R.id.seasons_title);
        recycler_view_seasons = findViewById(R.id.recycler_view_seasons);
        recycler_view_actors = findViewById(R.id.recycler_view_actors);
        recycler_view_similar = findViewById(R.id.recycler_view_similar);
        libraryButton = findViewById(R.id.linear19);
        media_section = findViewById(R.id.media_section);
        recycler_view_media = findViewById(R.id.recycler_view_media);
        trailerButton = findViewById(R.id.linear20);
        linear_info_button = findViewById(R.id.linear_info_button);
        linear_download_option = findViewById(R.id.linear_download_option);
        textview_save = findViewById(R.id.textview_save);
        libraryButtonIcon = findViewById(R.id.imageview9);
        image_network = findViewById(R.id.image_network);
        downloadButtonText = findViewById(R.id.download_button_text);
        downloadButtonIcon = findViewById(R.id.download_button_icon);

        adsterra_banner_1 = findViewById(R.id.adsterra_banner_1);
        bannerContainer = findViewById(R.id.banner_container);

        genres_chip_group.setClickable(false);
        genres_chip_group.setFocusable(false);
    }

    private void initializeLogicDependencies() {
        // Both preference files are private to the app.
        library_data = getSharedPreferences("library_data", Activity.MODE_PRIVATE);
        watched_data = getSharedPreferences("watched_data", Activity.MODE_PRIVATE);
        // The tracker is a shared instance; this screen only registers itself as a listener
        // between onResume and onPause.
        downloadTracker = DownloadTracker.getInstance(this);
        downloadHelper = new DownloadHelper(this);
    }

    private void setupRecyclerViews() {
        // All four lists scroll sideways. Actors and similar titles start empty and are filled
        // later through updateData.
        recycler_view_actors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        actorsAdapter = new ActorsAdapter(this, new ArrayList<>());
        recycler_view_actors.setAdapter(actorsAdapter);

        recycler_view_similar.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        similarAdapter = new SimilarAdapter(this, new ArrayList<>(), currentItemType);
        recycler_view_similar.setAdapter(similarAdapter);

        recycler_view_media.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The activity is passed as the click listener, so taps on the media strip land in
        // onMediaClick with the tapped position.
        mediaAdapter = new MediaAdapter(this, this);
        recycler_view_media.setAdapter(mediaAdapter);

        // The seasons list gets no adapter here; populateTvShowUi attaches a fresh one each time a
        // show is shown.
        recycler_view_seasons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    private void loadBannerAd() {
        AdsterraHelper.loadBanner((adsterra_banner_1));
    }

    private void setupClickListeners() {
        // Retry reruns the same request; the uiState observer then moves the screen through
        // loading to content or error.
        btnRetry.setOnClickListener(v -> {
            if (currentItemId != null && currentItemType != null) {
                viewModel.loadDetails(currentItemId, currentItemType);
            }
        });

        libraryButton.setOnClickListener(v -> {
            // Ignored until details have arrived, because the add path reads title, poster and
            // story from the loaded item.
            if (currentMovie == null && currentTvShow == null) return;
            if (isItemInLibrary) {
                removeItemFromLibrary();
            } else {
                addItemToLibrary();
            }
        });

        trailerButton.setOnClickListener(v -> {
            // A trailer opens only when the view model has posted a non-empty key; otherwise the
            // user gets a toast.
            if (trailerKey != null && !trailerKey.isEmpty()) {
                Intent intent = new Intent(VodInfoActivity.this, TrailerActivity.class);
                intent.putExtra("key", trailerKey);
                startActivity(intent);
            } else {
                Toast.makeText(VodInfoActivity.this, getString(R.string.toast_trailer_not_available), Toast.LENGTH_SHORT).show();
            }
        });

        linear_info_button.setOnClickListener(v -> {
            showInfoBottomSheet();
        });

        button_watch.setOnClickListener(v -> {
            handleWatchButtonClick();
        });

        linear_download_option.setOnClickListener(v -> {
            handleDownloadButtonClick();
        });
    }

    private void setupObservers() {
        // Maps the view model state onto the three exclusive views: loading, content and error.
        viewModel.uiState.observe(this, state -> {
            if (state == null) return;
            switch (state) {
                case LOADING: showLoadingView(); break;
                case SUCCESS:
                    // Adult titles stay hidden on success; the warning sheet's continue button
                    // reveals them instead.
                    if (!isAdultContent()) {
                        showContentView();
                    }
                    break;
                case ERROR: showErrorView(); break;
            }
        });

        // Stores the movie and clears any show. An adult movie shows the warning and skips
        // filling; otherwise the UI, bookmark state and download button are filled at once.
        viewModel.movieDetails.observe(this, movie -> {
            if (movie != null) {
                this.currentMovie = movie;
                this.currentTvShow = null;

                if (!handleAdultContentCheck(movie.isAdult())) {
                    populateMovieUi(movie);
                    checkBookmarkStatus();
                    updateDownloadButtonState();
                }
            }
        });

        // Same flow as the movie observer, but for a TV show, clearing any stored movie.
        viewModel.tvShowDetails.observe(this, show -> {
            if (show != null) {
                this.currentTvShow = show;
                this.currentMovie = null;

                if (!handleAdultContentCheck(show.isAdult())) {
                    populateTvShowUi(show);
                    checkBookmarkStatus();
                    updateDownloadButtonState();
                }
            }
        });

        // Only stores the key; the trailer button reads it when tapped.
        viewModel.trailerKey.observe(this, key -> {
            this.trailerKey = key;
        });
    }

    /**
     * Reads whichever detail object is stored; with neither one stored it reports false, so the
     * success state shows the content.
     */
    private boolean isAdultContent() {
        if (currentMovie != null) return currentMovie.isAdult();
        if (currentTvShow != null) return currentTvShow.isAdult();
        return false;
    }

    /**
     * Runs after the adult warning is accepted and does the filling that the details observers
     * skipped for adult titles.
     */
    private void continueLoadingContent() {
        if (currentMovie != null) {
            populateMovieUi(currentMovie);
        } else if (currentTvShow != null) {
            populateTvShowUi(currentTvShow);
        }
        checkBookmarkStatus();
        updateDownloadButtonState();
    }

    private void populateMovieUi(Movie movie) {
        // The title is kept in currentItemTitle and also set on the sticky header that fades in on
        // scroll.
        this.currentItemTitle = movie.getTitle();
        headerTitle.setText(movie.getTitle());
        inflateHeader(movie.getTitle(), movie.getBackdropPath());

        updateStory(movie.getOverview());
        updateGenres(movie.getGenres());

        // The seasons area belongs to TV shows only.
        tv_only_section.setVisibility(View.GONE);

        if (movie.getCredits() != null && movie.getCredits().cast != null && !movie.getCredits().cast.isEmpty()) {
            cast_section.setVisibility(View.VISIBLE);
            // At most the first eight cast members are shown: 12 entries give 8, 3 give 3. The
            // sublist is copied into a new ArrayList because subList is only a view of the
            // original list.
            actorsAdapter.updateData(new ArrayList<>(movie.getCredits().cast.subList(0, Math.min(movie.getCredits().cast.size(), 8))));
        } else {
            cast_section.setVisibility(View.GONE);
        }

        if (movie.getSimilar() != null && movie.getSimilar().results != null && !movie.getSimilar().results.isEmpty()) {
            similar_section.setVisibility(View.VISIBLE);
            // The "movie" type tells the similar adapter which kind of item its entries are.
            similarAdapter.updateData(movie.getSimilar().results, "movie");
        } else {
            similar_section.setVisibility(View.GONE);
        }

        // Without an images response the whole media strip is hidden, even when a poster path
        // exists.
        if (movie.getImages() != null) {
            populateMediaSection(movie.getImages(), movie.getPosterPath());
        } else {
            media_section.setVisibility(View.GONE);
        }
    }

    private void populateTvShowUi(TvShow show) {
        this.currentItemTitle = show.getName();
        headerTitle.setText(show.getName());
        inflateHeader(show.getName(), show.getBackdropPath());

        updateStory(show.getOverview());
        updateGenres(show.getGenres());

        tv_only_section.setVisibility(View.VISIBLE);
        if (show.getSeasons() != null && !show.getSeasons().isEmpty()) {
            // Seasons numbered 0 are left out; every other season is kept in its original order.
            List<Season> filteredSeasons = new ArrayList<>();
            for (Season s : show.getSeasons()) {
                if (s.getSeasonNumber() != 0) {
                    filteredSeasons.add(s);
                }
            }

            // If season 0 was the only season, the filtered list is empty and the title and list
            // are hidden just as when no seasons came back.
            if (!filteredSeasons.isEmpty()) {
                seasons_title.setVisibility(View.VISIBLE);
                recycler_view_seasons.setVisibility(View.VISIBLE);
                // The IMDb id falls back to an empty string when external ids are missing, and
                // that value is passed on to the adapter and to openSeason.
                String imdbId = show.getExternalIds() != null ? show.getExternalIds().imdbId : "";
                // A new SeasonsAdapter is built on every fill, so it always holds this show's id,
                // name and first air date. A tapped season opens its episodes.
                seasonsAdapter = new SeasonsAdapter(this, filteredSeasons, String.valueOf(show.getId()), imdbId, show.getName(), show.getFirstAirDate(),
                        season -> openSeason(show, imdbId, season));
                recycler_view_seasons.setAdapter(seasonsAdapter);
            } else {
                seasons_title.setVisibility(View.GONE);
                recycler_view_seasons.setVisibility(View.GONE);
            }
        } else {
            seasons_title.setVisibility(View.GONE);
            recycler_view_seasons.setVisibility(View.GONE);
        }

        if (show.getCredits() != null && show.getCredits().cast != null && !show.getCredits().cast.isEmpty()) {
            cast_section.setVisibility(View.VISIBLE);
            actorsAdapter.updateData(new ArrayList<>(show.getCredits().cast.subList(0, Math.min(show.getCredits().cast.size(), 8))));
        } else {
            cast_section.setVisibility(View.GONE);
        }

        if (show.getSimilar() != null && show.getSimilar().results != null && !show.getSimilar().results.isEmpty()) {
            similar_section.setVisibility(View.VISIBLE);
            // The "tv" type tells the similar adapter to treat its entries as shows.
            similarAdapter.updateData(show.getSimilar().results, "tv");
        } else {
            similar_section.setVisibility(View.GONE);
        }

        if (show.getImages() != null) {
            populateMediaSection(show.getImages(), show.getPosterPath());
        } else {
            media_section.setVisibility(View.GONE);
        }
    }

    private void openSeason(TvShow show, String imdbId, Season season) {
        // The season screen receives every value as a string: a show with id 1399, season 2 and
        // first air date "2011-04-17" sends "1399", "2", and the year "2011".
        Intent intent = new Intent(this, SeasonsActivity.class);
        intent.putExtra("tmdb_id", String.valueOf(show.getId()));
        intent.putExtra("imdb_id", imdbId);
        intent.putExtra("season", String.valueOf(season.getSeasonNumber()));
        intent.putExtra("title", show.getName());
        String date = show.getFirstAirDate();
        // The year is the first four characters of the first air date, or null when the date is
        // missing or shorter than four characters.
        intent.putExtra("year", date != null && date.length() >= 4 ? date.substring(0, 4) : null);
        startActivity(intent);
    }

    private void showAdultContentWarning() {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_adult_warning, null);
        dialog.setContentView(sheetView);
        // The sheet can't be dismissed by back or outside taps, so the user must pick continue or
        // exit.
        dialog.setCancelable(false);

        LinearLayout btnContinue = sheetView.findViewById(R.id.btn_continue_container);
        LinearLayout btnExit = sheetView.findViewById(R.id.btn_exit_container);
        TextView warningText = sheetView.findViewById(R.id.warning_text);

        String textString = getString(R.string.adult_content_warning_message);
        warningText.setText(textString);

        // Continue fills the UI that was skipped and then swaps the loading view for the content.
        btnContinue.setOnClickListener(v -> {
            dialog.dismiss();
            continueLoadingContent();
            showContentView();
        });

        btnExit.setOnClickListener(v -> {
            // Exit closes the sheet and ends the whole activity.
            dialog.dismiss();
            finish();
        });

        dialog.show();
    }

    /**
     * Returns true when the title is adult. The warning sheet is opened and the loading view stays
     * behind it, and the caller then skips filling the UI until continueLoadingContent runs.
     */
    private boolean handleAdultContentCheck(boolean isAdult) {
        if (isAdult) {
            showAdultContentWarning();
            showLoadingView();
            return true;
        }
        return false;
    }

    private void populateMediaSection(ImagesResponse images, String posterPath) {
        // The strip's order is the poster first, when a path exists, then up to ten backdrops.
        // onMediaClick builds its URL list in the same order, so adapter positions line up with
        // it.
        List<MediaItem> mediaItems = new ArrayList<>();

        if (posterPath != null && !posterPath.isEmpty()) {
            Image mainPoster = new Image();
            mainPoster.setFilePath(posterPath);
            mediaItems.add(new MediaItem(mainPoster, MediaItem.Type.POSTER));
        }

        if (images.getBackdrops() != null && !images.getBackdrops().isEmpty()) {
            // Caps the backdrops at ten: 14 available gives 10, 4 gives 4.
            int count = Math.min(images.getBackdrops().size(), 10);
            for (Image backdrop : images.getBackdrops().subList(0, count)) {
                mediaItems.add(new MediaItem(backdrop, MediaItem.Type.BACKDROP));
            }
        }

        if (!mediaItems.isEmpty()) {
            media_section.setVisibility(View.VISIBLE);
            mediaAdapter.updateData(mediaItems);
        } else {
            media_section.setVisibility(View.GONE);
        }
    }

    private void setupScrollListener() {
        headerBackButton.setOnClickListener(v -> finish());

        // Fades the sticky header in as the backdrop scrolls away, based on the backdrop height
        // and the header height.
        contentScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            int backgroundHeight = background.getHeight();
            int scrollableRange = backgroundHeight - scrollingHeader.getHeight();
            float alpha = 0f;
            // When the header is tall compared to the backdrop, there's no room for a gradual
            // fade, so the header snaps to fully visible once scrolled more than 10 pixels. For
            // example, a 800 backdrop with a 500 header gives a range of 300, which is at most
            // 400.
            if (scrollableRange <= backgroundHeight / 2) {
                alpha = (scrollY > 10) ? 1f : 0f;
            } else {
                // The fade starts at half the backdrop height and reaches full at scrollableRange.
                // With a 800 backdrop and a 100 header the range is 700, and scrollY 550 gives
                // (550 - 400) / (700 - 400) = 0.5. This branch only runs when the range is above
                // half the height, so the divisor is always positive.
                if (scrollY > (backgroundHeight / 2)) {
                    alpha = Math.min(1f, (float) (scrollY - backgroundHeight / 2) / (scrollableRange - backgroundHeight / 2));
                }
            }
            scrollingHeader.setAlpha(alpha);
        });
    }

    private void inflateHeader(String title, String backdropPath) {
        // A fresh header view replaces any earlier one in the backdrop frame, so a second fill
        // doesn't stack headers.
        View headerView = getLayoutInflater().inflate(R.layout.vodinfo_shadow_preview, null);
        background.removeAllViews();
        background.addView(headerView);

        ImageView topImage = headerView.findViewById(R.id.top_image);
        TextView topTitle = headerView.findViewById(R.id.top_title);
        ImageView topBackButton = headerView.findViewById(R.id.imageview_back);
        ImageView topShareButton = headerView.findViewById(R.id.imageview_share);

        topTitle.setText(title);

        if (backdropPath != null && !backdropPath.isEmpty()) {
            // The image base URL comes from a system property with a fixed fallback; "w1280" picks
            // the large backdrop size. A missing path shows the placeholder drawable instead.
            String url = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w1280" + backdropPath;
            Glide.with(this).load(url).placeholder(R.drawable.no_backdrop).into(topImage);
        } else {
            topImage.setImageResource(R.drawable.no_backdrop);
        }

        topBackButton.setOnClickListener(v -> finish());

        topShareButton.setOnClickListener(v -> {
            // The shared text is plain text built from the title, sent through the system chooser.
            String shareText = "Check out " + title + " on Reezn!";
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_via));
            startActivity(shareIntent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is loaded again on every resume for non-premium users, alongside the premium
        // observer's own load.
        if (!isUserPremium) {
            loadBannerAd();
        }
        // Listening starts here and stops in onPause, so download updates reach the button only
        // while the screen is in front. The refresh right after catches changes made while it was
        // paused.
        downloadTracker.addListener(this);
        updateDownloadButtonState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        downloadTracker.removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMediaClick(int position) {
        ImagesResponse images = null;
        String posterPath = null;

        if (currentMovie != null) {
            images = currentMovie.getImages();
            posterPath = currentMovie.getPosterPath();
        } else if (currentTvShow != null) {
            images = currentTvShow.getImages();
            posterPath = currentTvShow.getPosterPath();
        }

        // Without an images response nothing opens, matching the strip, which is hidden in that
        // case.
        if (images == null) return;

        ArrayList<String> allMediaUrls = new ArrayList<>();

        if (posterPath != null && !posterPath.isEmpty()) {
            allMediaUrls.add(System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "original" + posterPath);
        }

        if (images.getBackdrops() != null && !images.getBackdrops().isEmpty()) {
            int count = Math.min(images.getBackdrops().size(), 10);
            for (int i = 0; i < count; i++) {
                allMediaUrls.add(System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "original" + images.getBackdrops().get(i).getFilePath());
            }
        }

        if (!allMediaUrls.isEmpty()) {
            Intent intent = new Intent(this, ImageDetailActivity.class);
            intent.putStringArrayListExtra("extra_image_urls", allMediaUrls);
            intent.putExtra("extra_start_position", position);
            startActivity(intent);
        }
    }

    @Override
    public void onDownloadsChanged() {
        // runOnUiThread posts to the main thread when called from another thread and runs at once
        // when already on it, so the views are only touched on the main thread.
        runOnUiThread(this::updateDownloadButtonState);
    }

    private void handleWatchButtonClick() {
        // A movie plays directly. A show always starts at season 1 episode 1, with " S01E01" added
        // to its title.
        if (currentMovie != null) {
            launchPlayer("movie", currentItemId, currentMovie.getImdbId(), currentMovie.getTitle(), currentMovie.getBackdropPath(), null, null);
        } else if (currentTvShow != null) {
            launchPlayer("tv", currentItemId, currentTvShow.getExternalIds() != null ? currentTvShow.getExternalIds().imdbId : null, currentTvShow.getName() + " S01E01", currentTvShow.getBackdropPath(), "1", "1");
        } else {
            Toast.makeText(this, "Item details not loaded yet.", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchPlayer(String type, String id, String imdbId, String title, String backdropPath, String season, String episode) {
        // The player is started with a single fixed stream source; the type decides which extras
        // follow.
        Intent intent = new Intent(VodInfoActivity.this, ReeznPlayer.class);
        ArrayList<StreamSource> sources = new ArrayList<>();
        sources.add(new StreamSource("Vidsrc", "Server 1"));
        intent.putParcelableArrayListExtra("stream_sources", sources);
        intent.putExtra("Title", title);
        // The backdrop URL uses the "w500" size, or an empty string when there's no backdrop.
        intent.putExtra("MediaBackdrop", (backdropPath != null && !backdropPath.isEmpty()) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + backdropPath : "");
        intent.putExtra("MediaType", "StaticHls");
        // "StaticHlsType" is sent only for movies, and Season and Episode only for TV shows.
        if ("movie".equals(type)) intent.putExtra("StaticHlsType", "One");
        intent.putExtra("ItemId", id);
        intent.putExtra("ItemType", type);
        intent.putExtra("ImdbId", imdbId);

        if ("tv".equals(type)) {
            intent.putExtra("Season", season);
            intent.putExtra("Episode", episode);
        }
        // The subtitle language is passed only when the user has saved one under
        // "default_subtitle_lang".
        SharedPreferences userData = getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        String lang = userData.getString("default_subtitle_lang", null);
        if (lang != null) {
            intent.putExtra("PreferredSubLang", lang);
        }

        startActivity(intent);
    }

    private void handleDownloadButtonClick() {
        // TV downloads go through season selection, so this button only shows a toast for shows.
        if ("tv".equals(currentItemType)) {
            Toast.makeText(this, getString(R.string.toast_download_select_season), Toast.LENGTH_LONG).show();
            return;
        }
        // Movie downloads are keyed "movie_" plus the item id, so id 550 looks up "movie_550". Any
        // existing download, whatever its state, sends the user to the local downloads tab instead
        // of starting another.
        Download download = findDownloadById("movie_" + currentItemId);
        if (download != null) {
            navigateToLocalFragment();
        } else {
            if (currentMovie == null) return;
            downloadHelper.startMovieDownloadFlow(
                    currentMovie.getTitle(),
                    currentItemId,
                    currentMovie.getImdbId(),
                    (currentMovie.getBackdropPath() != null && !currentMovie.getBackdropPath().isEmpty()) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + currentMovie.getBackdropPath() : "",
                    NumberFormat.getNumberInstance(Locale.US).format(currentMovie.getRuntime()),
                    // The year is the first four characters of the release date, or null.
                    currentMovie.getReleaseDate() != null && currentMovie.getReleaseDate().length() >= 4 ? currentMovie.getReleaseDate().substring(0, 4) : null
            );
        }
    }

    private void updateDownloadButtonState() {
        // Only movies track a download here; any other type always shows the plain download label
        // and icon.
        if (!"movie".equals(currentItemType)) {
            downloadButtonText.setText(getString(R.string.download));
            downloadButtonIcon.setImageResource(R.drawable.ic_download);
            return;
        }
        String downloadId = "movie_" + currentItemId;
        Download download = findDownloadById(downloadId);

        if (download == null) {
            downloadButtonText.setText(getString(R.string.download));
            downloadButtonIcon.setImageResource(R.drawable.ic_download);
        } else {
            // Completed and downloading states get their own label and icon. Every other state
            // falls through to the queued label with the paused icon.
            switch (download.state) {
                case Download.STATE_COMPLETED:
                    downloadButtonText.setText(getString(R.string.downloaded));
                    downloadButtonIcon.setImageResource(R.drawable.ic_downloaded);
                    break;
                case Download.STATE_DOWNLOADING:
                    downloadButtonText.setText(getString(R.string.downloading));
                    downloadButtonIcon.setImageResource(R.drawable.avd_downloading);
                    // The downloading icon is an animated vector and is started right after it is
                    // set.
                    Drawable outStateDrawable = downloadButtonIcon.getDrawable();
                    if (outStateDrawable instanceof AnimatedVectorDrawable) {
                        ((AnimatedVectorDrawable) outStateDrawable).start();
                    }
                    break;
                default:
                    downloadButtonText.setText(getString(R.string.queued));
                    downloadButtonIcon.setImageResource(R.drawable.ic_download_paused);
                    break;
            }
        }
    }

    private Download findDownloadById(String id) {
        // Linear scan of the tracker's current list, matching the request id exactly. It returns
        // null when nothing matches.
        List<Download> downloads = downloadTracker.getDownloads();
        for (Download download : downloads) {
            if (download.request.id.equals(id)) {
                return download;
            }
        }
        return null;
    }

    private void navigateToLocalFragment() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fragmentToOpen", "local");
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops the screens above it,
        // including this one, and the extra names the tab to open.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

// ================== Bookmark Handling ===================

    private void checkBookmarkStatus() {
        // The stored list is read fresh on each check, with "[]" as the default when nothing is
        // saved yet.
        String libraryContent = ExternalWatchlistHelper.loadWatchlist(this, LIBRARY_FILENAME, "[]");
        Type listType = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> library = new Gson().fromJson(libraryContent, listType);

        isItemInLibrary = false;
        if (library != null) {
            for (Map<String, String> item : library) {
                // Entries are matched on id alone; the stored type isn't compared.
                if (currentItemId.equals(item.get("id"))) {
                    isItemInLibrary = true;
                    break;
                }
            }
        }
        updateBookmarkUI();
    }

    private void addItemToLibrary() {
        String title;
        String poster;
        String story;

        if (currentMovie != null) {
            title = currentMovie.getTitle();
            poster = currentMovie.getPosterPath();
            story = currentMovie.getOverview();
        } else {
            title = currentTvShow.getName();
            poster = currentTvShow.getPosterPath();
            story = currentTvShow.getOverview();
        }

        // An empty id or title aborts with a toast and leaves the stored list untouched.
        if (currentItemId.isEmpty() || title.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_invalid_item_data), Toast.LENGTH_SHORT).show();
            return;
        }

        String libraryContent = ExternalWatchlistHelper.loadWatchlist(this, LIBRARY_FILENAME, "[]");
        Type listType = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> library = new Gson().fromJson(libraryContent, listType);
        // Gson can return null for a blank document, so that case starts a new list.
        if (library == null) {
            library = new ArrayList<>();
        }

        Map<String, String> newItem = new HashMap<>();
        newItem.put("id", currentItemId);
        newItem.put("title", title);
        newItem.put("story", story != null ? story : "");
        newItem.put("type", currentItemType);
        // A missing poster is stored as an empty string; otherwise the stored value is a full
        // "w500" image URL.
        newItem.put("poster", (poster != null) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + poster : "");

        // New entries go to the front, so the list is kept newest first. There is no duplicate
        // check here; the click handler only calls this while isItemInLibrary is false.
        library.add(0, newItem);

        String jsonToSave = new Gson().toJson(library);
        ExternalWatchlistHelper.saveWatchlist(this, LIBRARY_FILENAME, jsonToSave);

        Toast.makeText(this, getString(R.string.toast_item_added_to_library), Toast.LENGTH_SHORT).show();
        isItemInLibrary = true;
        updateBookmarkUI();
        // updateBookmarkUI sets the text and static icon, then the icon is replaced by the add
        // animation, which ends on the saved look.
        animateBookmark(true);
    }

    private void removeItemFromLibrary() {
        // Removal waits for confirmation; nothing changes unless the delete button in the sheet is
        // tapped.
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.TransparentBottomSheetDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.sheet_deletelibrary, null);
        dialog.setContentView(view);
        View deleteButton = view.findViewById(R.id.linear12);

        deleteButton.setOnClickListener(v -> {
            String libraryContent = ExternalWatchlistHelper.loadWatchlist(this, LIBRARY_FILENAME, "[]");
            Type listType = new TypeToken<List<Map<String, String>>>() {}.getType();
            List<Map<String, String>> library = new Gson().fromJson(libraryContent, listType);

            if (library != null) {
                // Removes every entry with this id, so duplicate entries are cleared together.
                library.removeIf(item -> currentItemId.equals(item.get("id")));

                String jsonToSave = new Gson().toJson(library);
                ExternalWatchlistHelper.saveWatchlist(this, LIBRARY_FILENAME, jsonToSave);
            }

            // The flag and UI switch to not saved even when no list could be read, so nothing was
            // written.
            isItemInLibrary = false;
            updateBookmarkUI();
            Toast.makeText(this, getString(R.string.toast_item_removed_from_library), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void updateBookmarkUI() {
        if (isItemInLibrary) {
            libraryButtonIcon.setImageResource(R.drawable.ic_remove_bookmark);
            textview_save.setText(getString(R.string.vod_info_saved_to_library));
        } else {
            libraryButtonIcon.setImageResource(R.drawable.ic_add_bookmark);
            textview_save.setText(getString(R.string.vod_info_add_to_library));
        }
    }

    private void animateBookmark(boolean isBookmarking) {
        // true plays the add-to-remove animation and false plays the reverse; only the true case
        // is used in this class.
        int animationResId = isBookmarking ? R.drawable.avd_bookmark_add_to_remove : R.drawable.avd_bookmark_remove_to_add;
        libraryButtonIcon.setImageDrawable(AppCompatResources.getDrawable(this, animationResId));
        Object drawable = libraryButtonIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    private void showInfoBottomSheet() {
        // The dialog needs loaded details; before that the user only gets a toast.
        if (currentMovie == null && currentTvShow == null) {
            Toast.makeText(this, "Details are not available yet.", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_info, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(dialogView);
        // Despite the method name, this is a Material alert dialog holding the bottom-sheet
        // layout.
        final AlertDialog dialog = builder.create();

        // Find all views in the layout
        TextView sheetYear = dialogView.findViewById(R.id.sheet_year);
        TextView sheetRating = dialogView.findViewById(R.id.sheet_rating);
        TextView sheetRuntime = dialogView.findViewById(R.id.sheet_runtime);
        LinearLayout sheetTaglineLayout = dialogView.findViewById(R.id.sheet_tagline_layout);
        TextView sheetTagline = dialogView.findViewById(R.id.sheet_tagline);
        LinearLayout sheetCreatedByLayout = dialogView.findViewById(R.id.sheet_created_by_layout);
        TextView sheetCreatedBy = dialogView.findViewById(R.id.sheet_created_by);
        LinearLayout sheetStatusLayout = dialogView.findViewById(R.id.sheet_status_layout);
        TextView sheetStatus = dialogView.findViewById(R.id.sheet_status);
        LinearLayout sheetTypeLayout = dialogView.findViewById(R.id.sheet_type_layout);
        TextView sheetType = dialogView.findViewById(R.id.sheet_type);
        LinearLayout sheetCountsLayout = dialogView.findViewById(R.id.sheet_counts_layout);
        TextView sheetCounts = dialogView.findViewById(R.id.sheet_counts);
        LinearLayout sheetLanguageLayout = dialogView.findViewById(R.id.sheet_language_layout);
        TextView sheetLanguage = dialogView.findViewById(R.id.sheet_language);
        LinearLayout sheetBudgetLayout = dialogView.findViewById(R.id.sheet_budget_layout);
        TextView sheetBudget = dialogView.findViewById(R.id.sheet_budget);
        LinearLayout sheetRevenueLayout = dialogView.findViewById(R.id.sheet_revenue_layout);
        TextView sheetRevenue = dialogView.findViewById(R.id.sheet_revenue);
        LinearLayout sheetCompaniesLayout = dialogView.findViewById(R.id.sheet_companies_layout);
        TextView sheetCompanies = dialogView.findViewById(R.id.sheet_companies);

        // Default all rows to hidden
        sheetYear.setVisibility(View.GONE);
        // Every row starts hidden and is shown only when its value is present. The language,
        // companies and created-by rows are looked up but nothing here makes them visible, so they
        // stay hidden.
        sheetRating.setVisibility(View.GONE);
        sheetRuntime.setVisibility(View.GONE);
        sheetTaglineLayout.setVisibility(View.GONE);
        sheetCreatedByLayout.setVisibility(View.GONE);
        sheetStatusLayout.setVisibility(View.GONE);
        sheetTypeLayout.setVisibility(View.GONE);
        sheetCountsLayout.setVisibility(View.GONE);
        sheetLanguageLayout.setVisibility(View.GONE);
        sheetBudgetLayout.setVisibility(View.GONE);
        sheetRevenueLayout.setVisibility(View.GONE);
        sheetCompaniesLayout.setVisibility(View.GONE);

        // Data Population
        String date = (currentMovie != null) ? currentMovie.getReleaseDate() : currentTvShow.getFirstAirDate();
        // Only the year is shown: "2019-05-30" becomes "2019".
        if (date != null && !date.isEmpty() && date.length() >= 4) {
            sheetYear.setText(date.substring(0, 4));
            sheetYear.setVisibility(View.VISIBLE);
        }

        double rating = (currentMovie != null) ? currentMovie.getVoteAverage() : currentTvShow.getVoteAverage();
        // A rating of 0 is treated as missing. Others get one decimal with a US point, so 7.456
        // shows as "7.5".
        if (rating > 0) {
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            sheetRating.setText(df.format(rating));
            sheetRating.setVisibility(View.VISIBLE);
        }

        String status = (currentMovie != null) ? currentMovie.getStatus() : currentTvShow.getStatus();
        if (status != null && !status.isEmpty()) {
            sheetStatus.setText(status);
            sheetStatusLayout.setVisibility(View.VISIBLE);
        }

        String tagline = (currentMovie != null) ? currentMovie.getTagline() : currentTvShow.getTagline();
        if (tagline != null && !tagline.isEmpty()) {
            sheetTagline.setText(tagline);
            sheetTaglineLayout.setVisibility(View.VISIBLE);
        }

        if (currentMovie != null) { // Movie-specific data
            int runtime = currentMovie.getRuntime();
            if (runtime > 0) {
                sheetRuntime.setText(runtime + " min");
                sheetRuntime.setVisibility(View.VISIBLE);
            }

            // US dollars with no fraction digits, so a budget of 63000000 shows as "$63,000,000".
            // Values of 0 or less hide the row.
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);
            currencyFormatter.setMaximumFractionDigits(0); // No decimal cents

            if (currentMovie.getBudget() > 0) {
                sheetBudget.setText(currencyFormatter.format(currentMovie.getBudget()));
                sheetBudgetLayout.setVisibility(View.VISIBLE);
            }
            if (currentMovie.getRevenue() > 0) {
                sheetRevenue.setText(currencyFormatter.format(currentMovie.getRevenue()));
                sheetRevenueLayout.setVisibility(View.VISIBLE);
            }

        } else if (currentTvShow != null) { // TV Show-specific data
            int runtime = 0;
            // A show's runtime is the first entry of its episode run time list; an empty or
            // missing list leaves it at 0, which hides the row.
            if(currentTvShow.getEpisodeRunTime() != null && !currentTvShow.getEpisodeRunTime().isEmpty()) {
                runtime = currentTvShow.getEpisodeRunTime().get(0);
            }
            if (runtime > 0) {
                sheetRuntime.setText(runtime + " min");
                sheetRuntime.setVisibility(View.VISIBLE);
            }

            String type = currentTvShow.getType();
            if (type != null && !type.isEmpty()) {
                sheetType.setText(type);
                sheetTypeLayout.setVisibility(View.VISIBLE);
            }

            int seasons = currentTvShow.getNumberOfSeasons();
            int episodes = currentTvShow.getNumberOfEpisodes();
            // The counts row needs both numbers above zero; they fill a two-argument string
            // resource, seasons first.
            if (seasons > 0 && episodes > 0) {
                sheetCounts.setText(getString(R.string.details_seasons_episodes, seasons, episodes));
                sheetCountsLayout.setVisibility(View.VISIBLE);
            }
        }

        if (dialog.getWindow() != null) {
            // A transparent window background leaves the inflated layout's own background as the
            // only visible backdrop.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();
    }

    // ================== UI State Management ===================

    private void updateStory(String story) {
        // TextUtils.isEmpty covers both null and "", hiding the heading together with the text.
        if (!TextUtils.isEmpty(story)) {
            story_title.setVisibility(View.VISIBLE);
            textview_story.setVisibility(View.VISIBLE);
            textview_story.setText(story);
        } else {
            story_title.setVisibility(View.GONE);
            textview_story.setVisibility(View.GONE);
        }
    }

    private void updateGenres(List<Genre> genres) {
        // Old chips are removed first so a second fill doesn't stack duplicates.
        genres_chip_group.removeAllViews();
        if (genres != null && !genres.isEmpty()) {
            List<Integer> genreIds = new ArrayList<>();
            for (Genre genre : genres) {
                genreIds.add(genre.getId());
            }
            // Chip names come from the genre ids through GenreUtils; the names carried by the
            // Genre objects aren't used.
            List<String> genreNames = GenreUtils.getGenresFromIds(VodInfoActivity.this, genreIds);
            genres_chip_group.setVisibility(View.VISIBLE);
            for (String genreName : genreNames) {
                Chip chip = new Chip(VodInfoActivity.this);
                // Each chip takes its look from the GenreChip style rather than the default chip
                // attributes.
                chip.setChipDrawable(ChipDrawable.createFromAttributes(VodInfoActivity.this, null, 0, R.style.GenreChip));
                chip.setText(genreName);
                genres_chip_group.addView(chip);
            }
        } else {
            genres_chip_group.setVisibility(View.GONE);
        }
    }

    private void showLoadingView() {
        // The three show methods below set all three views each time, so exactly one of loading,
        // error and content is visible afterwards.
        contentScroll.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);
        // The loading animation plays only while visible and is paused by the other two states.
        loadingAnimation.playAnimation();
    }

    private void showErrorView() {
        contentScroll.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        loadingAnimation.setVisibility(View.GONE);
        loadingAnimation.pauseAnimation();
    }

    private void showContentView() {
        contentScroll.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.GONE);
        loadingAnimation.pauseAnimation();
    }
}
