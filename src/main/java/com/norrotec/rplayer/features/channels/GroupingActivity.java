/*
 * Shows the playlist's channels grouped by country or by network as a three-column grid, with a
 * search bar that filters groups by title, and opens ChannelsActivity for the tapped group.
 * onCreate reads the mode and master URL from the intent and wires the views and listeners. In
 * country mode it first fills countryDataMap from an asset, then asks PlaylistManager to load
 * data; the success callback turns the grouped channel map into sorted GroupItems. allGroupItems
 * keeps the full list and groupItems the visible subset. The adapter holds the groupItems list
 * itself, so filtering rewrites that list in place and then notifies the adapter.
 */
package com.norrotec.rplayer.features.channels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.GroupItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupingActivity extends AppCompatActivity {

    /**
     * Starts true and is overwritten by the premium-status observer in onCreate each time the
     * status emits.
     */
    private boolean isUserPremium = true;

    LinearLayout progressView, errorView;
    RecyclerView recyclerView;
    GroupingAdapter adapter;
    /**
     * Any value other than "COUNTRY" gets the network title and the network map, but network logos
     * are looked up only when the value is exactly "NETWORK".
     */
    String groupingMode; // "COUNTRY" or "NETWORK"
    private String masterUrl;
    private ExecutorService executorService;
    /**
     * Holds every group from the last successful load, sorted; the search filter always reads from
     * here.
     */
    final List<GroupItem> allGroupItems = new ArrayList<>();
    /**
     * The visible subset, and the same list object passed to the adapter, so it must be changed in
     * place rather than reassigned.
     */
    final List<GroupItem> groupItems = new ArrayList<>();
    /**
     * Keys are lower-cased country codes; each value is {display name, flag URL} read from the
     * assets JSON.
     */
    final Map<String, String[]> countryDataMap = new HashMap<>();
    private LinearLayout titleBar, searchBar, bannerContainer;
    private EditText editTextSearch;
    private TextView textViewTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouping_activity);

        groupingMode = getIntent().getStringExtra("GROUPING_MODE");
        masterUrl = getIntent().getStringExtra("MasterM3uUrl");
        executorService = Executors.newSingleThreadExecutor();

        initializeViews();
        setupListeners();
        // When premium, the banner container is hidden and no banner is loaded; otherwise the
        // banner WebView is passed to AdsterraHelper.loadBanner.
        PremiumManager.getInstance().getPremiumStatus().observe(this, isPremium -> {
            isUserPremium = isPremium;
            if (isPremium && bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
                return;
            }
            WebView banner = findViewById(R.id.adsterra_banner_1);
            AdsterraHelper.loadBanner(banner);
        });
        if ("COUNTRY".equals(groupingMode)) {
            textViewTitle.setText(R.string.by_country);
            // Runs before loadAndGroupData so the country table is filled by the time the success
            // callback looks up keys.
            loadCountriesFromAssets();
        } else {
            textViewTitle.setText(R.string.by_network);
        }

        loadAndGroupData();
    }
    private void initializeViews() {
        progressView = findViewById(R.id.linear_progress);
        errorView = findViewById(R.id.linear_error_state);
        recyclerView = findViewById(R.id.grouping_recycler_view);
        textViewTitle = findViewById(R.id.ShowTitleTextview);
        bannerContainer = findViewById(R.id.banner_container);
        titleBar = findViewById(R.id.linear1);
        searchBar = findViewById(R.id.linear3);
        editTextSearch = findViewById(R.id.edittext1);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The tapped group's key, not its display title, is sent as the filter tag, together with
        // the master URL and mode so the next screen can load and filter the same playlist.
        adapter = new GroupingAdapter(this, groupItems, item -> {
            // Open the channel list filtered by the selected group
            Intent intent = new Intent(this,ChannelsActivity.class );
            intent.putExtra("TopicTitle", item.getTitle());
            intent.putExtra("MasterM3uUrl", masterUrl);
            intent.putExtra("FilterTag", item.getFilterValue());
            intent.putExtra("GroupingMode", groupingMode);
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);
    }
    private void setupListeners() {
        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        // Retry reruns the whole load, including the progress and error view toggling.
        findViewById(R.id.btn_retry).setOnClickListener(v -> loadAndGroupData());
        findViewById(R.id.imageview1).setOnClickListener(v -> toggleSearchView(true));
        // Closing search clears the text, which fires the watcher with an empty query and restores
        // the full list.
        findViewById(R.id.textview1).setOnClickListener(v -> toggleSearchView(false));
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filtering runs on every keystroke, so the list is already up to date when the search
            // key is pressed.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { applySearchFilter(s.toString()); }
            @Override public void afterTextChanged(Editable s) {}
        });
        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            // The search action only hides the keyboard; returning true consumes it so the editor
            // does not handle it further.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); return true; }
            return false;
        });
    }
    private void loadCountriesFromAssets() {
        try {
            InputStream is = getAssets().open("countries.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            // The asset is expected to be a JSON array of objects, each with "code", "name" and
            // "flagUrl" strings.
            String json = new String(buffer, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Codes are lower-cased, and lookups use the map key as given, so only lower-case
                // keys from PlaylistManager find an entry.
                String code = jsonObject.getString("code").toLowerCase();
                String name = jsonObject.getString("name");
                String flagUrl = jsonObject.getString("flagUrl");
                countryDataMap.put(code, new String[]{name, flagUrl});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void toggleSearchView(boolean showSearch) {
        // Animate the header change
        ViewGroup rootView = findViewById(R.id.header_container);
        TransitionSet transition = new TransitionSet();
        transition.addTransition(new ChangeBounds());
        transition.addTransition(new Fade());
        transition.setDuration(300L);
        // Must be called before the visibility changes below, so that those changes animate over
        // 300 ms instead of jumping.
        TransitionManager.beginDelayedTransition(rootView, transition);

        titleBar.setVisibility(showSearch ? View.GONE : View.VISIBLE);
        searchBar.setVisibility(showSearch ? View.VISIBLE : View.GONE);

        if (showSearch) {
            editTextSearch.requestFocus();
            // Focus is requested first because showSoftInput targets the focused EditText.
            showKeyboard();
        } else {
            hideKeyboard();
            editTextSearch.setText("");
        }
    }
    private void applySearchFilter(String query) {
        List<GroupItem> filteredList = new ArrayList<>();
        // The empty check happens before trimming, so a query of only spaces trims to "", which
        // every title contains, and all items show.
        if (TextUtils.isEmpty(query)) {
            groupItems.clear();
            groupItems.addAll(allGroupItems);
        } else {
            // Matching is a case-insensitive substring test on the display title; for example " ne
            // " becomes "ne" and keeps "Nepal" and "Netherlands".
            String lowerCaseQuery = query.toLowerCase().trim();
            for (GroupItem item : allGroupItems) {
                if (item.getTitle().toLowerCase().contains(lowerCaseQuery)) {
                    filteredList.add(item);
                }
            }
            groupItems.clear();
            groupItems.addAll(filteredList);
        }
        // A full refresh, since the list can change arbitrarily between queries.
        adapter.notifyDataSetChanged();
    }
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
        }
    }
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
        }
    }
    /**
     * Shows the spinner and hides the list and error views until one of the callbacks runs.
     */
    private void loadAndGroupData() {
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);

        PlaylistManager.getInstance().loadData(this, masterUrl, new PlaylistManager.LoadCallback() {
            @Override
            public void onSuccess() {
                Map<String, List<Channel>> channelsMap;

                if ("COUNTRY".equals(groupingMode)) {
                    channelsMap = PlaylistManager.getInstance().getChannelsByCountry();
                } else {
                    channelsMap = PlaylistManager.getInstance().getChannelsByNetwork();
                }

                List<GroupItem> tempItems = new ArrayList<>();
                for (Map.Entry<String, List<Channel>> entry : channelsMap.entrySet()) {
                    String key = entry.getKey(); // Country code or network name
                    // The count is the size of the channel list stored under this group key.
                    int channelCount = entry.getValue().size();

                    String displayName = key;
                    // Stays empty when no image is found; the adapter then shows its default
                    // image.
                    String flagUrl = "";

                    if ("COUNTRY".equals(groupingMode)) {
                        // For example, key "us" with an entry gets the translated or JSON name and
                        // the flag URL, while an unknown key "xx" is shown as "XX" with no flag.
                        if (countryDataMap.containsKey(key)) {
                            String[] data = countryDataMap.get(key);
                            // Localized name from the string resources
                            displayName = getTranslatedCountryName(key, data[0]);
                            flagUrl = data[1];
                        } else {
                            displayName = key.toUpperCase();
                        }
                    } else if ("NETWORK".equals(groupingMode)) {
                        // The first channel with a non-empty network logo supplies the group
                        // image, passed through decodeStringIfNecessary; if none has one, the URL
                        // stays empty.
                        for (Channel channel : entry.getValue()) {
                            if (channel.getNetworkLogo() != null && !channel.getNetworkLogo().isEmpty()) {
                                flagUrl = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getNetworkLogo());
                                break;
                            }
                        }
                    }
                    tempItems.add(new GroupItem(displayName, key, flagUrl, channelCount));
                }

                // Sorting uses the display title, so translated names decide the order, ignoring
                // case.
                Collections.sort(tempItems, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));
                groupItems.clear();
                groupItems.addAll(tempItems);
                // The full list is copied from the freshly sorted visible list; a search query
                // still in the box is not reapplied, so all groups show after a reload.
                allGroupItems.clear();
                allGroupItems.addAll(groupItems);
                adapter.notifyDataSetChanged();
                progressView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMessage) {
                // Only the views are switched; the error message text is not shown.
                progressView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Builds "country_" plus the lower-cased code; getIdentifier returns 0 when no such string
     * resource exists, and then the JSON name is used instead.
     */
    final String getTranslatedCountryName(String countryCode, String defaultName) {
        // Dynamically find the string resource ID for the given country code
        // e.g., "country_us" for "US", "country_ca" for "CA", etc.

        // Sanitize the code to match the key in strings.xml
        String resourceKey = "country_" + countryCode.toLowerCase();

        // Get the dynamic resource ID
        int resourceId = getResources().getIdentifier(resourceKey, "string", getPackageName());

        if (resourceId != 0) {
            // If the key was found, get the string value
            return getString(resourceId);
        } else {
            // If the key was not found (e.g., new code not yet in strings.xml),
            // return the original name from the JSON file as a fallback.
            return defaultName;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow stops the single-thread executor created in onCreate and interrupts any task
        // still running on it.
        if (executorService != null) executorService.shutdownNow();
    }
}
