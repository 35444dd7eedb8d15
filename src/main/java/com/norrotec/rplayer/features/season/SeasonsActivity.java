/*
 * Shows the episodes of one season and lets the user play or download each one. Intent extras give
 * the show id and season; if either is missing, the screen closes at once. SeasonsViewModel loads
 * the season, and its LiveData switches between loading, content and error views and fills
 * EpisodeAdapter. The activity is the adapter's click listener and a DownloadTracker listener,
 * registered only between onResume and onPause, so download changes redraw the rows' icons.
 * Premium status decides whether the banner loads or its container is hidden.
 */
package com.norrotec.rplayer.features.season;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.StreamSource;

import java.util.ArrayList;
import java.util.Locale;

public class SeasonsActivity extends AppCompatActivity implements DownloadTracker.Listener, EpisodeAdapter.EpisodeClickListener {
    private static final String TAG = "SeasonsActivity";

    /**
     * Starts false, so until premium status arrives, onResume loads the banner.
     */
    private boolean isUserPremium = false;

    private LinearLayout contentContainer, banner_container;
    private View errorContainer;
    private RecyclerView episodesRecyclerView;
    private EpisodeAdapter episodeAdapter;
    private TextView titleTextView;
    private TextView seasonDetailsTextView;
    private TextView errorTextView;

    // Ad Views
    private WebView adsterra_banner_1;

    private String tmdbId;
    private String imdbId;
    private String seasonNumber;
    private String showTitle;
    private String showYear;
    private LottieAnimationView loadingAnimation;

