/*
 * Shows channel search results in a grid. When the view is inflated it builds a LiveTvAdapter over
 * an empty list; once the view exists it observes the channel results of the SearchViewModel held
 * by the host activity and hands each non-null list to that adapter. The grid has six columns on
 * television devices and three elsewhere. Because the view model comes from an activity-scoped
 * provider, other fragments of the same activity that ask for SearchViewModel get the same
 * instance and the same results.
 */
package com.norrotec.rplayer.features.channels;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.home.LiveTvAdapter;
import com.norrotec.rplayer.features.search.SearchViewModel;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelResultsFragment extends Fragment {

    private RecyclerView recyclerView;
    private LiveTvAdapter adapter;
    private SearchViewModel viewModel;

    public static ChannelResultsFragment newInstance() {
        return new ChannelResultsFragment();
    }

    /**
     * The device counts as a television when the UI mode manager reports the television mode type.
     * Otherwise it falls back on whether the package manager lists the leanback feature, which is
     * also what happens when the UI mode service is null.
     */
    private boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_results);
        setupRecyclerView();
        return view;
    }

    /**
     * Runs from onCreateView before the view model is observed, so the adapter always starts out
     * empty and is filled later by applyChannelResults.
     */
    private void setupRecyclerView() {
        // Define columns based on device type (TV = 6, otherwise 3)
        int totalColumns = 3;
        if(isTvDevice(requireContext())){
            totalColumns = 6;
        }

        AppConfigManager.getInstance(requireContext()).getAppConfig();
        String channelBaseUrl = DomainHelper.getApiBaseUrlNative() + "channels/";
        Context mContext = getContext();
        ArrayList<Channel> channels = new ArrayList<>();

        // The base address passed here is built the same way as the one applyChannelResults passes
        // on each update, so both carry the same "channels/" suffix.
        adapter = new LiveTvAdapter(mContext, channels, channelBaseUrl, null, null, false, "CATEGORY", null, null);

        recyclerView.setLayoutManager(new GridLayoutManager(mContext, totalColumns));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the SHARED ViewModel (scoped to requireActivity to match the Activity)
        ViewModelProvider locator = new ViewModelProvider(requireActivity());
        viewModel = (SearchViewModel) locator.get(SearchViewModel.class);

        // Observe the channel search results
        viewModel.getTvChannelResults().observe(getViewLifecycleOwner(), channels -> {
            applyChannelResults(channels);
        });
    }

    /**
     * Null lists and calls made before setupRecyclerView has created the adapter are ignored. An
     * empty list is passed through like any other update.
     */
    private void applyChannelResults(List<Channel> channels) {
        if (channels != null && adapter != null) {

            String channelBaseUrl = DomainHelper.getApiBaseUrlNative() + "channels/";

            adapter.updateChannelsList(channels, channelBaseUrl, null, "CATEGORY",null);
        }
    }
}
