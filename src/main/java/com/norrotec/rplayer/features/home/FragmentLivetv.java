/*
 * Builds the live TV home screen: up to fourteen pre-laid-out category rows inside a scroll view,
 * each holding a horizontal channel list, plus entry points to country and network groupings.
 * LiveTvViewModel supplies a load state, which swaps the progress, content and error views, and a
 * list of categories. Each category in turn exposes its own channel LiveData that fills its row.
 * Rows start hidden and become visible only once their category delivers a non-empty channel list.
 * The view model's master playlist URL is passed to every adapter and every screen launched from
 * here.
 */
package com.norrotec.rplayer.features.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.ChannelsActivity;
import com.norrotec.rplayer.features.channels.GroupingActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class FragmentLivetv extends Fragment {

    private LiveTvViewModel liveTvViewModel;

    private LinearLayout bannerContainer;
    private ScrollView scrollView;
    private LinearLayout progressLayout, errorLayout;
    private Button retryButton;
    private WebView adsterra_banner_1;

    private FrameLayout menuCountries;
    private FrameLayout menuNetworks;

    /**
     * Fixed slots matching row_1 to row_14 in the layout; categories beyond the fourteenth have no
     * slot and are never shown.
     */
    private final View[] rows = new View[14];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_livetv, container, false);
        liveTvViewModel = new ViewModelProvider(this).get(LiveTvViewModel.class);

        initializeViews(view);
        setupParentPadding(view);
        setupObservers();

        Log.d("PremiumDebug", "FragmentLivetv: onCreateView called. Setting up Adsterra banner.");
        AdsterraHelper.setupBanner(adsterra_banner_1, getViewLifecycleOwner(), bannerContainer);
        liveTvViewModel.loadData();

        return view;
    }

    private void initializeViews(View view) {
        bannerContainer = view.findViewById(R.id.banner_container);
        scrollView = view.findViewById(R.id.vscroll2);
        progressLayout = view.findViewById(R.id.linear_progress);
        errorLayout = view.findViewById(R.id.linear_error_state);
        retryButton = view.findViewById(R.id.btnRetry);
        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);

        // Unlike the grid screens, the retry button is found directly in the fragment layout and
        // is used without a null check.
        retryButton.setOnClickListener(v -> reloadData(v));

        menuCountries = view.findViewById(R.id.menu_countries);
        menuNetworks = view.findViewById(R.id.menu_networks);

        // The grouping menus are optional in the layout; each launches GroupingActivity with a
        // mode of COUNTRY or NETWORK plus the master URL.
        if (menuCountries != null) menuCountries.setOnClickListener(v -> launchCountryGrouping(v));
        if (menuNetworks != null) menuNetworks.setOnClickListener(v -> launchNetworkGrouping(v));

        rows[0] = view.findViewById(R.id.row_1);
        rows[1] = view.findViewById(R.id.row_2);
        rows[2] = view.findViewById(R.id.row_3);
        rows[3] = view.findViewById(R.id.row_4);
        rows[4] = view.findViewById(R.id.row_5);
        rows[5] = view.findViewById(R.id.row_6);
        rows[6] = view.findViewById(R.id.row_7);
        rows[7] = view.findViewById(R.id.row_8);
        rows[8] = view.findViewById(R.id.row_9);
        rows[9] = view.findViewById(R.id.row_10);
        rows[10] = view.findViewById(R.id.row_11);
        rows[11] = view.findViewById(R.id.row_12);
        rows[12] = view.findViewById(R.id.row_13);
        rows[13] = view.findViewById(R.id.row_14);

        // All rows are hidden up front, so empty slots and categories still waiting for channels
        // never show a bare header.
        for (View row : rows) {
            if (row != null) row.setVisibility(View.GONE);
        }
    }

    private void setupParentPadding(View currentView) {
        final Fragment parent = getParentFragment();
        if (parent instanceof FragmentHome) {
            final FragmentHome home = (FragmentHome) parent;
            // Deferred until after layout so the parent's app bar height is measured; unlike the
            // grid screens, the padding is the bare height, with the sides and bottom set to zero.
            currentView.post(() -> padScrollToAppBar(home));
        }
    }

    private void padScrollToAppBar(FragmentHome home) {
        final int toolbarHeight = home.getMeasuredAppBarHeight();
        if (toolbarHeight > 0) {
            scrollView.setPadding(0, toolbarHeight, 0, 0);
        }
    }

    private void setupObservers() {
        // Both observers are tied to the view lifecycle, so they stop with the view and a
        // recreated view registers fresh ones.
        liveTvViewModel.uiState.observe(getViewLifecycleOwner(), state -> applyUiState((LiveTvViewModel.UiState) state));
        liveTvViewModel.categories.observe(getViewLifecycleOwner(), categories -> applyCategories((List<LiveTvViewModel.LiveTvCategory>) categories));
    }

    private void reloadData(View retryButton) {
        liveTvViewModel.loadData();
    }

    private void launchCountryGrouping(View view) {
        Intent intent = new Intent(getContext(), GroupingActivity.class);
        intent.putExtra("GROUPING_MODE", "COUNTRY");
        intent.putExtra("MasterM3uUrl", liveTvViewModel.getMasterUrl());
        startActivity(intent);
    }

    private void launchNetworkGrouping(View view) {
        Intent intent = new Intent(getContext(), GroupingActivity.class);
        intent.putExtra("GROUPING_MODE", "NETWORK");
        intent.putExtra("MasterM3uUrl", liveTvViewModel.getMasterUrl());
        startActivity(intent);
    }

    private void applyUiState(LiveTvViewModel.UiState state) {
        progressLayout.setVisibility(state == LiveTvViewModel.UiState.LOADING ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(state == LiveTvViewModel.UiState.SUCCESS ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(state == LiveTvViewModel.UiState.ERROR ? View.VISIBLE : View.GONE);
    }

    private void applyCategories(List<LiveTvViewModel.LiveTvCategory> categories) {
        // Slots are filled by position. With 10 categories, rows 0 to 9 are bound and rows 10 to
        // 13 are hidden. With 16 categories, the last two are dropped.
        if (categories == null) return;

        for (int i = 0; i < rows.length; i++) {
            if (i < categories.size()) {
                bindCategoryToRow(rows[i], categories.get(i));
            } else {
                if (rows[i] != null) rows[i].setVisibility(View.GONE);
            }
        }
    }

    private void bindCategoryToRow(View row, LiveTvViewModel.LiveTvCategory category) {
        // Returns early when the slot view is missing, the fragment has no context, or the
        // category is null, leaving that row hidden.
        if (row == null || getContext() == null || category == null) return;

        final TextView rowTitle = row.findViewById(R.id.text_row_title);
        final ImageView showMore = row.findViewById(R.id.button_show_more);
        final RecyclerView rowRecycler = row.findViewById(R.id.recycler_row_content);

        // The title comes from a string resource chosen by the category's title key, never from
        // the key text itself.
        rowTitle.setText(getCategoryTitleResId(category.config.titleKey));

        // Captures the title view, so the launched screen receives the text actually displayed in
        // the row.
        showMore.setOnClickListener(v -> openCategoryChannels(rowTitle, category, v));

        // The topic domain is passed twice, beside the master URL and after the CATEGORY mode,
        // matching the updateChannelsList call that later fills this adapter.
        LiveTvAdapter adapter = new LiveTvAdapter(
                getContext(),
                new ArrayList<>(),
                liveTvViewModel.getMasterUrl(),
                category.config.topicDomain,
                null,
                false,
                "CATEGORY",
                category.config.topicDomain,
                null);

        rowRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rowRecycler.setAdapter(adapter);

        // Each row listens to its own category's channel LiveData, so rows fill independently as
        // each category's channels arrive.
        category.channels.observe(getViewLifecycleOwner(), channels -> updateRowContent(adapter, category, row, showMore, (List<Channel>) channels));
    }

    private void updateRowContent(LiveTvAdapter adapter, LiveTvViewModel.LiveTvCategory category, View row, ImageView showMore, List<Channel> channels) {
        // A category whose channel list is null or empty hides its row, even if that row was
        // visible before.
        if (channels == null || channels.isEmpty()) {
            row.setVisibility(View.GONE);
            return;
        }

        adapter.updateChannelsList(channels, liveTvViewModel.getMasterUrl(), category.config.topicDomain, "CATEGORY", category.config.topicDomain);
        row.setVisibility(View.VISIBLE);
        // The show-more arrow appears only once the row holds 20 channels: 19 hides it, while 20
        // or more shows it.
        showMore.setVisibility(channels.size() >= 20 ? View.VISIBLE : View.GONE);
    }

    private void openCategoryChannels(TextView title, LiveTvViewModel.LiveTvCategory category, View v) {
        Intent intent = new Intent(getContext(), ChannelsActivity.class);
        intent.putExtra("TopicTitle", title.getText().toString());
        intent.putExtra("MasterM3uUrl", liveTvViewModel.getMasterUrl());
        // FilterTag carries the same topic domain that the row's adapter was given.
        intent.putExtra("FilterTag", category.config.topicDomain);
        startActivity(intent);
    }

    private int getCategoryTitleResId(String key) {
        // Null and any unrecognised key fall back to the all-channels title; every other key
        // except livetv_cat_bein maps to a shared category string.
        if (key == null) return R.string.livetv_all_channels;
        switch (key) {
            case "livetv_cat_bein":
                return R.string.livetv_cat_bein;
            case "livetv_cat_news":
                return R.string.category_news;
            case "livetv_cat_sports":
                return R.string.category_sports;
            case "livetv_cat_entertainment":
                return R.string.category_entertainment;
            case "livetv_cat_kids":
                return R.string.category_kids;
            case "livetv_cat_documentary":
                return R.string.category_documentary;
            case "livetv_cat_music":
                return R.string.category_music;
            case "livetv_cat_culture":
                return R.string.category_culture;
            case "livetv_cat_family":
                return R.string.category_family;
            case "livetv_cat_cooking":
                return R.string.category_cooking;
            case "livetv_cat_general":
                return R.string.category_general;
            case "livetv_cat_series":
                return R.string.category_series;
            case "livetv_cat_movies":
                return R.string.category_movies;
            default:
                return R.string.livetv_all_channels;
        }
    }
}
