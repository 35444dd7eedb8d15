/*
 * Shows the saved movie library as a three-column grid, or an empty-state panel when the library
 * is empty. onViewCreated binds the views and sets only the grid layout. Each onResume reads the
 * library JSON array, parses it into a list of string maps and attaches a new
 * LibraryRecyclerAdapter built from that list. When the list is null or empty, onLibraryEmpty
 * hides the grid, and the adapter can call that same method itself.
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
import com.norrotec.rplayer.features.mylist.LibraryRecyclerAdapter;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class MoviesWatchlistFragment extends Fragment implements LibraryRecyclerAdapter.LibraryAdapterListener {

    private RecyclerView recyclerView;
    private View emptyStateView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_library_movies, container, false);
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
        recyclerView = v.findViewById(R.id.recyclerview_movies);
        emptyStateView = v.findViewById(R.id.empty_state_movies);

        TextView emptyStateSubtitle = emptyStateView.findViewById(R.id.empty_state_subtitle);
        // The empty-state layout must contain an empty_state_subtitle view; it gets the movie
        // description here.
        emptyStateSubtitle.setText(getString(R.string.mylist_description_title));
    }

    private void setupRecyclerView() {
        // No adapter is attached here; loadWatchlistData attaches one only when there is data to
        // show.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
    }

    private void loadWatchlistData() {
        // The "[]" fallback is an empty JSON array, so a missing library parses to an empty list
        // and reaches the empty branch.
        String jsonContent = ExternalWatchlistHelper.loadWatchlist(requireContext(), "reezn_library.json", "[]");
        // Every field value is typed as String, so each movie entry becomes a flat map of text
        // values.
        Type type = new TypeToken<List<Map<String, String>>>() {}.getType();
        List<Map<String, String>> movieList = new Gson().fromJson(jsonContent, type);

        if (movieList != null && !movieList.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
            // A fresh adapter is built on every resume with data, replacing the previous one.
            LibraryRecyclerAdapter adapter = new LibraryRecyclerAdapter(requireContext(), movieList, this);
            recyclerView.setAdapter(adapter);
        } else {
            // The last attached adapter stays set but is hidden along with the grid.
            onLibraryEmpty();
        }
    }

    @Override
    public void onLibraryEmpty() {
        recyclerView.setVisibility(View.GONE);
        emptyStateView.setVisibility(View.VISIBLE);
    }
}
