package com.norrotec.rplayer.features.movies;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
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
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.allcontent.AllContentActivity;
import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.features.home.HomeRecyclerAdapter;
import com.norrotec.rplayer.features.home.SliderAdapter;
import com.norrotec.rplayer.features.mainfragments.FragmentHome;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.Genre;
import com.norrotec.rplayer.models.SliderItem;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.lifecycle.ViewModelProvider;

/**
 * Movies tab shown inside FragmentHome. It has a top auto-advancing slider (hidden on TV), a genre
 * strip and eight horizontal content rows, all driven by MoviesViewModel LiveData, plus the banner
 * ad areas.
 */
public class MoviesFragment extends Fragment {

    private static final long SLIDER_DELAY_MS = 4000;

    private MoviesViewModel viewModel;

    private NestedScrollView nested_scroll_view_movies;
    private ShimmerFrameLayout shimmer_content_container;
    private View noConnectionLayout;
    private FrameLayout sliderContainer;
    private ViewPager2 viewpager_slider;
    private ShimmerFrameLayout shimmer_viewpager_container;
    private RecyclerView genres_rec;
    private Button retryButton;
    private WebView adsterra_banner_1;
    private LinearLayout bannerContainer;

    private FrameLayout ironsource_banner_1;
    private IronSourceBannerLayout isBanner1;

    private SliderAdapter sliderAdapter;
    /**
     * This instance is handed to SliderAdapter in setupTopSlider, and applySliderItems clears and
     * refills it in place rather than reassigning it, so the adapter always holds the same list
     * object the fragment updates.
     */
    private final List<SliderItem> sliderItems = new ArrayList<>();
    /**
     * The slider timer posts to the main looper, so advanceToNextSlide touches the ViewPager2 on
     * the UI thread. removeCallbacks in stopAutoSlider matches by runnable identity, so only the
     * single sliderRunnable instance may ever be posted.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());
    private Runnable sliderRunnable;
    private GenreAdapter genreAdapter;
    private RecyclerView.RecycledViewPool sharedPool;

    /**
     * Each row binds one RecyclerView, title and "See All" button to a relative API path. All of
     * them are filled from one MoviesContent update.
     */
    private ContentRow nowPlayingRow, upcomingRow, topRatedRow;
    private ContentRow actionRow, comedyRow, horrorRow, romanceRow, sciFiRow;

    // IronSource state
    private boolean isIronSourceLoading = false;
    private boolean isIronSourceLoaded = false;
    // Premium status
    private boolean isUserPremium = false;

    // --- Genre Adapter ---

