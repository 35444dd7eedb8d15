/*
 * Shows a paginated grid of content items loaded from a URL passed in the launching intent.
 * onCreate reads the intent extras, builds the views and grid, then fetches page 1. Each response
 * is parsed with Gson, and its "results" entries are reduced to maps of title, id and poster URL
 * and handed to the adapter. A scroll listener asks for the next page when the end of the grid is
 * visible. isLoading, isLastPage and currentPage are shared between that listener, fetchPage, the
 * network listener and the error handler, and an error panel's retry button restarts from page 1.
 */
package com.norrotec.rplayer.features.allcontent;

import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.RequestNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllContentActivity extends AppCompatActivity {
	
	/**
	 * Drives updateUiForState: each value makes exactly one of spinner, grid or error panel
	 * visible.
	 */
	public enum UiState {
		LOADING,
		CONTENT,
		ERROR
	}
	
	// Core Data
	private String itemType;
	
	private String baseUrl;
	
	private final List<Map<String, Object>> contentList = new ArrayList<>();
	
	private AllContentAdapter contentAdapter;
	
	// Networking
	private RequestNetwork requestNetwork;
	
	// Pagination
	boolean isLoading = false;
	
	/**
	 * Set once a page returns no results, which stops the scroll listener from requesting further
	 * pages.
	 */
	boolean isLastPage = false;
	
	// Views
	private ProgressBar lottieLoading;
	
	private RecyclerView recyclerViewContent;
	
	private ImageView img_back;
	
	private View noConnectionLayout;
	
	private Button btn_retry;
	
	/**
	 * Captured at start because an empty first page overwrites the retry button text, and
	 * handleFetchError puts this label back.
	 */
	private CharSequence retryLabel;
	
	// State
	int currentPage = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_content);
		
		// Step 1: Get intent data.
		itemType = getIntent().getStringExtra("linktype");
		baseUrl = getIntent().getStringExtra("link");
		String pageTitle = getIntent().getStringExtra("linktitle");
		
		// Without both extras there is nothing to load, so the activity closes before any view or
		// network setup runs.
		if (itemType == null || baseUrl == null) {
			Toast.makeText(this, "Error: Missing required data to load content.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Step 2: Initialize views, adapter, and network, in the correct order.
		initializeViews();
		// Order matters: the grid needs itemType and the views found by initializeViews, and the
		// listeners need img_back and btn_retry.
		setupRecyclerView();
		setupListeners();
		
		// Set title
		TextView txtTitle = findViewById(R.id.txt_title);
		txtTitle.setText(pageTitle);
		
		// Step 3: Start the first network call.
		fetchPage(currentPage);
	}
	
	/***********************************************************************
	 * Initializes views and network components.
	 ***********************************************************************/
	private void initializeViews() {
		lottieLoading = findViewById(R.id.lottie_loading);
		recyclerViewContent = findViewById(R.id.recyclerview_content);
		img_back = findViewById(R.id.img_back);
		noConnectionLayout = findViewById(R.id.container_error);
		btn_retry = noConnectionLayout.findViewById(R.id.btnRetry);
		retryLabel = btn_retry.getText();
		
		requestNetwork = new RequestNetwork(this);
	}
	
	/**
	 * Either a television UI mode or the leanback feature counts as a TV, which doubles the grid
	 * to 6 columns.
	 */
	private boolean isTvDevice() {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		}
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}
	
	
	/***********************************************************************
	 * Fetches a specific page of data from the API.
	 ***********************************************************************/
	
	private void fetchPage(int page) {
		isLoading = true;
		// Only the first page swaps in the spinner, so later pages load while the existing grid
		// stays visible.
		if (page == 1) {
			updateUiForState(UiState.LOADING);
		}
		// The page number is joined with "&", so baseUrl must already carry a query string.
		String nextPageUrl = baseUrl + "&page=" + page;
		requestNetwork.startRequestNetwork("GET", nextPageUrl, "", networkListener);
	}
	
	private void setupListeners() {
		img_back.setOnClickListener(this::handleBackClick);
		btn_retry.setOnClickListener(this::handleRetryClick);
	}
	
	/***********************************************************************
	 * The single, consolidated network listener for all success and error callbacks.
	 ***********************************************************************/
	private final RequestNetwork.RequestListener networkListener = new RequestNetwork.RequestListener() {
		@Override
		public void onResponse(String tag, String response, HashMap<String, Object> details) {
			// Cleared before parsing so that success and failure both let the scroll listener
			// fetch again.
			isLoading = false;
			try {
				// The body must be a JSON object with a "results" array (a TMDB page). Anything
				// else throws and goes to handleFetchError.
				Map<String, Object> page = new Gson().fromJson(response, new TypeToken<HashMap<String, Object>>() {
				}.getType());
				ArrayList<Map<String, Object>> results = (ArrayList<Map<String, Object>>) page.get("results");
				
				// An empty page ends pagination; only on page 1 does it also show the error panel,
				// relabelled as an empty result.
				if (results == null || results.isEmpty()) {
					isLastPage = true;
					if (currentPage == 1) {
						updateUiForState(UiState.ERROR);
						btn_retry.setText("No Content Found"); // Custom message for empty list
					}
				} else {
					// Also hides the spinner left from page 1, since CONTENT leaves only the grid
					// visible.
					updateUiForState(UiState.CONTENT);
					processPageResults(results);
				}
			} catch (Exception e) {
				handleFetchError("Error processing data.");
			}
		}
		
		@Override
		public void onErrorResponse(String tag, String message) {
			isLoading = false;
			handleFetchError("Could not load content.");
		}
	};
	
	
	/***********************************************************************
	 * Centralized UI state management.
	 ***********************************************************************/
	final void updateUiForState(UiState state) {
		lottieLoading.setVisibility(state == UiState.LOADING ? View.VISIBLE : View.GONE);
		recyclerViewContent.setVisibility(state == UiState.CONTENT ? View.VISIBLE : View.GONE);
		noConnectionLayout.setVisibility(state == UiState.ERROR ? View.VISIBLE : View.GONE);
	}
	
	/***********************************************************************
	 * Processes results from a successful network call and updates the adapter.
	 ***********************************************************************/
	final void processPageResults(ArrayList<Map<String, Object>> results) {
		ArrayList<Map<String, Object>> newItems = new ArrayList<>();
		for (Map<String, Object> item : results) {
			HashMap<String, Object> contentItem = new HashMap<>();
			// Falls back to "name", then "Unknown", when an item has no "title" key.
			Object title = item.getOrDefault("title", item.getOrDefault("name", "Unknown"));
			contentItem.put("title", title);
			Object idObj = item.get("id");
			String id = "0";
			// Gson reads untyped JSON numbers as Double, so an id of 550 arrives as 550.0 and is
			// turned into "550" through longValue; a missing id becomes "0".
			if (idObj instanceof Double) {
				id = String.valueOf(((Double) idObj).longValue());
			} else if (idObj != null) {
				id = String.valueOf(idObj);
			}
			contentItem.put("id", id);
			String posterPath = item.containsKey("poster_path") && item.get("poster_path") != null
					? System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500" + item.get("poster_path")
					: null;
			contentItem.put("poster", posterPath);
			newItems.add(contentItem);
		}
		
		if (contentAdapter != null) {
			contentAdapter.addItems(newItems);
		}
	}
	
	/***********************************************************************
	 * View-click handlers.
	 ***********************************************************************/
	
	private void handleBackClick(View v) {
		finish();
	}
	
	private void handleRetryClick(View v) {
		// Resets the list the adapter was built on, and restarts paging from page 1 with
		// pagination re-enabled.
		contentList.clear();
		if (contentAdapter != null) contentAdapter.notifyDataSetChanged();
		currentPage = 1;
		isLastPage = false;
		fetchPage(currentPage);
	}
	
	/***********************************************************************
	 * Sets up the RecyclerView, its adapter, and the infinite scroll listener.
	 ***********************************************************************/
	private void setupRecyclerView() {
		// Step 1: Create the adapter and store it in the class member.
		contentAdapter = new AllContentAdapter(this, contentList, itemType);
		
		int spanCount = isTvDevice() ? 6 : 3;
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
		
		// Step 3: Set the LayoutManager and the Adapter.
		recyclerViewContent.setLayoutManager(gridLayoutManager);
		recyclerViewContent.setAdapter(contentAdapter);
		
		// Step 4: Add the scroll listener for pagination.
		recyclerViewContent.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int visibleItemCount = gridLayoutManager.getChildCount();
				int totalItemCount = gridLayoutManager.getItemCount();
				int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
				if (!isLoading && !isLastPage) {
					// Example: 20 items loaded, first visible position 15 and 6 visible gives 21
					// >= 20, so page 2 is requested. The position check skips the -1 reported when
					// nothing is laid out, and the count check skips an empty grid.
					if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount > 0) {
						// currentPage is raised before the fetch; handleFetchError lowers it again
						// if that page fails.
						currentPage++;
						fetchPage(currentPage);
					}
				}
			}
		});
	}
	
	/***********************************************************************
	 * Handles errors from the network fetch.
	 *
	 * @param errorMessage The message to show to the user.
	 ***********************************************************************/
	final void handleFetchError(String errorMessage) {
		// A failure on page 1 shows the error panel with its original retry label, replacing any
		// empty-result text.
		if (currentPage == 1) {
			updateUiForState(UiState.ERROR);
			btn_retry.setText(retryLabel);
		} else {
			// Steps back so the next scroll to the end asks for the same failed page again, while
			// the grid keeps the pages already loaded.
			currentPage--;
			Toast.makeText(this, "Could not load more: " + errorMessage, Toast.LENGTH_SHORT).show();
		}
	}
}
