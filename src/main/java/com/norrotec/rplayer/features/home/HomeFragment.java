/*
 * Builds the home screen: a top image slider that advances on its own, a "Continue Watching" row
 * read from saved JSON, nine horizontal content rows, and banner ad slots. HomeViewModel drives it
 * through LiveData. uiState switches between the loading shimmer, the content and the
 * no-connection layout, sliderItems fills a list that the SliderAdapter shares, and homeContent
 * feeds each row's adapter. onCreateView must look up the views before rows, slider and observers
 * are set up, because they all read those fields. onResume restarts the slider timer and reloads
 * history, onPause stops the timer, and onDestroyView tears down the ad banners.
 */
package com.norrotec.rplayer.features.home;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.WatchedActivity;
import com.norrotec.rplayer.activities.WatchedAdapter;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.SliderItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Child of FragmentHome when hosted there: it pads its content below the parent's app bar and
 * reports vertical scroll deltas back to it.
 */
public class HomeFragment extends Fragment {

    // ======================= UI Components =======================
    private NestedScrollView nested_scroll_view_home;
    /**
     * Placeholder shown only while uiState is LOADING and hidden again on SUCCESS or ERROR.
     */
    private ShimmerFrameLayout shimmer_content_container;
    /**
     * Found under the id linear7; shown only in the ERROR state, and it also hosts the retry
     * button.
     */
    private View noConnectionLayout;
    private Button retryButton;
    /**
     * Wraps the slider; hidden on TV devices and whenever an empty slider list arrives.
     */
    private FrameLayout sliderContainer;
    private ViewPager2 viewpager_slider;
    private ShimmerFrameLayout shimmer_viewpager_container;
    private WebView adsterra_banner_1;
    private WebView adsterra_banner_2;
    /**
     * Hidden when the user is premium or when the first IronSource banner fails to load.
     */
    private LinearLayout bannerContainer;
    private LinearLayout bannerContainer2;
    /**
     * Host layout the first SDK banner is added into; it is emptied whenever the banner is
     * recreated.
     */
    private FrameLayout ironsource_banner_1;
    private FrameLayout ironsource_banner_2;
    private RecyclerView recent_rec;
    private LinearLayout linear_recent;
    private ImageView imageview_morewatched;

    /**
     * Current SDK banner objects; each is destroyed before it is recreated and again in
     * onDestroyView.
     */
    private IronSourceBannerLayout isBanner1;
    private IronSourceBannerLayout isBanner2;

    // ======================= State & Logic =======================
    private HomeViewModel viewModel;
    private SliderAdapter sliderAdapter;
    /**
     * The same list instance is handed to SliderAdapter, so updates clear and refill it in place
     * and then notify the adapter; assigning a new list would leave the adapter showing stale
     * data.
     */
    private final List<SliderItem> sliderItems = new ArrayList<>();
    /**
     * Main-looper handler used both for the slider timer and for posting watched-history results
     * back from the worker thread.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once in setupTopSlider; removeCallbacks only cancels a pending tick if this same
     * instance is posted each time.
     */
    private Runnable sliderRunnable;
    /**
     * Wait between automatic slide changes, restarted after every idle scroll state.
     */
    private static final long SLIDER_DELAY_MS = 4000;

    /**
     * Guard flags for the SDK start-up: loading blocks repeat init calls, and loaded is set once
     * init completes; onDestroyView resets both.
     */
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;

    /**
     * Last premium value received from PremiumManager.
     */
    private boolean isUserPremium = false;


    // SharedPreferences to store "Continue Watching" history
    private SharedPreferences watchedData;

    // ======================= Content Rows =======================
    private ContentRow popularRow;

    /**
     * Each row owns one horizontal RecyclerView, its adapter and a see-all button;
     * updateContentRows fills them from the matching HomeContent list.
     */
    private ContentRow popularTvRow;

    private ContentRow bestTvRow;
    private ContentRow topRatedTvRow;
    private ContentRow kidsRow;
    private ContentRow animeRow;
    private ContentRow kDramaRow;
    private ContentRow bollywoodRow;
    private ContentRow turkishRow;


