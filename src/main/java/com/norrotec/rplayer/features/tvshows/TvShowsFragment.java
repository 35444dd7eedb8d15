/*
 * Builds a TV shows browsing screen from a TvShowsViewModel: a paged slider that advances on its
 * own (hidden on TV devices), thirteen horizontal content rows, a row of networks and a banner
 * area. LiveData from the view model is observed with the view lifecycle owner and routed to
 * handlers that fill adapters and switch between a loading shimmer, the content and a
 * no-connection layout. When the parent is FragmentHome, the screen pads itself below the parent's
 * app bar and reports vertical scrolls to it. Tapping a row's "more" icon or a network opens
 * AllContentActivity with a link type, a title and a URL built by Constants.buildUrl.
 */
package com.norrotec.rplayer.features.tvshows;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.features.home.HomeRecyclerAdapter;
import com.norrotec.rplayer.features.home.SliderAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.SliderItem;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView.RecycledViewPool;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.core.widget.NestedScrollView.OnScrollChangeListener;
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback;

public class TvShowsFragment extends Fragment {

    /**
     * One pool, created in initializeContentRows and passed to every ContentRow, so view holders
     * from one row's RecyclerView can be reused by the others.
     */
    private RecycledViewPool sharedPool;

    // SLIDER
    private static final long SLIDER_DELAY_MS = 4000;
    /**
     * The same list instance is passed to SliderAdapter in setupTopSlider. handleSliderItems
     * clears and refills it in place instead of reassigning it, and onResume restarts the timer
     * only when it is non-empty.
     */
    private final List<SliderItem> sliderItems = new ArrayList<>();
    /**
     * Bound to the main looper, so moveToNextSlide runs on the UI thread. startAutoSlider removes
     * any pending post first, which keeps at most one post queued.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    private NestedScrollView nested_scroll_view_tvshows;
    private WebView adsterra_banner_1;
    private FrameLayout ironsource_banner_1;
    /**
     * Together with isIronSourceLoaded, stops loadIronSourceBanners from starting a second load.
     * It is set before init and cleared on load, on failure or on early exit, and onDestroyView
     * resets both flags.
     */
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;
    /**
     * Written only by applyPremiumStatus from the PremiumManager observer.
     */
    private boolean isUserPremium = false;
    /**
     * Hidden when the user is premium or when a banner load fails. Nothing in this class shows it
     * again.
     */
    private LinearLayout bannerContainer;

    // UI
    private ShimmerFrameLayout shimmer_content_container;
    private ShimmerFrameLayout shimmer_viewpager_container;
    private View noConnectionLayout;
    private Button retryButton;

    // SLIDER
    private FrameLayout sliderContainer;
    private ViewPager2 viewpager_slider;
    private SliderAdapter sliderAdapter;
    /**
     * Assigned only on non-TV devices, because setupTopSlider returns early on TV. onResume and
     * handleSliderItems check isTvDevice before they start the timer.
     */
    private Runnable sliderRunnable;

    // ViewModel
    private TvShowsViewModel viewModel;

    // Content Rows
    private ContentRow airingTodayRow, onTheAirRow, topRatedRow, actionAdventureRow, animationRow,
            comedyRow, crimeRow, dramaRow, sciFiFantasyRow,
            chineseRow, spanishRow, hindiRow, cartoonRow;

    /**
     * The current banner. It is destroyed in onDestroyView and before executeIronSourceBannerLoad
     * creates a replacement.
     */
    private IronSourceBannerLayout isBanner1;
    private RecyclerView networks_rec;
    private NetworkAdapter networkAdapter;

