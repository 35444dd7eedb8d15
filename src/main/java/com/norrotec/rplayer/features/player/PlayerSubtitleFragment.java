/*
 * Shows a player subtitle options panel: availability, an on/off switch, language and track
 * choice, text size, text colour and a sync row. All state lives in a PlayerSubtitleViewModel
 * scoped to the hosting activity, so the panel and the player share the same LiveData. Observers
 * set up in onViewCreated keep the rows in step with that data. Click handlers open DialogUtils
 * selection dialogs whose callbacks write back to the view model and then dismiss the panel. The
 * gravity option passed to newInstance decides in onStart whether the window is an end-edge side
 * panel or a bottom sheet.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.DialogUtils;
import com.norrotec.rplayer.helpers.LanguagesUtil;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerSubtitleFragment extends DialogFragment {

    /**
     * Bundle key for the gravity option; written by newInstance and read back in onCreate.
     */
    private static final String ARG_GRAVITY_OPTION = "gravity_option";

    /**
     * Read in onCreate; onStart checks 2 for bottom gravity and 1 for the side-panel size and
     * animation.
     */
    private int gravityOption;
    private PlayerSubtitleViewModel viewModel;

    /**
     * Kept as fields because methods outside onViewCreated use them: updateColorPreview uses the
     * colour preview and the offset observer uses the sync text.
     */
    private View colorPreview;
    private LinearLayout linearSubtitleSync;
    private TextView textviewSyncValue;

    /**
     * Stores the option in the fragment arguments rather than a field, so it is still there when
     * the framework recreates the fragment.
     */
    public static PlayerSubtitleFragment newInstance(int gravityOption) {
        PlayerSubtitleFragment fragment = new PlayerSubtitleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GRAVITY_OPTION, gravityOption);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gravityOption = getArguments().getInt(ARG_GRAVITY_OPTION, 1);
        }
        // Scoped to the activity, not the fragment, so the values set here are the same instance
        // the player observes.
        viewModel = new ViewModelProvider(requireActivity()).get(PlayerSubtitleViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.sheet_subtitleoptions, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout linearSubtitleError = view.findViewById(R.id.linear_subtitle_error);
        LinearLayout linearSubtitleControl = view.findViewById(R.id.linear_subtitle_control);
        SwitchCompat subtitleSwitch = view.findViewById(R.id.subtitle_switch);
        LinearLayout linearSubtitleLang = view.findViewById(R.id.linear_subtitlelang);
        TextView textviewSublangChoice = view.findViewById(R.id.textview_sublangchoice);
        LinearLayout linearSubtitleSize = view.findViewById(R.id.linear_subtitlesize);
        TextView textviewSubSizeChoice = view.findViewById(R.id.textview_subsizehoice);
        LinearLayout linearSubtitleColor = view.findViewById(R.id.linear_subtitlecolor);

        linearSubtitleSync = view.findViewById(R.id.linear_subtitlesync);
        textviewSyncValue = view.findViewById(R.id.textview_sync_value);
        colorPreview = view.findViewById(R.id.view_color_preview);

        setupObservers(linearSubtitleControl, linearSubtitleError, subtitleSwitch, textviewSublangChoice, textviewSubSizeChoice);
        setupClickListeners(subtitleSwitch, linearSubtitleLang, linearSubtitleSize, linearSubtitleColor);
        // The sync row opens the player's floating sync bar (offset, auto-fix, reset).
        linearSubtitleSync.setOnClickListener(v -> {
            // The instanceof check lets the panel be hosted by another activity without a
            // ClassCastException; in that case the row only dismisses.
            if (getActivity() instanceof ReeznPlayer) ((ReeznPlayer) getActivity()).showFloatingSyncControls();
            dismiss();
        });
    }

    private void setupObservers(LinearLayout linearSubtitleControl, LinearLayout linearSubtitleError,
                                SwitchCompat subtitleSwitch, TextView textviewSublangChoice,
                                TextView textviewSubSizeChoice) {
        viewModel.getSubtitlesAvailable().observe(getViewLifecycleOwner(), isAvailable -> {
            // The control block and the error block are mutually exclusive: one is visible and the
            // other gone.
            linearSubtitleControl.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
            linearSubtitleError.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
        });
        viewModel.getSubtitlesEnabled().observe(getViewLifecycleOwner(), isEnabled -> {
            subtitleSwitch.setChecked(isEnabled);
            // The language text depends on both the enabled flag and the selected language, so
            // each observer re-renders it with the other's current value.
            updateLanguageTextView(isEnabled, viewModel.getSelectedLanguage().getValue(), textviewSublangChoice);
        });
        viewModel.getSubtitleOffset().observe(getViewLifecycleOwner(), offsetMs -> {
            // Worked values: 1500 ms gives "+1.5s", -250 ms gives "-0.25s" (the minus comes from
            // the number itself), and 0 gives "0.0s" with no sign.
            double seconds = offsetMs / 1000.0;
            String sign = offsetMs > 0 ? "+" : "";
            textviewSyncValue.setText(sign + seconds + "s");
        });
        viewModel.getSelectedLanguage().observe(getViewLifecycleOwner(), lang -> {
            updateLanguageTextView(viewModel.getSubtitlesEnabled().getValue(), lang, textviewSublangChoice);
        });
        viewModel.getSubtitleSizeLabel().observe(getViewLifecycleOwner(), textviewSubSizeChoice::setText);
        viewModel.getSubtitleColor().observe(getViewLifecycleOwner(), this::updateColorPreview);
    }

    /**
     * The shown name comes from the view model's current language code, not from originalName.
     * originalName only acts as the fallback and as the "something is selected" test.
     */
    private void updateLanguageTextView(Boolean isEnabled, String originalName, TextView textView) {
        Context context = getContext();
        if (textView == null || context == null) return;

        // Boolean.TRUE.equals treats a null enabled value as off, which avoids unboxing a null.
        if (Boolean.TRUE.equals(isEnabled) && originalName != null) {
            String langCode = viewModel.getCurrentLanguageCode();
            String friendlyName = null;

            if (langCode != null) {
                friendlyName = LanguagesUtil.getLanguageNameFromCode(context, langCode);
            }

            if (friendlyName == null) {
                // Fall back to the original name when the code has no known language name
                textView.setText(originalName);
            } else {
                textView.setText(friendlyName);
            }
        } else {
            // Used both when subtitles are disabled and when no language has been selected yet.
            textView.setText(getString(R.string.subtitle_status_off));
        }
    }


        private void setupClickListeners(SwitchCompat subtitleSwitch, View langLayout, View sizeLayout, View colorLayout) {
        subtitleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a real tap reaches the view model. The observer's programmatic setChecked would
            // otherwise call setSubtitlesEnabled again and echo the value back.
            if (buttonView.isPressed()) {
                viewModel.setSubtitlesEnabled(isChecked);
            }
        });
        langLayout.setOnClickListener(v -> showLanguageSelectionDialog());
        sizeLayout.setOnClickListener(v -> showSizeSelectionDialog());
        colorLayout.setOnClickListener(v -> showColorSelectionDialog());
    }

    /**
     * First step of a two-step choice: pick a language here, then
     * showSpecificSubtitleSelectionDialog picks a track if that language has several.
     */
    private void showLanguageSelectionDialog() {
        Context context = getContext();
        if (context == null) return;

        List<SubtitleInfo> availableSubtitles = viewModel.getAvailableSubtitles().getValue();
        if (availableSubtitles == null || availableSubtitles.isEmpty()) {
            Toast.makeText(context, getString(R.string.toast_no_subtitles_available), Toast.LENGTH_SHORT).show();
            return;
        }

        // Maps language code to display name
        Map<String, String> uniqueLanguages = new LinkedHashMap<>();
        for (SubtitleInfo subtitle : availableSubtitles) {
            String langCode = subtitle.languageCode;
            // Tracks without a code are left out, and repeated codes keep only their first
            // occurrence. For example, tracks coded en, en, fr produce two entries.
            if (langCode == null || langCode.isEmpty() || uniqueLanguages.containsKey(langCode)) {
                continue;
            }
            String displayName = LanguagesUtil.getLanguageNameFromCode(context, langCode);
            if (displayName == null) {
                // Unknown codes are shown upper-cased, so "xx" appears as "XX".
                displayName = langCode.toUpperCase();
            }
            uniqueLanguages.put(langCode, displayName);
        }

        // We create two lists: one for the codes (to send back to the system) and one for the display names (to show the user)
        List<String> languageCodes = new ArrayList<>(uniqueLanguages.keySet());
        // keySet and values of the same LinkedHashMap iterate in insertion order, so index which
        // in friendlyNames matches the same index in languageCodes.
        List<String> friendlyNames = new ArrayList<>(uniqueLanguages.values());

        // Find the currently selected friendly name to show it in the dialog
        String currentFriendlyName = uniqueLanguages.get(viewModel.getCurrentLanguageCode());

        // currentFriendlyName is null when the current code is not among the listed ones; it is
        // passed as-is for the preselection.
        DialogUtils.showCustomSelectionDialog(
                context,
                getString(R.string.dialog_title_choose_subtitle_language),
                friendlyNames, // Pass the friendly names for display
                currentFriendlyName, // Pass the current selection
                (which, name) -> {
                    // 'which' is the index, 'name' is the selected friendly name
                    String selectedLanguageCode = languageCodes.get(which);
                    showSpecificSubtitleSelectionDialog(selectedLanguageCode);
                }
        );
    }


    /**
     * Second step: narrows the available tracks to the chosen code and lets the user pick one
     * file.
     */
    private void showSpecificSubtitleSelectionDialog(@NonNull String selectedLanguageCode) {
        Context context = getContext();
        if (context == null) return;

        List<SubtitleInfo> availableSubtitles = viewModel.getAvailableSubtitles().getValue();
        // Returns silently because the first dialog has already reported an empty list.
        if (availableSubtitles == null || availableSubtitles.isEmpty()) return;

        List<SubtitleInfo> filteredSubtitles = new ArrayList<>();
        for (SubtitleInfo subtitle : availableSubtitles) {
            if (selectedLanguageCode.equals(subtitle.languageCode)) {
                filteredSubtitles.add(subtitle);
            }
        }

        // With exactly one matching track there is nothing to choose, so it is selected directly
        // and no second dialog is shown.
        if (filteredSubtitles.size() == 1) {
            // The selection is stored by the track's originalDisplayName, not by its code; that is
            // what tells tracks of the same language apart.
            viewModel.setSelectedLanguage(filteredSubtitles.get(0).originalDisplayName);
            dismiss();
            return;
        }

        String languageName = LanguagesUtil.getLanguageNameFromCode(context, selectedLanguageCode);
        if (languageName == null) languageName = selectedLanguageCode.toUpperCase();

        List<String> displayNames = new ArrayList<>();
        for (int i = 0; i < filteredSubtitles.size(); i++) {
            // Tracks of one language are told apart only by position. For example, two tracks
            // become "<name> (1)" and "<name> (2)".
            displayNames.add(languageName + " (" + (i + 1) + ")");
        }

        String selectedOriginalName = viewModel.getSelectedLanguage().getValue();
        String currentSelectedName = null;
        // Preselects the label whose track matches the stored original name; if none matches, no
        // label is preselected.
        for (int i = 0; i < filteredSubtitles.size(); i++) {
            if (selectedOriginalName != null && selectedOriginalName.equals(filteredSubtitles.get(i).originalDisplayName)) {
                currentSelectedName = displayNames.get(i);
                break;
            }
        }
        DialogUtils.showCustomSelectionDialog(
                context,
                getString(R.string.dialog_title_select_subtitle_file),
                displayNames,
                currentSelectedName, // Pass the actual selected name
                (which, name) -> {
                    // filteredSubtitles and displayNames share the same order, so which picks the
                    // matching track.
                    SubtitleInfo chosenSubtitle = filteredSubtitles.get(which);
                    viewModel.setSelectedLanguage(chosenSubtitle.originalDisplayName);
                    dismiss();
                }
        );
    }

    /**
     * A null colour leaves the preview unchanged. A string Color.parseColor rejects tints it white
     * instead.
     */
    private void updateColorPreview(String color) {
        if (colorPreview != null && color != null) {
            try {
                int colorInt = Color.parseColor(color);
                colorPreview.getBackground().setTint(colorInt);
            } catch (Exception e) {
                colorPreview.getBackground().setTint(Color.WHITE); // Fallback to white if parsing fails
            }
        }
    }

    private void showSizeSelectionDialog() {
        Context context = getContext();
        if (context == null) return;

        CharSequence[] sizeOptions = {
                getString(R.string.subtitle_size_small),
                getString(R.string.subtitle_size_normal),
                getString(R.string.subtitle_size_large)
        };
        // Parallel to sizeOptions by index: choosing the second option stores 0.055 and that
        // option's label. The label is stored separately so the next dialog can preselect it by
        // text.
        float[] sizeValues = {0.045f, 0.055f, 0.065f};
        String currentSizeLabel = viewModel.getSubtitleSizeLabel().getValue();

        DialogUtils.showCustomSelectionDialog(
                context,
                getString(R.string.dialog_title_select_text_size),
                sizeOptions,
                currentSizeLabel,
                (which, name) -> {
                    viewModel.setSubtitleSize(sizeValues[which]);
                    viewModel.setSubtitleSizeLabel(name.toString());
                    dismiss();
                }
        );
    }

    private void showColorSelectionDialog() {
        Context context = getContext();
        if (context == null) return;

        // Maps each localized name to its hex value; the insertion order is the order shown in the
        // dialog.
        final Map<String, String> colorMap = new LinkedHashMap<>();
        colorMap.put(getString(R.string.color_white), "#FFFFFF");
        colorMap.put(getString(R.string.color_yellow), "#FFFF00");
        colorMap.put(getString(R.string.color_cyan), "#00FFFF");
        colorMap.put(getString(R.string.color_red), "#FF0000");

        List<String> colorNames = new ArrayList<>(colorMap.keySet());
        String currentColorHex = viewModel.getSubtitleColor().getValue();
        // Stays white when the stored hex is null or not in the map. equalsIgnoreCase also matches
        // lower-case values such as "#ffff00".
        String currentColorName = getString(R.string.color_white); // Default
        for (Map.Entry<String, String> entry : colorMap.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(currentColorHex)) {
                currentColorName = entry.getKey();
                break;
            }
        }

        DialogUtils.showCustomSelectionDialog(
                context,
                getString(R.string.dialog_title_select_text_color),
                colorNames,
                currentColorName,
                (which, name) -> {
                    // The hex is looked up by the chosen display name; if the lookup fails, the
                    // view model is not touched but the panel still closes.
                    String colorHex = colorMap.get(name.toString());
                    if (colorHex != null) {
                        viewModel.setSubtitleColor(colorHex);
                    }
                    dismiss();
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Inside the player's menu container the panel has no dialog window of its own.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window == null) return;
        // Transparent so only the inflated layout's own background is drawn, not the default
        // dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        // Only option 2 anchors the window to the bottom; every other value anchors it to the end
        // edge.
        int gravity = (gravityOption == 2) ? Gravity.BOTTOM : Gravity.END;
        window.setGravity(gravity);

        // The side panel uses a fixed width from resources and full height. The bottom panel uses
        // full width and only as much height as its content.
        if (gravityOption == 1) { // Side Panel
            window.setWindowAnimations(R.style.DialogAnimation);
            float width = getResources().getDimension(R.dimen.player_settings_panel_width);
            window.setLayout((int) width, ViewGroup.LayoutParams.MATCH_PARENT);
        } else { // Bottom Panel
            window.setWindowAnimations(R.style.DialogAnimation_Bottom);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