    private WatchedAdapter watchedAdapter; // Adapter for "Continue Watching" section

    /**
     * The setup order matters: views first, then rows, padding, scroll listener and slider, which
     * all read those view fields, and observers last so the first LiveData values find an adapter
     * ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        // Scoped to this fragment, so the same ViewModel and its loaded data survive a
        // configuration change.
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(HomeViewModel.class);

        // Initialize UI views
        initializeViews(view);

        // Initialize each content row (e.g., Popular Movies, Series, etc.)
        initializeContentRows(view);

        // Adjust padding to avoid overlapping with top app bar
        setupParentPadding(view);

        // Enable scroll event listener to detect when user scrolls the page
        setupScrollListener();

        // Setup top slider (ViewPager2)
        setupTopSlider();

        // Register click events for retry and "More watched" screen
        initializeClickListeners();

        // Observe ViewModel UI and data updates
        setupObservers();

        // Observe PremiumManager for changes in premium status
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), isPremium -> setPremiumVisibility(isPremium));

        return view;
    }

    /**
     * Looks up every view once and prepares the watched-history list so later callbacks can use
     * the fields directly.
     */
    private void initializeViews(View view) {

        nested_scroll_view_home = view.findViewById(R.id.nested_scroll_view_home);
        shimmer_content_container = view.findViewById(R.id.shimmer_content_container);
        noConnectionLayout = view.findViewById(R.id.linear7);
        // The retry button is searched inside the no-connection layout rather than the whole view.
        retryButton = noConnectionLayout.findViewById(R.id.btnRetry);

        sliderContainer = view.findViewById(R.id.slider_container);
        viewpager_slider = view.findViewById(R.id.viewpager_slider);
        shimmer_viewpager_container = view.findViewById(R.id.shimmer_viewpager_container);

        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);
        adsterra_banner_2 = view.findViewById(R.id.adsterra_banner_2);

