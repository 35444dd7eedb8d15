/*
 * Shows live TV channels either as a vertical playlist or as a horizontal preview row. The row
 * whose normalised name matches currentChannelName is marked selected. Rows are focusable for
 * D-pad use: the key listener keeps focus from leaving either end of the list. Holding up or down
 * starts a main-thread loop that jumps five rows every 100 ms until the key is released. A click
 * goes to the ChannelClickListener if one was given; otherwise ReeznPlayer starts with the
 * channel's stream URLs, labels, headers, keys and the adapter's grouping and filter state.
 */
package com.norrotec.rplayer.features.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.UniversalImageListener;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;

public class LiveTvAdapter extends RecyclerView.Adapter<LiveTvAdapter.ViewHolder> {
    /**
     * One listener instance is shared by every logo load.
     */
    private final RequestListener<Drawable> universalImageListener = new UniversalImageListener();
    private final ChannelClickListener listener;
    /**
     * Held by reference, not copied, and may be null; getItemCount then reports 0.
     */
    private List<Channel> channelsList;
    /**
     * Compared with channel names after normalising whitespace, ignoring case.
     */
    private String currentChannelName;
    private String masterUrl;
    private String groupingMode;
    private String filterTag;
    private String categoryName;
    private final boolean isPlaylistMode;
    private final Context context;

    // TURBO SCROLL STATE
    private final Handler scrollHandler = new Handler(Looper.getMainLooper());
    /**
     * True while the turbo loop is running; any key release clears it.
     */
    private boolean isScrolling = false;

    public interface ChannelClickListener { void onPlayChannel(Channel channel); }

    // Constructor with GroupingMode and FilterTag
    public LiveTvAdapter(Context context, List<Channel> channelsList, String masterUrl, String categoryName, String currentChannelName, boolean isPlaylistMode, String groupingMode, String filterTag, ChannelClickListener listener) {
        this.context = context;
        this.masterUrl = masterUrl;
        this.categoryName = categoryName;
        this.currentChannelName = currentChannelName;
        this.isPlaylistMode = isPlaylistMode;
        // A null grouping mode defaults to "CATEGORY".
        this.groupingMode = groupingMode != null ? groupingMode : "CATEGORY";
        // A null filter tag falls back to the category name.
        this.filterTag = filterTag != null ? filterTag : categoryName;
        this.listener = listener;
        this.channelsList = channelsList;
    }

