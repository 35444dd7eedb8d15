/*
 * Supplies the three search-result pages to a ViewPager2: positions 0 and 1 build a
 * SearchResultsFragment for the "movie" and "tv" types, and any other position builds a
 * ChannelResultsFragment.
 */
package com.norrotec.rplayer.features.search;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norrotec.rplayer.features.channels.ChannelResultsFragment;

/**
 * Pages of the search results, in the order of SearchActivity's tab titles: movies, TV shows and
 * live-TV channels.
 */
public class ResultsPagerAdapter extends FragmentStateAdapter {

    public ResultsPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Every position past 1 falls to the channels page, so adding a page means adding a case
        // here and raising the count below together.
        switch (position) {
            case 0:
                return SearchResultsFragment.newInstance("movie");
            case 1:
                return SearchResultsFragment.newInstance("tv");
            default:
                return ChannelResultsFragment.newInstance();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the number of cases above, or a page is never reached or repeats.
        return 3;
    }
}
