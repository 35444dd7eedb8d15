package com.norrotec.rplayer.features.player;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Pages under the player: a show gets its episode list first, then the info page; anything else
 * gets the info page only. The callers set the tab titles for these positions.
 */
public class PlayerPagerAdapter extends FragmentStateAdapter {

    private final boolean isTvShow;

    public PlayerPagerAdapter(@NonNull FragmentActivity activity, boolean isTvShow) {
        super(activity);
        this.isTvShow = isTvShow;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (isTvShow && position == 0) {
            return new PlayerEpisodesFragment();
        }
        return new PlayerInfoFragment();
    }

    @Override
    public int getItemCount() {
        return isTvShow ? 2 : 1;
    }
}
