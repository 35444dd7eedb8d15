/*
 * Builds a two-tab library screen, a TabLayout linked to a ViewPager2, arranged for D-pad
 * navigation. The tab titles are loaded first. The pager and TabLayoutMediator then create the
 * tabs, and each tab gets a focusable custom view. Focusing a tab grows it and selects it, which
 * switches the page. D-pad down moves focus into the list of the current page. The selected tab's
 * title is shown in bold, the others in normal weight.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.Tab;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;

/**
 * Fragment for Library (MyList) screen with tabs for Movies & Shows and Live TV
 */
public class FragmentMylist extends Fragment {
    
    // UI Components
    private TabLayout tabLayout;
    /**
     * Hosts the pages. Its tabs are created by TabLayoutMediator and styled in setupCustomTabs.
     */
    private ViewPager2 viewPager;
    
    // Tab titles
    private String[] tabTitles;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mylist, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Order matters: the mediator callback and the custom tabs both read tabTitles, and the
        // tabs exist only after attach() in setupViewPager, so the loop in setupCustomTabs would
        // otherwise find no tabs.
        initializeTitles();
        bindViews(view);
        setupViewPager();
        setupCustomTabs();
    }
    
    private void initializeTitles() {
        tabTitles = new String[]{
                getString(R.string.main_tab_movies_shows),
                getString(R.string.main_tab_live_tv)
        };
    }
    
    private void bindViews(@NonNull View view) {
        tabLayout = view.findViewById(R.id.tablayout_library);
        viewPager = view.findViewById(R.id.viewpager_library);
    }
    
    private void setupViewPager() {
        MyListPagerAdapter pagerAdapter = new MyListPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one built, so with two tabs neither
        // page view is torn down when switching.
        viewPager.setOffscreenPageLimit(2);
        
        // The pager itself takes focus only when no child wants it
        viewPager.setDescendantFocusability(ViewPager2.FOCUS_AFTER_DESCENDANTS);
        
        // Connect TabLayout with ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(this, tab, position)).attach();
    }
    
    private void setupCustomTabs() {
        // Apply custom view to each tab for D-pad navigation
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // Replaces the default tab view, so the title is written straight into the custom
                // layout's tab_title field below.
                tab.setCustomView(R.layout.custom_tab);
                
                // Set custom tab text styling
                View tabView = tab.view;
                if (tabView != null) {
                    TextView tabTitle = tabView.findViewById(R.id.tab_title);
                    int index = i;
                    tabTitle.setText(tabTitles[index]);
                    // The single-argument setTextSize uses sp units, so this is 16 sp.
                    tabTitle.setTextSize(16);
                }
                
                // Setup D-pad navigation for each tab
                View customView = tab.getCustomView();
                if (customView != null) {
                    // Each tab must be focusable for D-pad focus to land on it.
                    customView.setFocusable(true);
                    customView.setOnKeyListener((v, keyCode, event) -> handleTabKey(v, keyCode, event));
                    // Gaining focus also selects the tab, so moving left or right across tabs
                    // switches pages without a click.
                    customView.setOnFocusChangeListener((v, hasFocus) -> onTabFocusChanged(tab, v, hasFocus));
                }
            }
        }
        
        // Bold text on the selected tab, normal text on the others
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab p1) {
                updateTabFont(p1, Typeface.BOLD);
            }
            
            @Override
            public void onTabUnselected(Tab p1) {
                updateTabFont(p1, Typeface.NORMAL);
            }
            
            @Override
            public void onTabReselected(Tab p1) {
            }
        });
        
        // Initial font setup for the currently selected tab
        Tab selectedTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        // The listener only reacts to later changes, so the tab already selected at setup is made
        // bold here.
        if (selectedTab != null) {
            updateTabFont(selectedTab, Typeface.BOLD);
        }
        
        // Initial focus after layout is ready
        tabLayout.post(() -> focusFirstTab(this));
    }

    // ==================== Private implementation methods ====================

    private void requestFirstTabFocus() {
        Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null && firstTab.getCustomView() != null) {
            // Does nothing if the first tab or its custom view is missing.
            firstTab.getCustomView().requestFocus();
        }
    }
    
    private void updateTabFont(Tab tab, int typeface) {
        if (tab != null && tab.view != null) {
            TextView tabTitle = tab.view.findViewById(R.id.tab_title);
            // A null typeface keeps the current font family and changes only the style. This
            // expects tab_title to exist in the tab's view.
            tabTitle.setTypeface(null, typeface);
        }
    }
    
    private boolean handleTabKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events are handled. Key-up returns false and is left to the system.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Determine which ViewPager fragment is active based on tab selection
            int selectedTab = tabLayout.getSelectedTabPosition();
            // Tab 0 maps to the movies list, and any other index maps to the live TV list.
            int targetId = (selectedTab == 0) ? R.id.recyclerview_movies : R.id.recyclerview_livetv;
            // The search starts from the activity root, because the lists sit inside pager pages,
            // not under the tab.
            View target = requireActivity().findViewById(targetId);
            
            if (target != null && target.getVisibility() == View.VISIBLE) {
                target.requestFocus();
                return true;
            }
        }
        // Returning false lets the default focus search handle other keys, and a down press whose
        // list is missing or not visible.
        return false;
    }

    private static void applyTabFocusScale(Tab tab, View view, boolean hasFocus) {
        if (hasFocus) {
            // Grows the focused tab to 110% over 200 ms.
            view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
            TabLayout tabLayout = tab.parent;
            // A tab with no parent TabLayout cannot be selected, so this fails fast.
            if (tabLayout == null) throw new IllegalArgumentException("Tab not attached to a TabLayout");
            tabLayout.selectTab(tab, true);
        } else {
            // Shrinks the tab back to normal size when it loses focus.
            view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
        }
    }

    // ==================== Method Reference Targets (replaces lambdas) ====================

    public static void setTabTitle(FragmentMylist fragment, Tab tab, int position) {
        // TabLayoutMediator calls this once per tab. The position must be 0 or 1, matching the two
        // entries in tabTitles.
        fragment.applyTabTitle(tab, position);
    }
    private void applyTabTitle(Tab tab, int position) {
        tab.setText(tabTitles[position]);
    }

    public static void focusFirstTab(FragmentMylist fragment) {
        // Posted in setupCustomTabs, so it runs only after the tabs have been laid out.
        fragment.requestFirstTabFocus();
    }

    public static void onTabFocusChanged(Tab tab, View view, boolean hasFocus) {
        // Registered per tab as its focus-change listener.
        applyTabFocusScale(tab, view, hasFocus);
    }

}
