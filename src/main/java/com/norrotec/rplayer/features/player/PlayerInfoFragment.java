/*
 * Shows the extra details and cast for whichever movie or TV show the activity-scoped
 * VodInfoViewModel currently holds, and shows or hides an ad banner depending on premium status.
 * onViewCreated binds every view first and only then registers the two detail observers, because
 * their callbacks write straight into those views. Each non-null movie or show update clears the
 * other type's stored reference, refills the cast strip with at most eight actors, and rebuilds
 * the info sheet. The sheet is rebuilt by hiding every optional field and then revealing only
 * those whose values are present.
 */
package com.norrotec.rplayer.features.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.activities.VodInfoViewModel;
import com.norrotec.rplayer.features.actor.ActorsAdapter;
import com.norrotec.rplayer.helpers.AdsterraHelper;
import com.norrotec.rplayer.helpers.PremiumManager;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.TvShow;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PlayerInfoFragment extends Fragment {

    /**
     * US-dollar currency format shared by the budget and revenue rows; the static block drops the
     * cents, so 1234567 renders as "$1,234,567".
     */
    private static final NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(Locale.US);
    static {
        CURRENCY_FORMAT.setMaximumFractionDigits(0);
    }

    private VodInfoViewModel viewModel;
    private ActorsAdapter actorsAdapter;
    private RecyclerView recyclerViewActors;
    private LinearLayout castSection;
    private LinearLayout extendedInfoSection, primaryInfoRow;
    private TextView sheetYear, sheetRating, sheetRuntime, sheetTagline, sheetStatus, sheetType, sheetCounts, sheetBudget, sheetRevenue;
    private LinearLayout statusLayout, typeLayout, countsLayout, budgetLayout, revenueLayout;
    /**
     * After a details update at most one of these two is non-null, because each handler nulls the
     * other one.
     */
    private Movie currentMovie;
    private TvShow currentTvShow;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        castSection = view.findViewById(R.id.cast_section);
        recyclerViewActors = view.findViewById(R.id.recycler_view_actors);
        extendedInfoSection = view.findViewById(R.id.extended_info_section);
        primaryInfoRow = view.findViewById(R.id.primary_info_row);
        sheetYear = view.findViewById(R.id.sheet_year);
        sheetRating = view.findViewById(R.id.sheet_rating);
        sheetRuntime = view.findViewById(R.id.sheet_runtime);
        sheetTagline = view.findViewById(R.id.sheet_tagline);
        sheetStatus = view.findViewById(R.id.sheet_status);
        sheetType = view.findViewById(R.id.sheet_type);
        sheetCounts = view.findViewById(R.id.sheet_counts);
        sheetBudget = view.findViewById(R.id.sheet_budget);
        sheetRevenue = view.findViewById(R.id.sheet_revenue);
        statusLayout = view.findViewById(R.id.sheet_status_layout);
        typeLayout = view.findViewById(R.id.sheet_type_layout);
        countsLayout = view.findViewById(R.id.sheet_counts_layout);
        budgetLayout = view.findViewById(R.id.sheet_budget_layout);
        revenueLayout = view.findViewById(R.id.sheet_revenue_layout);

        // The adapter starts with an empty list; the cast observers later push data into it
        // through updateData.
        actorsAdapter = new ActorsAdapter(requireActivity(), new ArrayList<>());
        recyclerViewActors.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        // Declares that content changes do not resize the RecyclerView itself.
        recyclerViewActors.setHasFixedSize(true);
        recyclerViewActors.setItemViewCacheSize(15);
        recyclerViewActors.setAdapter(actorsAdapter);

        FrameLayout bannerContainer = view.findViewById(R.id.banner_container_info);
        WebView bannerWebView = view.findViewById(R.id.adsterra_banner_info);
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. A
        // premium value hides both the container and the WebView. Any other value shows them and
        // calls loadBanner again on every such emission.
        PremiumManager.getInstance().getPremiumStatus().observe(getViewLifecycleOwner(), isPremium -> {
            if (isPremium) {
                bannerContainer.setVisibility(View.GONE);
                bannerWebView.setVisibility(View.GONE);
            } else {
                bannerContainer.setVisibility(View.VISIBLE);
                bannerWebView.setVisibility(View.VISIBLE);
                AdsterraHelper.loadBanner(bannerWebView);
            }
        });

        // Using the activity as the owner returns the activity's VodInfoViewModel instance rather
        // than a new one for this fragment. It must be assigned before setupObservers, which
        // dereferences it.
        viewModel = new ViewModelProvider(requireActivity()).get(VodInfoViewModel.class);
        setupObservers();
    }

    private void setupObservers() {
        // LiveData hands any value it already holds to these observers once the view lifecycle is
        // started, so details loaded before this fragment existed still appear.
        viewModel.movieDetails.observe(getViewLifecycleOwner(), this::onMovieDetailsChanged);
        viewModel.tvShowDetails.observe(getViewLifecycleOwner(), this::onTvShowDetailsChanged);
    }

    private void onMovieDetailsChanged(Movie movie) {
        if (movie != null) {
            currentMovie = movie;
            currentTvShow = null;
            updateCast(movie);
            populateExtendedInfo(movie);
        }
    }

    private void onTvShowDetailsChanged(TvShow tvShow) {
        if (tvShow != null) {
            currentTvShow = tvShow;
            currentMovie = null;
            updateCast(tvShow);
            populateExtendedInfo(tvShow);
        }
    }

    /**
     * Resets the sheet so fields from a previously shown title cannot linger. The year, rating,
     * runtime and tagline TextViews are hidden directly. Status, type, counts, budget and revenue
     * are hidden through their whole row layouts.
     */
    private void hideExtendedFields() {
        sheetYear.setVisibility(View.GONE);
        sheetRating.setVisibility(View.GONE);
        sheetRuntime.setVisibility(View.GONE);
        sheetTagline.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        typeLayout.setVisibility(View.GONE);
        countsLayout.setVisibility(View.GONE);
        budgetLayout.setVisibility(View.GONE);
        revenueLayout.setVisibility(View.GONE);
    }

    private void populateExtendedInfo(Movie movie) {
        // Each field below becomes visible only when its value is present, so unknown values stay
        // hidden.
        hideExtendedFields();
        // Both containers are shown unconditionally, even if every field stays hidden.
        extendedInfoSection.setVisibility(View.VISIBLE);
        primaryInfoRow.setVisibility(View.VISIBLE);
        
        // Needs at least four characters before taking the first four as the year, e.g.
        // "2019-05-03" gives "2019"; a shorter string would make substring throw.
        if (movie.getReleaseDate() != null && !movie.getReleaseDate().isEmpty() && movie.getReleaseDate().length() >= 4) {
            String year = movie.getReleaseDate().substring(0, 4);
            sheetYear.setText(year);
            sheetYear.setVisibility(View.VISIBLE);
        }

        // A zero or negative average is treated as no rating and stays hidden. A value like 7.84
        // is shown as "★ 7.8".
        if (movie.getVoteAverage() > 0) {
            // استخدام DecimalFormat مع Locale.US لضمان ظهور النقطة
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            sheetRating.setText("★ " + df.format(movie.getVoteAverage()));
            sheetRating.setVisibility(View.VISIBLE);
        }

        if (movie.getRuntime() > 0) {
            sheetRuntime.setText(movie.getRuntime() + " min");
            sheetRuntime.setVisibility(View.VISIBLE);
        }

        if (movie.getStatus() != null && !movie.getStatus().isEmpty()) {
            sheetStatus.setText(movie.getStatus());
            statusLayout.setVisibility(View.VISIBLE);
        }

        if (movie.getTagline() != null && !movie.getTagline().isEmpty()) {
            sheetTagline.setText("\"" + movie.getTagline() + "\"");
            sheetTagline.setVisibility(View.VISIBLE);
        }

        // Only the movie path fills budget and revenue, and only the TV path fills type and
        // counts. Because hideExtendedFields runs first, switching between the two types hides the
        // other type's rows.
        if (movie.getBudget() > 0) {
            sheetBudget.setText(CURRENCY_FORMAT.format(movie.getBudget()));
            budgetLayout.setVisibility(View.VISIBLE);
        }

        if (movie.getRevenue() > 0) {
            sheetRevenue.setText(CURRENCY_FORMAT.format(movie.getRevenue()));
            revenueLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the movie version, but takes the year from the first air date and adds type and
     * season/episode counts instead of budget and revenue.
     */
    private void populateExtendedInfo(TvShow tvShow) {
        hideExtendedFields();
        extendedInfoSection.setVisibility(View.VISIBLE);
        primaryInfoRow.setVisibility(View.VISIBLE);

        if (tvShow.getFirstAirDate() != null && !tvShow.getFirstAirDate().isEmpty() && tvShow.getFirstAirDate().length() >= 4) {
            String year = tvShow.getFirstAirDate().substring(0, 4);
            sheetYear.setText(year);
            sheetYear.setVisibility(View.VISIBLE);
        }

        if (tvShow.getVoteAverage() > 0) {
            // استخدام DecimalFormat مع Locale.US لضمان ظهور النقطة
            DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
            sheetRating.setText("★ " + df.format(tvShow.getVoteAverage()));
            sheetRating.setVisibility(View.VISIBLE);
        }

        // Runtime stays 0 when the episode run-time list is null or empty, which keeps the row
        // hidden. Otherwise only the first entry is used, e.g. [45, 60] shows "45 min".
        int runtime = 0;
        if (tvShow.getEpisodeRunTime() != null && !tvShow.getEpisodeRunTime().isEmpty()) {
            runtime = tvShow.getEpisodeRunTime().get(0);
        }
        if (runtime > 0) {
            sheetRuntime.setText(runtime + " min");
            sheetRuntime.setVisibility(View.VISIBLE);
        }

        if (tvShow.getStatus() != null && !tvShow.getStatus().isEmpty()) {
            sheetStatus.setText(tvShow.getStatus());
            statusLayout.setVisibility(View.VISIBLE);
        }

        if (tvShow.getTagline() != null && !tvShow.getTagline().isEmpty()) {
            sheetTagline.setText("\"" + tvShow.getTagline() + "\"");
            sheetTagline.setVisibility(View.VISIBLE);
        }

        if (tvShow.getType() != null && !tvShow.getType().isEmpty()) {
            sheetType.setText(tvShow.getType());
            typeLayout.setVisibility(View.VISIBLE);
        }

        int seasons = tvShow.getNumberOfSeasons();
        int episodes = tvShow.getNumberOfEpisodes();
        // Both counts must be positive, e.g. 3 seasons with 0 episodes hides the row. Otherwise
        // the two numbers are formatted through the details_seasons_episodes string resource.
        if (seasons > 0 && episodes > 0) {
            sheetCounts.setText(getString(R.string.details_seasons_episodes, seasons, episodes));
            countsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing credits object, a null cast list or an empty cast list all hide the cast section
     * entirely. In those cases the adapter keeps whatever data it held before.
     */
    private void updateCast(Movie movie) {
        if (movie == null || movie.getCredits() == null || movie.getCredits().cast == null || movie.getCredits().cast.isEmpty()) {
            castSection.setVisibility(View.GONE);
        } else {
            castSection.setVisibility(View.VISIBLE);
            // Takes at most the first eight actors, e.g. 20 becomes 8 and 3 stays 3. The subList
            // view is copied into a new ArrayList, so the adapter receives its own list instead of
            // one backed by the credits list.
            actorsAdapter.updateData(new ArrayList<>(movie.getCredits().cast.subList(0, Math.min(movie.getCredits().cast.size(), 8))));
        }
    }

    /**
     * Same rules as the movie overload: hides the section when there is no cast, otherwise passes
     * at most eight actors to the adapter.
     */
    private void updateCast(TvShow tvShow) {
        if (tvShow == null || tvShow.getCredits() == null || tvShow.getCredits().cast == null || tvShow.getCredits().cast.isEmpty()) {
            castSection.setVisibility(View.GONE);
        } else {
            castSection.setVisibility(View.VISIBLE);
            actorsAdapter.updateData(new ArrayList<>(tvShow.getCredits().cast.subList(0, Math.min(tvShow.getCredits().cast.size(), 8))));
        }
    }
}
