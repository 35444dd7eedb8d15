/*
 * Shows the channels of one playlist in a grid with a search bar that can be opened and closed,
 * using the title, playlist URL, filter tag and grouping mode from the launching Intent. A URL
 * without ".m3u" goes straight to PlaylistManager's JSON loader, whose success callback filters
 * its pre-grouped maps by country, network or category into allCategoryChannels. Otherwise a
 * single-thread executor downloads the text and either parses it as M3U into m3uItems or, when the
 * #EXTM3U header is missing, falls back to the JSON path. Results are posted to the main thread
 * through mainThreadHandler before an adapter is swapped in and setUiState switches among the
 * loading, content and error views. Search filters m3uItems when it holds items and
 * allCategoryChannels otherwise.
 */
package com.norrotec.rplayer.features.channels;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.M3uItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChannelsActivity extends AppCompatActivity {

    // All UI elements
    RecyclerView recyclerView;
    TextView textViewTitle;
    /**
     * Playlist address from the Intent; its text decides between M3U and JSON loading, and a null
     * or empty value shows the error view at startup.
     */
    String masterUrl;
    /**
     * Country, network or category name that JSON results are narrowed to; in category mode a null
     * tag, All or Local keeps every channel.
     */
    String filterTag;

    /**
     * COUNTRY or NETWORK selects the matching PlaylistManager map in the JSON callback; any other
     * value, including null, falls through to category filtering.
     */
    String groupingMode;
    private LinearLayout searchBar, titleBar, progressView, errorView, banner_container;
    private WebView adsterra_banner_1;
    private EditText editTextSearch;
    /**
     * Adapter for JSON-sourced Channel rows; it and m3uAdapter share the one RecyclerView and are
     * swapped in by showChannels and showM3uItems.
     */
    LiveTvAdapter channelAdapter;
    private M3uPlaylistAdapter m3uAdapter;

    /**
     * A single worker thread runs downloads one after another, so a retry queues behind a download
     * that is still running instead of overlapping it.
     */
    private ExecutorService executorService;

    /**
     * Overwritten by the premium observer registered in onCreate; a true value hides the banner
     * container.
     */
    private boolean isUserPremium = true;

    /**
     * Full result of the last non-empty JSON filter; search builds subsets from it, and an empty
     * query hands it back to the adapter unchanged.
     */
    final List<Channel> allCategoryChannels = new ArrayList<>();
    /**
     * Full result of the last non-empty M3U parse; while it holds items, search works on it
     * instead of allCategoryChannels.
     */
    private final List<M3uItem> m3uItems = new ArrayList<>();

    /**
     * Moves results from the executor thread and the playlist callback onto the UI thread, because
     * views may only be touched there.
     */
    final  Handler mainThreadHandler = new Handler(Looper.getMainLooper());


    /**
     * Each state makes exactly one of progressView, recyclerView and errorView visible in
     * setUiState.
     */
    public enum UiState {
        LOADING,
        CONTENT,
        ERROR
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channels);
        // The executor has to exist before loading starts so that loadAndFilterChannels can submit
        // the M3U download to it.
        executorService = Executors.newSingleThreadExecutor();
        initializeViews();
        // handleIntent must run before the URL check below because it is what fills masterUrl,
        // filterTag and groupingMode.
        handleIntent();
        setupListeners();
        if (masterUrl != null && !masterUrl.isEmpty()) {
            loadAndFilterChannels();
        } else {
            setUiState(UiState.ERROR);
        }
        // Each premium status change goes to onPremiumStatusChanged, which hides the banner
        // container when the value is true.
        PremiumManager.getInstance().getPremiumStatus().observe(this, this::onPremiumStatusChanged);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // Queued retries are discarded along with the interrupted download, so no new work
            // starts once the activity is gone.
            executorService.shutdownNow(); // Immediately attempts to stop all actively executing tasks
        }
    }
    private void initializeViews() {
        titleBar = findViewById(R.id.linear1);
        searchBar = findViewById(R.id.linear3);
        progressView = findViewById(R.id.linear_progress);
        errorView = findViewById(R.id.linear_error_state);
        adsterra_banner_1 = findViewById(R.id.adsterra_banner_1);
        recyclerView = findViewById(R.id.channels_recycler_view);
        editTextSearch = findViewById(R.id.edittext1);
        banner_container = findViewById(R.id.banner_container);
        textViewTitle = findViewById(R.id.ShowTitleTextview);

        // Both adapters start empty; the grid shows channelAdapter until a load result decides
        // which adapter to display.
        m3uAdapter = new M3uPlaylistAdapter(this, new ArrayList<>());
        // Initialize LiveTvAdapter with an empty list initially
        channelAdapter = new LiveTvAdapter(this, new ArrayList<>(), null,null,null, false,null,null,null);

        // RecyclerView setup
        int spanCount = isTvDevice(this) ? 6 : 3;
        // Six columns when isTvDevice reports a TV and three otherwise.
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        recyclerView.setAdapter(channelAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isUserPremium){

        }
    }

    /**
     * A device counts as a TV if the current UI mode is television or, failing that, if the
     * package manager reports the leanback feature.
     */
    private boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        } else {
            // Check for the leanback feature as a secondary confirmation
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }

    }
    private void handleIntent() {
        Intent intent = getIntent();
        // Any missing extra leaves its field null; the title text is read again in the JSON
        // callback to detect the keyword-based category case.
        textViewTitle.setText(intent.getStringExtra("TopicTitle"));
        masterUrl = intent.getStringExtra("MasterM3uUrl");
        filterTag = intent.getStringExtra("FilterTag");
        groupingMode = intent.getStringExtra("GroupingMode");
    }

    private void loadAndFilterChannels() {
        // Loading is shown before either path starts; the chosen path later replaces it with
        // content or the error view.
        setUiState(UiState.LOADING);
        // Decide which method to call based on the URL type
        if (masterUrl != null && !masterUrl.toLowerCase().contains(".m3u")) {
            // This looks like a JSON URL
            try {
                // The JSON load is started on the calling thread; PlaylistManager answers through
                // the callback, and only exceptions thrown while starting it reach this catch.
                parseJsonPlaylist();
            } catch (Exception e) {
                setUiState(UiState.ERROR);
            }
        } else {
            // Assume it's a standard M3U URL
            executorService.execute(this::fetchAndParseM3u);

        }
    }

    /**
     * Wraps the JSON parsing call in a try-catch block to handle any synchronous exceptions.
     */
    private void parseJsonPlaylistOrError() {
        // Used when the downloaded text lacks the M3U header; it runs on the main thread, and any
        // exception thrown while starting the JSON load becomes the error view.
        try {
            parseJsonPlaylist();
        } catch (Exception e) {
            setUiState(UiState.ERROR);
        }
    }

    /**
     * Fetches the M3U URL content on a background thread using HttpURLConnection.
     * Content that is not an M3U playlist is handed to the JSON parser instead.
     */
    private void fetchAndParseM3u() {
        try {
            final URL url = new URL(masterUrl);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Ten-second connect and read limits make a stalled server end in the catch block and
            // the error view instead of occupying the single worker thread indefinitely.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            final StringBuilder content = new StringBuilder();
            // Lines are joined again with newlines so parseM3uString can split them;
            // try-with-resources closes the reader, and the finally block releases the connection
            // even when reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
            } finally {
                urlConnection.disconnect();
            }

            // Trimming removes leading blank lines and whitespace, so a body that begins with an
            // empty line followed by #EXTM3U still passes the header test.
            final String m3uContent = content.toString().trim();
            if (m3uContent.startsWith("#EXTM3U")) {
                // parseM3uString runs here on the worker thread and posts its own result to the UI
                // thread.
                parseM3uString(m3uContent);
            } else {
                // Any other body, such as JSON, is requested again through PlaylistManager using
                // the same masterUrl.
                mainThreadHandler.post(() -> parseJsonPlaylistOrError());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed URLs, network failures and HTTP error responses raised by getInputStream
            // all end here as the error view.
            mainThreadHandler.post(() -> showLoadError());
        }
    }

    /**
     * Updates the ad banner visibility based on premium status.
     * @param isPremium True if the user is premium, false otherwise.
     */
    private void onPremiumStatusChanged(Boolean isPremium) {
        // Only a true value changes the UI by hiding the banner container; false just records the
        // status.
        this.isUserPremium = isPremium;
        if (this.isUserPremium) {
            if (banner_container != null) {
                banner_container.setVisibility(View.GONE);
            }
        }
    }

    private void setupListeners() {
        findViewById(R.id.img_back).setOnClickListener(this::handleBackClick);
        findViewById(R.id.imageview1).setOnClickListener(this::openSearch);
        findViewById(R.id.textview1).setOnClickListener(this::closeSearch);
        // The retry button repeats the whole load, including the choice between M3U and JSON.
        errorView.findViewById(R.id.btn_retry).setOnClickListener(this::retryLoad);

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every change, including the empty text left when closeSearch
                // clears the field, which restores the full list.
                applySearchFilter(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        editTextSearch.setOnEditorActionListener(this::onSearchEditorAction);
    }


    /**
     * Only the keyboard's search action is consumed, by hiding the keyboard, because filtering
     * already happened as the text changed; other actions return false so the default handling
     * applies.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            return true;
        }
        return false;
    }

    private void handleBackClick(View view) {
        onBackPressed();
    }

    private void openSearch(View view) {
        toggleSearchView(true);
    }

    private void closeSearch(View view) {
        toggleSearchView(false);
    }

    private void retryLoad(View view) {
        loadAndFilterChannels();
    }

    private void loadBannerAd() {
        AdsterraHelper.loadBanner(adsterra_banner_1);
    }

    /**
     * Asks PlaylistManager to load masterUrl and, on success, builds filteredChannels from its
     * grouped maps according to groupingMode before posting the list for display.
     */
    private void parseJsonPlaylist() {
        PlaylistManager.getInstance().loadData(this, masterUrl, new PlaylistManager.LoadCallback() {

            @Override
            public void onSuccess() {
                // This logic runs after the PlaylistManager has successfully loaded the channels.
                final List<Channel> filteredChannels = new ArrayList<>();
                // The lower-cased title decides the isBeinManual special case in category mode.
                final String screenTitle = textViewTitle.getText().toString().toLowerCase(Locale.ROOT);

                // Country and network modes compare the decoded key exactly, ignoring case, and
                // merge the lists of every matching key; for example, filterTag France matches a
                // key that decodes to FRANCE but not one that decodes to France 2.
                if ("COUNTRY".equals(groupingMode)) {
                    // Filtering by country: the filterTag is the country name we need to find.
                    String countryToFind = filterTag.toLowerCase(Locale.ROOT);

                    // The pre-organized map of channels by country tag.
                    Map<String, List<Channel>> channelsByCountry = PlaylistManager.getInstance().getChannelsByCountry();

                    // Loop through all the country tags (keys) in the map.
                    for (Map.Entry<String, List<Channel>> entry : channelsByCountry.entrySet()) {
                        // Decode the tag and compare it to our target.
                        String decodedCountryTag = PlaylistManager.getInstance().decodeStringIfNecessary(entry.getKey());
                        // Keys that decode to null are skipped.
                        if (decodedCountryTag != null && decodedCountryTag.toLowerCase(Locale.ROOT).equals(countryToFind)) {
                            // If we find a match, we add all its channels to our filtered list.
                            filteredChannels.addAll(entry.getValue());
                        }
                    }

                } else if ("NETWORK".equals(groupingMode)) {
                    // Filtering by network: the filterTag is the network name we need to find.
                    String networkToFind = filterTag.equalsIgnoreCase("Other") ? "other" : filterTag.toLowerCase(Locale.ROOT);

                    // The pre-organized map of channels by network tag.
                    Map<String, List<Channel>> channelsByNetwork = PlaylistManager.getInstance().getChannelsByNetwork();

                    // Loop through all the network tags (keys) in the map.
                    for (Map.Entry<String, List<Channel>> entry : channelsByNetwork.entrySet()) {
                        // Decode the tag and compare it to our target.
                        String decodedNetworkTag = PlaylistManager.getInstance().decodeStringIfNecessary(entry.getKey());
                        // Same exact comparison as the country loop, with any casing of Other
                        // turned into other.
                        if (decodedNetworkTag != null && decodedNetworkTag.toLowerCase(Locale.ROOT).equals(networkToFind)) {
                            // If we find a match, we add all its channels to our filtered list.
                            filteredChannels.addAll(entry.getValue());
                        }
                    }

                } else {
                    // Filtering by category (genre), or showing all channels.
                    final Map<String, List<Channel>> categoryMap = PlaylistManager.getInstance().getChannelsByCategory();
                    // All or Local in any case, or a missing tag, keeps every channel from
                    // getAllChannels without consulting the category map.
                    boolean isGeneralFilter = filterTag == null || filterTag.equalsIgnoreCase("All") || filterTag.equalsIgnoreCase("Local");

                    if (isGeneralFilter) {
                        filteredChannels.addAll(PlaylistManager.getInstance().getAllChannels());
                    } else {
                        String targetCategory = filterTag.toLowerCase(Locale.ROOT);
                        // When the title contains the keyword tested here, filterTag is ignored:
                        // only categories whose key contains sports are used, and within them only
                        // channels whose decoded name contains that keyword.
                        boolean isBeinManual = screenTitle.contains("bein");

                        if (categoryMap != null) {
                            for (Map.Entry<String, List<Channel>> entry : categoryMap.entrySet()) {
                                String decodedCategoryKey = PlaylistManager.getInstance().decodeStringIfNecessary(entry.getKey());
                                if (decodedCategoryKey == null) continue;

                                String safeDecodedKey = decodedCategoryKey.toLowerCase(Locale.ROOT);

                                // Unlike the country and network modes, category matching uses
                                // substrings; for example, tag news matches both World News and
                                // News HD, and a channel listed under both keys is added once for
                                // each.
                                boolean isMatch = isBeinManual ? safeDecodedKey.contains("sports") : safeDecodedKey.contains(targetCategory);
                                if (isMatch) {
                                    if (isBeinManual) {
                                        for (Channel channel : entry.getValue()) {
                                            String decodedChannelName = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getName());
                                            if (decodedChannelName != null && decodedChannelName.toLowerCase(Locale.ROOT).contains("bein")) {
                                                filteredChannels.add(channel);
                                            }
                                        }
                                    } else {
                                        filteredChannels.addAll(entry.getValue());
                                    }
                                }
                            }
                        }
                    }
                }

                // Finally, post the consolidated list of filtered channels to the UI thread.
                mainThreadHandler.post(() -> showChannels(filteredChannels));
            }

            // Failures are also routed through the main thread before the error view is shown.
            @Override
            public void onError(String errorMessage) {
                // This runs if fetching or parsing the JSON fails.
                mainThreadHandler.post(() -> showErrorState());
            }

            /**
             * Updates the UI to show an error message.
             */
            private void showErrorState() {
                setUiState(UiState.ERROR);
            }

            /**
             * Updates the UI to show the list of channels.
             * @param channels The final list of channels to display.
             */
            private void showChannels(List<Channel> channels) {
                // An empty filter result shows the error view and leaves the previous
                // allCategoryChannels untouched.
                if (!channels.isEmpty()) {
                    allCategoryChannels.clear();
                    allCategoryChannels.addAll(channels);

                    // Set our adapter and update its data.
                    recyclerView.setAdapter(channelAdapter);
                    channelAdapter.updateChannelsList(allCategoryChannels, masterUrl, filterTag, groupingMode, filterTag);
                    setUiState(UiState.CONTENT);
                } else {
                    // This handles the case where the filter returned no results.
                    setUiState(UiState.ERROR);
                }
            }
        });
    }

    /**
     * Parses the M3U string content into a list of M3uItem objects.
     */
    private void parseM3uString(String m3uContent) {
        // Walks the lines and pairs each #EXTINF line with the next line that does not start with
        // # as its stream URL; a URL with no #EXTINF before it is ignored, and an #EXTINF that is
        // followed by another #EXTINF before any URL is dropped.
        final List<M3uItem> m3uItems1 = new ArrayList<>();
        final String[] lines = m3uContent.split("\\r?\\n");
        M3uItem currentItem = null;

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.equals("#EXTM3U")) {
                continue;
            }

            if (line.startsWith("#EXTINF:")) {
                currentItem = new M3uItem();
                // The title is everything after the first comma; for example, #EXTINF:-1
                // tvg-logo="a.png",News 24 gives News 24.
                final String[] parts = line.split(",", 2);
                if (parts.length > 1) {
                    currentItem.title = parts[1].trim();
                }
                if (line.contains("tvg-logo=\"")) {
                    // The offset 10 is the length of tvg-logo=" so the substring starts at the
                    // first character of the value, which gives a.png in the example above; a
                    // missing closing quote or an empty value leaves logo unset.
                    final int logoStartIndex = line.indexOf("tvg-logo=\"") + 10;
                    final int logoEndIndex = line.indexOf("\"", logoStartIndex);
                    if (logoEndIndex > logoStartIndex) {
                        currentItem.logo = line.substring(logoStartIndex, logoEndIndex);
                    }
                }
            } else if (!line.startsWith("#") && currentItem != null) {
                // Reaching here means a URL line that follows an #EXTINF, so it completes the
                // current item.
                currentItem.url = line;
                final String lowerCaseUrl = line.toLowerCase(Locale.ROOT);
                currentItem.isVod = lowerCaseUrl.endsWith(".mp4") || lowerCaseUrl.endsWith(".mkv") || lowerCaseUrl.endsWith(".avi") || lowerCaseUrl.contains("/movie/") || lowerCaseUrl.contains("/series/");
                m3uItems1.add(currentItem);
                // Resetting the item means a second URL line without its own #EXTINF is ignored.
                currentItem = null;
            }
        }
        // Once parsing is done, post the result to the UI thread
        mainThreadHandler.post(() -> showM3uItems(m3uItems1));
    }

    /**
     * A non-empty result replaces m3uItems and puts m3uAdapter in the grid; because
     * applySearchFilter prefers m3uItems whenever it holds items, search then works on this list.
     */
    private void showM3uItems(List<M3uItem> items) {
        if (!items.isEmpty()) {
            m3uItems.clear();
            m3uItems.addAll(items);
            recyclerView.setAdapter(m3uAdapter);
            m3uAdapter.updateData(m3uItems);
            setUiState(UiState.CONTENT);
        } else {
            setUiState(UiState.ERROR);
        }
    }

    private void showLoadError() {
        setUiState(UiState.ERROR);
    }

    final void setUiState(UiState state) {
        progressView.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
    }

    private void applySearchFilter(String query) {
        // The M3U list is checked first, so once any M3U items have loaded, search ignores
        // allCategoryChannels.
        if (!m3uItems.isEmpty()) {
            if (TextUtils.isEmpty(query)) {
                m3uAdapter.updateData(m3uItems);
                return;
            }

            final List<M3uItem> filteredList = new ArrayList<>();
            // The query is lower-cased and trimmed while titles are only lower-cased, so typing "
            // news " finds titles that contain news.
            final String lowerCaseQuery = query.toLowerCase().trim();

            for (M3uItem item : m3uItems) {
                if (item.title != null && item.title.toLowerCase().contains(lowerCaseQuery)) {
                    filteredList.add(item);
                }
            }
            m3uAdapter.updateData(filteredList);

        } else {
            if (TextUtils.isEmpty(query)) {
                // An empty query gives the adapter the whole unfiltered category list again.
                channelAdapter.updateChannelsList(allCategoryChannels, masterUrl, filterTag, groupingMode, filterTag);
                return;
            }

            final List<Channel> initiallyFilteredList = new ArrayList<>();
            final String lowerCaseQuery = query.toLowerCase().trim();

            for (Channel channel : allCategoryChannels) {
                final String channelName = channel.getName();
                if (channelName != null && channelName.toLowerCase().contains(lowerCaseQuery)) {
                    initiallyFilteredList.add(channel);
                }
            }
            channelAdapter.updateChannelsList(initiallyFilteredList, masterUrl, filterTag, groupingMode, filterTag);
        }
    }

    private void toggleSearchView(boolean show) {
        final ViewGroup headerContainer = findViewById(R.id.header_container);
        final TransitionSet transition = new TransitionSet();
        transition.addTransition(new ChangeBounds()); // This will handle the expand/collapse effect
        transition.addTransition(new Fade());
        transition.setDuration(300L);
        // The transition has to begin before the visibility changes below so that it records the
        // old layout and animates to the new one.
        TransitionManager.beginDelayedTransition(headerContainer, transition);

        // Toggle the visibility of the two states
        titleBar.setVisibility(show ? View.GONE : View.VISIBLE);
        searchBar.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) {
            editTextSearch.requestFocus();
            showKeyboard();
        } else {
            hideKeyboard();
            // Clearing the text triggers onTextChanged with an empty query, which restores the
            // unfiltered list.
            editTextSearch.setText("");
        }
    }

    private void showKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is only a request, and the system may decline to show the keyboard.
            imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
        }
    }
}
