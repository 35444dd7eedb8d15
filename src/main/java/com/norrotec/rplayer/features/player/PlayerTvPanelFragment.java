/*
 * Shows a bottom-anchored dialog holding a tab strip and a ViewPager2 whose pages come from
 * PlayerPagerAdapter, with one layout for TV shows and another otherwise. newInstance puts the
 * TV-show flag into the arguments, onCreate reads it back, and onViewCreated hands it to both the
 * adapter and the tab-title logic. onStart sizes the dialog to the full width and 65% of the
 * screen height.
 */
package com.norrotec.rplayer.features.player;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;

public class PlayerTvPanelFragment extends DialogFragment {

    private static final String ARG_IS_TV_SHOW = "is_tv_show";
    private boolean isTvShow;

    public static PlayerTvPanelFragment newInstance(boolean isTvShow) {
        PlayerTvPanelFragment fragment = new PlayerTvPanelFragment();
        // Keeping the flag in the arguments Bundle lets it survive when the framework re-creates
        // the fragment, which a constructor parameter would not.
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TV_SHOW, isTvShow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isTvShow stays false, so the non-TV tab set is shown.
        if (getArguments() != null) {
            isTvShow = getArguments().getBoolean(ARG_IS_TV_SHOW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_tv_panel, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is set up in onStart because the dialog and its window exist by this point.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogAnimation_Bottom);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The cast truncates, so a 1920-pixel-high screen gives 1920 * 0.65 = 1248 pixels.
            int maxHeight = (int)(dm.heightPixels * 0.65);

            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TabLayout tabLayout = view.findViewById(R.id.tv_tab_layout);
        ViewPager2 viewPager = view.findViewById(R.id.tv_view_pager);

        PlayerPagerAdapter adapter = new PlayerPagerAdapter(requireActivity(), isTvShow);
        viewPager.setAdapter(adapter);

        // The mediator calls applyTabTitle once for each page position to label the matching tab.
        new TabLayoutMediator(tabLayout, viewPager, this::applyTabTitle).attach();
    }

    private void applyTabTitle(TabLayout.Tab tab, int position) {
        setTabTitle(tab, position);
    }

    /**
     * For a TV show, positions 0 to 2 are seasons, info and similar; otherwise, positions 0 and 1
     * are info and similar. Any other position leaves the tab without text.
     */
    private void setTabTitle(TabLayout.Tab tab, int position) {
        if (isTvShow) {
            switch (position) {
                case 0:
                    tab.setText(getString(R.string.seasons)); break;
                case 1:
                    tab.setText(getString(R.string.info)); break;
                case 2:
                    tab.setText(getString(R.string.similar_title)); break;
            }
        } else {
            switch (position) {
                case 0:
                    tab.setText(getString(R.string.info)); break;
                case 1:
                    tab.setText(getString(R.string.similar_title)); break;
            }
        }
    }
}
