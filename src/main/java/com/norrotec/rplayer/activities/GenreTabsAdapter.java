/*
 * Supplies the two pages for GenreResultsActivity's ViewPager2, each a GenreContentFragment for
 * the same genre.
 */
package com.norrotec.rplayer.activities;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class GenreTabsAdapter extends FragmentStateAdapter {

    private final int genreId;

    public GenreTabsAdapter(FragmentActivity fa, int genreId) {
        super(fa);
        this.genreId = genreId;
    }

    @Override
    public Fragment createFragment(int position) {
        // Position 0 gives movies and any other position gives TV; the "movie" and "tv" strings
        // become part of the fragment's request path.
        if (position == 0) {
            // Movies in this genre
            return GenreContentFragment.newInstance("movie", genreId);
        } else {
            // TV shows in this genre
            return GenreContentFragment.newInstance("tv", genreId);
        }
    }

    @Override
    public int getItemCount() {
        return 2; // Movies and TV tabs
    }
}
