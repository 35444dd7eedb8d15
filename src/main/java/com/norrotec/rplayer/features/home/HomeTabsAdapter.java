/*
 * Supplies the pages of the home ViewPager2, building a new fragment for a position whenever the
 * pager asks for one, while FragmentStateAdapter keeps and restores their state.
 */
package com.norrotec.rplayer.features.home;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.features.tvshows.TvShowsFragment;
import com.norrotec.rplayer.sports.SportsFragment;

/**
 * Pages of FragmentHome's pager. The order must match R.array.home_tab_titles: Home, Movies, TV
 * Shows, Live TV, Radio, Sports, Drama, Explore, Adult TV.
 */
public class HomeTabsAdapter extends FragmentStateAdapter {

    /**
     * Must stay equal to the nine pages createFragment handles (positions 0 to 8). A larger count
     * would fill the extra positions with HomeFragment through the default case.
     */
    private static final int NUM_PAGES = 9;

    public HomeTabsAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 1 to 8 map to their tabs. Position 0, and any other value, fall through to the
        // default HomeFragment.
        switch (position) {
            case 1:
                return new MoviesFragment();
            case 2:
                return new TvShowsFragment();
            case 3:
                return new FragmentLivetv();
            case 4:
                return new FragmentRadio();
            case 5:
                return new SportsFragment();
            case 6:
                return new DramaFragment();
            case 7:
                return new ExploreFragment();
            case 8:
                return new FragmentAdultTv();
            default:
                return new HomeFragment();
        }
    }

    @Override
    public int getItemCount() {
        return NUM_PAGES;
    }
}
