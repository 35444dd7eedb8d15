/*
 * Hosts the home screen, a ViewPager2 of tabbed pages under a toolbar that hides on scroll, and
 * shows a one-time invitation dialog. onViewCreated binds the views, fetches the activity-scoped
 * AppConfigViewModel, wires the pager to the tabs, then shows the dialog unless the
 * don't-show-again preference is set. Scroll events reach the fragment through
 * onHomeContentScrolled, which drives the VISIBLE, PARTIALLY_VISIBLE and HIDDEN states held in
 * currentToolbarState. Selecting a page resets that state to VISIBLE. The app bar height is read
 * after the first layout pass and returned by getMeasuredAppBarHeight.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.AppConfigViewModel;
import com.norrotec.rplayer.features.home.HomeTabsAdapter;
import com.norrotec.rplayer.features.search.SearchActivity;

public class FragmentHome extends Fragment {

    /**
     * Shared by all three toolbar animations, in milliseconds, as ViewPropertyAnimator expects.
     */
    private static final long TOOLBAR_ANIMATION_DURATION = 250L;
    /**
     * The side value in onHomeContentScrolled must go past this in either direction to change the
     * toolbar; values from -15 to 15 leave the state as it is.
     */
    private static final int SCROLL_THRESHOLD = 15;

    private AppBarLayout app_bar_home;
    private Toolbar toolbar_home;
    private TabLayout tab_layout_home;
    private ViewPager2 view_pager_home;
    private View staticScrimView;
    private ImageView imageview_logo, imageview_search;
    private ObjectAnimator offersAnimator;

    private AppConfigViewModel appConfigViewModel;

    /**
     * Starts VISIBLE to match the untranslated toolbar after inflation; the scroll logic compares
     * against it so an animation toward the current state is not started again.
     */
    private ToolbarState currentToolbarState = ToolbarState.VISIBLE;
    /**
     * Stays 0 until the runnable posted in setupUI runs after layout, so a caller asking earlier
     * gets 0.
     */
    private int appBarHeight = 0;

    public int getMeasuredAppBarHeight() {
        return appBarHeight;
    }

    public enum ToolbarState {
        VISIBLE, PARTIALLY_VISIBLE, HIDDEN
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        setupViewModel();
        setupUI();
        showTelegramDialogIfNeeded();

        // Registered against the view lifecycle owner, so the callback goes away together with
        // this fragment's view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Step aside so the activity's default back handling runs
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                // Without disabling first, the re-dispatch would reach this same callback and
                // recurse; enabling it again keeps it registered for the next press.
                setEnabled(true);
            }
        });
    }

    /**
     * Reads the same preferences file and key that saveDontShowAgainPreference writes; with the
     * default false, the dialog appears on every view creation until the box is ticked.
     */
    private void showTelegramDialogIfNeeded() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        boolean dontShowAgain = prefs.getBoolean("dont_show_telegram", false);

        if (!dontShowAgain) {
            showTelegramDialog();
        }
    }

    private void showTelegramDialog() {
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_share_app);

        // The transparent background lets the layout's own shape show through, and the width is
        // stretched to the screen while the height follows the content.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        CheckBox checkboxDontShowAgain = dialog.findViewById(R.id.checkbox_dont_show_again);
        TextView btnJoinTelegram = dialog.findViewById(R.id.btn_join_telegram);
        TextView btnMaybeLater = dialog.findViewById(R.id.btn_maybe_later);

        // Both buttons store the checkbox choice before dismissing; only the join button also
        // opens a link.
        btnJoinTelegram.setOnClickListener(v -> onJoinTelegramClicked(checkboxDontShowAgain, dialog, v));
        btnMaybeLater.setOnClickListener(v -> onMaybeLaterClicked(checkboxDontShowAgain, dialog, v));

        dialog.show();
    }

    private void onMaybeLaterClicked(CheckBox checkboxDontShowAgain, Dialog dialog, View view) {
        if (checkboxDontShowAgain.isChecked()) {
            saveDontShowAgainPreference();
        }
        dialog.dismiss();
    }

    /**
     * The app-scheme URI is tried first; startActivity throws when no activity handles it, and the
     * catch retries with an https URI a browser can open. The dialog is dismissed after either
     * path.
     */
    private void onJoinTelegramClicked(CheckBox checkboxDontShowAgain, Dialog dialog, View view) {
        if (checkboxDontShowAgain.isChecked()) {
            saveDontShowAgainPreference();
        }
        try {
            Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
            telegramIntent.setData(Uri.parse("tg://resolve?domain=sample_channel"));
            startActivity(telegramIntent);
        } catch (Exception e) {
            // Telegram app not available, fall back to the web link
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("https://telegram.me/sample_channel"));
            startActivity(webIntent);
        }
        dialog.dismiss();
    }

    /**
     * apply() writes to disk in the background, but the new value is visible to later reads in
     * this process straight away.
     */
    private void saveDontShowAgainPreference() {
        SharedPreferences prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("dont_show_telegram", true).apply();
    }

    private void setupViewModel() {
        // Scoped to the activity, so other fragments of the same activity get the same
        // AppConfigViewModel instance.
        ViewModelProvider vmLocator = new ViewModelProvider(requireActivity());
        appConfigViewModel = vmLocator.get(AppConfigViewModel.class);
    }

    private void bindViews(@NonNull View view) {
        app_bar_home = view.findViewById(R.id.app_bar_home);
        toolbar_home = view.findViewById(R.id.toolbar_home);
        tab_layout_home = view.findViewById(R.id.tab_layout_home);
        view_pager_home = view.findViewById(R.id.view_pager_home);
        staticScrimView = view.findViewById(R.id.static_scrim);
        imageview_logo = view.findViewById(R.id.imageview_logo);
        imageview_search = view.findViewById(R.id.imageview_search);
    }

    private void setupUI() {
        // getHeight() is 0 before layout; posting defers the read until after the app bar has been
        // laid out.
        app_bar_home.post(() -> {
            appBarHeight = app_bar_home.getHeight();
        });

        setupToolbar();
        setupViewPager();
    }

    private void setupToolbar() {
        imageview_search.setOnClickListener(this::onSearchClicked);
    }

    private void onSearchClicked(View view) {
        Intent intent = new Intent(requireContext(), SearchActivity.class);
        startActivity(intent);
    }

    private void setupViewPager() {
        HomeTabsAdapter adapter = new HomeTabsAdapter(this);
        view_pager_home.setAdapter(adapter);
        // Keeps up to 4 pages on each side of the current one alive, so switching tabs does not
        // recreate them.
        view_pager_home.setOffscreenPageLimit(4);
        // Swiping is turned off, so pages change only when a tab is tapped through the mediator.
        view_pager_home.setUserInputEnabled(false);

        String[] tabTitles = getResources().getStringArray(R.array.home_tab_titles);
        // attach() creates one tab per adapter item and asks bindTabTitle for each tab's text.
        new TabLayoutMediator(tab_layout_home, view_pager_home, (tab, position) -> bindTabTitle(tabTitles, tab, position)).attach();

        view_pager_home.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page change brings the toolbar fully back, even if scrolling on the
                // previous page had hidden it.
                showFullToolbar();
            }
        });
    }

    /**
     * If the adapter has more pages than titles in the array, the extra tabs are left without text
     * instead of throwing.
     */
    private void bindTabTitle(String[] titles, TabLayout.Tab tab, int position) {
        if (position < titles.length) {
            tab.setText(titles[position]);
        }
    }

    /**
     * Any dy under 5, including zero and negatives, returns the toolbar to VISIBLE. Otherwise side
     * decides: with dy 12 and side 20 the toolbar hides, with dy 12 and side -20 a HIDDEN toolbar
     * becomes PARTIALLY_VISIBLE, and a VISIBLE one is left alone.
     */
    public void onHomeContentScrolled(int dy, int side) {
        if (dy < 5) {
            if (currentToolbarState != ToolbarState.VISIBLE) {
                showFullToolbar();
            }
            return;
        }

        if (side > SCROLL_THRESHOLD && currentToolbarState != ToolbarState.HIDDEN) {
            hideToolbar();
        } else if (side < -SCROLL_THRESHOLD && currentToolbarState == ToolbarState.HIDDEN) {
            showPartialToolbar();
        }
    }

    /**
     * The toolbar and the tab layout both slide up by the toolbar's current height, for example
     * -56 px for a 56 px toolbar, while the scrim fades out.
     */
    private void hideToolbar() {
        currentToolbarState = ToolbarState.HIDDEN;
        int toolbarHeight = toolbar_home.getHeight();

        toolbar_home.animate().translationY(-toolbarHeight).setDuration(TOOLBAR_ANIMATION_DURATION);
        tab_layout_home.animate().translationY(-toolbarHeight).setDuration(TOOLBAR_ANIMATION_DURATION);
        staticScrimView.animate().alpha(0f).setDuration(TOOLBAR_ANIMATION_DURATION);
    }

    /**
     * Runs the same animations as showFullToolbar. The two differ only in the state they record,
     * which decides whether a later event with dy under 5 calls showFullToolbar again.
     */
    private void showPartialToolbar() {
        currentToolbarState = ToolbarState.PARTIALLY_VISIBLE;

        toolbar_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        tab_layout_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        staticScrimView.animate().alpha(1f).setDuration(TOOLBAR_ANIMATION_DURATION);
    }

    private void showFullToolbar() {
        currentToolbarState = ToolbarState.VISIBLE;

        toolbar_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        tab_layout_home.animate().translationY(0).setDuration(TOOLBAR_ANIMATION_DURATION);
        staticScrimView.animate().alpha(1f).setDuration(TOOLBAR_ANIMATION_DURATION);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (offersAnimator != null) {
            offersAnimator.cancel();
            offersAnimator = null;
        }
    }
}
