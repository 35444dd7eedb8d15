/*
 * Runs the search screen: the text field, the history list and the filter dialogs all send
 * requests to SearchViewModel, and the screen redraws whenever that view model publishes a new UI
 * state or a new history list. Views must be looked up before the adapters, listeners and
 * observers that use them are set up, so onCreate runs those steps in a fixed order and then asks
 * for the history view. Search filters pass between dialogs as label text of the form "prefix:
 * year": the year picker writes that text, and the apply button parses it back into a
 * SearchFilters object.
 */
package com.norrotec.rplayer.features.search;

import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.norrotec.rplayer.R;

import java.util.Calendar;

public class SearchActivity extends AppCompatActivity {

    private SearchViewModel searchViewModel;
    private LinearLayout linear_recentsearch;
    private SearchHistoryAdapter historyAdapter;

    // UI Components
    private EditText editTextSearch;
    private ImageView iconClear, iconFilter, iconBack;
    private ProgressBar lottieLoading;
    private LinearLayout containerHistory, containerResults;
    private RecyclerView recyclerViewHistory;
    private TabLayout tabLayoutResults;
    private ViewPager2 viewPagerResults;
    /**
     * Indexed by tab position both by the mediator's label callback and by the custom tab views,
     * so it needs an entry for every tab the pager creates, or tabTitles[i] throws.
     */
    private String[] tabTitles;
    private TextView textviewClearHistory, empty_state_subtitle;;

