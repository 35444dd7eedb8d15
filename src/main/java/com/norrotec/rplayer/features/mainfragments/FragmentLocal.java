/*
 * Lists downloads from the shared DownloadTracker in a RecyclerView and shows an empty-state view
 * when there are none. Between onStart and onStop it listens for tracker changes and runs a
 * one-second main-thread loop that asks the adapter to refresh progress and speed in the rows on
 * screen. Each change reads the downloads again, orders them and submits them to the adapter.
 */
package com.norrotec.rplayer.features.mainfragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadItemAdapter;
import com.norrotec.rplayer.downloader.DownloadTracker;

import java.util.List;

public class FragmentLocal extends Fragment implements DownloadTracker.Listener {

    private static final long UPDATE_INTERVAL_MS = 1000;

    private RecyclerView recyclerView;
    private DownloadItemAdapter adapter;
    private DownloadTracker downloadTracker;
    private View emptyStateView;

    /**
     * Bound to the main looper so the updater touches views on the UI thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (adapter != null && recyclerView != null) {
                adapter.updateProgressAndSpeed(recyclerView);
            }
            // Posts itself again, so it repeats every second until onStop removes the pending
            // callback.
            progressHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.downloads_recycler_view);
        emptyStateView = view.findViewById(R.id.empty_state_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setHasFixedSize(true);

        downloadTracker = DownloadTracker.getInstance(requireContext());

        adapter = new DownloadItemAdapter(requireContext(), downloadTracker);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        downloadTracker.addListener(this);
        progressHandler.post(progressUpdater);
        // Called directly so the list picks up changes that happened while the fragment was
        // stopped and not listening.
        onDownloadsChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        downloadTracker.removeListener(this);
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDownloadsChanged() {
        List<Download> tasks = downloadTracker.getDownloads();

        // Completed entries (state 3) are moved after all others
        tasks.sort((item1, item2) -> {
            boolean item1Downloading = item1.state == Download.STATE_COMPLETED;
            boolean item2Downloading = item2.state == Download.STATE_COMPLETED;

            if (item1Downloading && !item2Downloading) {
                return 1;
            } else if (!item1Downloading && item2Downloading) {
                return -1;
            }
            
            return 0;
        });

        adapter.submitList(tasks);

        // The list and the empty-state view are shown in turn, so exactly one of them is visible.
        if (tasks.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
        }
    }
}
