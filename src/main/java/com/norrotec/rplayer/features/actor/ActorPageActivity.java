/*
 * Shows one actor's page: a header with name, birthplace and profile photo, plus two swipeable
 * pages of movie and TV credits with tab titles and a sort button. onCreate wires the views, the
 * pager with its tabs, the LiveData observers and the click listeners, then asks ActorViewModel to
 * load the actor by the "id" extra. From then on the view model drives the screen: its state
 * toggles the loader and content, its actor fills the header, and its sorted lists are pushed into
 * CreditsViewPagerAdapter. Sort choices go back to the view model, which republishes both lists.
 */
package com.norrotec.rplayer.features.actor;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.SortBottomSheetFragment;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.SortOrder;
import com.norrotec.rplayer.models.TvShow;

import java.util.List;
import java.util.Objects;

public class ActorPageActivity extends AppCompatActivity implements SortBottomSheetFragment.OnSortOptionSelectedListener {

    // --- ViewModel and Adapters ---
    private ActorViewModel viewModel;
    private CreditsViewPagerAdapter viewPagerAdapter;
    /**
     * Stays null until an actor with a profile path arrives; both the header image load and the
     * full-size dialog check it, so tapping the photo before loading does nothing.
     */
    private String actorProfilePath = null;
    /**
     * The base comes from a system property with a default, then a size segment is appended with
     * no trailing slash, so each profile path is concatenated directly and must supply its own
     * leading separator.
     */
    private final String imgUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "h632"; // For Glide