    /**
     * Included empty-state layout; its subtitle is set once in initializeViews and only its
     * visibility changes after that.
     */
    private View empty_state_search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // Built before setupAdapters because the tab mediator and setupTabStyles both read it.
        tabTitles = new String[]{getString(R.string.movies), getString(R.string.tv_shows), getString(R.string.tab_live_tv)};
        searchViewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        // The order matters: every later step uses fields assigned here, and the history observer
        // calls historyAdapter, so observers are registered only after setupAdapters has created
        // it.
        initializeViews();
        setupAdapters();
        setupListeners();
        setupObservers();
        // Asks for the history state up front, so the screen opens on recent searches rather than
        // on an empty results area.
        searchViewModel.showHistory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On TV only focus is requested; on other devices the soft keyboard is also requested,
        // each time the screen resumes.
        if (isTvDevice()) {
            editTextSearch.requestFocus();
        } else {
        showKeyboardAndFocus(); }

    }

    private void initializeViews() {
        editTextSearch = findViewById(R.id.edittext_search);
        iconClear = findViewById(R.id.icon_clear);
        iconFilter = findViewById(R.id.icon_filter);
        iconBack = findViewById(R.id.icon_back);
        lottieLoading = findViewById(R.id.lottie_loading);
        containerHistory = findViewById(R.id.container_history);
        containerResults = findViewById(R.id.container_results);
        empty_state_search = findViewById(R.id.empty_state_search);
        empty_state_subtitle = empty_state_search.findViewById(R.id.empty_state_subtitle);
        recyclerViewHistory = findViewById(R.id.recycler_view_history);
        tabLayoutResults = findViewById(R.id.tab_layout_results);
        viewPagerResults = findViewById(R.id.view_pager_results);
        textviewClearHistory = findViewById(R.id.textview_clear_history);
        linear_recentsearch = findViewById(R.id.linear_recentsearch);
        empty_state_subtitle.setText(R.string.search_no_results_subtitle);
    }

    /**
     * Counts as TV when the current UI mode is television, or else when the device reports the
     * leanback feature.
     */
    private boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private void setupAdapters() {
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(this));
        // First callback (tap): fills the field, puts the cursor after the last character, runs
        // the search and hides the keyboard. Second callback: removes that entry from history.
        historyAdapter = new SearchHistoryAdapter(
                item -> {
                    editTextSearch.setText(item);
                    editTextSearch.setSelection(item.length());
                    searchViewModel.search(item);
                    hideKeyboard();
                },
                item -> searchViewModel.deleteSearchHistoryItem(item)
        );
        recyclerViewHistory.setAdapter(historyAdapter);

        ResultsPagerAdapter pagerAdapter = new ResultsPagerAdapter(this);
        viewPagerResults.setAdapter(pagerAdapter);

        // Attaching creates one tab per pager page and gives it a plain text label; setupTabStyles
        // runs afterwards because it needs those tabs to exist.
        new TabLayoutMediator(tabLayoutResults, viewPagerResults, (p, i) -> p.setText(tabTitles[i])).attach();
        setupTabStyles();
    }

    private void setupTabStyles() {
        for (int i = 0; i < tabLayoutResults.getTabCount(); i++) {
            TabLayout.Tab p = tabLayoutResults.getTabAt(i);
            // Tabs that already have a custom view are skipped, so repeat passes don't inflate the
            // tab layout again; the title is set on the custom TextView because that view replaces
            // the plain label.
            if (p != null && p.getCustomView() == null) {
                p.setCustomView(R.layout.custom_tab);
                View customView = p.getCustomView();
                TextView tabTextView = customView.findViewById(R.id.tab_title);
                tabTextView.setText(tabTitles[i]);
                tabTextView.setTextSize(16);
            }
        }
        // Marks the selected tab bold and returns the deselected one to normal weight.
        tabLayoutResults.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab p) { if (p != null && p.getCustomView() != null) ((TextView) p.getCustomView().findViewById(R.id.tab_title)).setTypeface(null, Typeface.BOLD); }
            @Override public void onTabUnselected(TabLayout.Tab p) { if (p != null && p.getCustomView() != null) ((TextView) p.getCustomView().findViewById(R.id.tab_title)).setTypeface(null, Typeface.NORMAL); }
            @Override public void onTabReselected(TabLayout.Tab p) {}
        });
        // The listener reacts only to later selection changes, so the tab that is already selected
        // is made bold here by hand.
        TabLayout.Tab currentTab = tabLayoutResults.getTabAt(tabLayoutResults.getSelectedTabPosition());
        if (currentTab != null && currentTab.getCustomView() != null) {
            TextView tabText = currentTab.getCustomView().findViewById(R.id.tab_title);
            tabText.setTypeface(null, Typeface.BOLD);
        }
    }

    private void setupListeners() {
        iconBack.setOnClickListener(v -> finish());

        // Setting empty text fires the TextWatcher, which hides this icon and switches back to
        // history.
        iconClear.setOnClickListener(v -> {
            editTextSearch.setText("");
            showKeyboardAndFocus();
        });

        iconFilter.setOnClickListener(v -> showFilterBottomSheet());

        textviewClearHistory.setOnClickListener(v -> {
            // 1. Inflate the custom view
            View dialogView = getLayoutInflater().inflate(R.layout.sheet_clearsearchhistory, null);

            // 2. Create the dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);

            // 3. Set the custom view on the builder
            builder.setView(dialogView);

            // 4. Create the dialog
            AlertDialog alertDialog = builder.create();

            // 5. Find the confirm button in the inflated view and set its click listener
            View hiddenPositiveButton = dialogView.findViewById(R.id.linear12);
            // This view acts as the confirm button; closing the dialog any other way leaves the
            // history as it was.
            hiddenPositiveButton.setOnClickListener(vw->{
                searchViewModel.clearSearchHistory();
                alertDialog.dismiss(); // Dismiss the dialog after the action
            });

            // A transparent window background lets the inflated layout's own shape show instead of
            // the default dialog frame.
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            alertDialog.show();
        });

        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing alone never starts a search; only the IME search action or a history tap
                // does. Emptying the field returns to history.
                iconClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (s.length() == 0) { searchViewModel.showHistory(); }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimmed, so a query of only spaces is ignored, but the search action is still
                // reported as handled (true) and goes no further.
                String query = editTextSearch.getText().toString().trim();
                if (!query.isEmpty()) {
                    searchViewModel.search(query);
                    hideKeyboard();
                }
                return true;
            }
            return false;
        });
    }

    private void setupObservers() {
        // Each state makes exactly one of loading, history, results or empty state visible; any
        // other value is treated like SHOWING_HISTORY.
        searchViewModel.getUiState().observe(this, state -> {
            switch (state) {
                case LOADING:
                    lottieLoading.setVisibility(View.VISIBLE);
                    containerHistory.setVisibility(View.GONE);
                    containerResults.setVisibility(View.GONE);
                    empty_state_search.setVisibility(View.GONE);
                    break;
                case SHOWING_HISTORY:
                    containerHistory.setVisibility(View.VISIBLE);
                    lottieLoading.setVisibility(View.GONE);
                    containerResults.setVisibility(View.GONE);
                    empty_state_search.setVisibility(View.GONE);
                    break;
                case SHOWING_RESULTS:
                    containerResults.setVisibility(View.VISIBLE);
                    containerHistory.setVisibility(View.GONE);
                    lottieLoading.setVisibility(View.GONE);
                    empty_state_search.setVisibility(View.GONE);
                    break;
                case NO_RESULTS:
                    empty_state_search.setVisibility(View.VISIBLE);
                    containerHistory.setVisibility(View.GONE);
                    containerResults.setVisibility(View.GONE);
                    lottieLoading.setVisibility(View.GONE);
                    break;
                default:
                    containerHistory.setVisibility(View.VISIBLE);
                    lottieLoading.setVisibility(View.GONE);
                    containerResults.setVisibility(View.GONE);
                    empty_state_search.setVisibility(View.GONE);
                    break;
            }
        });
        searchViewModel.getSearchHistory().observe(this, items -> {
            historyAdapter.submitList(items);
            // The recent-search header is hidden when the list is empty.
            linear_recentsearch.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }



    private void showFilterBottomSheet() {
        // Inflate the filter sheet and build the dialog around it
        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_filters, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
        builder.setView(bottomSheetView);
        AlertDialog bottomSheetDialog = builder.create();

        // Find the views to interact with
        SwitchMaterial includeAdultSwitch = bottomSheetView.findViewById(R.id.switch_include_adult);
        TextView yearPickerFilter = bottomSheetView.findViewById(R.id.text_movie_year_picker);
        TextView movietvyear = bottomSheetView.findViewById(R.id.text_tv_year_picker);
        View applyButton = bottomSheetView.findViewById(R.id.button_apply_filters);
        View clearButton = bottomSheetView.findViewById(R.id.button_clear_filters);

        // Populate the views with the current filter state from the ViewModel
        SearchFilters currentFilters = searchViewModel.getCurrentFilters();
        if (currentFilters != null) {
            includeAdultSwitch.setChecked(currentFilters.getIncludeAdult());
            if (currentFilters.getMovieYear() != null) {
                yearPickerFilter.setText("Movie Release Year: " + currentFilters.getMovieYear());
                yearPickerFilter.setTextColor(Color.WHITE);
            }
            if (currentFilters.getTvFirstAirYear() != null) {
                movietvyear.setText("TV First Air Year: " + currentFilters.getTvFirstAirYear());
                movietvyear.setTextColor(Color.WHITE);
            }
        }

        // Set click listeners for the year picker dialogs
        yearPickerFilter.setOnClickListener(v -> showYearPickerDialog(yearPickerFilter, "Movie Release Year: "));
        movietvyear.setOnClickListener(v -> showYearPickerDialog(movietvyear, "TV First Air Year: "));

        // Define the dynamic listener for the apply button
        View.OnClickListener applyClickListener = v -> {
            SearchFilters newFilters = new SearchFilters();
            newFilters.setIncludeAdult(includeAdultSwitch.isChecked());
            String yearText = yearPickerFilter.getText().toString();
            if (yearText.contains(": ")) {
                newFilters.setMovieYear(Integer.parseInt(yearText.substring(yearText.indexOf(": ") + 2)));
            }
            String firstairyear = movietvyear.getText().toString();
            if (firstairyear.contains(": ")) {
                newFilters.setTvFirstAirYear(Integer.parseInt(firstairyear.substring(firstairyear.indexOf(": ") + 2)));
            }
            searchViewModel.applyFiltersAndSearch(newFilters);
            bottomSheetDialog.dismiss();
        };

        // Define the dynamic listener for the clear button
        View.OnClickListener clearClickListener = v -> {
            // A new SearchFilters with its default values replaces the current ones, and the
            // search runs again; the switch and labels in the sheet are ignored.
            SearchFilters newFilters = new SearchFilters();
            searchViewModel.applyFiltersAndSearch(newFilters);
            bottomSheetDialog.dismiss();
        };

        // Assign the created listeners to the buttons
        applyButton.setOnClickListener(applyClickListener);
        clearButton.setOnClickListener(clearClickListener);

        // Make the dialog window background transparent
        if (bottomSheetDialog.getWindow() != null) {
            bottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Finally, show the dialog
        bottomSheetDialog.show();
    }

    /**
     * Hides the soft keyboard for whichever view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // When nothing has focus, a new detached view supplies the window token, so the call still
        // has a view to read it from.
        if (view == null) view = new View(this);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focus is requested first so the input method manager targets this field when it shows the
     * keyboard.
     */
    private void showKeyboardAndFocus() {
        editTextSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
    }
}

    /**
     * repeat is the filter label to update; whichYear is its prefix and must end in ": ", because
     * the apply listener and this dialog both parse the year from the text after it.
     */
    private void showYearPickerDialog(TextView repeat, String whichYear) {
        // 1. Build the dialog
        AlertDialog.Builder reusableBuilder = new AlertDialog.Builder(this, R.style.BlackTransparentDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialogue_year_picker, null);
        reusableBuilder.setView(dialogView);
        NumberPicker picker = dialogView.findViewById(R.id.number_picker_year);

        // 2. Configure the picker
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // The allowed years run from 1920 to the current year and the wheel does not wrap. The
        // range is set before setValue so the starting value falls inside it.
        picker.setMinValue(1920);
        picker.setMaxValue(currentYear);
        picker.setWrapSelectorWheel(false);

        // 3. Set the initial value from the TextView
        final String currentText = repeat.getText().toString();
        if (currentText.contains(": ")) {
            // Reopening the picker starts it at the year already chosen, e.g. "TV First Air Year:
            // 2015" starts it at 2015.
            picker.setValue(Integer.parseInt(currentText.substring(currentText.indexOf(": ") + 2)));
        } else {
            picker.setValue(currentYear); // Default to current year
        }

        // 4. Make the picker's input text white
        int childCount = picker.getChildCount();
        // Searches the picker's children for its EditText, the field that shows the number, and
        // turns its text white.
        for (int i = 0; i < childCount; i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(Color.WHITE);
            }
        }

        // 5. Assign the listeners to the builder
        reusableBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // Only rewrites the label, e.g. "Movie Release Year: 1999"; the filters are used only
            // when Apply is pressed in the filter sheet.
            repeat.setText(whichYear + picker.getValue());
            repeat.setTextColor(Color.WHITE);
        });
        reusableBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        DialogInterface.OnClickListener clearListener = (dialog, which) -> {
            // The prefix decides which "Any …" text is shown; neither text contains ": ", so both
            // read as unset when filters are applied.
            if (whichYear.contains("Movie")) {
                repeat.setText("Any Movie Release Year");
            } else {
                repeat.setText("Any TV First Air Year");
            }
            repeat.setTextColor(Color.LTGRAY);
        };
        reusableBuilder.setNeutralButton("Clear", clearListener);
        AlertDialog Dialog2 = reusableBuilder.create();
        Dialog2.show();



    }

}
