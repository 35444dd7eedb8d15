/*
 * Holds the player's subtitle and audio-track state as LiveData for the screen to observe. This
 * covers whether subtitles exist and are shown, which language is picked, their size, colour and
 * timing offset, and the audio track list. Setting the subtitle list drives availability, which
 * can switch subtitles off; picking a language switches them on and remembers it for re-enabling.
 * selectInitialLanguage matches a stored preference against the list's language codes, so both the
 * preference and the list must be set before it runs. Every change goes through LiveData.setValue,
 * so callers must be on the main thread.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norrotec.rplayer.helpers.PlayerMessagesHelper;
import com.norrotec.rplayer.helpers.SubLoadWithSync;
import com.norrotec.rplayer.models.SubtitleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerSubtitleViewModel extends ViewModel {

    private final MutableLiveData<Boolean> subtitlesEnabled = new MutableLiveData<>(false);
    private final PlayerMessagesHelper<String> toastMessage = new PlayerMessagesHelper<>();
    private final MutableLiveData<Boolean> subtitlesAvailable = new MutableLiveData<>(false);
    private final MutableLiveData<String> selectedLanguage = new MutableLiveData<>(null);
    /**
     * Written only by setSelectedLanguage and never cleared here. This lets
     * setSubtitlesEnabled(true) bring a language back even after selectInitialLanguage cleared the
     * visible selection.
     */
    private String lastSelectedLanguage = null;

    /**
     * Observers see these defaults before any setter runs. The size label and colour are stored
     * separately, so setting the size does not update the label.
     */
    private final MutableLiveData<Float> subtitleSize = new MutableLiveData<>(0.055f);
    private final MutableLiveData<String> subtitleSizeLabel = new MutableLiveData<>("Normal");
    private final MutableLiveData<String> subtitleColor = new MutableLiveData<>("#FFFFFF");

    private final MutableLiveData<List<SubtitleInfo>> availableSubtitles = new MutableLiveData<>();
    /**
     * Set through setDefaultSubtitleLanguagePreference and read only by selectInitialLanguage and
     * getBestInitialSubtitleLanguage, where null or empty means subtitles stay off.
     */
    private String defaultSubtitleLanguagePreference = null;

    @Nullable
    public String getCurrentLanguageCode() {
        // Maps the selection back to a code by scanning the list for the first entry whose display
        // name equals it. Returns null when nothing is selected, when the list was never set, or
        // when no entry matches.
        String name = selectedLanguage.getValue(); // original display name, e.g. "French"
        List<SubtitleInfo> subs = availableSubtitles.getValue();

        if (name != null && subs != null) {
            for (SubtitleInfo sub : subs) {
                if (name.equals(sub.originalDisplayName)) {
                    return sub.languageCode; // e.g. "fr"
                }
            }
        }
        return null;
    }

    // --- Subtitle Data ---
    private final MutableLiveData<Long> subtitleOffset = new MutableLiveData<>(0L); // Delay in ms

    // --- Audio tracks (Auto first, then the player's tracks or the HDbox dubs) ---
    private final MutableLiveData<List<String>> availableAudioTracks = new MutableLiveData<>();
    /**
     * Both are created without a value, so getValue returns null and observers get nothing until a
     * track list or index is set.
     */
    private final MutableLiveData<Integer> selectedAudioTrackIndex = new MutableLiveData<>();

    /**
     * Moves the subtitles by deltaMs on top of the current offset; positive values show them later.
     */
    public void adjustOffset(long deltaMs) {
        // The current value is null only if null was stored, and then the shift starts from zero.
        // For example 0 plus 250 gives 250, then minus 500 gives -250.
        Long current = subtitleOffset.getValue();
        subtitleOffset.setValue((current != null ? current : 0L) + deltaMs);
    }

    /**
     * Sets the offset found by the auto-sync as it is, replacing any manual shift.
     */
    public void updateSlideManually(long offsetMs) {
        subtitleOffset.setValue(offsetMs);
    }

    public void resetSync() {
        subtitleOffset.setValue(0L);
    }

    /**
     * Auto-sync: lines the shown subtitle up with the other subtitles found for this title, around
     * the playback position. The result comes back through the callback.
     */
    public void fixCurrentSubtitle(Context context, String subtitleUrl, long positionMs, SubLoadWithSync.ToastCallback callback) {
        // Every subtitle that has a URL becomes a reference and entries without one are skipped;
        // with no list set the reference list is empty. Each call starts a new SubLoadWithSync.
        List<String> references = new ArrayList<>();
        List<SubtitleInfo> subs = availableSubtitles.getValue();
        if (subs != null) {
            for (SubtitleInfo sub : subs) {
                if (sub.url != null) references.add(sub.url);
            }
        }
        new SubLoadWithSync(callback).start(references, subtitleUrl, positionMs);
    }

    public void setAvailableAudioTracks(List<String> tracks) { availableAudioTracks.setValue(tracks); }
    public LiveData<List<String>> getAvailableAudioTracks() { return availableAudioTracks; }
    public void setSelectedAudioTrackIndex(int index) { selectedAudioTrackIndex.setValue(index); }
    public LiveData<Integer> getSelectedAudioTrackIndex() { return selectedAudioTrackIndex; }


    public void setSubtitlesEnabled(boolean enabled) {
        // Disabling leaves selectedLanguage in place, so switching back on shows the same
        // language; the restore below runs only when the selection was cleared.
        subtitlesEnabled.setValue(enabled);

        // When re-enabled without a selection, restore the last selected language if any
        if (enabled && selectedLanguage.getValue() == null) {
            if (lastSelectedLanguage != null) {
                selectedLanguage.setValue(lastSelectedLanguage);
            }
        }
    }

    public void setSelectedLanguage(@Nullable String language) {
        // A null is ignored rather than clearing the selection. Clearing is done by setting
        // selectedLanguage directly, as selectInitialLanguage does.
        if (language == null) return;
        lastSelectedLanguage = language;
        selectedLanguage.setValue(language);
        // Choosing a language also turns subtitles on, even if they were off.
        subtitlesEnabled.setValue(true);
    }

    // --- Select Initial Language Based on User Preference ---
    public void selectInitialLanguage() {
        // 1. Without a saved preference, subtitles stay off
        if (defaultSubtitleLanguagePreference == null || defaultSubtitleLanguagePreference.isEmpty()) {
            subtitlesEnabled.setValue(false);
            selectedLanguage.setValue(null);
            return;
        }

        // 2. Find the best matching subtitle
        String bestMatchDisplayName = getBestInitialSubtitleLanguage();

        // 3. Update ViewModel state
        if (bestMatchDisplayName != null) {
            setSelectedLanguage(bestMatchDisplayName);

            // Announce the selected language
            String languageCode = getCurrentLanguageCode();
            if (languageCode != null) {
                // The toast channel carries a bare language code on success or "not_found_" plus
                // the raw preference on failure, so observers must tell them apart by that prefix.
                toastMessage.setValue(languageCode);
            }
        } else  {
            // No matching language: keep subtitles off
            subtitlesEnabled.setValue(false);
            selectedLanguage.setValue(null);
            toastMessage.setValue("not_found_" + defaultSubtitleLanguagePreference);
        }
    }

    private String getFirstAvailableSubtitleLanguage() {
        List<SubtitleInfo> availableSubs = availableSubtitles.getValue();
        if (availableSubs != null && !availableSubs.isEmpty()) {
            // Return the display name of the first available subtitle
            return availableSubs.get(0).originalDisplayName;
        }
        return null;
    }

    private String getBestInitialSubtitleLanguage() {
        List<SubtitleInfo> subtitles = availableSubtitles.getValue();
        if (subtitles == null || subtitles.isEmpty()) {
            return null;
        }

        String userPref = defaultSubtitleLanguagePreference;
        if (userPref == null) {
            return null;
        }

        // The preference is trimmed and lower-cased, while the codes are only lower-cased, so "
        // EN" becomes "en" and matches a code "EN". Matching looks only at languageCode, so a
        // preference like "English" matches only a code equal to "english". Trace: preference "en"
        // with codes "fr", "en-US", "en-GB" finds no exact match, then the prefix pass returns the
        // display name of "en-US", the first in list order.
        userPref = userPref.trim().toLowerCase(Locale.ROOT);

        // 1. Exact match
        for (SubtitleInfo sub : subtitles) {
            if (sub.languageCode == null) continue;

            String code = sub.languageCode.toLowerCase(Locale.ROOT);

            if (userPref.equals(code)) {
                return sub.originalDisplayName;
            }
        }

        // 2. Prefix match: "en" -> "en-US" / "en-GB"
        for (SubtitleInfo sub : subtitles) {
            if (sub.languageCode == null) continue;
            String code = sub.languageCode.toLowerCase(Locale.ROOT);

            // The hyphen keeps "en" from matching codes such as "eng". Because the exact pass
            // covers the whole list first, an "en" entry wins over an earlier "en-US".
            if (code.startsWith(userPref + "-")) {
                return sub.originalDisplayName;
            }
        }

        // 3. No matching language
        return null;
    }


    // --- Other Setters ---
    public void setSubtitlesAvailable(boolean available) {
        subtitlesAvailable.setValue(available);
        // Only the false case acts: subtitles are switched off and the selection is kept. A true
        // value leaves the enabled flag unchanged.
        if (!available) {
            setSubtitlesEnabled(false);
        }
    }
    public void setSubtitleSize(Float size) { subtitleSize.setValue(size); }
    public void setSubtitleSizeLabel(String label) { subtitleSizeLabel.setValue(label); }
    public void setSubtitleColor(String color) { subtitleColor.setValue(color); }
    public void setAvailableSubtitles(List<SubtitleInfo> subtitles) {
        availableSubtitles.setValue(subtitles);

        // A null or empty list counts as no subtitles, so it also disables them.
        setSubtitlesAvailable(subtitles != null && !subtitles.isEmpty());
    }
    public LiveData<List<SubtitleInfo>> getAvailableSubtitles() {
        return availableSubtitles;
    }

    // --- Getters (Expose LiveData object) ---
    public LiveData<String> getSelectedLanguage() { return selectedLanguage; }
    public LiveData<String> getSubtitleColor() { return subtitleColor; }
    public LiveData<Long> getSubtitleOffset() { return subtitleOffset; }
    public LiveData<Float> getSubtitleSize() { return subtitleSize; }
    public LiveData<String> getSubtitleSizeLabel() { return subtitleSizeLabel; }
    public LiveData<Boolean> getSubtitlesAvailable() { return subtitlesAvailable; }
    public LiveData<Boolean> getSubtitlesEnabled() { return subtitlesEnabled; }
    /**
     * PlayerMessagesHelper is returned as LiveData<String>, so observers subscribe to it like the
     * other fields.
     */
    public LiveData<String> getToastMessage() {
        return toastMessage;
    }
    public void setDefaultSubtitleLanguagePreference(String languageCodeOrName) {
        this.defaultSubtitleLanguagePreference = languageCodeOrName;
    }
}
