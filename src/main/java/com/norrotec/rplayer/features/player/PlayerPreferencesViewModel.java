package com.norrotec.rplayer.features.player;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Player sheet settings held as LiveData. The setters use setValue, so they must be called on the
 * main thread.
 */
public class PlayerPreferencesViewModel extends ViewModel {

    private final MutableLiveData<String> quality = new MutableLiveData<>("Auto");
    private final MutableLiveData<String> subtitle = new MutableLiveData<>("Off");
    private final MutableLiveData<Float> playbackSpeed = new MutableLiveData<>(1.0f);
    /**
     * ASPECT_RATIO_FIT is a static constant, so it already has its value here even though it is
     * declared below.
     */
    private final MutableLiveData<String> aspectRatio = new MutableLiveData<>(ASPECT_RATIO_FIT); // Default

    // Aspect ratio keys
    public static final String ASPECT_RATIO_FIT = "key_aspect_fit";
    public static final String ASPECT_RATIO_FILL = "key_aspect_fill";
    public static final String ASPECT_RATIO_ZOOM = "key_aspect_zoom";

    public void setQuality(String q) { quality.setValue(q); }
    public void setPlaybackSpeed(float speed) { playbackSpeed.setValue(speed); }
    public void setAspectRatio(String ratio) { aspectRatio.setValue(ratio); }


    public LiveData<String> getAspectRatio() { return aspectRatio; }
    public LiveData<Float> getPlaybackSpeed() { return playbackSpeed; }
    public LiveData<String> getQuality() { return quality; }

}
