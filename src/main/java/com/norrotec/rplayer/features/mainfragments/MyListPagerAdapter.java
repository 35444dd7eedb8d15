/*
 * Supplies the two pages of the hosting fragment's ViewPager2: the movies list at position 0 and
 * the live-TV favorites at any other position.
 */
package com.norrotec.rplayer.features.mainfragments;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class MyListPagerAdapter extends FragmentStateAdapter {

    /**
     * Must stay in step with the branches in createFragment.
     */
    private static final int NUM_PAGES = 2;

    public MyListPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new MoviesWatchlistFragment();
        } else {
            return new LiveTvWatchlistFragment();
        }
    }

    @Override
    public int getItemCount() {
        return NUM_PAGES;
    }
}
