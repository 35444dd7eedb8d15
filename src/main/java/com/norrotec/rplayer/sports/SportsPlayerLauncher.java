package com.norrotec.rplayer.sports;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.features.player.ReeznPlayer;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.SportModel;

import java.util.ArrayList;

/**
 * Opens the live channel of a match. A match names its channels by catalogue id
 * (mappedChannels, in the order the schedule lists them). The catalogue is loaded through
 * PlaylistManager, and the first listed channel that it holds with a stream plays in ReeznPlayer,
 * the same way as a tap on it in the live-TV lists.
 */
public class SportsPlayerLauncher {

    private final Context context;

    public SportsPlayerLauncher(Context context) {
        this.context = context;
    }

    public void launchMatch(SportModel.Match match) {
        if (match == null || match.mappedChannels == null || match.mappedChannels.isEmpty()) {
            Toast.makeText(context, R.string.sports_no_channel, Toast.LENGTH_SHORT).show();
            return;
        }
        // The callback comes back on the main thread, already loaded or after a sync.
        PlaylistManager.getInstance().loadData(context, new PlaylistManager.LoadCallback() {
            @Override
            public void onSuccess() {
                Channel channel = findChannel(match);
                if (channel == null) {
                    Toast.makeText(context, R.string.sports_no_channel, Toast.LENGTH_SHORT).show();
                } else {
                    play(channel);
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Channel findChannel(SportModel.Match match) {
        for (String id : match.mappedChannels) {
            for (Channel c : PlaylistManager.getInstance().getAllChannels()) {
                if (id != null && id.equals(c.getCustomId()) && !mediaUrls(c, new ArrayList<>()).isEmpty()) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Labelled sources take priority over bare URLs, which get the channel name and a 1-based
     * index as label. Fills labels and returns the URLs.
     */
    private ArrayList<String> mediaUrls(Channel channel, ArrayList<String> labels) {
        ArrayList<String> urls = new ArrayList<>();
        if (channel.getSources() != null && !channel.getSources().isEmpty()) {
            for (Channel.Source source : channel.getSources()) {
                urls.add(source.getUrl());
                labels.add(source.getLabel());
            }
        } else if (channel.getUrls() != null) {
            for (int i = 0; i < channel.getUrls().size(); i++) {
                urls.add(channel.getUrls().get(i));
                labels.add(channel.getName() + " " + (i + 1));
            }
        }
        return urls;
    }

    private void play(Channel channel) {
        ArrayList<String> mediaLabels = new ArrayList<>();
        ArrayList<String> mediaUrls = mediaUrls(channel, mediaLabels);

        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "LiveHls");
        intent.putExtra("Title", channel.getName());
        intent.putExtra("Logo", channel.getLogo());
        intent.putStringArrayListExtra("MediaUrls", mediaUrls);
        intent.putStringArrayListExtra("MediaLabels", mediaLabels);
        intent.putExtra("ChannelId", channel.getCustomId());
        intent.putExtra("ChannelOrigin", channel.getOrigin());
        intent.putExtra("isChannelAdult", channel.isAdult());
        intent.putExtra("MasterUrl", DomainHelper.getApiBaseUrlNative() + "channels/");
        intent.putExtra("GroupingMode", "CATEGORY");
        intent.putExtra("FilterTag", channel.getCategory());
        intent.putExtra("CategoryName", channel.getCategory());
        intent.putExtra("Referer", channel.getReferer());
        intent.putExtra("UserAgent", channel.getUserAgent());
        intent.putExtra("ClearKeyId", channel.getClearKeyId());
        intent.putExtra("ClearKeyVal", channel.getClearKeyVal());
        context.startActivity(intent);
    }
}
