/*
 * Shows one radio station in a full-screen player that can collapse to a mini bar. Playback runs
 * through a MediaController connected to RadioPlayerService, and the station can be added to or
 * removed from a JSON favorites file. newInstance packs the station fields into arguments and
 * onCreate unpacks them. onCreateView binds the views, starts the asynchronous controller
 * connection and reads the favorite state. When the controller arrives, deferredPlayerSetup loads
 * the stream unless the session is already on the same URL, and the shared player listener keeps
 * isPlaying and both play/pause icons in step; onDestroy detaches that listener and releases the
 * controller future.
 */
package com.norrotec.rplayer.features.home;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PlaybackFragment extends Fragment {

    // --- ARGUMENTOS ---
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_ARTIST = "arg_artist";
    private static final String ARG_LOGO = "arg_logo";
    private static final String ARG_URL = "arg_url";
    private static final String ARG_CHANNEL_ID = "arg_channel_id";
    private static final String ARG_MASTER_URL = "arg_master_url";

    /**
     * Station fields copied from the arguments in onCreate; any of them may be null. title is also
     * the favorites key, and streamUrl is the URI compared against the session's current item.
     */
    private String title, artist, logoUrl, streamUrl, channelId, masterUrl;

    /**
     * Mirrors whether title is currently a key in the favorites file; set together with the
     * bookmark icon by checkIfFavorite and toggleFavoriteChannel.
     */
    private boolean isChannelSaved = false;
    /**
     * Last playing state reported by the player and read by updatePlayPauseIcons; it stays false
     * until deferredPlayerSetup or the listener sets it.
     */
    private boolean isPlaying = false;

    // --- UI ---
    private FrameLayout fullPlayer;
    private LinearLayout miniPlayer;
    private ImageView btnOptions;
    private ImageButton playPauseButton, miniPlayPauseButton, miniCloseButton;

    // --- PLAYER ---
    private Player player;
    /**
     * Pending or completed connection to the service's session. player is filled from it in
     * deferredPlayerSetup and stays null until then, so taps before the connection completes do
     * nothing.
     */
    private ListenableFuture<MediaController> controllerFuture;

    /**
     * Stores all six values as string arguments so they survive fragment recreation; null values
     * are stored as null and checked later where they matter.
     */
    public static PlaybackFragment newInstance(String title, String artist, String logoUrl, String streamUrl, String channelId, String masterUrl) {
        PlaybackFragment fragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ARTIST, artist);
        args.putString(ARG_LOGO, logoUrl);
        args.putString(ARG_URL, streamUrl);
        args.putString(ARG_CHANNEL_ID, channelId);
        args.putString(ARG_MASTER_URL, masterUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, so setupPlayer returns early and the favorite
        // methods do nothing.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            artist = getArguments().getString(ARG_ARTIST);
            logoUrl = getArguments().getString(ARG_LOGO);
            streamUrl = getArguments().getString(ARG_URL);
            channelId = getArguments().getString(ARG_CHANNEL_ID);
            masterUrl = getArguments().getString(ARG_MASTER_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.music_player_fragment, container, false);
        
        fullPlayer = root.findViewById(R.id.fullPlayer);
        miniPlayer = root.findViewById(R.id.miniPlayer);
        TextView topStationName = root.findViewById(R.id.topStationName);
        TextView fullTitle = root.findViewById(R.id.fullSongTitle);
        ImageView fullArt = root.findViewById(R.id.fullAlbumArt);
        ImageView backgroundArt = root.findViewById(R.id.backgroundArt);

        TextView miniTitle = root.findViewById(R.id.miniSongTitle);
        TextView miniArtistView = root.findViewById(R.id.miniArtist);
        ShapeableImageView miniArt = root.findViewById(R.id.miniAlbumArt);
        ImageButton minimizeButton = root.findViewById(R.id.minimizeButton);
        btnOptions = root.findViewById(R.id.btnOptions);
        playPauseButton = root.findViewById(R.id.playPauseButton);
        miniPlayPauseButton = root.findViewById(R.id.miniPlayPause);
        miniCloseButton = root.findViewById(R.id.miniClose);

        topStationName.setText(title);
        fullTitle.setText(title);
        miniTitle.setText(title);
        miniArtistView.setText(R.string.tab_radio);
        // Each image view gets its own Glide request tied to this fragment; a null or failing logo
        // URL shows the default image, and the background copy is center-cropped.
        Glide.with(this).load(logoUrl).error(R.drawable.default_image).into(fullArt);
        Glide.with(this).load(logoUrl).error(R.drawable.default_image).into(miniArt);
        Glide.with(this).load(logoUrl).error(R.drawable.default_image).apply(RequestOptions.bitmapTransform(new CenterCrop())).into(backgroundArt);

        btnOptions.setOnClickListener(this::onFavoriteButtonClicked);
        minimizeButton.setOnClickListener(this::onMinimizeButtonClicked);
        miniPlayer.setOnClickListener(this::onMaximizeButtonClicked);
        miniCloseButton.setOnClickListener(this::onCloseButtonClicked);

        // The connection starts here, so it restarts each time the view is recreated; the
        // play/pause listeners set next only have an effect once player is assigned.
        setupPlayer();
        playPauseButton.setOnClickListener(this::onPlayPauseButtonClicked);
        miniPlayPauseButton.setOnClickListener(this::onMiniPlayPauseButtonClicked);

        // Sets the bookmark icon from the saved file before the view is returned.
        checkIfFavorite();

        return root;
    }

    private void onFavoriteButtonClicked(View v) {
        toggleFavoriteChannel();
    }

    private void onMinimizeButtonClicked(View v) {
        // Animates the visibility swap on the fragment root; requireView throws if there is no
        // view, and the cast needs the inflated root to be a ViewGroup.
        TransitionManager.beginDelayedTransition((ViewGroup) requireView());
        fullPlayer.setVisibility(View.GONE);
        miniPlayer.setVisibility(View.VISIBLE);
    }

    private void onMaximizeButtonClicked(View v) {
        TransitionManager.beginDelayedTransition((ViewGroup) requireView());
        miniPlayer.setVisibility(View.GONE);
        fullPlayer.setVisibility(View.VISIBLE);
    }

    private void onCloseButtonClicked(View v) {
        completelyClosePlayer();
    }

    private void onPlayPauseButtonClicked(View v) {
        togglePlayPause();
    }

    private void onMiniPlayPauseButtonClicked(View v) {
        togglePlayPause();
        v.setPressed(true);
    }

    private void setupPlayer() {
        // Without a context or a stream URL no controller is built, player stays null and
        // play/pause taps do nothing.
        if (getContext() == null || streamUrl == null) return;
        // A repeated call detaches the listener and releases the earlier connection first, so only
        // one controller and one listener registration are live at a time.
        if (controllerFuture != null) {
            if (player != null) player.removeListener(playerListener);
            MediaController.releaseFuture(controllerFuture);
            player = null;
        }
        SessionToken sessionToken = new SessionToken(getContext(), new ComponentName(getContext(), RadioPlayerService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(getContext(), sessionToken).buildAsync();
        controllerFuture = future;
        // The callback runs on the main thread and compares the captured future with the field, so
        // a completion for a future that has since been replaced is ignored.
        controllerFuture.addListener(() -> { if (future == controllerFuture) deferredPlayerSetup(); }, ContextCompat.getMainExecutor(getContext()));
    }

    private void deferredPlayerSetup() {
        // The connection can finish after the fragment is detached, in which case playback is left
        // as it is.
        if (!isAdded() || getContext() == null) return;
        try {
            // The future is already done here, so get does not wait; a failed connection throws,
            // is caught below and leaves player null.
            player = controllerFuture.get();
            player.addListener(playerListener);
            
            MediaItem currentMedia = player.getCurrentMediaItem();
            // streamUrl is non-null here because setupPlayer returned early otherwise. If the
            // session already holds this exact URL, for example when the screen is reopened for
            // the station that is on, the item is kept and playback continues; a missing or
            // different item is replaced.
            if (currentMedia == null || currentMedia.localConfiguration == null || !(this.streamUrl.equals(currentMedia.localConfiguration.uri.toString()))) {
                // Stopping and clearing first drops the previous station before the new single
                // item is set, prepared and started.
                player.stop();
                player.clearMediaItems();

                // Metadata de la pista
                MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist("Live Radio")
                        .setArtworkUri(logoUrl != null ? Uri.parse(logoUrl) : null)
                        .build();

                // MediaItem del stream de radio
                MediaItem mediaItem = new MediaItem.Builder()
                        .setUri(this.streamUrl)
                        .setMediaMetadata(mediaMetadata)
                        .build();

                player.setMediaItem(mediaItem);
                player.prepare();
                player.play();
            }
            // Read once after setup because the listener only reports later changes; right after
            // play it is usually still false while the stream buffers, and onIsPlayingChanged
            // flips it later.
            isPlaying = player.isPlaying();
            updatePlayPauseIcons();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sends the command; the icons change when the player reports the new state through
     * playerListener.
     */
    private void togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) player.pause(); else player.play();
        }
    }

    private void updatePlayPauseIcons() {
        // The icon shows the available action, pause while playing and play otherwise, on both the
        // full and mini buttons.
        int resId = isPlaying ? R.drawable.player_pause : R.drawable.player_play;
        playPauseButton.setImageResource(resId);
        miniPlayPauseButton.setImageResource(resId);
    }

    /**
     * Reads the whole favorites map, flips this station's entry, updates the flag, icon and toast,
     * then writes the whole map back.
     */
    private void toggleFavoriteChannel() {
        if (getContext() == null || title == null) return;
        // A missing file yields an empty JSON object and so an empty map; the null check below
        // covers input that Gson parses to null, such as an empty string.
        String favoritesJson = ExternalWatchlistHelper.loadWatchlist(getContext(), "reezn_favorites.json", "{}");
        Type type = new TypeToken<HashMap<String, Map<String, Object>>>(){}.getType();
        Map<String, Map<String, Object>> favoritesMap = new Gson().fromJson(favoritesJson, type);
        if (favoritesMap == null) favoritesMap = new HashMap<>();

        // Entries are keyed by title, so two stations with the same name share one favorite.
        if (favoritesMap.containsKey(title)) {
            favoritesMap.remove(title);
            Toast.makeText(getContext(), R.string.toast_removed_from_favorites, Toast.LENGTH_SHORT).show();
            isChannelSaved = false;
            btnOptions.setImageResource(R.drawable.ic_add_bookmark);
        } else {
            Map<String, Object> logoData = new HashMap<>();
            logoData.put("channelName", title);
            // Missing values are stored as empty strings, so every saved entry has all five keys.
            logoData.put("channelLogo", (logoUrl != null) ? logoUrl : "");
            logoData.put("channelId", (channelId != null) ? channelId : "");
            logoData.put("categoryName", "Radio");
            logoData.put("masterUrl", (masterUrl != null) ? masterUrl : "");
            favoritesMap.put(title, logoData);
            Toast.makeText(getContext(), R.string.toast_saved_to_favorites, Toast.LENGTH_SHORT).show();
            isChannelSaved = true;
            btnOptions.setImageResource(R.drawable.ic_remove_bookmark);
        }
        ExternalWatchlistHelper.saveWatchlist(getContext(), "reezn_favorites.json", new Gson().toJson(favoritesMap));
    }

    private void checkIfFavorite() {
        if (getContext() == null) return;
        String favoritesJson = ExternalWatchlistHelper.loadWatchlist(getContext(), "reezn_favorites.json", "{}");
        Type type = new TypeToken<HashMap<String, Map<String, Object>>>(){}.getType();
        Map<String, Map<String, Object>> favoritesMap = new Gson().fromJson(favoritesJson, type);
        // If parsing gives null or there is no title, the flag and the icon keep their current
        // values.
        if (favoritesMap != null && title != null) {
            isChannelSaved = favoritesMap.containsKey(title);
            if (isChannelSaved) {
                btnOptions.setImageResource(R.drawable.ic_remove_bookmark);
            } else {
                btnOptions.setImageResource(R.drawable.ic_add_bookmark);
            }
        }
    }

    /**
     * Stops and clears the shared session player, so playback ends for every controller, then pops
     * the activity's most recent back-stack entry; this removes the player screen only when its
     * transaction was the last one added to the back stack.
     */
    private void completelyClosePlayer() {
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        }
    }

    /**
     * Registered in deferredPlayerSetup and removed before the controller is released; after setup
     * it is the only code that keeps isPlaying and the icons current.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean p) {
            isPlaying = p;
            updatePlayPauseIcons();
        }
    };

    @Override
    public void onDestroy() {
        // Only the controller connection is released here and the player is not stopped, so the
        // service can keep the stream going after the fragment is gone.
        super.onDestroy();
        if (player != null) player.removeListener(playerListener);
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
    }
}