    /**
     * The steps run in this order because the views must be found before the rows, padding, scroll
     * listener, slider and observers use them. The ViewModel is scoped to this fragment. All
     * observers use the view lifecycle owner, so they stop with the view and are registered again
     * when the view is recreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvshows, container, false);

        viewModel = (TvShowsViewModel) new ViewModelProvider(this).get(TvShowsViewModel.class);

        initializeViews(view);
        initializeContentRows(view);
        setupParentPadding(view);
        setupScrollListener();
        setupTopSlider();
        initializeClickListeners();
        setupObservers();

        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), this::applyPremiumStatus);

        return view;
    }

    /**
     * Acts only on true: a later false updates the flag but leaves the banner container hidden.
     */
    private void applyPremiumStatus(Boolean isPremium) {
        isUserPremium = isPremium;
        if (isUserPremium) {
            if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Resets both load flags so a recreated view can load a banner again, and destroys the banner
     * that belonged to the old view's layout.
     */
    @Override
    public void onDestroyView() {
        isIronSourceLoaded = false;
        isIronSourceLoading = false;
        if (isBanner1 != null) IronSource.destroyBanner(isBanner1);
        super.onDestroyView();
    }

    /**
     * Removing the pending slide post means no page change fires while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        if (getActivity() != null) {
            IronSource.onPause(getActivity());
        }
        stopAutoSlider();
        super.onPause();
    }

    /**
     * The timer restarts only when slider data has already arrived and the device is not a TV,
     * matching the checks in handleSliderItems.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            IronSource.onResume(getActivity());
        }

        if (!isUserPremium) {
        }
        if (!sliderItems.isEmpty() && !isTvDevice()) {
            startAutoSlider();
        }
    }

    /**
     * The retry button is looked up inside the no-connection layout, not the root. Nested
     * scrolling is off on the networks row so the outer NestedScrollView handles vertical
     * scrolling.
     */
    private void initializeViews(@NonNull View view) {
        nested_scroll_view_tvshows = view.findViewById(R.id.nested_scroll_view_tvshows);
        shimmer_content_container = view.findViewById(R.id.shimmer_content_container);
        noConnectionLayout = view.findViewById(R.id.linear7);
        retryButton = noConnectionLayout.findViewById(R.id.btnRetry);

        sliderContainer = view.findViewById(R.id.slider_container);
        viewpager_slider = view.findViewById(R.id.viewpager_slider);

        shimmer_viewpager_container = view.findViewById(R.id.shimmer_viewpager_container);
        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);
        bannerContainer = view.findViewById(R.id.banner_container);
        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);

        networks_rec = view.findViewById(R.id.networks_rec);
        networkAdapter = new NetworkAdapter();
        LinearLayoutManager networkLayout = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        networks_rec.setLayoutManager(networkLayout);
        networks_rec.setHasFixedSize(false);
        networks_rec.setNestedScrollingEnabled(false);
        networks_rec.setAdapter(networkAdapter);
    }

    /**
     * Each row gets its own RecyclerView, title and "more" view ids, the link type "tv" and a
     * relative path. That path is turned into a full URL only when "more" is tapped.
     */
    private void initializeContentRows(@NonNull View view) {
        sharedPool = new RecycledViewPool();

        airingTodayRow = new ContentRow(view, R.id.airing_today_rec, R.id.txt_airing_today, R.id.img_more_airing_today, "tv", "tv/airing_today", sharedPool);
        onTheAirRow = new ContentRow(view, R.id.on_the_air_rec, R.id.txt_on_the_air, R.id.img_more_on_the_air, "tv", "tv/on_the_air", sharedPool);
        topRatedRow = new ContentRow(view, R.id.top_rated_rec, R.id.txt_top_rated, R.id.img_more_top_rated, "tv", "tv/top_rated", sharedPool);
        actionAdventureRow = new ContentRow(view, R.id.action_adventure_rec, R.id.txt_action_adventure, R.id.img_more_action_adventure, "tv", "discover/tv?with_genres=10759&sort_by=popularity.desc", sharedPool);
        animationRow = new ContentRow(view, R.id.animation_rec, R.id.txt_animation, R.id.img_more_animation, "tv", "discover/tv?with_genres=16&sort_by=popularity.desc", sharedPool);
        comedyRow = new ContentRow(view, R.id.comedy_rec, R.id.txt_comedy, R.id.img_more_comedy, "tv", "discover/tv?with_genres=35&sort_by=popularity.desc", sharedPool);
        crimeRow = new ContentRow(view, R.id.crime_rec, R.id.txt_crime, R.id.img_more_crime, "tv", "discover/tv?with_genres=80&sort_by=popularity.desc", sharedPool);
        dramaRow = new ContentRow(view, R.id.drama_rec, R.id.txt_drama, R.id.img_more_drama, "tv", "discover/tv?with_genres=18&sort_by=popularity.desc", sharedPool);
        sciFiFantasyRow = new ContentRow(view, R.id.scifi_fantasy_rec, R.id.txt_scifi_fantasy, R.id.img_more_scifi_fantasy, "tv", "discover/tv?with_genres=10765&sort_by=popularity.desc", sharedPool);
        chineseRow = new ContentRow(view, R.id.chinese_rec, R.id.txt_chinese, R.id.img_more_chinese, "tv", "discover/tv?with_origin_country=CN&with_original_language=zh&sort_by=popularity.desc", sharedPool);
        spanishRow = new ContentRow(view, R.id.spanish_rec, R.id.txt_spanish, R.id.img_more_spanish, "tv", "discover/tv?with_original_language=es&sort_by=popularity.desc", sharedPool);
        hindiRow = new ContentRow(view, R.id.hindi_rec, R.id.txt_hindi, R.id.img_more_hindi, "tv", "discover/tv?with_origin_country=IN&with_original_language=hi&sort_by=popularity.desc", sharedPool);
        cartoonRow = new ContentRow(view, R.id.cartoon_rec, R.id.txt_cartoon, R.id.img_more_cartoon, "tv", "discover/tv?with_genres=10762&sort_by=popularity.desc", sharedPool);
    }


