/*
 * Shows the episode list of the current show as a dialog over the player, where the user can
 * switch seasons, play an episode or start its download. The factory stores the panel side, show
 * id and starting season as arguments, which onCreate reads. Once the activity-scoped show details
 * arrive, the season list is built, a starting season is chosen and its episodes are requested
 * from the fragment-scoped SeasonsViewModel. Two further observers then toggle the spinner and
 * fill the adapter, scrolling to the episode named in the host intent. Download changes refresh
 * the list while the fragment is resumed, since it registers with the tracker in onResume and
 * leaves in onPause.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.downloader.DownloadHelper;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.features.season.EpisodeAdapter;
import com.norrotec.rplayer.features.season.SeasonsViewModel;
import com.norrotec.rplayer.models.Episode;
import com.norrotec.rplayer.models.Season;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * Receives play and download clicks from the episode adapter, and download change callbacks from
 * the shared tracker.
 */
public class PlayerPlaylistFragment extends DialogFragment implements EpisodeAdapter.EpisodeClickListener, DownloadTracker.Listener {

    /**
     * Holds the gravityOption: 2 opens a bottom sheet, 1 a side panel at the end edge, and 1 is
     * the default when the key is absent.
     */
    private static final String ARG_GRAVITY_OPTION = "gravity_option";

    private static final String ARG_TMDB_ID = "tmdb_id";
    private static final String ARG_SEASON = "season";

    private VodInfoViewModel vodInfoViewModel;

    private int gravityOption;
    private EpisodeAdapter episodeAdapter;
    private RecyclerView recyclerViewEpisodes;
    private ProgressBar loadingEpisodes;
    private TextView textSeasonTitle;
    private View btnSeasonSelector;

    private SeasonsViewModel seasonsViewModel;
    /**
     * The show id goes to the adapter, to the season loads and into the download id; seasonNumber
     * is a string compared against the numeric season numbers.
     */
    private String tmdbId;
    private String seasonNumber;

    private String showTitle;
    private String imdbId;
    /**
     * Kept parallel: index i of seasonTitles names availableSeasons at index i, and the season
     * picker relies on this pairing.
     */
    private final List<Season> availableSeasons = new ArrayList<>();
    private final List<String> seasonTitles = new ArrayList<>();

    private DownloadHelper downloadHelper;
    private DownloadTracker downloadTracker;

    public PlayerPlaylistFragment() {
    }