    // --- UI Views ---
    private View containerContent;
    private ProgressBar lottieLoading;
    private ShapeableImageView imageviewActorProfile;
    private TextView textviewActorName;
    private TextView textviewActorSubtitle;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private ImageView iconSort;
    private String[] tabTitles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actor_page);

        // --- 1. Initial Data & UI Setup ---
        tabTitles = new String[]{getString(R.string.movies), getString(R.string.tv_shows)};
        // Must run before the setup calls below, since they dereference the view fields it
        // assigns.
        initializeViews();
        String actorId = getIntent().getStringExtra("id");
        // A provider scoped to this activity hands back the same view model after recreation, so
        // loaded data and the sort order survive a rotation.
        viewModel = new ViewModelProvider(this).get(ActorViewModel.class);
        // The adapter is created before the observers are registered because the list observers
        // call straight into viewPagerAdapter.
        setupViewPagerAndTabs();
        setupObservers();
        setupClickListeners();

        // --- 2. Load Data ---
        if (actorId != null && !actorId.isEmpty()) {
            viewModel.loadActorDetails(actorId);
        } else {
            // Handle error: Actor ID is missing
            lottieLoading.setVisibility(View.GONE);
            containerContent.setVisibility(View.GONE);
        }
    }

    /**
     * The static forward methods are pass-throughs used by the lambdas in this class; each one
     * just calls the matching private handler on the given activity.
     */
    public static void forwardTvListUpdate(ActorPageActivity actorPageActivity, List list) {
        actorPageActivity.updateTvList(list);
    }

    public static void forwardProfileImageClick(ActorPageActivity actorPageActivity, View view) {
        actorPageActivity.handleProfileImageClick(view);
    }

    public static void forwardSortClick(ActorPageActivity actorPageActivity, View view) {
        actorPageActivity.handleSortClick(view);
    }

    private void initializeViews() {
        containerContent = findViewById(R.id.container_content);
        lottieLoading = findViewById(R.id.lottie_loading);
        imageviewActorProfile = findViewById(R.id.imageview_actor_profile);
        textviewActorName = findViewById(R.id.textview_actor_name);
        textviewActorSubtitle = findViewById(R.id.textview_actor_subtitle);
        tabLayout = findViewById(R.id.tablayout_credits);
        viewPager = findViewById(R.id.viewpager_credits);
        iconSort = findViewById(R.id.icon_sort);
    }

    public static void forwardActorUpdate(ActorPageActivity actorPageActivity, Actor actor) {
        actorPageActivity.updateActor(actor);
    }

    public static void forwardUiStateUpdate(ActorPageActivity actorPageActivity, ActorViewModel.UiState uiState) {
        actorPageActivity.updateUiState(uiState);
    }

    public static void forwardMovieListUpdate(ActorPageActivity actorPageActivity, List list) {
        actorPageActivity.updateMovieList(list);
    }

    private void handleBackClick(View view) {
        finish();
    }

    private void handleSortClick(View view) {
        showSortOptions();
    }

    private void handleProfileImageClick(View view) {
        showFullProfileImage();
    }

    /**
     * Maps each state to the visibility of the loader and the content: only SUCCESS shows content,
     * ERROR hides both, and a null state changes nothing.
     */
    private void updateUiState(ActorViewModel.UiState uiState) {
        if (uiState == null) return;
        switch (uiState) {
            case LOADING:
                lottieLoading.setVisibility(View.VISIBLE);
                containerContent.setVisibility(View.GONE);
                break;
            case SUCCESS:
                lottieLoading.setVisibility(View.GONE);
                containerContent.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                lottieLoading.setVisibility(View.GONE);
                containerContent.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A null actor is ignored. When there is no profile path the image view keeps whatever it
     * already showed, because no load is started.
     */
    private void updateActor(Actor actor) {
        if (actor != null) {
            this.textviewActorName.setText(actor.getName());
            this.actorProfilePath = actor.getProfilePath();

            // Show/hide subtitle (place of birth)
            if (actor.getPlaceOfBirth() == null || actor.getPlaceOfBirth().isEmpty()) {
                this.textviewActorSubtitle.setVisibility(View.GONE);
            } else {
                this.textviewActorSubtitle.setText(actor.getPlaceOfBirth());
                this.textviewActorSubtitle.setVisibility(View.VISIBLE);
            }

            if (this.actorProfilePath != null) {
                Glide.with(this).load(imgUrl + actorProfilePath).into(imageviewActorProfile);
            }
        }
    }

    /**
     * Null lists are skipped here; the adapter also turns null into an empty list, so a null never
     * reaches a page.
     */
    private void updateMovieList(List<Movie> list) {
        if (list != null) this.viewPagerAdapter.setMovieList(list);
    }

    private void updateTvList(List<TvShow> list) {
        if (list != null) this.viewPagerAdapter.setTvList(list);
    }

    /**
     * i is the pager position (0 or 1) and indexes tabTitles, whose order must match the adapter's
     * pages: position 0 is movies and 1 is TV.
     */
    private void configureTab(TabLayout.Tab tab, int i) {
        tab.setText(this.tabTitles[i]);
    }

    public static void forwardTabConfigure(ActorPageActivity actorPageActivity, TabLayout.Tab tab, int i) {
        actorPageActivity.configureTab(tab, i);
    }

    public static void forwardBackClick(ActorPageActivity actorPageActivity, View view) {
        actorPageActivity.handleBackClick(view);
    }

    private void setupClickListeners() {
        findViewById(R.id.icon_back).setOnClickListener(v -> forwardBackClick(this, v));
        iconSort.setOnClickListener(v -> forwardSortClick(this, v));
        imageviewActorProfile.setOnClickListener(v -> forwardProfileImageClick(this, v));
    }

    /**
     * Each observer is tied to this activity's lifecycle, so updates are only delivered while it
     * is active and stop when it is destroyed.
     */
    private void setupObservers() {
        viewModel.uiState.observe(this, state -> forwardUiStateUpdate(this, state));
        viewModel.actor.observe(this, actor -> forwardActorUpdate(this, actor));
        viewModel.sortedMovieList.observe(this, list -> forwardMovieListUpdate(this, list));
        viewModel.sortedTvList.observe(this, list -> forwardTvListUpdate(this, list));
    }

    /**
     * Only works after the mediator has attached, because the tabs exist only from then. It swaps
     * each tab's label for the custom_tab view at 16sp, and the listener then only switches the
     * title between bold and normal.
     */
    private void setupTabStyles() {
        // Set up the title view of every tab
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            // Only handle tabs that have no custom view yet
            if (tab != null && tab.getCustomView() == null) {
                // 1. Give the tab its custom view (custom_tab)
                tab.setCustomView(R.layout.custom_tab);

                // 2. Get the now-valid view
                View customView = tab.getCustomView();

                // 3. Find the TextView and set its text
                TextView titleTextView = customView.findViewById(R.id.tab_title);
                titleTextView.setText(tabTitles[i]);
                titleTextView.setTextSize(16); // Set font size here
            }
        }

        // Now, add the listener. This will only control the typeface.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null && tab.getCustomView() != null) {
                    ((TextView) tab.getCustomView().findViewById(R.id.tab_title)).setTypeface(null, Typeface.BOLD);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null && tab.getCustomView() != null) {
                    ((TextView) tab.getCustomView().findViewById(R.id.tab_title)).setTypeface(null, Typeface.NORMAL);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Not needed
            }
        });

        // Make the currently selected tab's title bold
        TabLayout.Tab firstTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        if (firstTab != null && firstTab.getCustomView() != null) {
            ((TextView) firstTab.getCustomView().findViewById(R.id.tab_title)).setTypeface(null, Typeface.BOLD);
        }
    }

    private void setupViewPagerAndTabs() {
        viewPagerAdapter = new CreditsViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);

        // Link the TabLayout and the ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, i) -> forwardTabConfigure(this, tab, i)).attach();

        setupTabStyles();
    }

    /**
     * A new dialog is built on each tap. It reloads the profile image with 25px rounded corners
     * and copies the name already shown in the header, so no extra request is needed.
     */
    private void showFullProfileImage() {
        if (actorProfilePath != null) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.actor_img, null);
            // The window exists once create() has run; requireNonNull throws NullPointerException
            // if it is ever absent.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setView(dialogView);

            ImageView imageView = dialogView.findViewById(R.id.i1);
            TextView nameView = dialogView.findViewById(R.id.t1);

            Glide.with(this)
                    .load(Uri.parse(imgUrl + actorProfilePath))
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(25)))
                    .into(imageView);

            nameView.setText(textviewActorName.getText()); // Use the name we already fetched

            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * The sheet receives the current order. onSortSelected below is this activity's implementation
     * of the sheet's listener interface.
     */
    private void showSortOptions() {
        SortBottomSheetFragment.newInstance(this.viewModel.getCurrentSortOrder()).show(getSupportFragmentManager(), "SortBottomSheet");
    }

    @Override
    public void onSortSelected(SortOrder sortOrder) {
        this.viewModel.setSortOrder(sortOrder);
    }
}