    /**
     * Looks up the name, logo and inner layout views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView channelLogo;
        public TextView channelName;
        public LinearLayout channelLayout;
        public ViewHolder(View v) {
            super(v);
            channelName = v.findViewById(R.id.textview1);
            channelLogo = v.findViewById(R.id.imageview1);
            channelLayout = v.findViewById(R.id.linear1);
        }
    }

    @Override
    public int getItemCount() { return channelsList != null ? channelsList.size() : 0; }

    @Override
    public void onBindViewHolder(@NonNull LiveTvAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Every bind resets the text, focus flags, selection and listeners, because rows are
        // recycled between channels.
        Channel channel = channelsList.get(position);

        holder.channelName.setText(channel.getName());
        holder.channelName.setSingleLine(true);
        // Force ellipsize at the end to prevent invisible clipping
        holder.channelName.setEllipsize(TextUtils.TruncateAt.END);
        holder.channelName.setTextColor(Color.WHITE);

        // The inner layout is made non-focusable and non-clickable so focus and clicks land on
        // itemView, where the key and click listeners are set.
        holder.channelLayout.setFocusable(false);
        holder.channelLayout.setFocusableInTouchMode(false);
        holder.channelLayout.setClickable(false);

        // Focusable for D-pad but not in touch mode, so a touch clicks at once instead of first
        // taking focus.
        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(false);
        holder.itemView.setClickable(true);
        holder.itemView.setBackgroundResource(R.drawable.tv_item_focus_bg);

        // --- HIGHLIGHTING LOGIC ---
        boolean isPlaying = (currentChannelName != null && normalizeText(channel.getName()).equalsIgnoreCase(normalizeText(currentChannelName)));
        // Recomputed on every bind, so a recycled row drops a highlight that belonged to another
        // channel.
        holder.itemView.setSelected(isPlaying);

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // More than five auto-repeats means the key is being held. The row's parent is
                // cast to RecyclerView to drive the jumps.
                if (event.getRepeatCount() > 5 && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                    startTurboScroll((RecyclerView) v.getParent(), keyCode);
                    return true;
                }
                // Consuming the key at the first or last row keeps focus inside the list instead
                // of letting it escape.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == channelsList.size() - 1) return true;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) return true;
            }
            // Any key release stops the loop, and removing all pending callbacks cancels the next
            // scheduled jump.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                isScrolling = false;
                scrollHandler.removeCallbacksAndMessages(null);
            }
            return false;
        });

        // A null or empty logo loads the default_image resource instead of a URL; the same image
        // serves as placeholder and error image.
        Glide.with(holder.itemView).load(channel.getLogo() != null && !channel.getLogo().isEmpty() ? (Object) channel.getLogo() : (Object) R.drawable.default_image)
                .listener(universalImageListener).placeholder(R.drawable.default_image).error(R.drawable.default_image)
                .into(holder.channelLogo);

        // Clicking the item plays the channel
        holder.itemView.setOnClickListener(v -> playChannel(channel, v));
    }

    /**
     * Returns the position of the channel with the given name in the current dataset, or -1.
     */
    public int getChannelPosition(String channelName) {
        // Null list or null name returns -1.
        if (channelsList == null || channelName == null) return -1;
        String targetName = normalizeText(channelName);

        // Linear search that returns the first match. For example, "News  24\n" matches "news 24".
        for (int i = 0; i < channelsList.size(); i++) {
            String currentName = normalizeText(channelsList.get(i).getName());
            if (targetName.equalsIgnoreCase(currentName)) {
                return i;
            }
        }
        return -1;
    }

    private String normalizeText(String input) {
        if (input == null) return "";
        // Turns line breaks into spaces, collapses whitespace runs and trims, so "  News\r\n 24 "
        // becomes "News 24".
        return input.replaceAll("\\r\\n|\\r|\\n", " ").replaceAll("\\s+", " ").trim();
    }

