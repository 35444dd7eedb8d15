package com.norrotec.rplayer.downloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import java.util.List;
import java.util.stream.Collectors;

/**
 * ## Base Class for Download Tabs
 * ---
 * A reusable base fragment for all tabs in the downloader feature.
 * It handles RecyclerView setup, empty state logic, and download tracker listening.
 * Subclasses only need to provide the specific filtering logic.
 */
public abstract class BaseDownloadFragment extends Fragment implements DownloadTracker.Listener {
    
    protected String fragmentName = "BaseDownloadFragment";
    private DownloadTracker downloadTracker;
    private DownloadItemAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyStateView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_download_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.downloads_recycler_view);
        emptyStateView = view.findViewById(R.id.empty_state_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The tracker and adapter are created here, so onStart and onDownloadsChanged assume the
        // view has already been created.
        downloadTracker = DownloadTracker.getInstance(requireContext());
        adapter = new DownloadItemAdapter(requireContext(), downloadTracker);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener(this);
        // Listening happens only while started, so changes made while stopped are missed. The list
        // is therefore rebuilt once right after registering.
        onDownloadsChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        downloadTracker.removeListener(this);
    }

    /**
     * Called by the DownloadTracker whenever the state of the downloads changes.
     * This method handles the filtering of items itself.
     */
    @Override
    public void onDownloadsChanged() {
        // Every change rebuilds the whole filtered list and rebinds all rows; there is no diffing.
        List<Download> allDownloads = downloadTracker.getDownloads();

        // Filter the list using the logic from the subclass.
        List<Download> filteredDownloads = allDownloads.stream()
                .filter(this::shouldIncludeDownload)
                .collect(Collectors.toList());

        adapter.submitList(filteredDownloads);
        // The empty state follows the filtered list, so a tab shows its empty message even when
        // other tabs hold downloads.
        updateUiVisibility(filteredDownloads.isEmpty());
    }
    
    /**
     * Abstract method to be implemented by subclasses to define filtering logic.
     * @param download The download item to be filtered.
     * @return true if the item should be included in this tab, false otherwise.
     */
    protected abstract boolean shouldIncludeDownload(Download download);
    
    /**
     * Exactly one of the list and the empty state is visible at any time.
     */
    private void updateUiVisibility(boolean isEmpty) {
        if (isEmpty) {
            recyclerView.setVisibility(View.GONE);
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
        }
    }
    
    /**
     * A helper method for subclasses to easily set the empty state message.
     * @param iconResId Drawable resource for the icon.
     * @param titleText Main title text.
     * @param subtitleText Subtitle text.
     */
    protected void setEmptyState(int iconResId, String titleText, String subtitleText) {
        // emptyStateView is set only in onViewCreated, so earlier calls do nothing. Subclasses
        // should set the empty state after the view exists.
        if (emptyStateView != null) {
            ImageView iconView = emptyStateView.findViewById(R.id.empty_state_image);
            TextView titleViewText = emptyStateView.findViewById(R.id.empty_state_title);
            TextView subtitleViewText = emptyStateView.findViewById(R.id.empty_state_subtitle);

            iconView.setImageResource(iconResId);
            titleViewText.setText(titleText);
            subtitleViewText.setText(subtitleText);
        }
    }

    /**
     * Returns null until onViewCreated has run; the same holds for getRecyclerView.
     */
    protected DownloadItemAdapter getAdapter() {
        return adapter;
    }

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