        bannerContainer = view.findViewById(R.id.banner_container);
        bannerContainer2 = view.findViewById(R.id.banner_container2);

        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);
        ironsource_banner_2 = view.findViewById(R.id.ironsource_banner_2);

        recent_rec = view.findViewById(R.id.recent_rec);
        linear_recent = view.findViewById(R.id.linear_recent);
        imageview_morewatched = view.findViewById(R.id.imageview_morewatched);

        // The "watched_data" preferences file keeps the history as a JSON array under a key of the
        // same name.
        watchedData = requireContext().getSharedPreferences("watched_data", Context.MODE_PRIVATE);
        // Starts empty; loadWatchedHistory fills it on every onResume.
        watchedAdapter = new WatchedAdapter(requireContext(), new ArrayList<>());



        // Horizontal list, not reversed, so the first saved entry shows at the left.
        recent_rec.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recent_rec.setAdapter(watchedAdapter);
    }




    // ---- Click listeners for retry and for opening the watched screen ---
    private void initializeClickListeners() {
        // Method references fit View.OnClickListener because both methods take the clicked View.
        retryButton.setOnClickListener(this::reloadContent);
        imageview_morewatched.setOnClickListener(this::openWatchedScreen);
    }



    // ---------------- Open the full "Continue Watching" screen -------------------
    private void openWatchedScreen(View view) {
        // History is shown in full on its own screen; this row only shows the first entries.
        Intent intent = new Intent(getActivity(), WatchedActivity.class);
        startActivity(intent);
    }

    // ========================= CONTENT LOADING =========================
    private void reloadContent(View v) {
        // Only asks the ViewModel to reload; the LOADING, SUCCESS or ERROR values it then emits
        // drive the visibility through applyUiState.
        viewModel.loadHomeContent();
    }

    // ========================= FETCH WATCHED DATA ========================
    private void loadWatchedHistory() {
        // Reading and parsing the JSON happens off the main thread. The result is handed back
        // through the main-looper handler because the adapter and views must only be touched on
        // the main thread.
        new Thread(() -> {
            // Retrieve saved history (default empty list if not found)
            String dataJson = watchedData.getString("watched_data", "[]");

            // Parse JSON into a list of Maps
            Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
            // Each entry is a string-to-string map; displayWatchedHistory treats a null or empty
            // result as no history.
            List<Map<String, String>> watchedList = new Gson().fromJson(dataJson, type);

            //  Update "Continue Watching" UI on the main thread
            sliderHandler.post(() -> {
                // The view may be gone by the time the parsed list arrives, for example after
                // navigating away, so views are only touched while it still exists.
                if (getView() != null) displayWatchedHistory(watchedList);
            });
        }).start();
    }

    // ==================== WatchedAdapter -> UI components ============================
    private void displayWatchedHistory(List<Map<String, String>> dataList) {
        // if no watched items -> hide section
        if (dataList == null || dataList.isEmpty()) {
            // An empty or missing history hides the whole section rather than showing an empty
            // row.
            linear_recent.setVisibility(View.GONE); // Hide "Continue Watching" section
            watchedAdapter.updateData(new ArrayList<>()); // Clear adapter
            return;
        }
        // Otherwise, show the section
        linear_recent.setVisibility(View.VISIBLE);
        // Limit the number of items displayed
        int maxItems = 15;
        // For example 40 saved entries give a limit of 15, while 6 entries give 6.
        int limit = Math.min(dataList.size(), maxItems);
        // copy the first items of the saved list
        ArrayList<Map<String, String>> limited = new ArrayList<>(dataList.subList(0, limit));
        // The copy is taken so the adapter keeps its own list and not a view backed by the parsed
        // list.
        watchedAdapter.updateData(limited);
    }


    // =========================== PREMIUM VISIBILITY CONTROL =======================
    private void setPremiumVisibility(Boolean isPremium) {
        // Stored for later checks; only a true value changes visibility, and a false value leaves
        // the banner containers as they were.
        isUserPremium = isPremium;
        // Premium users get both ad containers removed from the layout.
        if (isPremium) {
            if (bannerContainer != null) bannerContainer.setVisibility(View.GONE);
            if (bannerContainer2 != null) bannerContainer2.setVisibility(View.GONE);
        }
    }


    // ========================= OBSERVERS =========================
    private void setupObservers() {
        // Each observer is tied to the view lifecycle, so no callbacks reach destroyed views after
        // onDestroyView.
        viewModel.uiState.observe(getViewLifecycleOwner(), uiState -> applyUiState(uiState));
        // Two observers watch sliderItems; both receive each emitted list.
        viewModel.sliderItems.observe(getViewLifecycleOwner(), items -> updateSliderList(items));
        // Row adapters are refreshed whenever a new HomeContent bundle arrives.
        viewModel.homeContent.observe(getViewLifecycleOwner(), homeContent -> updateContentRows(homeContent));
        // On a TV device this observer hides the slider container and skips the timer; otherwise
        // it repeats the list refill and visibility work.
        viewModel.sliderItems.observe(getViewLifecycleOwner(), items -> applySliderItems(items));
    }

    /**
     * A null state is ignored, so the screen keeps whatever it last showed.
     */
    private void applyUiState(HomeViewModel.UiState uiState) {
        if (uiState == null) {
            return;
        }
        switch (uiState) {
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
     * Unlike the loaded state, this also hides the slider and its shimmer, so only the
     * no-connection layout remains.
     */
    private void setUiStateError() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_home.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);

        viewpager_slider.setVisibility(View.GONE);
        shimmer_viewpager_container.setVisibility(View.GONE);
    }

    /**
     * Leaves the slider alone; its visibility is decided by the sliderItems observers.
     */
    private void setUiStateLoaded() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_home.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);

    }

    /**
     * The content and error layouts are hidden so only the shimmer placeholder is visible.
     */
    private void setUiStateLoading() {
        shimmer_content_container.setVisibility(View.VISIBLE);
        shimmer_content_container.startShimmer();
        nested_scroll_view_home.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * TV check comes first so no slider data or timer is set up on TV devices.
     */
    private void applySliderItems(List<SliderItem> items) {
        // disable slider on smart tv
        if (isTvDevice()) {
            if (sliderContainer != null) {
                sliderContainer.setVisibility(View.GONE);
            }
            return;
        }

        // check list is empty

        if (items != null && !items.isEmpty()) {
            // clear old data
            sliderItems.clear();
            // add new data
            sliderItems.addAll(items);

            // notify adapter about data changes
            if (sliderAdapter != null) {
                // Full refresh because the list was replaced wholesale.
                sliderAdapter.notifyDataSetChanged();
            }
            // stop shimmer & hide shimmer layout
            shimmer_viewpager_container.stopShimmer();
            // Shimmer is stopped before hiding so its animation does not keep running off screen.
            shimmer_viewpager_container.setVisibility(View.GONE);
            // show viewpager
            viewpager_slider.setVisibility(View.VISIBLE);
            // start auto slide functionality
            startAutoSlider();

        } else {
            // agar slider items empty hain
            // hide both shimmer and viewpager
            shimmer_viewpager_container.setVisibility(View.GONE);
            // With no items the slider area shows nothing at all.
            viewpager_slider.setVisibility(View.GONE);

        }
    }


    /**
     * Null content, for example before the first load finishes, leaves the rows unchanged.
     */
    private void updateContentRows(ContentRepository.HomeContent content) {
        if (content == null) {
            return;
        }
        // Each row adapter gets its matching list from the content bundle, one list per row.
        popularRow.adapter.updateData(content.popularMovies);
        popularTvRow.adapter.updateData(content.popularTvShows);
        bestTvRow.adapter.updateData(content.bestTvShows);
        topRatedTvRow.adapter.updateData(content.topRatedTvShows);
        kidsRow.adapter.updateData(content.kidsMovies);
        animeRow.adapter.updateData(content.animeShows);
        kDramaRow.adapter.updateData(content.koreanDramas);
        bollywoodRow.adapter.updateData(content.bollywoodMovies);
        turkishRow.adapter.updateData(content.turkishShows);
    }

    /**
     * Refills the shared list, shows the slider container and starts the timer for a non-empty
     * list; an empty or null list hides the container, the slider and its shimmer.
     */
    private void updateSliderList(List<SliderItem> items) {
        // check if we have valid data
        if (items != null && !items.isEmpty()) {
            // Clear before add so an update replaces the items rather than appending duplicates.
            sliderItems.clear();
            sliderItems.addAll(items);
            // notify the slider adapter so that it refreshes the view
            if (sliderAdapter != null) {
                sliderAdapter.notifyDataSetChanged();
            }
            // stop shimmer effect and hide shimmer container
            shimmer_viewpager_container.stopShimmer();
            // The real slider replaces the placeholder once data exists.
            shimmer_viewpager_container.setVisibility(View.GONE);

            // display the actual slider view
            if (sliderContainer != null) {
                // The container is made visible here because it may have been hidden by an earlier
                // empty list.
                sliderContainer.setVisibility(View.VISIBLE);
            }
            viewpager_slider.setVisibility(View.VISIBLE);
            // Restarts the delay from zero for the new list; on TV startAutoSlider returns at
            // once.
            startAutoSlider();
        } else {
            // agar slider items empty hain
            // hide both shimmer and viewpager
            shimmer_viewpager_container.setVisibility(View.GONE);
            // Both the slider and its placeholder are hidden so no gap is left.
            viewpager_slider.setVisibility(View.GONE);
            if (sliderContainer != null) {
                sliderContainer.setVisibility(View.GONE);
            }
        }
    }

    // pad the content below the parent's top app bar
    private void setupParentPadding(View view) {
        // Only applies when the parent is FragmentHome, since the app bar height comes from it.
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome parent = (FragmentHome) getParentFragment();
                // Posted so it runs after layout, when the parent's app bar has been measured.
                view.post(() -> padContentForAppBar(parent));

        }
    }

    /**
     * A height of zero or less, meaning not yet measured, leaves the padding unchanged.
     */
    private void padContentForAppBar(FragmentHome parent) {
        int height = parent.getMeasuredAppBarHeight();
        if (height > 0) {
            // All three state layouts get the same top padding so switching between loading,
            // content and error does not shift the content.
            nested_scroll_view_home.setPadding(0, height, 0, 0);
            // With clipping off, scrolled content can draw into the padded area under the app bar.
            nested_scroll_view_home.setClipToPadding(false);
            shimmer_content_container.setPadding(0, height, 0, 0);
            noConnectionLayout.setPadding(0, height, 0, 0);
        }
    }

    // forward vertical scroll changes to the parent fragment
    private void setupScrollListener() {
        // Without a FragmentHome parent no listener is installed.
        if (getParentFragment() instanceof FragmentHome) {
            FragmentHome parent = (FragmentHome) getParentFragment();
            nested_scroll_view_home.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Horizontal-only changes are filtered out.
                if (scrollY != oldScrollY) {
                    // Passes the new position and the signed change: scrolling from 120 to 150
                    // sends (150, 30), and going back to 100 sends (100, -50).
                    parent.onHomeContentScrolled(scrollY, scrollY - oldScrollY);
                }
            });
        }
    }

    // ==========================if we click on see all button then these function run===============
    private void openAllContent(String linkType, String linkTitle, String link) {
        // Returns quietly if the fragment is detached, since an Intent needs a context.
        if (getContext() == null) return;
        // The list screen reads these three extras: the content kind, the row title and the full
        // URL.
        Intent intent = new Intent(getContext(), AllContentActivity.class);
        intent.putExtra("linktype", linkType);
        intent.putExtra("linktitle", linkTitle);
        intent.putExtra("link", link);
        startActivity(intent);
    }

    /**
     * Counts as TV if the current UI mode is television or the device reports the leanback
     * feature.
     */
    private boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * The adapter is bound to the shared sliderItems list, so later data only needs a notify call.
     */
    private void setupTopSlider() {
        // adapter bind with sliderItems
        sliderAdapter = new SliderAdapter(requireContext(), sliderItems);
        viewpager_slider.setAdapter(sliderAdapter);
        // keep 3 offscreen pages loaded
        viewpager_slider.setOffscreenPageLimit(3);
        /*CompositePageTransformer is used when multiple page animations or effects
        need to be applied together on the ViewPager2. */
        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();
        // Converts 12 dp to pixels; at density 2.75 this is 33 px of space between pages.
        int space = (int) (12 * getResources().getDisplayMetrics().density);
        compositePageTransformer.addTransformer(new MarginPageTransformer(space));
        viewpager_slider.setPageTransformer(compositePageTransformer);

        // Slide changing logic
        sliderRunnable = () -> advanceSlide();
        // detect swipe movement
        viewpager_slider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // A drag cancels the pending tick so the slider does not jump under the user's finger.
            // Each return to idle posts a fresh tick, including the idle after an automatic smooth
            // scroll, which is how the one-shot runnable keeps the cycle going.
            @Override
            public void onPageScrollStateChanged(int state) {
                // state 1 -> user is dragging the viewpager
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoSlider();
                }
                // state 0 -> idle (scrolling finish)
                else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    startAutoSlider();
                }
            }

        });
        // make the slider focusable
        viewpager_slider.setFocusable(true);
    }


    // ============================ Run & Stop slider when app is foreground or background =========================
    private void startAutoSlider() {
        // On TV no tick is ever scheduled.
        if (isTvDevice()) {
            return;
        }
        // Any pending tick is removed first so at most one is queued.
        stopAutoSlider();
        sliderHandler.postDelayed(sliderRunnable, SLIDER_DELAY_MS);
    }


    /**
     * Cancels only the queued tick; the current page stays where it is.
     */
    private void stopAutoSlider() {
        sliderHandler.removeCallbacks(sliderRunnable);
    }



    /**
     * Moves one page forward and wraps round: with 5 items and the current item at 4, the next
     * item is (4+1)%5 = 0.
     */
    private void advanceSlide() {
        SliderAdapter adapter = (SliderAdapter) viewpager_slider.getAdapter();
        if (adapter == null) return;
        int count = adapter.getItemCount();
        if (count > 0) {
            // The modulo keeps the index in range for any positive count.
            int next = (viewpager_slider.getCurrentItem() + 1) % count;
            viewpager_slider.setCurrentItem(next, true);
        }
    }





    // =========================== Each recycler view and its header show data==================================
    private void initializeContentRows(View view) {
        // Each row is given its list, title and see-all ids, a content kind, and a relative API
        // path that Constants.buildUrl turns into a full URL when see-all is clicked.
        popularRow = new ContentRow(view, R.id.popular_rec, R.id.txt_popular, R.id.imageview21, "movie", "movie/now_playing");
        popularTvRow = new ContentRow(view, R.id.popular_tv_rec, R.id.txt_popular_tv, R.id.imageview23, "tv", "discover/tv?sort_by=popularity.desc&without_genres=10767|10763");
        bestTvRow = new ContentRow(view, R.id.best_tv_rec, R.id.txt_besttv, R.id.imageview24b, "tv", "discover/tv?sort_by=vote_count.desc");
        topRatedTvRow = new ContentRow(view, R.id.topratedtv_rec, R.id.txt_topratedtv, R.id.imageview24, "tv", "tv/top_rated");
        kidsRow = new ContentRow(view, R.id.kids_rec, R.id.txt_kids, R.id.imageview25, "movie", "discover/movie?with_keywords=286758|297442");
        animeRow = new ContentRow(view, R.id.anime_rec, R.id.txt_anime, R.id.imageview26, "tv", "discover/tv?with_keywords=210024");
        kDramaRow = new ContentRow(view, R.id.kdrama_rec, R.id.txt_kdrama, R.id.imageview27, "tv", "discover/tv?with_origin_country=KR&with_original_language=ko&sort_by=popularity.desc&without_genres=99|10770|10764|10767|10763");
        bollywoodRow = new ContentRow(view, R.id.bollywood_rec, R.id.txt_bollywood, R.id.imageview28, "movie", "discover/movie?with_origin_country=IN&with_original_language=hi");
        turkishRow = new ContentRow(view, R.id.turkish_rec, R.id.txt_turkish, R.id.imageview29tr, "tv", "discover/tv?with_origin_country=TR&with_original_language=tr&sort_by=popularity.desc");
    }

    /**
     * Stops the slider timer and passes the pause on to the ad SDK so neither keeps working while
     * the screen is hidden.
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
     * The parent onResume runs first; then ads resume and the timer restarts only if the slider
     * already has items on a non-TV device.
     */
    @Override
    public void onResume() {
        super.onResume();
        // here app is in foreground now resume ironsource ads
        if (getActivity() != null) {
            IronSource.onResume(getActivity());
        }
        // restart auto slide if the slider already has items
        if (!sliderItems.isEmpty() && !isTvDevice()) {
            // History is reloaded on every resume so entries added on other screens appear when
            // the user returns.
            startAutoSlider();
        }
        // Refresh "watched history" data when fragment resumes
        loadWatchedHistory();
    }

    /**
     * Flags are reset so a recreated view can start the ad SDK again; banners are destroyed
     * because they are attached to views that are going away.
     */
    @Override
    public void onDestroyView() {
        isIronSourceLoaded = false;
        isIronSourceLoading = false;
        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
        }
        if (isBanner2 != null) {
            IronSource.destroyBanner(isBanner2);
        }
        super.onDestroyView();
    }

    // ================= CONTENT ROW INNER CLASS =================

    public class ContentRow {
        /**
         * Read by updateContentRows to push new lists into this row.
         */
        final HomeRecyclerAdapter adapter;

        /**
         * Finds the row's views, attaches a horizontal adapter that starts empty, and sets the
         * see-all click.
         */
        public ContentRow(View view, int recyclerId, int titleId, int seeAllId, String linkType, String link) {

            RecyclerView recyclerView = view.findViewById(recyclerId);
            TextView titleText = view.findViewById(titleId);
            ImageView seeAllButton = view.findViewById(seeAllId);

            // Starts empty; data arrives later through adapter.updateData.
            ArrayList<Object> list = new ArrayList<>();

            // The row is an inner class so it can use the fragment's context and openAllContent.
            adapter = new HomeRecyclerAdapter(getContext(), list);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            recyclerView.setAdapter(adapter);
            // The title text is read when clicked, so the list screen gets whatever the header
            // shows at that moment.
            seeAllButton.setOnClickListener(v -> openAllContent(linkType, titleText.getText().toString(), Constants.buildUrl(link)));
        }
    }


    // =========================== ironsource banner ads 1 show ==========================================
    private void loadIronSourceBanners() {
        // Returns early if detached, already starting up or already loaded, so the SDK init runs
        // at most once per view.
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded) {
            return;
        }
        isIronSourceLoading = true;
        String appKey = "YOUR_IRONSOURCE_APP_KEY";
        com.ironsource.mediationsdk.sdk.InitializationListener initListener = new com.ironsource.mediationsdk.sdk.InitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Banners are created only after the SDK reports that init has completed.
                isIronSourceLoaded = true;
                executeIronSourceBannerLoad();
            }
        };
        IronSource.init(getActivity(), appKey, initListener);
    }

    // ---- load banner 1 -----------------
    final void executeIronSourceBannerLoad() {
        // Does nothing if the fragment is no longer attached to an activity.
        if (getActivity() == null) return;
        // Any earlier banners are destroyed and removed first, so each host holds one banner at
        // most.
        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }
        if (isBanner2 != null) {
            IronSource.destroyBanner(isBanner2);
            ironsource_banner_2.removeAllViews();
        }
        // Standard banner size; the view fills the host's width and wraps its height.
        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        if (isBanner1 != null && ironsource_banner_1 != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Index 0 puts the banner before any other children of the host.
            ironsource_banner_1.addView(isBanner1, 0, layoutParams);
            LevelPlayBannerListener bannerListener = new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                }

                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    String s = ironSourceError.getErrorMessage();
                    int c = ironSourceError.getErrorCode();
                    // After a failure the first container is hidden and loading moves on to the
                    // second banner; the second banner is requested only from this failure path.
                    isIronSourceLoading = false;
                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.GONE);
                    }
                    loadSecondIronSourceBanner();
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {
                }

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {
                }
            };
            // The listener is set before loadBanner so no load result is missed.
            isBanner1.setLevelPlayBannerListener(bannerListener);
            IronSource.loadBanner(isBanner1);
        } else {
            // If the banner or its host is missing, the loading flag is cleared so a later
            // start-up attempt is not blocked.
            isIronSourceLoading = false;
        }
    }

    // ---------------- 2) 2 banner ads show --------------------------------------------------------
    private void loadSecondIronSourceBanner() {
        // Same attach-and-load steps as the first banner, but with no further fallback.
        if (getActivity() == null) return;
        isBanner2 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);
        if (isBanner2 != null && ironsource_banner_2 != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ironsource_banner_2.addView(isBanner2, 0, layoutParams);
            LevelPlayBannerListener bannerListener2 = new LevelPlayBannerListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                }

                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    String s = ironSourceError.getErrorMessage();
                    int c = ironSourceError.getErrorCode();
                    // On failure only the second container is hidden; nothing is retried.
                    if (bannerContainer2 != null) {
                        bannerContainer2.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {
                }

                @Override
                public void onAdLeftApplication(AdInfo adInfo) {
                }
            };
            // The listener is set before the load request, as for the first banner.
            isBanner2.setLevelPlayBannerListener(bannerListener2);
            IronSource.loadBanner(isBanner2);
        }
    }

}
