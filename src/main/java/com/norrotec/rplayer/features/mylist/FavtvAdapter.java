/*
 * Shows favourite TV channels, each a map with channelName, channelLogo and channelId keys, as
 * rows in a RecyclerView; a tap or a long press opens an options sheet offering play and delete.
 * Play reloads the playlist through PlaylistManager, finds the channel whose custom id matches,
 * gathers its stream URLs and labels, and starts ReeznPlayer with them. Delete passes through a
 * confirmation sheet, removes the entry keyed by channel name from the favourites JSON file, then
 * removes the row from the list. The adapter edits the caller's list in place, and it notifies the
 * listener once a deletion leaves that list empty.
 */
package com.norrotec.rplayer.features.mylist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.helpers.ExternalWatchlistHelper;
import com.norrotec.rplayer.helpers.UniversalImageListener;
import com.norrotec.rplayer.models.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavtvAdapter extends RecyclerView.Adapter<FavtvAdapter.ViewHolder> {

    /**
     * The caller's list, mutated in place by deletions, so the caller sees the same removals.
     */
    private final List<Map<String, Object>> dataList;
    private final Context context;
    private final boolean isFromLibrary;
    private final String masterUrl;
    private final FavTvAdapterListener listener;
    /**
     * A single listener instance is shared by every image load this adapter starts.
     */
    private final RequestListener<Drawable> universalImageListener = new UniversalImageListener();

    /**
     * Called after a deletion has removed the last row, so the host can show an empty state.
     */
    public interface FavTvAdapterListener {
        void onFavTvEmpty();
    }

    public FavtvAdapter(Context context, List<Map<String, Object>> dataList, FavTvAdapterListener listener, boolean isFromLibrary, String masterUrl) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
        this.isFromLibrary = isFromLibrary;
        this.masterUrl = masterUrl;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;
        LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.imageview1);
            name = itemView.findViewById(R.id.textview1);
            linearLayout = itemView.findViewById(R.id.linear1);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.channel_preview, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Turns a missing value into an empty string, so map lookups on absent keys never yield null
     * for text views or comparisons.
     */
    private String safeString(Object value) {
        return (value == null) ? "" : String.valueOf(value);
    }

    /**
     * The favourites file is re-read on each call, with "{}" as the fallback, and parsed into a
     * map keyed by channel name. Only when that name is present are the file, the list and the
     * view changed; if the name is absent, nothing is removed and no toast is shown.
     */
    private void deleteItemFromLibrary(String channelName, int position) {
        // Favorites are stored as a JSON object keyed by channel name
        String jsonData = ExternalWatchlistHelper.loadWatchlist(context, "reezn_favorites.json", "{}");
        Type type = new TypeToken<HashMap<String, Map<String, Object>>>() {}.getType();
        Map<String, Map<String, Object>> favorites = new Gson().fromJson(jsonData, type);

        if (favorites != null && favorites.containsKey(channelName)) {
            favorites.remove(channelName);
            // The file is rewritten before the row is removed, so the stored favourites already
            // lack the entry when the UI updates.
            ExternalWatchlistHelper.saveWatchlist(context, "reezn_favorites.json", new Gson().toJson(favorites));
            dataList.remove(position);
            notifyItemRemoved(position);
            Toast.makeText(context, R.string.toast_removed_from_favorites, Toast.LENGTH_SHORT).show();

            // Only a deletion that empties the list triggers the listener; building the adapter
            // with an empty list does not.
            if (dataList.isEmpty() && listener != null) {
                listener.onFavTvEmpty();
            }
        }
    }

    /**
     * Null channel data only closes the dialog. Otherwise the name, logo and id are read as text,
     * and the master URL is built from the current API base at call time, so it follows whatever
     * base DomainHelper returns at that moment.
     */
    private void playChannel(final Map<String, Object> channelData, final AlertDialog dialog) {
        if (channelData == null) {
            if (dialog != null) dialog.dismiss();
            return;
        }

        final String channelName = safeString(channelData.get("channelName"));
        final String channelLogo = safeString(channelData.get("channelLogo"));
        final String channelId = safeString(channelData.get("channelId"));
        final String savedMasterUrl = DomainHelper.getApiBaseUrlNative() + "channels/";

        // Loading is asynchronous, so the options dialog stays open with its spinner until a
        // callback runs. Every branch of onSuccess and onError dismisses it; onUpdateStarted
        // leaves it as it is.
        PlaylistManager.getInstance().loadData(context, new PlaylistManager.LoadCallback() {
            @Override
            public void onSuccess() {
                Channel currentChannel = null;
                // A linear search that stops at the first channel whose custom id equals the saved
                // id; if the channel is no longer in the playlist, the "no longer available" toast
                // is shown.
                for (Channel c : PlaylistManager.getInstance().getAllChannels()) {
                    if (channelId.equals(c.getCustomId())) {
                        currentChannel = c;
                        break;
                    }
                }

                if (currentChannel != null) {
                    ArrayList<String> mediaUrls = new ArrayList<>();
                    ArrayList<String> mediaLabels = new ArrayList<>();

                    // Labelled sources take priority. The plain URL list is used only when the
                    // channel has no sources, so a channel never mixes both.
                    if (currentChannel.getSources() != null && !currentChannel.getSources().isEmpty()) {
                        for (Channel.Source source : currentChannel.getSources()) {
                            mediaUrls.add(source.getUrl());
                            mediaLabels.add(source.getLabel());
                        }
                    } else if (currentChannel.getUrls() != null && !currentChannel.getUrls().isEmpty()) {
                        // Plain URL lists get numbered labels starting at 1
                        for (int i = 0; i < currentChannel.getUrls().size(); i++) {
                            // Adding to both lists at the same index keeps the URLs and labels
                            // aligned: three URLs on a channel named "News" give the labels "News
                            // 1", "News 2" and "News 3".
                            mediaUrls.add(currentChannel.getUrls().get(i));
                            mediaLabels.add(currentChannel.getName() + " " + (i + 1));
                        }
                    }

                    // A channel whose lists stay empty, for example one with neither sources nor
                    // URLs, is not opened; a toast is shown instead.
                    if (!mediaUrls.isEmpty()) {
                        Intent intent = new Intent(context, ReeznPlayer.class);
                        intent.putExtra("MediaType", "LiveHls");
                        intent.putExtra("Title", channelName);
                        intent.putExtra("Logo", channelLogo);
                        intent.putExtra("isChannelAdult", currentChannel.isAdult());
                        intent.putStringArrayListExtra("MediaUrls", mediaUrls);
                        intent.putStringArrayListExtra("MediaLabels", mediaLabels);
                        intent.putExtra("ChannelId", channelId);
                        intent.putExtra("ChannelOrigin", currentChannel.getOrigin());
                        intent.putExtra("MasterUrl", savedMasterUrl);
                        intent.putExtra("CategoryName", currentChannel.getCategory());
                        intent.putExtra("Referer", currentChannel.getReferer());
                        intent.putExtra("UserAgent", currentChannel.getUserAgent());
                        intent.putExtra("ClearKeyId", currentChannel.getClearKeyId());
                        intent.putExtra("ClearKeyVal", currentChannel.getClearKeyVal());
                        // The player is told to group by category and to filter by this channel's
                        // own category.
                        intent.putExtra("GroupingMode", "CATEGORY");
                        intent.putExtra("FilterTag", currentChannel.getCategory());

                        // The dialog is dismissed before the player starts, so it is not left open
                        // behind the new screen.
                        if (dialog != null) dialog.dismiss();
                        context.startActivity(intent);
                    } else {
                        if (dialog != null) dialog.dismiss();
                        Toast.makeText(context, "No stream URL found.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (dialog != null) dialog.dismiss();
                    Toast.makeText(context, "Channel no longer available.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                if (dialog != null) dialog.dismiss();
                Toast.makeText(context, "Error: " + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateStarted() {}
        });
    }

    /**
     * The confirmation sheet wires only its delete button; the window background is made
     * transparent so the layout's own shape shows instead of the default dialog frame.
     */
    private void showDeleteConfirmationDialog(Map<String, Object> item, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.sheet_deletelibrary, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        LinearLayout btnDelete = view.findViewById(R.id.linear12);
        btnDelete.setOnClickListener(v -> handleDeleteConfirmed(item, position, dialog, v));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * The options sheet shows the channel's name and logo, and the logo falls back to a
     * placeholder while loading. The play and delete buttons act on the item and position captured
     * when the sheet opened.
     */
    private void showItemOptionsDialog(Map<String, Object> item, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.sheet_mylist_tv_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        ShapeableImageView poster = view.findViewById(R.id.sheet_item_poster);
        TextView title = view.findViewById(R.id.sheet_item_title);
        LinearLayout buttonView = view.findViewById(R.id.button_view);
        LinearLayout buttonDelete = view.findViewById(R.id.button_delete);
        ImageView play = view.findViewById(R.id.image_play_icon);
        ProgressBar progressbar = view.findViewById(R.id.lottie_loading_play);

        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);

        title.setText(safeString(item.get("channelName")));
        String logo = safeString(item.get("channelLogo"));
        Glide.with(context)
                .load(logo)
                .placeholder(R.drawable.no_poster)
                .into(poster);

        // Disabling both buttons and swapping the play icon for the progress bar blocks repeated
        // taps while the playlist loads. The buttons are not re-enabled here, because every
        // outcome of playChannel closes the dialog.
        buttonView.setOnClickListener(v -> {
            buttonView.setClickable(false);
            buttonDelete.setClickable(false);
            play.setVisibility(View.GONE);
            progressbar.setVisibility(View.VISIBLE);

            videoplay(item, dialog, v);
        });

        // Delete first closes the options sheet, then opens the separate confirmation sheet.
        buttonDelete.setOnClickListener(v -> openDeleteDialog(dialog, item, position, v));

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    private void videoplay(final Map<String, Object> item, final AlertDialog dialog, View v) {
        playChannel(item, dialog);
    }

    private void openDeleteDialog(AlertDialog pDialog, Map<String, Object> item, int position, View v) {
        pDialog.dismiss();
        showDeleteConfirmationDialog(item, position);
    }

    /**
     * A row with no channel name cannot be matched in the favourites file, so nothing is deleted
     * and the confirmation stays open.
     */
    private void handleDeleteConfirmed(Map<String, Object> item, int position, AlertDialog dialog, View v) {
        String channelName = safeString(item.get("channelName"));
        if (!channelName.isEmpty()) {
            deleteItemFromLibrary(channelName, position);
            dialog.dismiss();
        }
    }

    /**
     * The position is read from the holder at click time rather than at bind time, so a row
     * shifted by an earlier deletion passes its current index.
     */
    private void handleItemClick(Map<String, Object> item, ViewHolder holder, View v) {
        showItemOptionsDialog(item, holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Map<String, Object> item = dataList.get(position);

        String channelName = safeString(item.get("channelName"));
        holder.name.setText(channelName);

        String channelLogo = safeString(item.get("channelLogo"));
        // An empty logo string loads the default drawable directly instead of requesting an empty
        // URL.
        Object imageSource = (channelLogo == null || channelLogo.isEmpty()) ? R.drawable.default_image : channelLogo;

        // Logos are drawn with rounded corners of radius 15 px, and the default image covers both
        // the loading state and a failed load.
        Glide.with(context)
                .load(imageSource)
                .apply(new RequestOptions().transform(new RoundedCorners(15)))
                .listener(universalImageListener)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(holder.logo);

        holder.linearLayout.setOnClickListener(v -> handleItemClick(item, holder, v));
        // A long press opens the same options sheet as a tap; returning true consumes the event,
        // so no click follows.
        holder.linearLayout.setOnLongClickListener(v -> {
            showItemOptionsDialog(item, holder.getAdapterPosition());
            return true;
        });
    }
}
