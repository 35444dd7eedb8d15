/*
 * Shows a side menu of live channel categories and channels next to the player; the player view is
 * shrunk in onViewCreated and expanded again in onDestroyView. When a master URL was given, the
 * channel adapter starts empty. fetchLiveChannels then either builds the lists at once from
 * PlaylistManager's combined playlist or starts a load whose callback calls buildLiveTvUI on the
 * main thread. buildLiveTvUI puts a favorites category first, picks the starting category by the
 * link's category name or else by the playing channel, and scrolls to it. Picking the channel
 * already playing closes the menu; any other is handed to the activity to play.
 */
package com.norrotec.rplayer.features.player;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.models.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerLiveTvFragment extends Fragment implements LiveTvAdapter.ChannelClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_GRAVITY_OPTION = "gravity_option";
    private static final String ARG_MASTER_URL = "master_url";
    private static final String ARG_CATEGORY_NAME = "category_name";
    private static final String ARG_FILTER_TAG = "filter_tag";

    RecyclerView categoryRecyclerView;
    RecyclerView channelRecyclerView;

    LiveTvAdapter liveTvAdapter;
    CategoryAdapter categoryAdapter;
    ProgressBar loadingView;

    /**
     * LiveChannelsLoadCallback posts load results through this handler, so UI updates run on the
     * main thread.
     */
    final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private int gravityOption;
    private String masterUrl;
    private String categoryName;
    private String filterTag;

    private TextView textCurrentChannel;
    private TextView textChannelsHeader;
    /**
     * Taken from the activity intent's "Title" extra when the view is created and replaced on each
     * pick; it is compared case-insensitively to decide whether a pick closes the menu.
     */
    String currentPlayingChannelName;

    public static PlayerLiveTvFragment newInstance(int gravityOption, String masterUrl, String categoryName, String filterTag) {
        PlayerLiveTvFragment fragment = new PlayerLiveTvFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GRAVITY_OPTION, gravityOption);
        args.putString(ARG_MASTER_URL, masterUrl);
        args.putString(ARG_CATEGORY_NAME, categoryName);
        args.putString(ARG_FILTER_TAG, filterTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collapses line breaks and whitespace runs to single spaces and trims, so "  News\r\nHD "
     * becomes "News HD"; null becomes "". Category and channel matching below compares these forms
     * ignoring case.
     */
    private String normalizeText(@Nullable String text) {
        if (text == null) return "";
        return text.replaceAll("\\r\\n|\\r|\\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public void dismissFragment() {
        if (isAdded() && getParentFragmentManager() != null) {
            // Closes the menu by popping the parent fragment manager's back stack.
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Gravity defaults to 1 when the argument is absent.
            gravityOption = getArguments().getInt(ARG_GRAVITY_OPTION, 1);
            masterUrl = getArguments().getString(ARG_MASTER_URL);
            categoryName = getArguments().getString(ARG_CATEGORY_NAME);
            filterTag = getArguments().getString(ARG_FILTER_TAG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_livetv_menu, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the player size reduced in onViewCreated.
        if (getActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) getActivity()).expandPlayerView();
        }
    }

    @Override
    public void onPlayChannel(Channel channel) {
        // Picking the channel already playing just closes the menu instead of restarting playback.
        if (currentPlayingChannelName != null && currentPlayingChannelName.equalsIgnoreCase(channel.getName())) {
            dismissFragment();
            return;
        }

        currentPlayingChannelName = channel.getName();

        if (textCurrentChannel != null) {
            textCurrentChannel.setText(currentPlayingChannelName);
        }

        if (liveTvAdapter != null) {
            liveTvAdapter.setCurrentChannelName(currentPlayingChannelName);
        }

        // Playback itself is left to the hosting ReeznPlayer activity; in any other host only the
        // label and highlight change.
        if (requireActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) requireActivity()).playNewChannel(channel);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof ReeznPlayer) {
            ((ReeznPlayer) getActivity()).shrinkPlayerView();
        }

        categoryRecyclerView = view.findViewById(R.id.recyclerview_categories);
        channelRecyclerView = view.findViewById(R.id.recyclerview_channels);
        loadingView = view.findViewById(R.id.lottie_playlist_loading);
        textCurrentChannel = view.findViewById(R.id.text_current_channel_name);
        currentPlayingChannelName = requireActivity().getIntent().getStringExtra("Title");
        if (currentPlayingChannelName != null && textCurrentChannel != null) {
            textCurrentChannel.setText(currentPlayingChannelName);
        }

        // Returning false stops focus changes from auto-scrolling this list, so only the explicit
        // scrollToPositionWithOffset calls move it.
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(requireContext()) {
            @Override
            public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }
        };

        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        categoryRecyclerView.setHasFixedSize(true);

        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(requireContext()) {
            @Override
            public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child, @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }
        };

        channelRecyclerView.setLayoutManager(channelLayoutManager);
        channelRecyclerView.setHasFixedSize(true);

        // The root takes focus so its key listener receives the Back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            event.getAction();
            // Back is forwarded to the activity on key-up and consumed; the matching key-down
            // returns false.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (getActivity() != null) getActivity().onBackPressed();
                return true;
            }
            return false;
        });

        // Without a master URL no adapter is created and nothing loads; only the spinner is
        // hidden.
        if (masterUrl == null || masterUrl.isEmpty()) {
            loadingView.setVisibility(View.GONE);
        } else {
            // The adapter starts empty; buildLiveTvUI fills it with the chosen category's
            // channels.
            liveTvAdapter = new LiveTvAdapter(requireContext(), new ArrayList<>(), masterUrl, categoryName, currentPlayingChannelName, true, "COMBINED", filterTag, this);
            channelRecyclerView.setAdapter(liveTvAdapter);
            fetchLiveChannels();
        }
    }

    private void fetchLiveChannels() {
        Map<String, List<Channel>> combinedMap = PlaylistManager.getInstance().getCombinedPlaylist();

        // A playlist already held by PlaylistManager is shown without loading again.
        if (combinedMap != null && !combinedMap.isEmpty()) {
            buildLiveTvUI();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            PlaylistManager.getInstance().loadData(requireContext(), new LiveChannelsLoadCallback(this));
        }
    }

    final void buildLiveTvUI() {
        // The load callback can arrive after the fragment is detached, when requireContext() would
        // throw.
        if (!isAdded() || getContext() == null) return;

        LinkedHashMap<String, List<Channel>> combinedCategoryMap = new LinkedHashMap<>();

        List<Channel> favoritesList = new ArrayList<>();
        // Any failure while reading or parsing the watchlist leaves favorites empty, but the
        // favorites category is still added.
        try {
            String jsonString = ExternalWatchlistHelper.loadWatchlist(requireContext(),
                    "reezn_favorites.json", "{}");

            Type type = new TypeToken<HashMap<String, Map<String, Object>>>() {
            }.getType();

            Map<String, Map<String, Object>> watchlistMap = new Gson().fromJson(jsonString, type);

            // A channel counts as a favorite when its name is a key in the watchlist JSON; the
            // values are not read.
            if (watchlistMap != null && !watchlistMap.isEmpty()) {
                for (Channel c : PlaylistManager.getInstance().getAllChannels()) {
                    if (watchlistMap.containsKey(c.getName())) {
                        favoritesList.add(c);
                    }
                }
            }
        } catch (Exception e) {
        }

        String mylistName = getString(R.string.mylist_tab);
        if (mylistName == null) mylistName = "Favorites";

        // LinkedHashMap keeps insertion order, so favorites is the first category and a playlist
        // category with the same name would replace its channels in that slot.
        combinedCategoryMap.put(mylistName, favoritesList);
        Map<String, List<Channel>> otherCategories = PlaylistManager.getInstance().getCombinedPlaylist();
        if (otherCategories != null && !otherCategories.isEmpty()) {
            combinedCategoryMap.putAll(otherCategories);
        }
        if (combinedCategoryMap.isEmpty()) {
            Toast.makeText(requireContext(), "No channels found", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> categoryNames = new ArrayList<>(combinedCategoryMap.keySet());
        int targetCategoryPosition = 0;
        boolean found = false;
        String linkCategoryNorm = normalizeText(categoryName);
        String channelNorm = normalizeText(currentPlayingChannelName);

        // A blank link category or "Full" skips name matching.
        if (!linkCategoryNorm.isEmpty() && !"Full".equalsIgnoreCase(linkCategoryNorm)) {
            for (int i = 0; i < categoryNames.size(); i++) {
                if (normalizeText(categoryNames.get(i)).equalsIgnoreCase(linkCategoryNorm)) {
                    targetCategoryPosition = i;
                    found = true;
                    break;
                }
            }
        }

        // Fallback: the first category holding a channel whose name matches the playing one, which
        // is favorites when that channel is a favorite.
        if (!found && !channelNorm.isEmpty()) {
            for (int i = 0; i < categoryNames.size(); i++) {
                List<Channel> channels = combinedCategoryMap.get(categoryNames.get(i));
                if (channels != null) {
                    for (Channel channel : channels) {
                        if (channelNorm.equalsIgnoreCase(normalizeText(channel.getName()))) {
                            targetCategoryPosition = i;
                            found = true;
                            break;
                        }
                    }
                }
                if (found) break;
            }
        }

        // With no match, position 0, the favorites category, is shown.
        String activeCategoryName = categoryNames.get(targetCategoryPosition);
        List<Channel> activeChannels = combinedCategoryMap.get(activeCategoryName);
        if (textChannelsHeader != null) {
            textChannelsHeader.setText(activeCategoryName);
        }
        // Selecting a category swaps the channel list through showCategoryHeader.
        categoryAdapter = new CategoryAdapter(requireContext(), categoryNames, combinedCategoryMap, targetCategoryPosition, "COMBINED",
                selectedCategory -> showCategoryHeader(combinedCategoryMap, selectedCategory));
        categoryRecyclerView.setAdapter(categoryAdapter);
        categoryRecyclerView.setVisibility(View.VISIBLE);
        channelRecyclerView.setVisibility(View.VISIBLE);
        int finalTargetCategoryPosition = targetCategoryPosition;
        // Posted so the scroll runs after the new adapter has been laid out.
        categoryRecyclerView.post(() -> scrollCategoryToPosition(finalTargetCategoryPosition));
        if (activeChannels != null) {
            liveTvAdapter.updateChannelsList(activeChannels, masterUrl, activeCategoryName, "COMBINED", activeCategoryName);

            if (!channelNorm.isEmpty()) {
                for (int i = 0; i < activeChannels.size(); i++) {
                    if (channelNorm.equalsIgnoreCase(normalizeText(activeChannels.get(i).getName()))) {
                        int finalChannelPosition = i;
                        // The playing channel is scrolled to and focused only when it is in the
                        // chosen category.
                        channelRecyclerView.post(() -> {

                            scrollChannelToPosition(finalChannelPosition);
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates the header and swaps the channel list; a name missing from the map leaves the list
     * unchanged.
     */
    private void showCategoryHeader(Map<String, List<Channel>> categoryChannelsMap, String categoryName) {
        if (textChannelsHeader != null) {
            textChannelsHeader.setText(categoryName);
        }

        List<Channel> channelsForCategory = categoryChannelsMap.get(categoryName);

        if (channelsForCategory != null) {
            liveTvAdapter.updateChannelsList(channelsForCategory, masterUrl, categoryName, "COMBINED", categoryName);
        }
    }

    private void scrollCategoryToPosition(int position) {
        // Checks isAdded because this runs from a posted runnable, possibly after the fragment
        // left.
        if (isAdded() && categoryRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) categoryRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    private void scrollChannelToPosition(int position) {
        if (isAdded() && channelRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) channelRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            // The 200 ms delay gives the list time to lay out the scrolled row before it is
            // focused.
            channelRecyclerView.postDelayed(() -> focusChannelAt(position), 200);
        }
    }

    private void focusChannelAt(int position) {
        // findViewByPosition returns null when that row is not laid out, and then nothing is
        // focused.
        View view = channelRecyclerView.getLayoutManager().findViewByPosition(position);
        if (view != null) {
            view.requestFocus();
            view.setSelected(true);
        }
    }
}
