/*
 * Holds player settings and player-UI state as LiveData so that an activity and its fragments
 * sharing one instance see the same values. Every setter uses setValue, which must run on the main
 * thread and hands the value to active observers at once. Quality, subtitle, playback speed,
 * aspect ratio and the boolean flags start with defaults, while the audio track, quality list,
 * selected index and server name start as null until set. Aspect ratio is stored as one of three
 * string keys, which the settings fragment maps to labels.
 */
package com.norrotec.rplayer.features.player;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class PlayerPreferencesViewModel extends ViewModel {

    private final MutableLiveData<String> quality = new MutableLiveData<>("Auto");
    private final MutableLiveData<String> subtitle = new MutableLiveData<>("Off");
    private final MutableLiveData<Float> playbackSpeed = new MutableLiveData<>(1.0f);
    /**
     * Static constants are initialised when the class loads, before any instance, so this default
     * is the fit key even though the constant is declared further down.
     */
    private final MutableLiveData<String> aspectRatio = new MutableLiveData<>(ASPECT_RATIO_FIT); // Default

    private final MutableLiveData<Boolean> isLocked = new MutableLiveData<>(false);
    private final MutableLiveData<String> audioTrack = new MutableLiveData<>();
    private final MutableLiveData<List<String>> availableQualities = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedQualityIndex = new MutableLiveData<>();
    private final MutableLiveData<String> serverName = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isChannelSaved = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showSaveButton = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showReportButton = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> showCastButton = new MutableLiveData<>(false);

    // Aspect ratio keys
    public static final String ASPECT_RATIO_FIT = "key_aspect_fit";
    public static final String ASPECT_RATIO_FILL = "key_aspect_fill";
    public static final String ASPECT_RATIO_ZOOM = "key_aspect_zoom";

    /**
     * Called from a background thread, setValue throws, so these setters are for the main thread
     * only.
     */
    public void setQuality(String q) { quality.setValue(q); }
    public void setPlaybackSpeed(float speed) { playbackSpeed.setValue(speed); }
    public void setAspectRatio(String ratio) { aspectRatio.setValue(ratio); }


    public void setIsLocked(boolean locked) { isLocked.setValue(locked); }
    public void setAudioTrack(String track) { audioTrack.setValue(track); }
    /**
     * The given list is set as the value as it is; later changes to that list are not announced to
     * observers.
     */
    public void setAvailableQualities(List<String> qualities) { availableQualities.setValue(qualities); }
    /**
     * The int is boxed to Integer. Observers receive the new index even if it equals the old one.
     */
    public void setSelectedQualityIndex(int index) { selectedQualityIndex.setValue(index); }
    public void setServerName(String name) { serverName.setValue(name); }
    public void setIsChannelSaved(boolean saved) { isChannelSaved.setValue(saved); }
    public void setShowSaveButton(boolean show) { showSaveButton.setValue(show); }
    public void setShowReportButton(boolean show) { showReportButton.setValue(show); }
    public void setShowCastButton(boolean show) { showCastButton.setValue(show); }

    public LiveData<Boolean> getIsLocked() { return isLocked; }
    public LiveData<String> getAudioTrack() { return audioTrack; }
    public LiveData<List<String>> getAvailableQualities() { return availableQualities; }
    public LiveData<Integer> getSelectedQualityIndex() { return selectedQualityIndex; }
    public LiveData<Boolean> getIsChannelSaved() { return isChannelSaved; }
    public LiveData<String> getAspectRatio() { return aspectRatio; }
    public LiveData<Float> getPlaybackSpeed() { return playbackSpeed; }
    public LiveData<String> getQuality() { return quality; }

}