    public static PlayerPlaylistFragment newInstance(int gravityOption, String tmdbId, String season) {
        PlayerPlaylistFragment fragment = new PlayerPlaylistFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GRAVITY_OPTION, gravityOption);
        args.putString(ARG_TMDB_ID, tmdbId);
        args.putString(ARG_SEASON, season);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gravityOption = getArguments().getInt(ARG_GRAVITY_OPTION, 1);
            tmdbId = getArguments().getString(ARG_TMDB_ID);
            seasonNumber = getArguments().getString(ARG_SEASON);
        }
        // The season view model is scoped to this dialog, so its state goes with it; the show view
        // model is scoped to the activity, so the details it already holds are shared.
        downloadTracker = DownloadTracker.getInstance(requireContext());
        downloadHelper = new DownloadHelper(requireActivity());
        seasonsViewModel = new ViewModelProvider(this).get(SeasonsViewModel.class);
        vodInfoViewModel = new ViewModelProvider(requireActivity()).get(VodInfoViewModel.class);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_playlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_close_menu).setOnClickListener(v -> dismiss());
        recyclerViewEpisodes = view.findViewById(R.id.recycler_view_episodes);
        loadingEpisodes = view.findViewById(R.id.loading_episodes);
        textSeasonTitle = view.findViewById(R.id.text_season_title);
        btnSeasonSelector = view.findViewById(R.id.btn_season_selector);
        btnSeasonSelector.setOnFocusChangeListener(PlayerPlaylistFragment::applyFocusScale);
        // The selected season and episode come from the host activity's intent extras, not from
        // this fragment's arguments.
        String selectedSeason = requireActivity().getIntent().getStringExtra("Season");
        String selectedEpisode = requireActivity().getIntent().getStringExtra("Episode");
        // Starts with an empty list, which is replaced once season details arrive.
        episodeAdapter = new EpisodeAdapter(
                requireContext(),
                new ArrayList<>(),
                this,
                downloadTracker,
                tmdbId,
                false,
                selectedSeason,
                selectedEpisode
        );
        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerViewEpisodes.setHasFixedSize(true);
        recyclerViewEpisodes.setAdapter(episodeAdapter);
        // Observers are registered only after the views and adapter exist, because every callback
        // touches them.
        setupObservers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window settings are applied here rather than in onCreateView; if there is no dialog or
        // window, the layout is left as is.
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawableResource(android.R.color.transparent);

        // Any option other than 2 pins the window to the end edge; for example, option 1 gives a
        // full-height panel of the configured width on the end side.
        int gravity = (gravityOption == 2 ? Gravity.BOTTOM : Gravity.END);
        window.setGravity(gravity);

        ViewGroup.LayoutParams layoutParams;
        if (gravityOption == 1) {
            window.setWindowAnimations(R.style.DialogAnimation);
            layoutParams = new ViewGroup.LayoutParams(
                    (int) getResources().getDimension(R.dimen.player_settings_panel_width),
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        } else {
            window.setWindowAnimations(R.style.DialogAnimation_Bottom);
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        window.setLayout(layoutParams.width, layoutParams.height);

        // Hides the status and navigation bars for the dialog's own window, so opening it keeps
        // the player fullscreen.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private void setupObservers() {
        // Observe the TV Show details
        vodInfoViewModel.tvShowDetails.observe(getViewLifecycleOwner(), tvShow -> {
            // A null show or one with no seasons leaves the current picker state untouched.
            if (tvShow != null && tvShow.getSeasons() != null && !tvShow.getSeasons().isEmpty()) {
                this.showTitle = tvShow.getName();
                // Falls back to an empty string when there are no external ids; the download flow
                // receives this value.
                this.imdbId = tvShow.getExternalIds() != null ? tvShow.getExternalIds().imdbId : "";

                // Both lists are cleared first, so a repeated emission does not duplicate the
                // seasons.
                availableSeasons.clear();
                seasonTitles.clear();
                for (Season season : tvShow.getSeasons()) {
                    // Season number 0 is left out of the picker and its titles.
                    if (season.getSeasonNumber() != 0) {
                        availableSeasons.add(season);
                        seasonTitles.add(getString(R.string.season_number, season.getSeasonNumber()));
                    }
                }

                if (!seasonTitles.isEmpty()) {
                    int targetIndex = 0;
                    // For example, a seasonNumber of "3" with seasons 1, 2 and 3 gives index 2;
                    // with no match, or no argument, the first listed season is used.
                    if (this.seasonNumber != null) {
                        for (int i = 0; i < availableSeasons.size(); i++) {
                            if (String.valueOf(availableSeasons.get(i).getSeasonNumber()).equals(this.seasonNumber)) {
                                targetIndex = i;
                                break;
                            }
                        }
                    }
                    textSeasonTitle.setText(seasonTitles.get(targetIndex));
                    // The picker is only wired when at least one season remains; otherwise the
                    // selector is hidden.
                    btnSeasonSelector.setOnClickListener(v -> showSeasonPicker());
                    // Loads by the matched season's own number, so an unmatched argument still
                    // loads the first season.
                    seasonsViewModel.loadSeasonDetails(tmdbId, String.valueOf(availableSeasons.get(targetIndex).getSeasonNumber()));
                } else {
                    btnSeasonSelector.setVisibility(View.GONE);
                }
            }
        });

        seasonsViewModel.uiState.observe(getViewLifecycleOwner(), state -> {
            // ERROR also hides the spinner and shows the list, which keeps whatever episodes it
            // already had.
            if (state == null) return;
            switch (state) {
                case LOADING:
                    loadingEpisodes.setVisibility(View.VISIBLE);
                    recyclerViewEpisodes.setVisibility(View.GONE);
                    break;
                case SUCCESS:
                case ERROR:
                    loadingEpisodes.setVisibility(View.GONE);
                    recyclerViewEpisodes.setVisibility(View.VISIBLE);
                    break;
            }
        });

        seasonsViewModel.seasonDetails.observe(getViewLifecycleOwner(), details -> {
            if (details != null && details.getEpisodes() != null) {
                episodeAdapter.updateData(details.getEpisodes());
                // The target episode is read again on every load, so after a season switch the
                // list also scrolls to that episode number if the new season has it.
                String targetEp = requireActivity().getIntent().getStringExtra("Episode");
                if (targetEp != null) {
                    try {
                        int epNum = Integer.parseInt(targetEp);
                        for (int i = 0; i < details.getEpisodes().size(); i++) {
                            if (details.getEpisodes().get(i).getEpisodeNumber() == epNum) {
                                final int pos = i;
                                // Delayed 100 ms so the adapter can lay out the new data before
                                // scrolling.
                                recyclerViewEpisodes.postDelayed(() -> scrollToEpisode(this, pos), 100);
                                break;
                            }
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
        });
    }

    // Lets the user pick a season and loads its episodes
    private void showSeasonPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.seasons));
        // The index picked in the dialog maps to the same index in availableSeasons.
        final String[] titles = seasonTitles.toArray(new String[0]);
        builder.setItems(titles, (dialog, which) -> {
            textSeasonTitle.setText(titles[which]);
            // Storing the choice means a later emission of the show details keeps this season
            // instead of the original argument.
            seasonNumber = String.valueOf(availableSeasons.get(which).getSeasonNumber());
            seasonsViewModel.loadSeasonDetails(tmdbId, seasonNumber);
        });
        builder.create().show();
    }

    @Override
    public void onPlayEpisode(@NonNull Episode episode) {
        // Clicks are ignored unless the host is the ReeznPlayer activity.
        if (requireActivity() instanceof ReeznPlayer) {
            final ReeznPlayer activity = (ReeznPlayer) requireActivity();
            // The activity is captured before dismissal, because the delayed task runs once the
            // fragment may be detached, when requireActivity would throw; the 300 ms delay lets
            // the dialog close first.
            dismiss();
            new Handler(Looper.getMainLooper()).postDelayed(() -> startEpisodePlayback(activity, episode), 300L);
        }
    }

    @Override
    public void onDownloadEpisode(@NonNull Episode episode) {
        // For example, show id "1399", season 1, episode 3 gives "show_1399_s1_e3", which is
        // compared with each tracked download's request id.
        final String videoId = "show_" + tmdbId + "_s" + episode.getSeasonNumber() + "_e" + episode.getEpisodeNumber();
        if (downloadTracker.getDownloads().stream().anyMatch(de -> isActiveDownloadFor(videoId, de))) {
            Toast.makeText(requireContext(), "This download is already active.", Toast.LENGTH_SHORT).show();
            return;
        }

        final String stillPath = episode.getStillPath();
        // With a still path "/x.jpg" and no override property, this yields the default base
        // followed by "w500/x.jpg"; there is no poster when the still path is missing or empty.
        final String posterUrl = (stillPath != null && !stillPath.isEmpty()) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + stillPath : "";

        final String finalShowName = this.showTitle != null ? this.showTitle : "TV Show";
        // For example, "Show - S1E3 - Pilot"; Locale.US keeps the formatting independent of the
        // device language.
        final String title = String.format(Locale.US, "%s - S%sE%s - %s", finalShowName, episode.getSeasonNumber(), episode.getEpisodeNumber(), episode.getName());

        final String releaseDate = vodInfoViewModel.tvShowDetails.getValue() != null
                ? vodInfoViewModel.tvShowDetails.getValue().getFirstAirDate()
                : null;

        // Keeps only the first four characters of the first air date, or null when the date is
        // absent or shorter.
        final String startYear = (releaseDate != null && releaseDate.length() >= 4) ? releaseDate.substring(0, 4) : null;

        // A runtime of 45 is passed as "45m", while zero or less becomes "N/A".
        downloadHelper.startShowDownloadFlow(title, finalShowName, tmdbId, imdbId != null ? imdbId : "", String.valueOf(episode.getSeasonNumber()), String.valueOf(episode.getEpisodeNumber()), posterUrl, episode.getRuntime() > 0 ? episode.getRuntime() + "m" : "N/A", startYear);
    }

    @Override
    public void onDownloadsChanged() {
        // Posts to the UI thread so the adapter is touched there whatever thread the tracker calls
        // from, and does nothing once detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (downloadTracker != null) downloadTracker.addListener(this);
        // Refreshes the list on return to pick up download changes made while no listener was
        // registered.
        if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Unregisters before the parent call so no callbacks reach a paused fragment.
        if (downloadTracker != null) downloadTracker.removeListener(this);
        super.onPause();
    }

    private static void applyFocusScale(View view, boolean hasFocus) {
        // The focused button grows 8% over 180 ms and becomes fully opaque; unfocused, it returns
        // to normal size at 0.92 alpha.
        float scale = hasFocus ? 1.08f : 1.0f;
        view.animate().scaleX(scale).scaleY(scale).setDuration(180L).start();
        view.setAlpha(hasFocus ? 1.0f : 0.92f);
    }

    private static void startEpisodePlayback(ReeznPlayer activity, Episode episode) {
        activity.playNewEpisode(episode);
    }

    private static void scrollToEpisode(PlayerPlaylistFragment fragment, int position) {
        // Checked because the fragment may have been dismissed during the 100 ms delay.
        if (fragment.isAdded() && fragment.recyclerViewEpisodes.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) fragment.recyclerViewEpisodes.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    // A download with this id counts as active unless it has failed
    private static boolean isActiveDownloadFor(String videoId, Download entry) {
        // Only a failed download with the same id allows a new attempt; one in any other state,
        // including completed, blocks it.
        return videoId.equals(entry.request.id) && entry.state != Download.STATE_FAILED;
    }
}