    private SeasonsViewModel viewModel;
    private DownloadTracker downloadTracker;
    private DownloadHelper downloadHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seasons);

        // Finishes and returns before any view or dependency is set up, so no later step runs with
        // a missing show id or season.
        if (!extractIntentData()) {
            Toast.makeText(this, "Error: Missing required show data.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initializeViews();
        initializeLogicDependencies();
        // The view model must exist before setupObservers runs, and the adapter before the
        // observers, since the season observer calls updateData.
        viewModel = new ViewModelProvider(this).get(SeasonsViewModel.class);
        setupRecyclerView();
        setupObservers();

        // Premium Check & Ad Loading
        PremiumManager.getInstance().getPremiumStatus().observe(this, isPremium -> {
            isUserPremium = isPremium;
            if (!isUserPremium) {
                loadBannerAd();
            } else {
                if (banner_container != null) banner_container.setVisibility(View.GONE);
            }
        });

        // The load starts only after the observers are registered.
        viewModel.loadSeasonDetails(tmdbId, seasonNumber);
    }

    private boolean extractIntentData() {
        Intent intent = getIntent();
        tmdbId = intent.getStringExtra("tmdb_id");
        imdbId = intent.getStringExtra("imdb_id");
        seasonNumber = intent.getStringExtra("season");
        showTitle = intent.getStringExtra("title");
        showYear = intent.getStringExtra("year");
        // Only the show id and season are required; the IMDb id, title and year may be null.
        return tmdbId != null && !tmdbId.isEmpty() && seasonNumber != null && !seasonNumber.isEmpty();
    }

    private void initializeViews() {
        contentContainer = findViewById(R.id.content_container);
        errorContainer = findViewById(R.id.error_container);

        // Ad Views Initialization
        adsterra_banner_1 = findViewById(R.id.adsterra_banner_1);
        banner_container = findViewById(R.id.banner_container);

        loadingAnimation = findViewById(R.id.lottie1);
        episodesRecyclerView = findViewById(R.id.recycler_view_episodes);
        titleTextView = findViewById(R.id.ShowTitleTextview);
        seasonDetailsTextView = findViewById(R.id.season_details_textview);
        // Looked up inside errorContainer rather than in the whole layout.
        errorTextView = errorContainer.findViewById(R.id.empty_state_subtitle);

        findViewById(R.id.icon_back).setOnClickListener(v -> finish());
        titleTextView.setText(showTitle);
    }

    private void initializeLogicDependencies() {
        downloadTracker = DownloadTracker.getInstance(this);
        downloadHelper = new DownloadHelper(this);
    }

    private void setupRecyclerView() {
        // A modifiable ArrayList is required because updateData clears and refills it; the show id
        // serves as the adapter's tvId.
        episodeAdapter = new EpisodeAdapter(this, new ArrayList<>(), this, downloadTracker, this.tmdbId);
        episodesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        episodesRecyclerView.setAdapter(episodeAdapter);
    }

    private void setupObservers() {
        viewModel.uiState.observe(this, state -> {
            if (state == null) return;
            switch (state) {
                case LOADING: showLoadingView(); break;
                case SUCCESS: showContentView(); break;
                case ERROR:
                    // The error text comes from a separate LiveData, which is observed once the
                    // state turns ERROR.
                    viewModel.errorMessage.observe(this, this::showErrorView);
                    break;
            }
        });

        viewModel.seasonDetails.observe(this, seasonDetails -> {
            if (seasonDetails != null) {
                // The label is filled with the season name and its episode count.
                String detailsText = getString(R.string.season_details_label, seasonDetails.getName(), seasonDetails.getEpisodes().size());
                seasonDetailsTextView.setText(detailsText);
                episodeAdapter.updateData(seasonDetails.getEpisodes());
            }
        });
    }

    private void loadBannerAd() {
        AdsterraHelper.loadBanner(adsterra_banner_1);
    }

    @Override
    public void onPlayEpisode(Episode episode) {
        // With title "Show", season 1 and episode 3, this gives "Show S1E3".
        String formattedTitle = String.format(Locale.US, "%s S%sE%s", showTitle, episode.getSeasonNumber(), episode.getEpisodeNumber());
        // A null still path gives an empty backdrop.
        String backdrop = episode.getStillPath() != null ?
                System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + episode.getStillPath() : "";
        String s = String.valueOf(episode.getSeasonNumber());
        String e = String.valueOf(episode.getEpisodeNumber());

        // Launch the player activity
        launchPlayerApp(formattedTitle, backdrop, s, e);
    }

    @Override
    public void onDownloadEpisode(Episode episode) {
        String episodeId = "show_" + this.tmdbId + "_s" + episode.getSeasonNumber() + "_e" + episode.getEpisodeNumber();
        Download existing = findDownloadById(episodeId);
        // A failed download may be started again; any other existing state stops here with a
        // toast.
        if (existing != null && existing.state != Download.STATE_FAILED) {
            Toast.makeText(this, "This download is already active.", Toast.LENGTH_SHORT).show();
            return;
        }

        int runtimeMinutes = episode.getRuntime();
        // A runtime of 45 gives "45m"; zero or less gives "N/A".
        String runtimeFormatted = runtimeMinutes > 0 ? String.format(Locale.getDefault(), "%dm", runtimeMinutes) : "N/A";
        String posterUrl = (episode.getStillPath() != null && !episode.getStillPath().isEmpty()) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + episode.getStillPath() : "";
        // With title "Show", season 1, episode 3 and name "Pilot", this gives "Show - S1E3 -
        // Pilot".
        String formattedTitle = String.format(Locale.US, "%s - S%sE%s - %s", showTitle, episode.getSeasonNumber(), episode.getEpisodeNumber(), episode.getName());

        downloadHelper.startShowDownloadFlow(
                formattedTitle,
                showTitle,
                this.tmdbId,
                this.imdbId,
                String.valueOf(episode.getSeasonNumber()),
                String.valueOf(episode.getEpisodeNumber()),
                posterUrl,
                runtimeFormatted,
                showYear
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isUserPremium) {
            loadBannerAd();
        }
        downloadTracker.addListener(this);
        // The listener was removed while paused, so the rows are redrawn to catch download changes
        // missed in that time.
        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Removed here to pair with addListener in onResume, so a paused screen gets no callbacks.
        downloadTracker.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownloadsChanged() {
        // The rows are redrawn on the main thread whatever thread the tracker calls from.
        runOnUiThread(() -> {
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same linear lookup as the adapter's, plus a null guard.
     */
    private Download findDownloadById(String id) {
        if (id == null) return null;
        for (Download download : downloadTracker.getDownloads()) {
            if (id.equals(download.request.id)) {
                return download;
            }
        }
        return null;
    }

    /**
     * Launches the player activity, passing all necessary data from Intents and SharedPreferences.
     */
    private void launchPlayerApp(String title, String backdropUrl, String season, String episode) {
        Intent intent = new Intent(this, ReeznPlayer.class);
        ArrayList<StreamSource> streamSources = new ArrayList<>();
        // The player always gets a single stream source.
        streamSources.add(new StreamSource("Vidsrc", "Server 1"));

        intent.putParcelableArrayListExtra("stream_sources", streamSources);
        intent.putExtra("Title", title);
        intent.putExtra("MediaBackdrop", backdropUrl);
        intent.putExtra("MediaType", "StaticHls");
        intent.putExtra("StaticHlsType", "Many");
        intent.putExtra("ItemId", tmdbId);
        intent.putExtra("ItemType", "tv");
        intent.putExtra("ImdbId", this.imdbId);
        intent.putExtra("Season", season);
        intent.putExtra("Episode", episode);

        // Read the default language from SharedPreferences and add it to the intent
        SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        String defaultLang = prefs.getString("default_subtitle_lang", null);
        // The extra is added only when a language has been saved, so otherwise the player receives
        // no PreferredSubLang.
        if (defaultLang != null) {
            intent.putExtra("PreferredSubLang", defaultLang);
        }

        startActivity(intent);
    }

    private void showLoadingView() {
        // Both containers are hidden while the animation plays.
        contentContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.playAnimation();
    }

    private void showContentView() {
        contentContainer.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.GONE);
        // The animation is paused as well as hidden once content shows.
        loadingAnimation.pauseAnimation();
    }

    private void showErrorView(String message) {
        contentContainer.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
        loadingAnimation.setVisibility(View.GONE);
        loadingAnimation.pauseAnimation();
        // The message is shown in the error container's subtitle view.
        errorTextView.setText(message);
    }
}
