/*
 * Loads popular titles of one type for one genre, page by page, into a three-column grid, and
 * fetches the next page when the user scrolls to the end. onCreate builds a base URL from the
 * arguments, and onViewCreated sets up the views and grid and requests page 1. Replies reach
 * networkListener, which switches to the UI thread, reshapes the results for AllContentAdapter and
 * appends them. The scroll listener and the handlers share currentPage, isLoading and isLastPage,
 * and isLoading keeps a new page from being requested while one is pending.
 */
package com.norrotec.rplayer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.allcontent.AllContentAdapter;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.RequestNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenreContentFragment extends Fragment {

    // --- UI Elements ---
    private RecyclerView recyclerView;
    private LinearLayout lottieLoading;
    private View noConnectionLayout;

    // --- Adapter and State ---
    AllContentAdapter adapter;
    private String itemType;
    private String baseUrl;
    /**
     * Starts at 1 and is raised before each scroll-triggered request; a failed request past page 1
     * steps it back, so the next scroll asks for the same page again.
     */
    int currentPage = 1;

    boolean isLoading = false;
    /**
     * Set once a page comes back empty, after which the scroll listener stops fetching.
     */
    boolean isLastPage = false;

    // --- Network ---
    private RequestNetwork requestNetwork;

    // --- Enum for UI State Management ---
    public enum UiState { LOADING, CONTENT, ERROR }

    private final RequestNetwork.RequestListener networkListener = new RequestNetwork.RequestListener() {
        @Override
        public void onErrorResponse(String tag, String message) {
            // A detached fragment has no activity or views to update, so the reply is dropped.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                resetLoadingAfterError();
            });
        }

        @Override
        public void onResponse(String tag, String response, HashMap<String, Object> responseHeaders) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                handleResponse(response);
            });
        }

        // On page 1 the error layout replaces the loader; on later pages the grid stays and only
        // the counter rolls back, e.g. failing page 3 leaves currentPage at 2.
        private void resetLoadingAfterError() {
            isLoading = false;
            if (currentPage == 1) {
                updateUi(UiState.ERROR);
            } else {
                currentPage--;
            }
        }

        private void handleResponse(String response) {
            isLoading = false;
            // Gson reads the body into plain maps and lists, with every JSON number as a Double.
            Map<String, Object> map = new Gson().fromJson(response, new TypeToken<Map<String, Object>>() {}.getType());
            List<Map<String, Object>> results = (List<Map<String, Object>>) map.get("results");

            // A missing or empty results list ends paging; on page 1 it shows the error layout
            // instead of an empty grid.
            if (results == null || results.isEmpty()) {
                isLastPage = true;
                if (currentPage == 1) updateUi(UiState.ERROR); // Stay on error if first page is empty
            } else {
                List<Map<String, Object>> processedContent = processResults(results);
                adapter.addItems(processedContent);
                // Later pages only append, since the grid is already visible.
                if (currentPage == 1) { // Update UI only on the first successful load
                    updateUi(UiState.CONTENT);
                }
            }
        }
    };

    public static GenreContentFragment newInstance(String itemType, int genreId) {
        GenreContentFragment fragment = new GenreContentFragment();
        Bundle args = new Bundle();
        args.putString("itemType", itemType);
        args.putInt("genreId", genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            itemType = getArguments().getString("itemType");
            int genreId = getArguments().getInt("genreId");
            // Build the URL using the shared builder
            String discoverPath = "discover/" + itemType + "?sort_by=popularity.desc&with_genres=" + genreId;
            this.baseUrl = Constants.buildUrl(discoverPath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_genre_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews(view);
        setupRecyclerView();
        fetchPage(currentPage);
    }

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerview_content);
        lottieLoading = view.findViewById(R.id.lottie_loading);
        noConnectionLayout = view.findViewById(R.id.empty_state);
        requestNetwork = new RequestNetwork(getActivity());
    }

    /**
     * Returns one map per result with the keys title, id and poster; a null input gives an empty
     * list.
     */
    final List<Map<String, Object>> processResults(List<Map<String, Object>> results) {
        List<Map<String, Object>> cleanList = new ArrayList<>();
        if (results == null) return cleanList;
        for (Map<String, Object> item : results) {
            Map<String, Object> newItem = new HashMap<>();

            Object titleObj = item.get("title");
            Object nameObj = item.get("name");

            // Uses "title" if present, else "name", else "Unknown".
            String title = "Unknown";
            if (titleObj != null) {
                title = titleObj.toString();
            } else if (nameObj != null) {
                title = nameObj.toString();
            }
            newItem.put("title", title);

            // Gson parses numbers as Double; drop the fractional part
            Object id = item.get("id");
            // A Gson id of 550.0 becomes "550"; other types go through String.valueOf, and a
            // missing id becomes "0".
            if (id instanceof Double) {
                newItem.put("id", String.valueOf(((Double) id).longValue()));
            } else if (id != null) {
                newItem.put("id", String.valueOf(id));
            } else {
                newItem.put("id", "0");
            }

            Object path = item.get("poster_path");
            // Joins the image base, which the tmdb.image.url system property can override, with
            // "w500" and the path; a missing or empty path stores null.
            String imageUrl = (path != null && !path.toString().isEmpty()) ? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + path.toString() : null;
            newItem.put("poster", imageUrl);

            cleanList.add(newItem);
        }
        return cleanList;
    }

    private void setupRecyclerView() {
        adapter = new AllContentAdapter(getContext(), new ArrayList<>(), itemType);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading && !isLastPage) {
                    // For example, with 20 items, 6 visible children and the first at position 14,
                    // 6 + 14 >= 20 requests the next page. The position is -1 when no rows exist,
                    // which the second check excludes.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        currentPage++;
                        fetchPage(currentPage);
                    }
                }
            }
        });
    }

    private void fetchPage(int pageNumber) {
        // Only page 1 shows the loader; later pages load behind the visible grid.
        if (pageNumber == 1) updateUi(UiState.LOADING);
        isLoading = true;

        // Append the page number to the shared base URL
        String finalUrl = baseUrl + "&page=" + pageNumber;

        requestNetwork.startRequestNetwork("GET", finalUrl, "", networkListener);
    }

    /**
     * Shows exactly one of loader, grid and error layout and sets the other two to GONE.
     */
    final void updateUi(UiState state) {
        lottieLoading.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
        noConnectionLayout.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
    }
}
