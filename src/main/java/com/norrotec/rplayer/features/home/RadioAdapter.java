/*
 * Binds a list of Channel items to rows showing a name and logo, and reports taps together with a
 * stream URL picked from the channel. Binding runs the name and logo through PlaylistManager's
 * decodeStringIfNecessary and writes the results back into the Channel. The click handler picks
 * the first source URL, or else the first plain URL. updateData swaps in a new list and rebinds
 * every row.
 */
package com.norrotec.rplayer.features.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.Channel;

import java.util.List;

public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.ViewHolder> {
    private final Context context;
    /**
     * Held by reference, not copied; null is allowed and counts as an empty list.
     */
    private List<Channel> channelsList;
    private final OnRadioClickListener listener;

    public interface OnRadioClickListener {
        /**
         * streamUrl is the decoded URL chosen at tap time, or an empty string when the channel has
         * neither a source nor a URL.
         */
        void onRadioClick(Channel channel, String streamUrl);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView channelName;
        public ImageView channelLogo;
        public LinearLayout channelLayout;

        public ViewHolder(View v) {
            super(v);
            channelName = v.findViewById(R.id.textview1);
            channelLogo = v.findViewById(R.id.imageview1);
            channelLayout = v.findViewById(R.id.linear1);
        }
    }

    public RadioAdapter(Context context, List<Channel> channelsList, OnRadioClickListener listener) {
        this.context = context;
        this.channelsList = channelsList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.channel_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = channelsList.get(position);

        // Decoded values are stored back into the Channel, so the caller's list objects change and
        // later binds pass the stored value through the decoder again.
        String name = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getName());
        channel.setName(name);

        String logo = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getLogo());
        channel.setLogo(logo);

        holder.channelName.setText(name);
        holder.channelName.setSingleLine(true);
        holder.channelName.setEllipsize(TextUtils.TruncateAt.END);
        holder.channelName.setTextColor(Color.WHITE);

        // A null or empty logo loads the default drawable directly instead of giving Glide an
        // empty model; the error drawable covers URLs that fail to load.
        Object imageSource = (logo == null || logo.isEmpty()) ? R.drawable.default_image : logo;
        Glide.with(context)
                .load(imageSource)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(holder.channelLogo);

        // The lambda captures the channel bound now; a recycled row gets a new listener on its
        // next bind.
        holder.channelLayout.setOnClickListener(v -> {
            if (listener != null) {
                String streamUrl = "";
                // Sources take priority over urls, only index 0 of either list is used, and
                // decoding happens on each tap.
                if (channel.getSources() != null && !channel.getSources().isEmpty()) {
                    streamUrl = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getSources().get(0).getUrl());
                } else if (channel.getUrls() != null && !channel.getUrls().isEmpty()) {
                    streamUrl = PlaylistManager.getInstance().decodeStringIfNecessary(channel.getUrls().get(0));
                }
                listener.onRadioClick(channel, streamUrl);
            }
        });
    }

    @Override
    public int getItemCount() {
        return channelsList != null ? channelsList.size() : 0;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateData(List<Channel> newChannels) {
        this.channelsList = newChannels;
        // Every row is rebound because no item-level change set is computed.
        notifyDataSetChanged();
    }
}
