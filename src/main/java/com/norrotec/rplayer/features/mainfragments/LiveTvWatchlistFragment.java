/*
 * Shows the saved live-TV favorites as a three-column grid, or an empty-state panel when there are
 * none. The views and the adapter are set up once when the view is created. Every onResume reads
 * the favorites JSON object through ExternalWatchlistHelper, parses it into a map of entry maps
 * and refills the list the adapter was given, then notifies the adapter. The adapter can also call
 * onFavTvEmpty, which hides the grid and shows the empty state.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.mylist.FavtvAdapter;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveTvWatchlistFragment extends Fragment implements FavtvAdapter.FavTvAdapterListener {

    private RecyclerView recyclerView;
    private View emptyStateView;
    private FavtvAdapter adapter;
    /**
     * This instance is handed to the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_library_livetv, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWatchlistData();
    }

    private void bindViews(View v) {
        recyclerView = v.findViewById(R.id.recyclerview_livetv);
        emptyStateView = v.findViewById(R.id.empty_state_livetv);

        // The empty-state layout must contain an empty_state_subtitle view; it gets the
        // TV-specific description here.
        TextView emptyStateSubtitle = emptyStateView.findViewById(R.id.empty_state_subtitle);
        emptyStateSubtitle.setText(getString(R.string.mylist_description_title_tv));
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Channel entries are given a base URL built from the native API root plus "channels/".
        adapter = new FavtvAdapter(requireContext(), dataList, this , true, DomainHelper.getApiBaseUrlNative() + "channels/");
        recyclerView.setAdapter(adapter);
    }

    private void loadWatchlistData() {
        // The "{}" fallback is an empty JSON object, which parses to an empty map and leads to the
        // empty-state branch.
        String jsonContent = ExternalWatchlistHelper.loadWatchlist(requireContext(), "reezn_favorites.json", "{}");
        // A TypeToken keeps the nested generic type, which Java erases at runtime, so Gson can
        // build maps of maps.
        Type type = new TypeToken<HashMap<String, Map<String, Object>>>() {}.getType();
        Map<String, Map<String, Object>> watchlistMap = new Gson().fromJson(jsonContent, type);

        // Clearing before either branch means entries from an earlier resume never stay in the
        // list.
        dataList.clear();

        if (watchlistMap != null && !watchlistMap.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
            // Only the values are kept and the keys are dropped, so {"a":{...},"b":{...}} yields
            // two grid items, in HashMap iteration order.
            dataList.addAll(watchlistMap.values());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // Builds the adapter with the same arguments as setupRecyclerView when none exists
                // yet.
                adapter = new FavtvAdapter(requireContext(), dataList, this, true, DomainHelper.getApiBaseUrlNative() + "channels/");
                recyclerView.setAdapter(adapter);
            }

        } else {
            onFavTvEmpty();
            if (adapter != null) {
                // The list was cleared above, so notifying lets the grid drop its old items even
                // while it is hidden.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFavTvEmpty() {
        recyclerView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.VISIBLE);
    }
}
