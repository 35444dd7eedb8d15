/*
 * Shows a TV show's episodes inside the player, with a one-row season header placed before the
 * episode rows through a ConcatAdapter. Show details arrive from the activity-scoped
 * VodInfoViewModel; seasons other than 0 become picker entries, the intent's "Season" extra picks
 * the starting one, and SeasonsViewModel loads its episodes, which its LiveData then push into the
 * EpisodeAdapter while uiState toggles a progress bar. Choosing a season in the dialog reloads
 * episodes, tapping an episode hands it to the host player activity, and the download action
 * builds an id and metadata for DownloadHelper, reusing the playing stream when it is the same
 * episode. Download changes redraw the list only while the fragment is resumed.
 */
package com.norrotec.rplayer.features.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.ConcatAdapter;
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
import com.norrotec.rplayer.models.StreamSource;
import com.norrotec.rplayer.models.SubtitleInfo;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;


public class PlayerEpisodesFragment extends Fragment implements EpisodeAdapter.EpisodeClickListener, DownloadTracker.Listener {

    private SeasonsViewModel seasonsViewModel;
    private VodInfoViewModel vodInfoViewModel;
    private EpisodeAdapter episodeAdapter;
    /**
     * Seasons with a number other than 0, in show order; index i matches the i-th picker name,
     * which selectSeason relies on.
     */
    private final List<Season> availableSeasons = new ArrayList<>();
    private String tvId;
    private String showTitle, imdbId;
    private DownloadHelper downloadHelper;
    private DownloadTracker downloadTracker;
    private RecyclerView recyclerViewEpisodes;
    private ProgressBar loadingEpisodes;
    private SpinnerHeaderAdapter spinnerHeaderAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_episodes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerViewEpisodes = view.findViewById(R.id.recycler_view_episodes);
        loadingEpisodes = view.findViewById(R.id.loading_episodes);
        downloadTracker = DownloadTracker.getInstance(requireContext());
        downloadHelper = new DownloadHelper(requireActivity());

        // Show id from the "ItemId" extra, used both for season loads and in download ids.
        tvId = requireActivity().getIntent().getStringExtra("ItemId");
        String initialSeason = requireActivity().getIntent().getStringExtra("Season");
        String initialEpisode = requireActivity().getIntent().getStringExtra("Episode");

        spinnerHeaderAdapter = new SpinnerHeaderAdapter();
        // Starts with an empty list; episodes arrive later through applySeasonDetails.
        episodeAdapter = new EpisodeAdapter(requireContext(), new ArrayList<>(), this, downloadTracker, tvId, false, initialSeason, initialEpisode);

        ConcatAdapter finalAdapter = new ConcatAdapter(spinnerHeaderAdapter, episodeAdapter);

        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerViewEpisodes.setHasFixedSize(true);
        recyclerViewEpisodes.setAdapter(finalAdapter);

