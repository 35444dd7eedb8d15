/*
 * Shows the user's watch history as a two-column grid. The history is stored in SharedPreferences
 * as a JSON array of string maps under the "watched_data" key. loadWatchedHistory parses that
 * string, passes the entries to WatchedAdapter, and switches between the grid with its delete
 * button and an empty-state view. It runs on creation and again on every resume, so changes made
 * elsewhere appear on return. Clearing asks for confirmation in a custom dialog and then
 * overwrites the stored array with an empty one.
 */
package com.norrotec.rplayer.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WatchedActivity extends AppCompatActivity {

    private SharedPreferences watched_data;

    private RecyclerView recyclerView;
    /**
     * The adapter copies this list when it is constructed, so later data reaches the grid through
     * updateData, not through this field.
     */
    private final List<Map<String, String>> watchedList = new ArrayList<>();
    private WatchedAdapter adapter;
    private LinearLayout emptyStateContainer;
    private ImageView backButton;

    private ImageView deleteHistoryButton;

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        setContentView(R.layout.watched);

        watched_data = getSharedPreferences("watched_data", MODE_PRIVATE);
        recyclerView = findViewById(R.id.recyclerview_watched);
        emptyStateContainer = findViewById(R.id.container_empty);
        backButton = findViewById(R.id.img_back);

        deleteHistoryButton = findViewById(R.id.img_delete_history);
        // Setup UI
        setupRecyclerView();
        // setupRecyclerView must run first so the adapter exists when loadWatchedHistory hands it
        // data.
        loadWatchedHistory();

        backButton.setOnClickListener(view -> {
            finish();
        });

        deleteHistoryButton.setOnClickListener(v -> {
            showClearHistoryConfirmation();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWatchedHistory();
    }


    private void showClearHistoryConfirmation() {
        View bottomSheetView = getLayoutInflater().inflate(R.layout.sheet_clear_history, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(bottomSheetView);
        AlertDialog dialog = dialogBuilder.create();

        TextView confirmBtn = bottomSheetView.findViewById(R.id.text_confirm_clear);
        TextView cancelBtn = bottomSheetView.findViewById(R.id.text_cancel);

        confirmBtn.setOnClickListener(v -> {
            clearWatchHistory();
            dialog.dismiss();
        });

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        if (dialog.getWindow() != null) {
            // A transparent window background means only the inflated layout's own background is
            // visible, not the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }


    private void clearWatchHistory() {
        // Writes an empty JSON array instead of removing the key. apply updates the in-memory
        // preferences at once, so the reload below already sees the empty list.
        watched_data.edit().putString("watched_data", "[]").apply();
        loadWatchedHistory();
        Toast.makeText(this, "Watch history cleared", Toast.LENGTH_SHORT).show();
    }

    private void setupRecyclerView() {
        adapter = new WatchedAdapter(this, watchedList);
        GridLayoutManager gridlayout = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridlayout);
        recyclerView.setAdapter(adapter);
    }

    private void loadWatchedHistory() {
        // 1. Get JSON string from SharedPreferences
        String jsonString = watched_data.getString("watched_data", "[]");

        // 2. Define the Type for GSON (Nested JSON is a List of Maps)
        Type listType = new TypeToken<List<Map<String, String>>>() {
        }.getType();

        // 3. Parse the JSON string using GSON
        Gson gson = new Gson();
        // An empty stored string makes Gson return null, which the check below treats like an
        // empty list.
        List<Map<String, String>> loadedList = gson.fromJson(jsonString, listType);

        // An empty result also hides the delete button, so clearing is only offered when there is
        // history.
        if (loadedList != null && !loadedList.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateContainer.setVisibility(View.GONE);
            deleteHistoryButton.setVisibility(View.VISIBLE);
            if (adapter != null) {
                // Update adapter data with the new list
                adapter.updateData(loadedList);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyStateContainer.setVisibility(View.VISIBLE);
            deleteHistoryButton.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.updateData(new ArrayList<>());
            }
        }
    }

}
