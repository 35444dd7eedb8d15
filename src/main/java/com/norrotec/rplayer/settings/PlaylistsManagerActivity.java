package com.norrotec.rplayer.settings;

import android.animation.AnimatorInflater;
import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class PlaylistsManagerActivity extends AppCompatActivity {

    private ImageView iconBack;
    private RecyclerView recyclerViewPlaylists;
    private TextView textEmptyState;
    private LinearLayout btnImportFile, btnImportUrl;

    private PlaylistAdapter adapter;
    /**
     * Replaced on every loadPlaylists call. The adapter keeps the list instance it was built with.
     */
    private List<CustomPlaylist> playlists;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. The callback gets null when the picker is cancelled, which
     * handlePickedUri ignores.
     */
    private final ActivityResultLauncher<String[]> filePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> handlePickedUri(uri));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_manager);

        bindViews();
        setupRecyclerView();
        setupListeners();

        loadPlaylists();
        
    }

    private void bindViews() {
        iconBack = findViewById(R.id.icon_back);
        recyclerViewPlaylists = findViewById(R.id.recyclerview_playlists);
        textEmptyState = findViewById(R.id.text_empty_state);
        btnImportFile = findViewById(R.id.btn_import_file);
        btnImportUrl = findViewById(R.id.btn_import_url);
    }

    private void setupRecyclerView() {
        recyclerViewPlaylists.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupListeners() {
        iconBack.setOnClickListener(v -> finish());
        btnImportFile.setOnClickListener(v -> launchFilePicker(v));
        btnImportUrl.setOnClickListener(v -> showImportUrlDialog());
    }

    /**
     * Each non-empty load builds a new adapter rather than notifying the old one, so imports and
     * deletes show up by rebuilding. On an empty list the RecyclerView is hidden and no new
     * adapter is set.
     */
    private void loadPlaylists() {
        playlists = CustomPlaylistHelper.getSavedPlaylists(this);

        if (playlists.isEmpty()) {
            textEmptyState.setVisibility(View.VISIBLE);
            recyclerViewPlaylists.setVisibility(View.GONE);
        } else {
            textEmptyState.setVisibility(View.GONE);
            recyclerViewPlaylists.setVisibility(View.VISIBLE);
            adapter = new PlaylistAdapter(playlists);
            recyclerViewPlaylists.setAdapter(adapter);
        }
    }

    // ---------------------------------------------------------------
    // FILE IMPORT LOGIC
    // ---------------------------------------------------------------

    private void launchFilePicker(View v) {
        try {
            filePickerLauncher.launch(new String[]{"*/*"});
        } catch (Exception e) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    private void handlePickedUri(Uri uri) {
        if (uri != null) {
            processPickedFile(uri);
        }
    }

    private void processPickedFile(Uri uri) {
        try {
            String name = "";
            // The name comes from the provider's OpenableColumns.DISPLAY_NAME. If the column is
            // absent, its index is -1 and the name stays empty.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        name = cursor.getString(nameIndex);
                    }
                }
                cursor.close();
            }

            // Fallback for providers that give no display name, using the last segment of the URI
            // path instead.
            if (name == null || name.isEmpty()) {
                name = uri.getLastPathSegment();
            }

            if (name == null || name.isEmpty()) {
                Toast.makeText(this, R.string.playlist_import_error, Toast.LENGTH_SHORT).show();
                return;
            }

            String lowerName = name.toLowerCase();
            // The check ignores case: "Channels.M3U8" passes, while "list.txt" shows the error
            // toast and nothing is copied.
            if (!lowerName.endsWith(".m3u") && !lowerName.endsWith(".m3u8")) {
                Toast.makeText(this, R.string.playlist_import_error, Toast.LENGTH_LONG).show();
                return;
            }

            InputStream inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                Toast.makeText(this, R.string.playlist_import_error, Toast.LENGTH_SHORT).show();
                return;
            }

            // Create unique file in app's cache directory
            String fileName = "custom_m3u_" + UUID.randomUUID().toString().replace("-", "") + ".m3u";
            // The copy always gets a .m3u suffix and a dashless random UUID, so importing the same
            // source twice produces two separate files and two playlists.
            File outFile = new File(getCacheDir(), fileName);
            // Putting the already opened stream in try-with-resources closes it on every exit. On
            // an IOException the partial copy is deleted and the error is rethrown to the outer
            // catch, which shows the import error toast.
            try (InputStream input = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(outFile)) {

                byte[] buffer = new byte[8192];
                int length;
                // read returns -1 at end of stream, which ends the loop. Reading in 8192-byte
                // chunks keeps memory use fixed whatever the file size.
                while ((length = input.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
            } catch (IOException e) {
                outFile.delete();
                throw e;
            }

            // Save as a file:// URI
            String fileUrl = "file://" + outFile.getAbsolutePath();

            // Extract a clean playlist name without extension
            String cleanName = name;
            // Uses the last dot, so "My.List.m3u8" becomes "My.List". A dot is always present here
            // because the name passed the extension check.
            int dotIndex = cleanName.lastIndexOf('.');
            if (dotIndex != -1) {
                cleanName = cleanName.substring(0, dotIndex);
            }

            CustomPlaylist playlist = new CustomPlaylist(UUID.randomUUID().toString(), cleanName, fileUrl);
            CustomPlaylistHelper.savePlaylist(this, playlist);
            // Called after each change to the saved set so PlaylistManager drops its cached data.
            PlaylistManager.getInstance().invalidateCache();

            loadPlaylists();
            Toast.makeText(this, R.string.playlist_import_success, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(this, R.string.playlist_import_error, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------
    // URL IMPORT LOGIC
    // ---------------------------------------------------------------

    private void showImportUrlDialog() {
        // Uses a custom layout with its own confirm and cancel buttons instead of builder buttons,
        // so the dialog stays open when validation fails and closes only after a save or a cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_import_url, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        EditText inputName = view.findViewById(R.id.input_playlist_name);
        EditText inputUrl = view.findViewById(R.id.input_playlist_url);
        Button btnConfirm = view.findViewById(R.id.btn_dialog_confirm);
        Button btnCancel = view.findViewById(R.id.btn_dialog_cancel);

        btnConfirm.setOnClickListener(v -> confirmImportUrl(inputName, inputUrl, dialog, v));
        btnCancel.setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.show();
    }

    private void confirmImportUrl(EditText inputName, EditText inputUrl, AlertDialog dialog, View v) {
        String name = inputName.getText().toString().trim();
        String url = inputUrl.getText().toString().trim();

        // Both fields are trimmed before this check. The URL is not validated further and is
        // stored as typed.
        if (name.isEmpty() || url.isEmpty()) {
            Toast.makeText(this, R.string.please_provide_info, Toast.LENGTH_SHORT).show();
            return;
        }

        CustomPlaylist playlist = new CustomPlaylist(UUID.randomUUID().toString(), name, url);
        CustomPlaylistHelper.savePlaylist(this, playlist);
        PlaylistManager.getInstance().invalidateCache();

        loadPlaylists();
        dialog.dismiss();
    }

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    // ---------------------------------------------------------------
    // ADAPTER
    // ---------------------------------------------------------------

    public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

        private final List<CustomPlaylist> items;

        /**
         * Keeps the caller's list reference, so the adapter shows whatever that list holds.
         */
        public PlaylistAdapter(List<CustomPlaylist> items) {
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rowContainer;
            TextView title, url;
            ImageView deleteBtn;

            public ViewHolder(View v) {
                super(v);
                rowContainer = v.findViewById(R.id.row_container);
                title = v.findViewById(R.id.playlist_title);
                url = v.findViewById(R.id.playlist_url);
                deleteBtn = v.findViewById(R.id.btn_delete);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_custom_playlist, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CustomPlaylist item = items.get(position);
            holder.title.setText(item.name);

            // Show only the file name for local files
            if (item.url.startsWith("file://")) {
                File f = new File(item.url.replace("file://", ""));
                holder.url.setText("[Local File] " + f.getName());
            } else {
                holder.url.setText(item.url);
            }

            // Applied on every bind so that recycled rows get the same selector background and
            // focus zoom animation.
            holder.rowContainer.setBackgroundResource(R.drawable.tv_row_selector);
            holder.rowContainer.setStateListAnimator(
                    AnimatorInflater.loadStateListAnimator(PlaylistsManagerActivity.this, R.animator.tv_zoom_animator)
            );

            holder.deleteBtn.setBackgroundResource(R.drawable.tv_borderless_selector);
            holder.deleteBtn.setOnClickListener(v -> deletePlaylist(item, v));
        }

        /**
         * For imported files the cached copy is removed first, then the saved entry by id. URL
         * playlists lose only the entry. loadPlaylists then rebuilds the adapter from the freshly
         * read list.
         */
        private void deletePlaylist(CustomPlaylist item, View v) {
            // Delete local file from disk if applicable
            if (item.url.startsWith("file://")) {
                File f = new File(item.url.replace("file://", ""));
                if (f.exists()) {
                    f.delete();
                }
            }

            CustomPlaylistHelper.deletePlaylist(PlaylistsManagerActivity.this, item.id);
            PlaylistManager.getInstance().invalidateCache();

            loadPlaylists();
            Toast.makeText(PlaylistsManagerActivity.this, R.string.playlist_deleted, Toast.LENGTH_SHORT).show();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