        // The activity scope shares show details with the host activity, while the fragment scope
        // keeps season loading state per fragment.
        vodInfoViewModel = (VodInfoViewModel) new ViewModelProvider(requireActivity()).get(VodInfoViewModel.class);
        seasonsViewModel = (SeasonsViewModel) new ViewModelProvider(this).get(SeasonsViewModel.class);
        setupObservers();
    }

    private void setupObservers() {
        // Bound to the view lifecycle, so callbacks stop with the view and are not stacked when
        // the view is recreated.
        vodInfoViewModel.tvShowDetails.observe(getViewLifecycleOwner(), this::applyTvShowDetails);
        seasonsViewModel.uiState.observe(getViewLifecycleOwner(), this::applyUiState);
        seasonsViewModel.seasonDetails.observe(getViewLifecycleOwner(), this::applySeasonDetails);
    }

    private void applyTvShowDetails(TvShow show) {
        // A null show or a show without seasons leaves the header and list as they are.
        if (show == null || show.getSeasons() == null || show.getSeasons().isEmpty()) return;
        this.showTitle = show.getName();
        this.imdbId = (show.getExternalIds() != null) ? show.getExternalIds().imdbId : "";
        availableSeasons.clear();
        List<String> seasonNames = new ArrayList<>();
        for (Season season : show.getSeasons()) {
            // Season 0 is left out of both lists together so their indexes stay aligned.
            if (season.getSeasonNumber() != 0) {
                availableSeasons.add(season);
                seasonNames.add(getString(R.string.season_number, season.getSeasonNumber()));
            }
        }
        // When only season 0 exists the header is removed and no episodes are loaded.
        if (seasonNames.isEmpty()) {
            spinnerHeaderAdapter.hide();
            return;
        }
        // Compared as text with the season number: with seasons 1, 2, 3 and extra "3",
        // selectedIndex becomes 2; a missing or unmatched extra keeps index 0.
        String targetSeason = requireActivity().getIntent().getStringExtra("Season");
        int selectedIndex = 0;
        if (targetSeason != null) {
            for (int i = 0; i < availableSeasons.size(); i++) {
                if (String.valueOf(availableSeasons.get(i).getSeasonNumber()).equals(targetSeason)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        spinnerHeaderAdapter.updateData(seasonNames.get(selectedIndex));
        
        // The listener captures this call's names; setting it after updateData rebinds the visible
        // row with it.
        View.OnClickListener clickListener = v -> showSeasonPicker(seasonNames, v);
        spinnerHeaderAdapter.setClickListener(clickListener);
        
        seasonsViewModel.loadSeasonDetails(tvId, String.valueOf(availableSeasons.get(selectedIndex).getSeasonNumber()));
    }

    private void applyUiState(SeasonsViewModel.UiState state) {
        if (state == null) return;
        switch (state) {
            case LOADING:
                loadingEpisodes.setVisibility(View.VISIBLE);
                recyclerViewEpisodes.setVisibility(View.GONE);
                break;
            case SUCCESS:
            // An error hides the progress bar like success, and the list shows whatever episodes
            // it last held.
            case ERROR:
                loadingEpisodes.setVisibility(View.GONE);
                recyclerViewEpisodes.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void applySeasonDetails(SeasonDetails details) {
        if (details != null) {
            episodeAdapter.updateData(details.getEpisodes());
            // Position 0 of the combined list is the season header, so this returns to the top of
            // the list.
            recyclerViewEpisodes.scrollToPosition(0);
        }
    }

    private void showSeasonPicker(List<String> seasonNames, View anchorView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogTheme);
        builder.setTitle(getString(R.string.seasons));
        String[] seasons = seasonNames.toArray(new String[0]);
        builder.setItems(seasons, (dialogInterface, which) -> selectSeason(seasons, dialogInterface, which));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void selectSeason(String[] seasons, DialogInterface dialog, int which) {
        String selected = seasons[which];
        spinnerHeaderAdapter.updateData(selected);
        // Works because availableSeasons and the dialog's names share indexes.
        Season seasonData = availableSeasons.get(which);
        seasonsViewModel.loadSeasonDetails(tvId, String.valueOf(seasonData.getSeasonNumber()));
    }

    @Override
    public void onPlayEpisode(Episode episode) {
        // Outside the player activity a tap does nothing.
        if (requireActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) requireActivity()).playNewEpisode(episode);
            if (episodeAdapter != null) {
                episodeAdapter.setPlayingEpisode(String.valueOf(episode.getSeasonNumber()), String.valueOf(episode.getEpisodeNumber()));
            }
        }
    }

    @Override
    public void onDownloadEpisode(Episode episode) {
        // For example, tvId "42" with season 2, episode 5 gives "show_42_s2_e5"; the same id is
        // looked up in the tracker.
        String downloadId = "show_" + tvId + "_s" + episode.getSeasonNumber() + "_e" + episode.getEpisodeNumber();
        Download entry = findDownloadById(downloadId);
        
        // An existing entry in any state other than failed blocks a new download. No entry, or a
        // failed one, lets it start.
        if (entry != null && entry.state != Download.STATE_FAILED) {
            return;
        }
        
        String episodeTitle = episode.getName();
        int runtime = episode.getRuntime();
        // A runtime of 42 becomes "42m"; zero or negative becomes "N/A".
        String runtimeFormatted = runtime > 0 ? String.format(java.util.Locale.getDefault(), "%dm", runtime) : "N/A";
        // The base comes from a system property with a built-in default, then the "w500" size and
        // the still path; no still path gives an empty string.
        String posterUrl = (episode.getStillPath() != null) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + episode.getStillPath() : "";
        // Locale.US keeps digits fixed, e.g. "Show - S2E5 - Pilot".
        String episodeNameWithShow = String.format(java.util.Locale.US, "%s - S%sE%s - %s", showTitle, episode.getSeasonNumber(), episode.getEpisodeNumber(), episodeTitle);

        // Any value left null here reaches DownloadHelper as null.
        String serverName = null;
        String streamUrl = null;
        String referer = null;
        String userAgent = null;
        List<SubtitleInfo> subtitles = null;

        if (requireActivity() instanceof ReeznPlayer) {
            ReeznPlayer player = (ReeznPlayer) requireActivity();
            PlayerServerHelper serverHelper = player.getServerHelper();
            if (serverHelper != null) {
                serverName = serverHelper.getCurrentServerName();
                StreamSource source = serverHelper.getCurrentStreamSource();
                
                // Verify if current episode matches the source playing
                String currentS = requireActivity().getIntent().getStringExtra("Season");
                String currentE = requireActivity().getIntent().getStringExtra("Episode");
                
                // The stream is reused only when this episode is the one named by the intent's
                // Season and Episode extras and its extraction succeeded; otherwise the stream
                // fields stay null.
                if (String.valueOf(episode.getSeasonNumber()).equals(currentS) && 
                    String.valueOf(episode.getEpisodeNumber()).equals(currentE)) {
                    if (source != null && source.getState() == StreamSource.ExtractionState.SUCCESS) {
                        streamUrl = source.getUrl();
                        referer = source.getReferer();
                        userAgent = source.getUserAgent();
                        subtitles = serverHelper.getCachedSubtitles();
                    }
                }
            }
        }

        String year = null;
        // Year is the first four characters of the first air date; a missing or shorter date
        // leaves it null.
        if (vodInfoViewModel != null && vodInfoViewModel.tvShowDetails.getValue() != null) {
            String date = vodInfoViewModel.tvShowDetails.getValue().getFirstAirDate();
            if (date != null && date.length() >= 4) year = date.substring(0, 4);
        }

        // Pre-fetched data is stored before the flow starts, so the flow can read it.
        downloadHelper.setPreFetchedData(serverName, streamUrl, referer, userAgent, subtitles);
        downloadHelper.startShowDownloadFlow(episodeNameWithShow, showTitle, tvId, imdbId, String.valueOf(episode.getSeasonNumber()), String.valueOf(episode.getEpisodeNumber()), posterUrl, runtimeFormatted, year);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; the redraw catches download changes missed while paused.
        downloadTracker.addListener(this);
        if (episodeAdapter != null) {
             episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        downloadTracker.removeListener(this);
        super.onPause();
    }

    @Override
    public void onDownloadsChanged() {
        if (getActivity() != null) {
             // The tracker may call from another thread, so the redraw is posted to the UI thread;
             // after detach getActivity is null and the call is ignored.
             getActivity().runOnUiThread(this::refreshEpisodeList);
        }
    }

    /**
     * Linear search of the tracker's downloads by request id; a null id or no match gives null.
     */
    private Download findDownloadById(String id) {
        if (id == null) return null;
        List<Download> downloads = downloadTracker.getDownloads();
        for (Download entry : downloads) {
            if (id.equals(entry.request.id)) {
                return entry;
            }
        }
        return null;
    }

    private void refreshEpisodeList() {
        if (episodeAdapter != null) {
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Header adapter holding zero or one row depending on visible, so the row can appear or
     * disappear without touching the episode adapter.
     */
    public static class SpinnerHeaderAdapter extends RecyclerView.Adapter<SpinnerHeaderAdapter.ViewHolder> {
        private String text = "";
        private View.OnClickListener listener;
        private boolean visible = false;

        /**
         * A private constructor, so only the enclosing fragment creates it.
         */
        private SpinnerHeaderAdapter() {}

        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_season_spinner, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.spinner.setText(text);
            holder.spinner.setOnClickListener(listener);
        }

        @Override public int getItemCount() { return visible ? 1 : 0; }

        /**
         * The first call inserts the row and later calls redraw it, keeping item counts consistent
         * for the ConcatAdapter.
         */
        public void updateData(String t) { 
            text = t; 
            if (!visible) { visible = true; notifyItemInserted(0); } 
            else { notifyItemChanged(0); }
        }

        /**
         * Removes the row only when shown, so a repeated hide sends no removal.
         */
        public void hide() {
            if (visible) {
                visible = false;
                notifyItemRemoved(0);
            }
        }

        /**
         * The listener is applied at the next bind; a redraw is requested only when the row
         * exists.
         */
        public void setClickListener(View.OnClickListener l) { 
            listener = l; 
            if (visible) notifyItemChanged(0); 
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView spinner;
            public ViewHolder(View v) { super(v); spinner = v.findViewById(R.id.season_spinner); }
        }
    }
}
