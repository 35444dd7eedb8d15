/*
 * Exposes the app's logo URL to the UI. On construction it asks ContentRepository for the app
 * configuration. When the callback delivers a config whose appDetails carry a friendlyLogoUrl, it
 * posts that URL to a private MutableLiveData that observers read through the read-only logoUrl.
 */
package com.norrotec.rplayer.features.appconfig;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.home.ContentRepository;
import com.norrotec.rplayer.models.AppConfig;

public class AppConfigViewModel extends AndroidViewModel {
    private final MutableLiveData<String> _logoUrl = new MutableLiveData<>();
    public final LiveData<String> logoUrl = _logoUrl;

    private final ContentRepository repository;

    public AppConfigViewModel(Application application) {
        super(application);
        repository = new ContentRepository(application);
        loadAppConfig();
    }

    private void loadAppConfig() {
        if (_logoUrl.getValue() != null) return;

        repository.fetchAppConfig(new ContentRepository.AppConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig config) {
                if (config != null && config.appDetails != null && config.appDetails.friendlyLogoUrl != null) {
                    // postValue rather than setValue lets the repository callback run on any
                    // thread. A config missing any link in the config.appDetails.friendlyLogoUrl
                    // chain leaves logoUrl unset.
                    _logoUrl.postValue(config.appDetails.friendlyLogoUrl);
                }
            }

            @Override
            public void onConfigFailed(String message) {

            }
        });
    }
}
