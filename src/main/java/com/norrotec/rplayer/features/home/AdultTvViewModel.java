/*
 * Exposes the adult channel list and a three-state load status as LiveData, filled synchronously
 * from the shared playlist singleton rather than fetched here.
 */
package com.norrotec.rplayer.features.home;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.Channel;

import java.util.List;

public class AdultTvViewModel extends ViewModel {

    public enum UiState {
        LOADING, SUCCESS, ERROR
    }

    public final MutableLiveData<UiState> uiState = new MutableLiveData<>();
    public final MutableLiveData<List<Channel>> adultChannels = new MutableLiveData<>();

    /**
     * Only copies what the playlist already holds; when it is not yet loaded, the state goes from
     * LOADING straight to ERROR and the channel list keeps its previous value.
     */
    public void loadData() {
        uiState.setValue(UiState.LOADING);
        if (PlaylistManager.getInstance().isLoaded()) {
            adultChannels.setValue(PlaylistManager.getInstance().getAdultChannels());
            uiState.setValue(UiState.SUCCESS);
        } else {
            uiState.setValue(UiState.ERROR);
        }
    }
}
