/*
 * Shows the episodes of one drama topic in a grid. onCreate reads the topic id, wires the views
 * and calls loadEpisodes, which shows the progress layout and queues fetchEpisodes on a single
 * background thread. The fetch posts its list to the main thread, where showEpisodes shows the
 * error layout for an empty list or otherwise fills the grid with a DramaAdapter whose taps start
 * the player. The retry button runs the same path again, and onDestroy stops the executor.
 */
package com.norrotec.rplayer.drama;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Episodes of one drama topic (extras TOPIC_ID and TOPIC_NAME), read from the topics host and shown
 * in a grid. A tap plays the episode in ReeznPlayer as LazyDramaVod: the player finds its servers
 * through DramaStreamExtractor from the EpisodeId.
 */
public class ShowsActivity extends AppCompatActivity {

    /**
     * The "drama.episodes.url" system property overrides this endpoint; without it the built-in
     * address is used.
     */
    private static final String EPISODES_URL = System.getProperty("drama.episodes.url", "http://topics-host.example/search/v3/getTopicEpisodes");

    private RecyclerView recyclerView;
    private LinearLayout progressLayout, errorLayout;
    private String topicId;
    /**
     * A single thread, so a retry queued while a fetch is running waits for that fetch instead of
     * running beside it.
     */
    private ExecutorService executorService;
    /**
     * Fetch results come back through this handler because views may only be touched on the main
     * thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shows);
        // Must exist before loadEpisodes, which runs at the end of onCreate.
        executorService = Executors.newSingleThreadExecutor();

        // A missing TOPIC_ID is null, which makes URLEncoder.encode throw in the fetch; that
        // failure ends in the error state.
        topicId = getIntent().getStringExtra("TOPIC_ID");
        TextView title = findViewById(R.id.ShowTitleTextview);
        title.setText(getIntent().getStringExtra("TOPIC_NAME"));

        recyclerView = findViewById(R.id.dramaRecyclerView);
        progressLayout = findViewById(R.id.linear_progress);
        errorLayout = findViewById(R.id.linear_error_state);
        // Three columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_retry).setOnClickListener(v -> loadEpisodes());
        loadEpisodes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a fetch that is still running; a result posted afterwards is
        // dropped by the isDestroyed check in showEpisodes.
        executorService.shutdownNow();
    }

    private void loadEpisodes() {
        // Only the progress layout stays visible while the request runs, which also resets the
        // screen after a failed attempt when retry is pressed.
        progressLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        executorService.execute(this::fetchEpisodes);
    }

    /**
     * The reply is {"data":[{"id","name","image"}, ...]}; any failure shows the error state.
     */
    private void fetchEpisodes() {
        List<DramaTopic> episodes = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // The id is URL-encoded into the query, so an id of "a b" is sent as topicId=a+b.
            URL url = new URL(EPISODES_URL + "?topicId=" + URLEncoder.encode(topicId, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            // Ten-second limits on connecting and on each read; a timeout throws and leads to the
            // error state.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            StringBuilder response = new StringBuilder();
            // getInputStream throws for 4xx and 5xx replies, so an HTTP error is handled like any
            // other failure.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) response.append(line);
            }

            // getJSONArray throws when "data" is missing or is not an array; fields missing inside
            // an entry become "" instead.
            JSONArray data = new JSONObject(response.toString()).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                episodes.add(new DramaTopic(obj.optString("id", ""), obj.optString("name", ""), obj.optString("image", "")));
            }
        } catch (Exception e) {
            // Drops the entries parsed before the failure, so a broken reply shows the error state
            // rather than a partial grid.
            episodes.clear();
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Posted even after a failure: the empty list is the failure signal, so a valid reply with
        // no episodes also shows the error state.
        mainThreadHandler.post(() -> showEpisodes(episodes));
    }

    private void showEpisodes(List<DramaTopic> episodes) {
        // A result can arrive after the activity is destroyed; its views are then left alone.
        if (isDestroyed()) return;
        progressLayout.setVisibility(View.GONE);
        if (episodes.isEmpty()) {
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Each load creates a new adapter, which replaces any grid from an earlier load.
        recyclerView.setAdapter(new DramaAdapter(episodes, this::playEpisode));
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void playEpisode(DramaTopic episode) {
        Intent intent = new Intent(this, ReeznPlayer.class);
        intent.putExtra("MediaType", "LazyDramaVod");
        intent.putExtra("EpisodeId", episode.getId());
        // The episode id also keys the watch history entry.
        intent.putExtra("ItemId", episode.getId());
        intent.putExtra("Title", episode.getName());
        intent.putExtra("MediaBackdrop", episode.getImageUrl());
        startActivity(intent);
    }
}
