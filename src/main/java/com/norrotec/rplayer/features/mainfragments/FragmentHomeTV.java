/*
 * Hosts the TV home screen: a side menu of buttons next to a container that holds one child
 * fragment at a time. Menu buttons either replace that child through switchFragment or start other
 * activities. A global focus listener widens the menu while focus is inside it and narrows it
 * otherwise, swapping the logo and its size. Back asks for exit confirmation on TV devices and
 * otherwise passes the press on to the activity.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.home.DramaFragment;
import com.norrotec.rplayer.features.home.HomeFragment;
import com.norrotec.rplayer.features.movies.MoviesFragment;
import com.norrotec.rplayer.features.search.SearchActivity;
import com.norrotec.rplayer.features.tvshows.TvShowsFragment;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.LiveTvLauncher;
import com.norrotec.rplayer.settings.PreferencesActivity;
import com.norrotec.rplayer.sports.SportsFragment;

public class FragmentHomeTV extends Fragment {

    /**
     * Widths are given in dp and converted by dpToPx on each use, so at density 2.0 the menu
     * animates between 160 and 480 px.
     */
    private static final int MENU_WIDTH_COLLAPSED_DP = 80;
    private static final int MENU_WIDTH_EXPANDED_DP = 240;
    
    /**
     * Starts true, so the first focus outside the menu collapses it, while the first focus on the
     * home button changes nothing.
     */
    private boolean isMenuExpanded = true; 

    private ViewGroup rootLayout;
    private LinearLayout sideMenuContainer;
    private ImageView menuLogo;
    private Button btnSearch, btnHome, btnMovies, btnTvshows, btnLiveTv, btnSports,
            btnDrama, btnMyList, btnRadio, btn_menu_settings;
    private ScrollView sideMenuScroll;
    /**
     * Kept in a field so onDestroyView can remove this same instance.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_tv, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeViews(view);
        setupClickListeners();
        setupFocusListener(view);

        // Only on first creation: after recreation the child fragment manager restores the earlier
        // content, and replacing it would throw that away.
        if (savedInstanceState == null) {
            switchFragment(new HomeFragment());
            // The home button is inside the menu, so this focus keeps the menu expanded.
            btnHome.requestFocus();
        }

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Checked on every press, so the exit dialog appears only when the device reports
                // TV mode or leanback support.
                if (isTvDevice(requireContext())) {
                    showTvExitDialog();
                } else {
                    // Step aside so the activity's default back handling runs
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    private void initializeViews(@NonNull View view) {
        rootLayout = view.findViewById(R.id.root_layout);
        sideMenuContainer = view.findViewById(R.id.side_menu_container);
        menuLogo = view.findViewById(R.id.menu_logo);

        btnSearch = view.findViewById(R.id.btn_menu_search);
        btnHome = view.findViewById(R.id.btn_menu_home);
        btnMovies = view.findViewById(R.id.btn_menu_movies);
        btnTvshows = view.findViewById(R.id.btn_menu_tvshows);
        btnLiveTv = view.findViewById(R.id.btn_menu_livetv);
        btnSports = view.findViewById(R.id.btn_menu_sports);
        btnDrama = view.findViewById(R.id.btn_menu_drama);
        btnMyList = view.findViewById(R.id.btn_menu_mylist);
        btn_menu_settings = view.findViewById(R.id.btn_menu_settings);
        sideMenuScroll = view.findViewById(R.id.side_menu_scroll);
    }

    private void setupClickListeners() {
        btnSearch.setOnClickListener(this::onSearchClicked);
        btnHome.setOnClickListener(this::onHomeClicked);
        btnLiveTv.setOnClickListener(this::onLiveTvClicked);
        btnSports.setOnClickListener(this::onSportsClicked);
        btnMovies.setOnClickListener(this::onMoviesClicked);
        btnTvshows.setOnClickListener(this::onTvShowsClicked);
        btnDrama.setOnClickListener(this::onDramaClicked);
        btnMyList.setOnClickListener(this::onMyListClicked);
        btn_menu_settings.setOnClickListener(this::onSettingsClicked);
    }

    private void setupFocusListener(@NonNull View view) {
        // Expand the side menu while focus is inside it, collapse it otherwise
        focusChangeListener = (oldFocus, newFocus) -> {
            // The isAdded check ignores focus events that arrive while the fragment is not
            // attached; a null newFocus means focus left the window.
            if (!isAdded() || newFocus == null) return;

            // Membership is found by walking the newly focused view's ancestors up to the menu
            // container.
            boolean isMenuFocused = isViewDescendantOf(newFocus, sideMenuContainer);

            if (isMenuFocused && !isMenuExpanded) {
                expandMenu();
            } else if (!isMenuFocused && isMenuExpanded) {
                collapseMenu();
            }
        };
        view.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onDestroyView() {
        if (focusChangeListener != null) {
            // Once attached, the listener lives in the window's observer, which the decor view shares.
            requireActivity().getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalFocusChangeListener(focusChangeListener);
            focusChangeListener = null;
        }
        super.onDestroyView();
    }

    private void expandMenu() {
        if (isMenuExpanded) return;
        isMenuExpanded = true;

        // Expanded shows one logo at 120 by 50 dp and collapsed shows another at 40 by 40 dp; new
        // layout params are set so the size change is applied.
        menuLogo.setImageResource(R.drawable.app_logo);

        ViewGroup.LayoutParams params = menuLogo.getLayoutParams();
        params.width = dpToPx(120);
        params.height = dpToPx(50);
        menuLogo.setLayoutParams(params);

        // The animation starts from the fixed collapsed width rather than the container's current
        // width.
        animateMenuWidth(dpToPx(MENU_WIDTH_COLLAPSED_DP), dpToPx(MENU_WIDTH_EXPANDED_DP));
    }

    private void collapseMenu() {
        if (!isMenuExpanded) return;
        isMenuExpanded = false;

        menuLogo.setImageResource(R.drawable.splash_logo);

        ViewGroup.LayoutParams params = menuLogo.getLayoutParams();
        params.width = dpToPx(40);
        params.height = dpToPx(40);
        menuLogo.setLayoutParams(params);

        animateMenuWidth(dpToPx(MENU_WIDTH_EXPANDED_DP), dpToPx(MENU_WIDTH_COLLAPSED_DP));
    }

    /**
     * Each frame writes the animated value into the container's layout params and sets them again,
     * which triggers a relayout; the run lasts 250 ms.
     */
    private void animateMenuWidth(int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = sideMenuContainer.getLayoutParams();
            layoutParams.width = (int) animation.getAnimatedValue();
            sideMenuContainer.setLayoutParams(layoutParams);
        });
        animator.setDuration(250);
        animator.start();
    }

    private void onHomeClicked(@NonNull View view) {
        switchFragment(new HomeFragment());
    }

    private void onSearchClicked(@NonNull View view) {
        Intent intent = new Intent(requireContext(), SearchActivity.class);
        startActivity(intent);
    }

    private void onMoviesClicked(@NonNull View view) {
        switchFragment(new MoviesFragment());
    }

    private void onTvShowsClicked(@NonNull View view) {
        switchFragment(new TvShowsFragment());
    }

    private void onLiveTvClicked(@NonNull View view) {
        // The path segment is appended to the base with no separator added between them.
        String apiBaseUrl = DomainHelper.getApiBaseUrlNative();
        String liveTvApiUrl = apiBaseUrl + "channels/";
        LiveTvLauncher.launch(getContext(), liveTvApiUrl);
    }

    private void onSportsClicked(@NonNull View view) {
        switchFragment(new SportsFragment());
    }

    private void onMyListClicked(@NonNull View view) {
        switchFragment(new FragmentMylist());
    }

    private void onDramaClicked(@NonNull View view) {
        switchFragment(new DramaFragment());
    }

    private void onSettingsClicked(@NonNull View view) {
        Intent intent = new Intent(requireContext(), PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * Uses the child fragment manager, so content lives inside this fragment's view; replace
     * removes whatever child the container holds, and commit() applies the change on a later pass
     * of the main loop.
     */
    private void switchFragment(@NonNull Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.tv_content_container, fragment, null);
        transaction.commit();
    }

    /**
     * Recurses up the parent chain and returns false once a parent is not a View, at the top of
     * the hierarchy; for a button inside a layout inside the menu container, the third call
     * matches.
     */
    private boolean isViewDescendantOf(@NonNull View child, @NonNull View parent) {
        if (child == parent) return true;
        if (!(child.getParent() instanceof View)) return false;
        return isViewDescendantOf((View) child.getParent(), parent);
    }

    /**
     * Scales by screen density and rounds; at density 1.5, 40 dp gives 60 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Either check is enough: the current UI mode being television, or the package manager
     * reporting the leanback feature.
     */
    private boolean isTvDevice(@NonNull Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private void showTvExitDialog() {
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Inflated with no parent because the AlertDialog decides the view's placement.
        View dialogView = inflater.inflate(R.layout.dialog_exit_tv, null);

        Dialog dialog = new AlertDialog.Builder(requireContext(), R.style.CustomAlertDialogTheme)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // No only closes the dialog; yes closes it and finishes the hosting activity.
        dialogView.findViewById(R.id.btn_exit_no).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_exit_yes).setOnClickListener(v -> {
            dialog.dismiss();
            requireActivity().finish();
        });

        // Focus moves to the No button once the dialog is shown, so pressing select right away
        // keeps the app open.
        dialog.setOnShowListener(d -> dialogView.findViewById(R.id.btn_exit_no).requestFocus());
        dialog.show();
    }
}
