/*
 * Loads the live TV screen's data by fetching the app config, taking the master playlist URL from
 * its TV section, publishing a fixed list of categories and then asking PlaylistManager to load
 * that playlist, after which category channel lists are filled by matching category names against
 * each category's topic. uiState moves from LOADING to SUCCESS or ERROR, and each LiveTvCategory
 * exposes its own channels LiveData, so the category list reaches observers before its channels
 * do. processJsonMaster fills the same categories from a JSON master playlist and hands each
 * result to the main thread through mainThreadHandler.
 */
package com.norrotec.rplayer.features.home;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.JsonDataHelper;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.JsonChannel;
import com.norrotec.rplayer.models.TvConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveTvViewModel extends AndroidViewModel {
    private final ContentRepository contentRepository;
    private final Handler mainThreadHandler;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the List<LiveTvCategory> built by prepareCategories; a non-null value is what makes
     * loadData return early.
     */
    private final MutableLiveData _categories = new MutableLiveData();
    public final LiveData categories = this._categories;
    private final MutableLiveData _uiState = new MutableLiveData();
    public final LiveData uiState = this._uiState;
    /**
     * Set from the config's allChannelsUrl in onConfigLoaded; it is null until then, and
     * getMasterUrl returns that null before the config loads.
     */
    private String masterPlaylistUrl;

    public static class LiveTvCategory {
        /**
         * Starts with no value and gets one only when a rule posts channels; the all-channels
         * entry is posted even when empty, the others only when they match at least one channel.
         */
        public final MutableLiveData channels = new MutableLiveData();
        public final TvConfig.CategoryConfig config;

        public LiveTvCategory(TvConfig.CategoryConfig categoryConfig) {
            this.config = categoryConfig;
        }
    }

    public enum UiState {
        LOADING,
        SUCCESS,
        ERROR
    }

    public LiveTvViewModel(Application application) {
        super(application);
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        this.contentRepository = new ContentRepository(application);
    }

    // Keeps at most 20 channels per category
    private List<Channel> limit(List<Channel> list) {
        // For example, 35 channels give a new list of the first 20, copied so it is not a view
        // over the source; 12 channels return the same list unchanged.
        return list.size() > 20 ? new ArrayList(list.subList(0, 20)) : list;
    }

    private void populateUiCategories(List<LiveTvCategory> list) {
        Map<String, List<Channel>> channelsByCategory = PlaylistManager.getInstance().getChannelsByCategory();
        ArrayList<String> arrayList = new ArrayList<>();
        try {
            // The category keys are copied once up front so both matching branches iterate a
            // snapshot; if copying throws, the list stays empty and only the all-channels entry
            // can get channels.
            arrayList.addAll(channelsByCategory.keySet());
        } catch (Exception e) {
        }
        for (LiveTvCategory liveTvCategory : list) {
            String str = liveTvCategory.config.titleKey;
            // titleKey chooses the rule: the all-channels key takes every channel, the
            // livetv_cat_bein key filters by channel name, and any other key matches category
            // names against topicDomain.
            if (str.equals("livetv_all_channels")) {
                ArrayList arrayList2 = new ArrayList();
                try {
                    arrayList2.addAll(PlaylistManager.getInstance().getAllChannels());
                } catch (Exception e) {
                }
                // Shuffling happens before limit, so the all-channels row shows a random 20 of the
                // playlist each time this runs.
                Collections.shuffle(arrayList2);
                // postValue works from any thread; this is the only branch that posts even an
                // empty list.
                liveTvCategory.channels.postValue(limit(arrayList2));
            } else if (str.equals("livetv_cat_bein")) {
                ArrayList arrayList3 = new ArrayList();
                for (String str2 : arrayList) {
                    String decodedCategory = PlaylistManager.getInstance().decodeStringIfNecessary(str2);
                    // Only categories whose decoded name contains "sports" are searched, and
                    // within them only channels whose decoded name contains "bein", both compared
                    // in lower case; a channel whose decoded name is null becomes "" and is
                    // skipped.
                    if (decodedCategory != null && decodedCategory.toLowerCase().contains("sports")) {
                        List<Channel> list2 = channelsByCategory.get(str2);
                        if (list2 != null) {
                            ArrayList<Channel> arrayList4 = new ArrayList<>();
                            try {
                                arrayList4.addAll(list2);
                            } catch (Exception e) {
                            }
                            for (Channel channel : arrayList4) {
                                String decodedName = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getName());
                                if ((decodedName != null ? decodedName.toLowerCase() : "").contains("bein")) {
                                    arrayList3.add(channel);
                                }
                            }
                        }
                    }
                }
                // Nothing is posted when no channel matches, leaving this row's channels LiveData
                // unset.
                if (!arrayList3.isEmpty()) {
                    liveTvCategory.channels.postValue(limit(arrayList3));
                }
            } else {
                // This is a lower-case substring match: a topicDomain of "news" takes every
                // category whose decoded name contains "news", such as "World News", and merges
                // their channels in the map's key order.
                String lowerCase = liveTvCategory.config.topicDomain.toLowerCase();
                ArrayList arrayList5 = new ArrayList();
                for (String str3 : arrayList) {
                    String decodedCategory = PlaylistManager.getInstance().decodeStringIfNecessary(str3);
                    if (decodedCategory != null && decodedCategory.toLowerCase().contains(lowerCase)) {
                        List list3 = channelsByCategory.get(str3);
                        if (list3 != null) {
                            try {
                                arrayList5.addAll(new ArrayList(list3));
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                if (!arrayList5.isEmpty()) {
                    liveTvCategory.channels.postValue(limit(arrayList5));
                }
            }
        }
    }

    private List<LiveTvCategory> prepareCategories() {
        ArrayList arrayList = new ArrayList();
        // The livetv_all_channels and livetv_cat_bein strings must stay equal to the keys compared
        // in populateUiCategories and processJsonMaster, or those entries fall through to topic
        // matching; the list order is the order posted to _categories.
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_all_channels", "All", "Full", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_sports", "Sports", "Sports", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_bein", "beIN Sports", "Sports", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_movies", "Movies", "Movies", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_kids", "Kids", "Kids", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_series", "Series", "Series", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_entertainment", "Entertainment", "Entertainment", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_documentary", "Documentary", "Documentary", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_general", "General", "General", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_family", "Family", "Family", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_cooking", "Cooking", "Cooking", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_culture", "Culture", "Culture", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_music", "Music", "Music", "")));
        arrayList.add(new LiveTvCategory(new TvConfig.CategoryConfig("livetv_cat_news", "News", "News", "")));
        return arrayList;
    }

    private void processChannels(String str, final List<LiveTvCategory> list) {
        PlaylistManager.getInstance().loadData(getApplication(), str, new PlaylistManager.LoadCallback() {
            @Override
            public void onError(String str2) {
                // setValue requires the main thread, so PlaylistManager must invoke both callbacks
                // there.
                LiveTvViewModel.this._uiState.setValue(UiState.ERROR);
            }

            @Override
            public void onSuccess() {
                // The categories are filled before SUCCESS is set, but their values go through
                // postValue, so observers can see SUCCESS before the channel rows arrive.
                LiveTvViewModel.this.populateUiCategories(list);
                LiveTvViewModel.this._uiState.setValue(UiState.SUCCESS);
            }
        });
    }

    /**
     * Blocks the calling thread until fetchMasterPlaylist returns, and an IOException from it
     * propagates to the caller; results go through mainThreadHandler because setValue needs the
     * main thread.
     */
    private void processJsonMaster(String str, List<LiveTvCategory> list) throws IOException {
        Map<String, List<JsonChannel>> categories = JsonDataHelper.fetchMasterPlaylist(getApplication(), str).categories;
        for (LiveTvCategory liveTvCategory : list) {
            if (liveTvCategory.config.titleKey.equals("livetv_all_channels")) {
                ArrayList arrayList = new ArrayList();
                if (categories != null) {
                    for (Map.Entry<String, List<JsonChannel>> entry : categories.entrySet()) {
                        arrayList.addAll(JsonDataHelper.mapToAppChannels(entry.getValue(), entry.getKey()));
                    }
                }
                Collections.shuffle(arrayList);
                this.mainThreadHandler.post(() -> liveTvCategory.channels.setValue(limit(arrayList)));
            } else {
                String lowerCase = liveTvCategory.config.topicDomain.toLowerCase();
                ArrayList arrayList2 = new ArrayList();
                if (categories != null) {
                    for (String str2 : categories.keySet()) {
                        // Unlike populateUiCategories, keys are compared without decoding and
                        // there is no separate bein rule, so the livetv_cat_bein entry is matched
                        // by topic here too.
                        if (str2.toLowerCase().contains(lowerCase)) {
                            arrayList2.addAll(JsonDataHelper.mapToAppChannels(categories.get(str2), str2));
                        }
                    }
                }
                if (!arrayList2.isEmpty()) {
                    this.mainThreadHandler.post(() -> liveTvCategory.channels.setValue(limit(arrayList2)));
                }
            }
        }
    }

    public String getMasterUrl() {
        return this.masterPlaylistUrl;
    }

    public void loadData() {
        // Once the category list is set, later calls return here without fetching the config
        // again.
        if (this._categories.getValue() != null) {
            return;
        }
        // Because setValue is used here, loadData must be called on the main thread; the config
        // callbacks use postValue instead.
        this._uiState.setValue(UiState.LOADING);
        this.contentRepository.fetchAppConfig(new ContentRepository.AppConfigCallback() {
            @Override
            public void onConfigFailed(String str) {
                LiveTvViewModel.this._uiState.postValue(UiState.ERROR);
            }

            @Override
            public void onConfigLoaded(AppConfig appConfig) {
                TvConfig tvConfig = appConfig.tvConfig;
                if (tvConfig == null) {
                    LiveTvViewModel.this._uiState.postValue(UiState.ERROR);
                    return;
                }
                // The URL is stored before processChannels runs, so getMasterUrl returns it as
                // soon as the playlist load starts.
                LiveTvViewModel.this.masterPlaylistUrl = tvConfig.allChannelsUrl;
                List categoryList = LiveTvViewModel.this.prepareCategories();
                // The categories are posted before their channels load, so observers receive the
                // category list first and the channel rows fill in later.
                LiveTvViewModel.this._categories.postValue(categoryList);
                LiveTvViewModel liveTvViewModel = LiveTvViewModel.this;
                liveTvViewModel.processChannels(liveTvViewModel.masterPlaylistUrl, categoryList);
            }
        });
    }
}