    /**
     * Adapter for the horizontal genres RecyclerView.
     * Displays genre names and handles click events to navigate to "See All" screens.
     */
    public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {
        private final List<Genre> genresList = new ArrayList<>();

        private GenreAdapter() {
        }

        /**
         * ViewHolder for genre items in the horizontal RecyclerView
         * Each holder displays a genre name
         */
        public class GenreViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            ImageView backgroundImage;

            /**
             * Constructs a new GenreViewHolder and initializes its view components.
             *
             * @param itemView The inflated view for this genre item
             */
            public GenreViewHolder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.txt_genre_name);
            }
        }

        @NonNull
        @Override
        public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genre, parent, false);
            return new GenreViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GenreViewHolder holder, int position) {
            Genre genre = genresList.get(position);
            holder.name.setText(genre.getName());

            // The listener is set again on every bind because holders are recycled. Each listener
            // captures the genre for the current position.
            holder.itemView.setOnClickListener(v -> {
                // The genre id and a popularity-descending sort form the relative path. For
                // example, id 12 gives "discover/movie?with_genres=12&sort_by=popularity.desc",
                // and Constants.buildUrl completes it.
                String url = "discover/movie?with_genres=" + genre.getId() + "&sort_by=popularity.desc";
                openAllContent("movie", genre.getName(), Constants.buildUrl(url));
            });
        }

        @Override
        public int getItemCount() {
            return genresList.size();
        }

        /**
         * Updates the genre RecyclerView with new data
         * Replaces the entire list with new data and refreshes the UI
         *
         * @param newGenres The list of genres to display
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<Genre> newGenres) {
            // A null list clears the row and shows nothing.
            genresList.clear();
            if (newGenres != null) genresList.addAll(newGenres);
            notifyDataSetChanged();
        }
    }

    // --- Lifecycle Methods ---

    /**
     * Inflates the fragment layout, initializes the ViewModel, sets up all views,
     * configures click listeners, and registers LiveData observers.
     *
     * @param inflater The LayoutInflater to inflate views
     * @param container The parent view group
     * @param savedInstanceState Saved state bundle (null unless recreating)
     * @return The root view for this fragment
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);

        viewModel = (MoviesViewModel) new ViewModelProvider(this).get(MoviesViewModel.class);

        // Initialize views and setup
        initializeViews(view);
        // The order matters. initializeViews must run before everything else that reads the view
        // fields. Observers are registered last because their callbacks use the adapters and rows
        // created above.
        initializeContentRows(view);
        setupParentPadding(view);
        setupScrollListener();
        setupTopSlider();
        initializeClickListeners();
        setupObservers();

        // Observe premium status
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), isPremium -> {
            // Banners are only hidden when premium becomes true. Nothing here shows them again if
            // the status later turns false.
            this.isUserPremium = isPremium;
            if (isPremium && bannerContainer != null) {
                bannerContainer.setVisibility(View.GONE);
            }
        });

        return view;
    }

    /**
     * Called when the fragment view is about to be destroyed.
     * Resets the IronSource state and destroys the banner.
     */
    @Override
    public void onDestroyView() {
        // Reset loading state
        isIronSourceLoaded = false;
        isIronSourceLoading = false;

        // Clean up IronSource banner
        if (isBanner1 != null) {
            IronSource.destroyBanner(isBanner1);
        }

        super.onDestroyView();
    }

    /**
     * Called when the fragment is partially visible but losing focus.
     * Pauses the auto-sliding slider animation and notifies IronSource.
     */
    @Override
    public void onPause() {
        // The slider timer is cancelled before the fragment pauses, so no advance runs while it is
        // in the background.
        if (getActivity() != null) {
            IronSource.onPause(getActivity());
        }
        stopAutoSlider();
        super.onPause();
    }

    /**
     * Called when the fragment becomes visible and interactive.
     * Notifies IronSource and restarts the slider if it has items.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            IronSource.onResume(getActivity());
        }
        if (!isUserPremium) {
        }

        // sliderRunnable is only assigned on the non-TV path of setupTopSlider, so the timer is
        // restarted only off TV and only once slider data has arrived.
        if (!sliderItems.isEmpty() && !isTvDevice()) {
            startAutoSlider();
        }
    }

    // --- Setup ---

    /**
     * Initializes all view references from the layout XML.
     * Sets up the genre RecyclerView with horizontal LinearLayoutManager and adapter.
     *
     * @param view The root view to find child views from
     */
    private void initializeViews(View view) {
        nested_scroll_view_movies = view.findViewById(R.id.nested_scroll_view_movies);
        shimmer_content_container = view.findViewById(R.id.shimmer_content_container);
        noConnectionLayout = view.findViewById(R.id.linear7);
        // The retry button is looked up inside the no-connection layout, not the root view.
        retryButton = noConnectionLayout.findViewById(R.id.btnRetry);

        sliderContainer = view.findViewById(R.id.slider_container);
        viewpager_slider = view.findViewById(R.id.viewpager_slider);
        shimmer_viewpager_container = view.findViewById(R.id.shimmer_viewpager_container);

        adsterra_banner_1 = view.findViewById(R.id.adsterra_banner_1);
        bannerContainer = view.findViewById(R.id.banner_container);

        // IronSource banner views
        ironsource_banner_1 = view.findViewById(R.id.ironsource_banner_1);

        genres_rec = view.findViewById(R.id.genres_rec);
        genreAdapter = new GenreAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        genres_rec.setLayoutManager(layoutManager);
        genres_rec.setHasFixedSize(false);
        // Nested scrolling is disabled so the horizontal list does not join the outer
        // NestedScrollView's vertical scroll chain.
        genres_rec.setNestedScrollingEnabled(false);
        genres_rec.setAdapter(genreAdapter);
    }

    /**
     * Detects if the app is running on an Android TV device.
     * Uses UiModeManager to check UI mode type and device features.
     * TV devices receive different UI treatment (e.g., no slider).
     * <p>
     * Detection methods:
     * - UiModeManager.getCurrentModeType() returns UI_MODE_TYPE_TELEVISION
     * - System feature "android.software.leanback" presence
     *
     * @return true if running on Android TV, false for mobile/tablet
     */
    private boolean isTvDevice() {
        // Either a television UI mode or the leanback feature is enough to count as TV.
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        // Alternative check: Check for TV-specific system features
        return requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Sets up each content row with its corresponding RecyclerView and title.
     * Creates a single shared RecycledViewPool used by all 8 rows.
     * Configures navigation click listeners for each row's "See All" button.
     */
    private void initializeContentRows(View view) {
        // Shared view pool for all rows
        sharedPool = new RecyclerView.RecycledViewPool();

        // Initialize all content rows
        nowPlayingRow = new ContentRow(view, R.id.now_playing_rec, R.id.txt_now_playing,
                R.id.img_more_now_playing, "movie", "movie/now_playing", sharedPool);
        upcomingRow = new ContentRow(view, R.id.upcoming_rec, R.id.txt_upcoming,
                R.id.img_more_upcoming, "movie", "movie/upcoming", sharedPool);
        topRatedRow = new ContentRow(view, R.id.top_rated_rec, R.id.txt_top_rated,
                R.id.img_more_top_rated, "movie", "movie/top_rated", sharedPool);

        // Genre rows
        actionRow = new ContentRow(view, R.id.action_rec, R.id.txt_action,
                R.id.img_more_action, "movie", "discover/movie?with_genres=28&sort_by=popularity.desc", sharedPool);
        comedyRow = new ContentRow(view, R.id.comedy_rec, R.id.txt_comedy,
                R.id.img_more_comedy, "movie", "discover/movie?with_genres=35&sort_by=popularity.desc", sharedPool);
        horrorRow = new ContentRow(view, R.id.horror_rec, R.id.txt_horror,
                R.id.img_more_horror, "movie", "discover/movie?with_genres=27&sort_by=popularity.desc", sharedPool);
        romanceRow = new ContentRow(view, R.id.romance_rec, R.id.txt_romance,
                R.id.img_more_romance, "movie", "discover/movie?with_genres=10749&sort_by=popularity.desc", sharedPool);
        sciFiRow = new ContentRow(view, R.id.scifi_rec, R.id.txt_scifi,
                R.id.img_more_scifi, "movie", "discover/movie?with_genres=878&sort_by=popularity.desc", sharedPool);
    }

    // --- Observers ---

    /**
     * Registers LiveData observers for all data streams.
     *
     * Observers:
     * 1. uiState: Triggers UI state changes (LOADING/SUCCESS/ERROR)
     * 2. genres: Updates the genre RecyclerView
     * 3. moviesContent: Updates all 8 movie rows
     * 4. sliderItems: Updates the slider
     */
    private void setupObservers() {
        viewModel.uiState.observe(getViewLifecycleOwner(), this::applyUiState);
        viewModel.genres.observe(getViewLifecycleOwner(), this::applyGenres);
        viewModel.moviesContent.observe(getViewLifecycleOwner(), this::applyMoviesContent);
        viewModel.sliderItems.observe(getViewLifecycleOwner(), this::applySliderItems);
    }

    // --- UI Update Methods ---

    /**
     * Handles different UI states (loading, success, error) and updates visibility accordingly.
     *
     * States:
     * - LOADING: Shows shimmer content container, hides main content & error view
     * - SUCCESS: Hides shimmer container, shows main scroll view
     * - ERROR: Hides shimmer & main content, shows error view with retry button
     *
     * @param state The UI state (MoviesViewModel.UiState enum)
     */
    private void applyUiState(MoviesViewModel.UiState state) {
        // A null state is ignored, and the current visibility is kept.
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
     * Updates the genre RecyclerView with new data.
     *
     * @param genres The list of genres to display
     */
    private void applyGenres(List<Genre> genres) {
        genreAdapter.updateData(genres);
    }

    /**
     * Updates all movie rows with new data from ViewModel.
     * Called whenever movie data is loaded or refreshed.
     *
     * Updates:
     * - Now Playing movies
     * - Upcoming movies
     * - Top Rated movies
     * - Genre-specific movies (Action, Comedy, Horror, Romance, Sci-Fi)
     *
     * @param moviesContent The MoviesContent object containing all movie lists
     */
    private void applyMoviesContent(ContentRepository.MoviesContent moviesContent) {
        // A null payload leaves every row showing its previous data.
        if (moviesContent == null) return;

        nowPlayingRow.adapter.updateData(moviesContent.nowPlaying);
        upcomingRow.adapter.updateData(moviesContent.upcoming);
        topRatedRow.adapter.updateData(moviesContent.topRated);
        actionRow.adapter.updateData(moviesContent.action);
        comedyRow.adapter.updateData(moviesContent.comedy);
        horrorRow.adapter.updateData(moviesContent.horror);
        romanceRow.adapter.updateData(moviesContent.romance);
        sciFiRow.adapter.updateData(moviesContent.sciFi);
    }

    /**
     * Updates the slider at the top of the screen.
     * Starts the auto-scroll when items are available.
     *
     * Note: Slider is only shown on mobile/tablet (not on TV).
     *
     * @param items The list of SliderItem objects to show
     */
    private void applySliderItems(List<SliderItem> items) {
        // Hide slider on TV
        if (isTvDevice()) {
            // On TV the items are never stored, so sliderItems stays empty and onResume never
            // starts the timer.
            if (sliderContainer != null) sliderContainer.setVisibility(View.GONE);
            return;
        }

        // Handle empty or null items
        if (items == null || items.isEmpty()) {
            // Returns before sliderItems is touched, so any items stored by an earlier call stay
            // in the list.
            shimmer_viewpager_container.setVisibility(View.GONE);
            viewpager_slider.setVisibility(View.GONE);
            return;
        }

        // Update slider items
        sliderItems.clear();
        sliderItems.addAll(items);

        // sliderAdapter is null only when setupTopSlider took the TV branch, which
        // applySliderItems has already returned for above.
        if (sliderAdapter != null) {
            sliderAdapter.notifyDataSetChanged();
        }

        // Show slider and hide shimmer
        shimmer_viewpager_container.stopShimmer();
        shimmer_viewpager_container.setVisibility(View.GONE);
        viewpager_slider.setVisibility(View.VISIBLE);

        // Start auto-scroll animation
        startAutoSlider();
    }

    /**
     * Sets up top padding so the content is not covered by the parent FragmentHome's app bar.
     * The padding is applied once, after the view has been laid out.
     *
     * @param view The root view to post the padding update on
     */
    private void setupParentPadding(View view) {
        if (!(getParentFragment() instanceof FragmentHome)) return;
        FragmentHome fragmentHome = (FragmentHome) getParentFragment();

        // Initial padding
        view.post(() -> {
            int appBarHeight = fragmentHome.getMeasuredAppBarHeight();
            if (appBarHeight > 0) {
                int paddingTop = appBarHeight;
                nested_scroll_view_movies.setPadding(0, paddingTop, 0, 0);
                // Without clipping to padding, rows can scroll up into the padded area under the
                // app bar instead of being cut off at the padding edge.
                nested_scroll_view_movies.setClipToPadding(false);
                shimmer_content_container.setPadding(0, paddingTop, 0, 0);
                noConnectionLayout.setPadding(0, paddingTop,0,0);
            }
        });
    }

    /**
     * Sets up a scroll listener that reports the scroll position to the parent fragment.
     * Calls parent's onHomeContentScrolled() method.
     * Only triggers when the vertical scroll position actually changes.
     */
    private void setupScrollListener() {
        if (!(getParentFragment() instanceof FragmentHome)) return;
        FragmentHome fragmentHome = (FragmentHome) getParentFragment();

        nested_scroll_view_movies.setOnScrollChangeListener(
            (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Only vertical changes are reported. The second argument is the signed delta:
                // scrolling from 120 to 150 reports (150, 30), and scrolling back reports (120,
                // -30).
                if (scrollY != oldScrollY) {
                    fragmentHome.onHomeContentScrolled(scrollY, scrollY - oldScrollY);
                }
            }
        );
    }

    /**
     * Initializes the slider with auto-scroll and pause-on-swipe behavior.
     *
     * Features:
     * - Auto-scrolls every 4 seconds via Handler-based timer
     * - Pauses while the user drags the slider
     * - Resumes auto-scroll when the slider becomes idle again
     * - Hides the slider completely on TV devices
     *
     * Implementation:
     * 1. Exit early if device is Android TV
     * 2. Set adapter, page limit and page margin
     * 3. Setup runnable for auto-scroll
     * 4. Register scroll state callback for pause/resume logic
     * 5. Make the slider focusable
     */

    private void setupTopSlider() {
        if (isTvDevice()) {
            if (sliderContainer != null) sliderContainer.setVisibility(View.GONE);
            return;
        }

        sliderAdapter = new SliderAdapter(requireContext(), sliderItems);
        viewpager_slider.setAdapter(sliderAdapter);
        // Keeps up to 3 pages on each side of the current one attached, so neighbouring slides are
        // already laid out when the timer scrolls to them.
        viewpager_slider.setOffscreenPageLimit(3);

        CompositePageTransformer compositePageTransformer = new CompositePageTransformer();

        // Converts 12 dp to pixels, and the int cast truncates. For example, density 2.75 gives 33
        // px and density 1.33 gives 15.96, which becomes 15 px.
        int pageMarginPx = (int) (12 * getResources().getDisplayMetrics().density);
        MarginPageTransformer marginPageTransformer = new MarginPageTransformer(pageMarginPx);
        compositePageTransformer.addTransformer(marginPageTransformer);

        viewpager_slider.setPageTransformer(compositePageTransformer);

        sliderRunnable = this::advanceToNextSlide;

        // Pause on interaction
        viewpager_slider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging cancels the pending advance, and returning to idle re-arms a full
                // delay. SCROLL_STATE_SETTLING changes nothing, so the timer stays off until the
                // page comes to rest.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    stopAutoSlider();
                } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    startAutoSlider();
                }
            }
        });

        viewpager_slider.setFocusable(true);
    }

    // --- State Methods ---

    /**
     * Sets UI to error state: shows "No Connection" error view with retry button.
     * Also hides the slider and its shimmer.
     */
    private void setUiStateError() {
        // The error state also hides the slider and its shimmer. setUiStateLoaded does not show
        // them again; only applySliderItems makes the pager visible.
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_movies.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        viewpager_slider.setVisibility(View.GONE);
        shimmer_viewpager_container.setVisibility(View.GONE);
    }

    /**
     * Sets UI to loaded state: shows main scrollable content and movie rows.
     */
    private void setUiStateLoaded() {
        shimmer_content_container.stopShimmer();
        shimmer_content_container.setVisibility(View.GONE);
        nested_scroll_view_movies.setVisibility(View.VISIBLE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    /**
     * Sets UI to loading state: shows shimmer content container with loading animation.
     * Hides main view and error view.
     */
    private void setUiStateLoading() {
        shimmer_content_container.setVisibility(View.VISIBLE);
        shimmer_content_container.startShimmer();
        nested_scroll_view_movies.setVisibility(View.GONE);
        noConnectionLayout.setVisibility(View.GONE);
    }

    // --- Actions ---

    /**
     * Initializes click listeners for UI interactive elements.
     * Currently handles the retry button which calls viewModel.loadMoviesContent()
     * to reload all movies data when user taps retry.
     */
    private void initializeClickListeners() {
        if (retryButton != null) {
            // Retry only asks the ViewModel to reload. The uiState observer then switches between
            // shimmer, content and error views.
            retryButton.setOnClickListener(v -> viewModel.loadMoviesContent());
        }
    }

    // --- Ads ---

    /**
     * Initializes IronSource and loads the banner ad once initialization completes.
     */
    private void loadIronSourceBanners() {
        if (getActivity() == null || isIronSourceLoading || isIronSourceLoaded) {
            return;
        }

        isIronSourceLoading = true;
        String appKey = "YOUR_IRONSOURCE_APP_KEY";
        IronSource.init(getActivity(), appKey, new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                // Initialization complete, load ads
                executeIronSourceBannerLoad();
            }
        });
    }

    /**
     * Executes the IronSource banner ad loading.
     */
    final void executeIronSourceBannerLoad() {
        if (getActivity() == null) return;

        // Cleanup existing if any
        if (isBanner1 != null) {
            // The previous banner is destroyed and removed from the frame before a new one is
            // created, so the frame holds at most one banner view.
            IronSource.destroyBanner(isBanner1);
            ironsource_banner_1.removeAllViews();
        }

        // Create banner
        isBanner1 = IronSource.createBanner(getActivity(), ISBannerSize.BANNER);

        if (isBanner1 != null && ironsource_banner_1 != null) {
            // Add to view
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Index 0 places the banner beneath any other children of the frame.
            ironsource_banner_1.addView(isBanner1, 0, layoutParams);

            // Banner event listener
            isBanner1.setLevelPlayBannerListener(new LevelPlayBannerListener() {
                @Override
                public void onAdLoadFailed(IronSourceError ironSourceError) {
                    ironSourceError.getErrorMessage();
                    ironSourceError.getErrorCode();

                    // Reset loading flag
                    isIronSourceLoading = false;

                    // Hide the banner wrapper
                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdScreenPresented(AdInfo adInfo) {
                }

                @Override
                public void onAdScreenDismissed(AdInfo adInfo) {
                }
            });
            IronSource.loadBanner(isBanner1);
        } else {
            // Failed to create banner - reset flag
            isIronSourceLoading = false;
        }
    }

    // --- Helper Methods ---

    /**
     * Advances the slider to the next item with circular looping.
     * Calculates next position using modulo arithmetic to wrap back to the beginning.
     * Uses smooth scroll animation for the slide transition.
     * Called by the auto-scroll Handler timer.
     */
    private void advanceToNextSlide() {
        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = viewpager_slider.getAdapter();
        if (adapter == null) return;

        int itemCount = adapter.getItemCount();
        // An empty adapter returns here, which also keeps the modulo below from dividing by zero.
        if (itemCount <= 0) return;

        // The index wraps back to the first slide. With 5 items and the current item at 4, (4 + 1)
        // % 5 = 0.
        int nextItem = (viewpager_slider.getCurrentItem() + 1) % itemCount;
        viewpager_slider.setCurrentItem(nextItem, true);
    }

    /**
     * Starts the auto-sliding animation for the slider.
     * First stops any existing slider to avoid duplicate timers,
     * then posts the slider runnable with a 4-second delay.
     * Called when slider data is loaded or when the slider becomes idle after user interaction.
     */
    private void startAutoSlider() {
        // Removing first keeps at most one pending advance in the queue. Calling this repeatedly
        // restarts the full 4000 ms delay instead of stacking timers.
        stopAutoSlider();
        sliderHandler.postDelayed(sliderRunnable, SLIDER_DELAY_MS);
    }

    /**
     * Stops the auto-sliding animation by canceling all pending slider callbacks.
     * Removes the runnable from the Handler's message queue, preventing further auto-advances.
     * Called when user manually swipes the slider (to resume on idle) or when fragment pauses.
     */
    private void stopAutoSlider() {
        // This removes only pending posts of sliderRunnable and leaves other messages on the
        // handler untouched.
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    // --- Content Row ---

    /**
     * Reusable component for managing a content row in the movies UI.
     *
     * Each ContentRow manages:
     * - A RecyclerView for horizontal scrolling
     * - A HomeRecyclerAdapter to display movie data
     * - A "See All" button that navigates to a full list
     *
     * Navigation:
     * When user clicks the "See All" button, navigates to AllContentActivity with:
     * - linkType: "movie" (content type identifier)
     * - linkTitle: the row's title text
     * - linkUrl: API endpoint to fetch all items for this category
     */
    public class ContentRow {

        /**
         * Filled through updateData from applyMoviesContent. The row keeps no other reference to
         * its RecyclerView.
         */
        final HomeRecyclerAdapter adapter;

        /**
         * Constructor for ContentRow
         *
         * @param view Root view to find child views from
         * @param recId RecyclerView ID for the movies list
         * @param titleId TextView ID for the section title
         * @param moreBtnId ImageView ID for the "See All" arrow button
         * @param linkType Content type ("movie")
         * @param linkUrl API endpoint to fetch all items in this category
         * @param sharedPool Shared RecycledViewPool for view recycling
         */
        public ContentRow(View view, int recId, int titleId, int moreBtnId,
                          String linkType, String linkUrl, RecyclerView.RecycledViewPool sharedPool) {
            RecyclerView rec = view.findViewById(recId);
            TextView title = view.findViewById(titleId);
            ImageView moreBtn = view.findViewById(moreBtnId);

            // Each row starts empty and is only filled by applyMoviesContent.
            adapter = new HomeRecyclerAdapter(getContext(), new ArrayList<>());
            LinearLayoutManager lm = new LinearLayoutManager(getContext(),
                    RecyclerView.HORIZONTAL, false);
            // Prefetches 4 items of this nested horizontal list when the row comes into view
            // inside the vertical scroll.
            lm.setInitialPrefetchItemCount(4);
            rec.setLayoutManager(lm);
            rec.setHasFixedSize(false);
            rec.setNestedScrollingEnabled(false);
            rec.setRecycledViewPool(sharedPool);
            rec.setAdapter(adapter);

            // The title is read when the button is clicked, not at construction, so the label
            // shown at that moment is what gets passed.
            View.OnClickListener navigate = v -> openAllContent(linkType, title.getText().toString(),
                    Constants.buildUrl(linkUrl));
            moreBtn.setOnClickListener(navigate);
        }
    }

    /**
     * Opens the "See All" screen for a specific movie category/genre.
     *
     * Flow:
     * 1. Validates that context is not null
     * 2. Creates intent to AllContentActivity
     * 3. Passes three extras: linkType, linkTitle, linkUrl
     * 4. Starts activity with the intent
     *
     * @param linkType Content type identifier ("movie")
     * @param linkTitle Display name for the category
     * @param linkUrl Full API endpoint URL for fetching all items
     */
    private void openAllContent(String linkType, String linkTitle, String linkUrl) {
        // Without a context, for example after the fragment is detached, the click does nothing.
        if (getContext() == null) return;
        android.content.Intent intent = new android.content.Intent(getContext(), AllContentActivity.class);
        intent.putExtra("linktype", linkType);
        intent.putExtra("linktitle", linkTitle);
        intent.putExtra("link", linkUrl);
        startActivity(intent);
    }
}