    private void startTurboScroll(RecyclerView recyclerView, int direction) {
        // A held key keeps repeating, so this guard stops a second loop from starting.
        if (isScrolling) return;
        isScrolling = true;

        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Once isScrolling is cleared the runnable stops reposting itself, ending the
                // loop.
                if (!isScrolling) return;

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int currentPos = (direction == KeyEvent.KEYCODE_DPAD_DOWN) ? lm.findLastVisibleItemPosition() : lm.findFirstVisibleItemPosition();
                // Every 100 ms the list jumps 5 items from the last visible position going down, or
                // the first visible position going up, clamped to 0 to size - 1. For example,
                // first visible 3 going up gives -2, which becomes 0.
                int jumpAmount = (direction == KeyEvent.KEYCODE_DPAD_DOWN) ? 5 : -5;

                int targetPos = currentPos + jumpAmount;
                targetPos = Math.max(0, Math.min(targetPos, channelsList.size() - 1));

                recyclerView.scrollToPosition(targetPos);
                // Schedules the next jump 100 ms later on the same main-thread handler.
                scrollHandler.postDelayed(this, 100);
            }
        };
        scrollHandler.post(scrollRunnable);
    }

    public void setCurrentChannelName(String name) {
        // Refreshes only the old and new rows, found by name, so the highlight moves without
        // redrawing the whole list.
        String oldChan = this.currentChannelName;
        this.currentChannelName = name;

        // Refresh old then new to update visual selection
        if (oldChan != null) {
            int oldPos = getChannelPosition(oldChan);
            if (oldPos != -1) notifyItemChanged(oldPos);
        }
        if (name != null) {
            int newPos = getChannelPosition(name);
            if (newPos != -1) notifyItemChanged(newPos);
        }
    }

    private void playChannel(Channel channel, View clickedView) {
        // Source entries give each URL with its own label. Otherwise plain URLs are labelled with
        // the channel name and a 1-based index, as in "News 1" and "News 2". With neither, both
        // lists stay empty.
        ArrayList<String> mediaUrls = new ArrayList<>(); ArrayList<String> mediaLabels = new ArrayList<>();
        if (channel.getSources() != null && !channel.getSources().isEmpty()) {
            for (Channel.Source source : channel.getSources()) { mediaUrls.add(source.getUrl()); mediaLabels.add(source.getLabel()); }
        } else if (channel.getUrls() != null && !channel.getUrls().isEmpty()) {
            for (int i = 0; i < channel.getUrls().size(); i++) { mediaUrls.add((String) channel.getUrls().get(i)); mediaLabels.add(channel.getName() + " " + (i + 1)); }
        }

        // CATEGORY PRESERVATION
        String activeCategory = (channel.getCategory() != null && !channel.getCategory().isEmpty()) ? channel.getCategory() : categoryName;

        // The channel's own non-empty category wins over the adapter's category name. When a
        // listener is set it receives only the Channel, and the URL lists built above are not
        // used.
        if (listener != null) {
            listener.onPlayChannel(channel);
        } else {
            // Without a listener, the player activity starts as a "LiveHls" stream with the
            // channel's sources, headers, keys, master URL and grouping and filter state.
            Intent intent = new Intent(context, ReeznPlayer.class);
            intent.putExtra("MediaType", "LiveHls");
            intent.putExtra("Title", channel.getName());
            intent.putExtra("Logo", channel.getLogo());
            intent.putStringArrayListExtra("MediaUrls", mediaUrls);
            intent.putStringArrayListExtra("MediaLabels", mediaLabels);
            intent.putExtra("ChannelId", channel.getCustomId());
            intent.putExtra("ChannelOrigin", channel.getOrigin());
            intent.putExtra("isChannelAdult", channel.isAdult());
            intent.putExtra("MasterUrl", masterUrl);

            // Pass Grouping and Filter State
            intent.putExtra("GroupingMode", groupingMode);
            intent.putExtra("FilterTag", filterTag);
            intent.putExtra("CategoryName", activeCategory);

            intent.putExtra("Referer", channel.getReferer());
            intent.putExtra("UserAgent", channel.getUserAgent());
            intent.putExtra("ClearKeyId", channel.getClearKeyId());
            intent.putExtra("ClearKeyVal", channel.getClearKeyVal());
            context.startActivity(intent);
        }
    }

    @NonNull @Override
    public LiveTvAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Playlist mode and preview mode inflate different row layouts.
        int layout = isPlaylistMode ? R.layout.channel_playlist_item : R.layout.channel_preview;
        View v = LayoutInflater.from(context).inflate(layout, parent, false);

        // Dynamically handle width for horizontal lists
        if (!isPlaylistMode) {
            RecyclerView.LayoutManager lm = ((RecyclerView) parent).getLayoutManager();
            if (lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                // Converts 140dp to pixels, rounded to nearest: density 2.0 gives 280.5, so 280
                // px, and density 1.5 gives 210.5, so 210 px.
                int widthInPx = (int) (140 * context.getResources().getDisplayMetrics().density + 0.5f); // 140dp
                ViewGroup.LayoutParams params = v.getLayoutParams();
                if (params != null) {
                    params.width = widthInPx;
                    v.setLayoutParams(params);
                }
            }
        }

        return new ViewHolder(v);
    }

    /**
     * Replaces the list, master URL and category. The filter tag falls back to the category name
     * when null.
     */
    public void updateChannelsList(List<Channel> channelsList, String masterUrl, String categoryName, String curChannelName, String filterTag) {
        this.channelsList = channelsList;
        this.masterUrl = masterUrl;
        this.categoryName = categoryName;
        // Every update switches grouping to "COMBINED", whatever the constructor set.
        this.groupingMode = "COMBINED";
        this.filterTag = filterTag != null ? filterTag : categoryName;
        // Every row rebinds, because the whole list may have changed.
        notifyDataSetChanged();
    }
}