    /**
     * Does nothing unless the parent is FragmentHome. The post defers the read until after layout,
     * when the app bar height has been measured; a height of 0 leaves padding unchanged. All three
     * state containers get the same top inset so whichever one is visible starts below the app
     * bar. Clip-to-padding is off so scrolled content can pass under it.
     */
    private void setupParentPadding(View view) {
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome parentFragment = (FragmentHome) getParentFragment();
            view.post(() -> {
                int measuredAppBarHeight = parentFragment.getMeasuredAppBarHeight();
                if (measuredAppBarHeight > 0) {
                    nested_scroll_view_tvshows.setPadding(0, measuredAppBarHeight, 0, 0);
                    nested_scroll_view_tvshows.setClipToPadding(false);
                    shimmer_content_container.setPadding(0, measuredAppBarHeight, 0, 0);
                    noConnectionLayout.setPadding(0, measuredAppBarHeight, 0, 0);
                }
            });
        }
    }

    /**
     * Sends the new offset and its change: scrolling from 300 to 280 sends (280, -20). Calls with
     * an unchanged vertical offset are skipped.
     */
    private void setupScrollListener() {
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome parentFragment = (FragmentHome) getParentFragment();
            nested_scroll_view_tvshows.setOnScrollChangeListener((OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                int deltaY = scrollY - oldScrollY;
                if (scrollY != oldScrollY) {
                    parentFragment.onHomeContentScrolled(scrollY, deltaY);
                }
            });
        }
    }

    /**
     * Retry only asks the view model to reload; the resulting states come back through the uiState
     * observer.
     */
    private void initializeClickListeners() {
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> viewModel.loadTvShowsContent());
        }
    }

    private void setupObservers() {
        viewModel.uiState.observe(getViewLifecycleOwner(), this::handleUiState);
        viewModel.networks.observe(getViewLifecycleOwner(), this::handleNetworks);
        viewModel.tvShowsContent.observe(getViewLifecycleOwner(), this::handleTvShowsContent);
        viewModel.sliderItems.observe(getViewLifecycleOwner(), this::handleSliderItems);
    }

    /**
     * True when the UI mode is television, otherwise true when the leanback feature is present.
     * requireContext throws if the fragment is not attached.
     */
    private boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * On TV the container is hidden and no adapter or runnable is set up. The page margin is 12dp
     * in pixels: at density 2.75 that is (int) 33.0 = 33px. The callback keeps the slider going:
     * moveToNextSlide does not repost itself, but each smooth scroll ends in IDLE, which calls
     * startAutoSlider for another 4000ms. Dragging cancels the pending post.
     */
    private void setupTopSlider() {
        if (isTvDevice()) {
            if (sliderContainer != null) sliderContainer.setVisibility(View.GONE);
            return;
        }

        sliderAdapter = new SliderAdapter(requireContext(), sliderItems);
        viewpager_slider.setAdapter(sliderAdapter);
        viewpager_slider.setOffscreenPageLimit(3);

        CompositePageTransformer transformer = new CompositePageTransformer();

        int pageMarginPx = (int) (12 * getResources().getDisplayMetrics().density);
        transformer.addTransformer(new MarginPageTransformer(pageMarginPx));

        viewpager_slider.setPageTransformer(transformer);

        sliderRunnable = this::moveToNextSlide;

        viewpager_slider.registerOnPageChangeCallback(new OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoSlider();
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    startAutoSlider();
                }
            }
        });

        viewpager_slider.setFocusable(true);
    }

    /**
     * Wraps around: with 5 items and current item 4, (4 + 1) % 5 = 0 returns to the first page.
     * With one item the next index equals the current one, so no page change occurs. A missing
     * adapter or no items returns early.
     */
    private void moveToNextSlide() {
        SliderAdapter adapter = (SliderAdapter) viewpager_slider.getAdapter();
        if (adapter == null) return;

        int itemCount = adapter.getItemCount();
        if (itemCount <= 0) return;

        int nextItem = (viewpager_slider.getCurrentItem() + 1) % itemCount;
        viewpager_slider.setCurrentItem(nextItem, true);
    }

    /**
     * Removing before posting keeps repeated calls, such as from onResume and the IDLE callback,
     * from queuing several timers.
     */
    private void startAutoSlider() {
        stopAutoSlider();
        sliderHandler.postDelayed(sliderRunnable, SLIDER_DELAY_MS);
    }

    private void stopAutoSlider() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    /**
     * Passes the three values under the extra keys "linktype", "linktitle" and "link". Does
     * nothing when the fragment has no context.
     */
    private void openAllContent(@NonNull String linkType, @NonNull String linkTitle, @NonNull String linkUrl) {
        if (getContext() == null) return;
        Intent intent = new Intent(getContext(), AllContentActivity.class);
        intent.putExtra("linktype", linkType);
        intent.putExtra("linktitle", linkTitle);
        intent.putExtra("link", linkUrl);
        startActivity(intent);
    }

    /**
     * Shows only the shimmer. The slider's own visibility is left to handleSliderItems.
     */
    private void setUiStateLoading() {
        shimmer_content_container.setVisibility(View.VISIBLE);
        shimmer_content_container.startShimmer();
        nested_scroll_view_tvshows.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    private void setUiStateLoaded() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_tvshows.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike the other two states, this one also hides the slider and its shimmer.
     * setUiStateLoaded does not show them again.
     */
    private void setUiStateError() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_tvshows.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        viewpager_slider.setVisibility(View.GONE);
        shimmer_viewpager_container.setVisibility(View.GONE);
    }

    /**
     * Non-empty data replaces the list contents, refreshes the adapter, swaps the slider shimmer
     * for the pager and starts the timer. Null or empty data hides both the shimmer and the pager.
     * On TV the whole container is hidden.
     */
    private void handleSliderItems(List<SliderItem> items) {
        if (isTvDevice()) {
            if (sliderContainer != null) sliderContainer.setVisibility(View.GONE);
            return;
        }

        if (items != null && !items.isEmpty()) {
            sliderItems.clear();
            sliderItems.addAll(items);
            if (sliderAdapter != null) sliderAdapter.notifyDataSetChanged();
            shimmer_viewpager_container.stopShimmer();
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.VISIBLE);
            startAutoSlider();
        } else {
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.GONE);
        }
    }

    /**
     * A null value is ignored. Otherwise each row's adapter receives its matching list from the
     * content object.
     */
    private void handleTvShowsContent(ContentRepository.TvShowsContent content) {
        if (content == null) return;
        airingTodayRow.adapter.updateData(content.airingToday);
        onTheAirRow.adapter.updateData(content.onTheAir);
        topRatedRow.adapter.updateData(content.topRated);
        actionAdventureRow.adapter.updateData(content.actionAdventure);
        animationRow.adapter.updateData(content.animation);
        comedyRow.adapter.updateData(content.comedy);
        crimeRow.adapter.updateData(content.crime);
        dramaRow.adapter.updateData(content.drama);
        sciFiFantasyRow.adapter.updateData(content.sciFiFantasy);
        chineseRow.adapter.updateData(content.chinese);
        spanishRow.adapter.updateData(content.spanish);
        hindiRow.adapter.updateData(content.hindi);
        cartoonRow.adapter.updateData(content.cartoon);
    }

    /**
     * A null list reaches NetworkAdapter.updateData, which clears the row.
     */
    private void handleNetworks(List<TvShowsViewModel.NetworkItem> networks) {
        networkAdapter.updateData(networks);
    }

    /**
     * A null state is ignored, and each of the three states maps to one layout method.
     */
    private void handleUiState(TvShowsViewModel.UiState state) {
        if (state == null) return;
        switch (state) {
            case LOADING:
                setUiStateLoading();
                break;
            case SUCCESS:
                setUiStateLoaded();
                break;
            case ERROR:
                setUiStateError();
                break;
        }
    }

    /**
     * Returns at once while a load is running or after one has succeeded. The init callback checks
     * the activity again because the fragment may have detached in the meantime; in that case it
     * clears the loading flag so a later call can try again.
     */
    private void loadIronSourceBanners() {
        if (getActivity() == null) return;
        if (isIronSourceLoading || isIronSourceLoaded) return;

        isIronSourceLoading = true;

        String appKey = "YOUR_IRONSOURCE_APP_KEY";
        IronSource.init(getActivity(), appKey, () -> {
            if (getActivity() == null) {
                isIronSourceLoading = false;
                return;
            }
            executeIronSourceBannerLoad();
        });
    }

    /**
     * Any previous banner is destroyed and its container emptied before a new one is created, so
     * the frame holds one banner view. The banner is added at index 0 at full width. If creation
     * fails or the frame is missing, the loading flag is cleared so the load can be retried.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null) {
            return;
        }

        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }

        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);

        if (isBanner1 != null && ironsource_banner_1 != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            ironsource_banner_1.addView(isBanner1, 0, layoutParams);

            // Success marks the banner as loaded. A failure clears the loading flag without
            // setting loaded, and hides the banner container.
            isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    isIronSourceLoading = false;
                    isIronSourceLoaded = true;
                }

                @Override
                public void onAdLoadFailed(IronSourceError error) {
                    error.getErrorMessage();
                    error.getErrorCode();

                    isIronSourceLoading = false;

                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.GONE);
                    }
                }

                @Override public void onAdClicked(AdInfo adInfo) {}
                @Override public void onAdLeftApplication(AdInfo adInfo) {}
                @Override public void onAdScreenPresented(AdInfo adInfo) {}
                @Override public void onAdScreenDismissed(AdInfo adInfo) {}
            });
            IronSource.loadBanner(isBanner1);
        } else {
            isIronSourceLoading = false;
        }
    }

    /**
     * Wires one titled horizontal row and keeps only its adapter, which handleTvShowsContent
     * fills. An initial prefetch count of 4 lets the layout manager prepare items while the row
     * scrolls into view inside the vertical list. The "more" listener reads the title text when
     * tapped, so the page title is whatever text the layout shows.
     */
    public class ContentRow {
        final HomeRecyclerAdapter adapter;

        public ContentRow(@NonNull View view, int recId, int txtId, int imgId, String linkType, String categoryUrl, RecycledViewPool pool) {
            RecyclerView rec = view.findViewById(recId);
            TextView title = view.findViewById(txtId);
            ImageView more = view.findViewById(imgId);
            adapter = new HomeRecyclerAdapter(getContext(), new ArrayList<>());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            layoutManager.setInitialPrefetchItemCount(4);
            rec.setLayoutManager(layoutManager);
            rec.setHasFixedSize(false);
            rec.setNestedScrollingEnabled(false);
            rec.setRecycledViewPool(pool);
            rec.setAdapter(adapter);
            more.setOnClickListener(v -> {
                String url = Constants.buildUrl(categoryUrl);
                openAllContent(linkType, title.getText().toString(), url);
            });
        }
    }

    // Adapter for Networks RecyclerView
    public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder> {
        /**
         * Private constructor, so only this fragment creates the adapter. The list is replaced
         * only through updateData.
         */
        private final List<TvShowsViewModel.NetworkItem> networkList = new ArrayList<>();

        private NetworkAdapter() {
        }

        @NonNull
        @Override
        public NetworkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_network, parent, false);
            return new NetworkViewHolder(view);
        }

        /**
         * Glide loads the logo URL into the holder's image. The click handler captures this item
         * and builds a discover path from its id: an id of 213 gives
         * "discover/tv?with_networks=213&sort_by=popularity.desc", and the item's name becomes the
         * page title.
         */
        @Override
        public void onBindViewHolder(@NonNull NetworkViewHolder holder, int position) {
            TvShowsViewModel.NetworkItem item = networkList.get(position);

            Glide.with(holder.itemView.getContext())
                    .load(item.logoUrl)
                    .into(holder.logo);

            holder.itemView.setOnClickListener(v -> {
                String categoryUrl = "discover/tv?with_networks=" + item.id + "&sort_by=popularity.desc";
                openAllContent("tv", item.name, Constants.buildUrl(categoryUrl));
            });
        }

        @Override
        public int getItemCount() {
            return networkList.size();
        }

        /**
         * Replaces the whole list; null leaves it empty. The full notify redraws every item.
         */
        public void updateData(List<TvShowsViewModel.NetworkItem> data) {
            networkList.clear();
            if (data != null) {
                networkList.addAll(data);
            }
            notifyDataSetChanged();
        }

        /**
         * Holds the logo image looked up once per inflated item view.
         */
        public class NetworkViewHolder extends RecyclerView.ViewHolder {
            ImageView logo;
            public NetworkViewHolder(@NonNull View itemView) {
                super(itemView);
                logo = itemView.findViewById(R.id.img_network_logo);
            }
        }
    }
}
