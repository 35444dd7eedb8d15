/*
 * Shows M3uItems in a list with two layouts chosen by each item's isVod flag: a poster card for
 * VOD and a logo preview for live items. Both bind the title and load the logo with Glide, and a
 * tap on either opens ReeznPlayer with that item's single stream URL, a fixed user agent and a
 * media type that depends on isVod. Items without a URL show a short error toast instead of
 * launching.
 */
package com.norrotec.rplayer.features.channels;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.models.M3uItem;

import java.util.ArrayList;
import java.util.List;

public class M3uPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int TYPE_VOD = 2;
    private static final int TYPE_LIVE = 1;

    private final Context context;
    private List<M3uItem> items;

    public M3uPlaylistAdapter(Context context, List<M3uItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an item with isVod true gets TYPE_VOD (2) and the item_season layout; any
        // other item gets TYPE_LIVE (1) and channel_preview.
        return items.get(position).isVod ? TYPE_VOD : TYPE_LIVE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_VOD falls through to the live layout.
        if (viewType == TYPE_VOD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_season, parent, false);
            return new VodViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.channel_preview, parent, false);
            return new LiveViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        M3uItem item = items.get(position);

        // The holder class, not the item's flag, picks the branch, which stays consistent because
        // the holder was created for this position's view type.
        if (holder instanceof VodViewHolder) {
            VodViewHolder vh = (VodViewHolder) holder;
            vh.title.setText(item.title);

            Glide.with(context)
                    .load(item.logo)
                    .placeholder(R.drawable.no_poster)
                    .into(vh.poster);


            vh.itemLinear.setOnClickListener(v -> launchPlayer(item));

        } else if (holder instanceof LiveViewHolder) {
            LiveViewHolder vh = (LiveViewHolder) holder;
            vh.title.setText(item.title);

            Glide.with(context)
                    .load(item.logo)
                    .placeholder(R.drawable.no_backdrop)
                    .into(vh.logo);


            vh.itemLayout.setOnClickListener(v -> launchPlayer(item));
        }
    }

    // Direct player launch for all item types
    private void launchPlayer(M3uItem item) {
        // A null item, null URL or empty URL is reported with a toast and nothing is launched.
        if (item == null || item.url == null || item.url.isEmpty()) {
            Toast.makeText(context, "Error: Stream URL is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent intent = new Intent(context, ReeznPlayer.class);
            intent.putExtra("Title", item.title);
            intent.putExtra("Logo", item.logo);

            // Configure player based on type
            if (item.isVod) {
                // VOD item: played as a static HLS stream
                intent.putExtra("MediaType", "ReadyVod");
                // Only VOD items get this extra; live items are sent with the "LiveHls" media type
                // alone.
                intent.putExtra("StaticHlsType", "One");
            } else {
                // Live TV item
                intent.putExtra("MediaType", "LiveHls");
            }

            // The same fixed user-agent string is sent for every item, live or VOD.
            intent.putExtra("UserAgent", "VLC/3.0.16 LibVLC/3.0.16");

            // The player takes parallel lists of URLs and labels; here each list has exactly one
            // entry.
            ArrayList<String> urls = new ArrayList<>();
            urls.add(item.url);
            intent.putStringArrayListExtra("MediaUrls", urls);

            ArrayList<String> labels = new ArrayList<>();
            labels.add("Server 1");
            intent.putStringArrayListExtra("MediaLabels", labels);

            context.startActivity(intent);
        } catch (Exception e) {
            // Failures while starting the player are shown as a long toast with the exception
            // message rather than thrown.
            Toast.makeText(context, "Error opening player: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list reference without copying and redraws every row.
     */
    public void updateData(List<M3uItem> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    public static class VodViewHolder extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView title;
        LinearLayout itemLinear;
        public VodViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLinear = itemView.findViewById(R.id.item_linear);
            poster = itemView.findViewById(R.id.item_poster);
            title = itemView.findViewById(R.id.item_title);
        }
    }

    public static class LiveViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView title;
        LinearLayout itemLayout;
        public LiveViewHolder(@NonNull View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.linear1);
            logo = itemView.findViewById(R.id.imageview1);
            title = itemView.findViewById(R.id.textview1);
        }
    }
}
