/*
 * Binds one season's episodes to list rows. Each row shows a title, air date, optional overview
 * and still image. A row whose air date is still ahead gets a calendar icon and a toast on tap;
 * any other row plays on tap and shows a download icon that reflects the matching entry in the
 * DownloadTracker. The owner swaps the list through updateData and moves the selected row through
 * setPlayingEpisode, and both calls redraw every row.
 */
package com.norrotec.rplayer.features.season;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.downloader.DownloadTracker;
import com.norrotec.rplayer.models.Episode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    private final Context context;
    /**
     * Cleared and refilled in place by updateData, so the list given to the constructor must be
     * modifiable.
     */
    private List<Episode> episodes;
    private final EpisodeClickListener listener;
    private final DownloadTracker downloadTracker;
    /**
     * Show id that forms the middle of each episode's download id.
     */
    private final String tvId;
    private final boolean isTvMode;
    /**
     * Compared as a string with each episode's season number, so null selects no row.
     */
    private String playingSeason;
    private String playingEpisode;

    /**
     * Row callbacks: play is fired for aired episodes, download from the icon when there is no
     * download for the episode or its download failed.
     */
    public interface EpisodeClickListener {
        void onPlayEpisode(Episode episode);
        void onDownloadEpisode(Episode episode);
    }

    /**
     * For plain season lists: not in TV mode, and both playing values are null, so no row is ever
     * selected or focused.
     */
    public EpisodeAdapter(Context context, List<Episode> episodes, EpisodeClickListener listener, DownloadTracker downloadTracker, String tvId) {
        this(context, episodes, listener, downloadTracker, tvId, false, null, null);
    }

    /**
     * For the player's episode lists: the row of the playing season and episode is drawn selected,
     * and on TV it takes focus when bound so the D-pad starts there.
     */
    public EpisodeAdapter(Context context, List<Episode> episodes, EpisodeClickListener listener, DownloadTracker downloadTracker, String tvId,
                          boolean isTvMode, String playingSeason, String playingEpisode) {
        this.isTvMode = isTvMode;
        this.playingSeason = playingSeason;
        this.playingEpisode = playingEpisode;
        this.context = context;
        this.episodes = episodes;
        this.listener = listener;
        this.downloadTracker = downloadTracker;
        this.tvId = tvId;
    }

    /**
     * Calls notifyDataSetChanged rather than finer notifications because the whole list is
     * replaced; a null list leaves the adapter empty.
     */
    public void updateData(List<Episode> newEpisodes) {
        this.episodes.clear();
        if (newEpisodes != null) {
            this.episodes.addAll(newEpisodes);
        }
        notifyDataSetChanged();
    }

    /**
     * Redraws every row so the old row loses its selected state as well as the new one gaining it.
     */
    public void setPlayingEpisode(String season, String episode) {
        this.playingSeason = season;
        this.playingEpisode = episode;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Episode episode = episodes.get(position);
        // Both numbers must match as strings; with playingSeason "2" and playingEpisode "5", only
        // the row for season 2 episode 5 is selected.
        boolean playing = String.valueOf(episode.getSeasonNumber()).equals(playingSeason)
                && String.valueOf(episode.getEpisodeNumber()).equals(playingEpisode);
        holder.itemView.setSelected(playing);
        if (playing && isTvMode) {
            // Focus moves only for the playing row in TV mode, so D-pad navigation starts on it.
            holder.itemView.requestFocus();
        }
        holder.episodeTitle.setText(episode.getName());
        holder.episodeAirDate.setText(episode.getAirDate());

        String overview = episode.getOverview();
        if (TextUtils.isEmpty(overview)) {
            holder.episodeOverview.setVisibility(View.GONE);
        } else {
            holder.episodeOverview.setVisibility(View.VISIBLE);
            holder.episodeOverview.setText(overview);
        }

        String stillPath = episode.getStillPath();
        if (TextUtils.isEmpty(stillPath)) {
            // Clearing cancels any Glide load still pending from the row's previous binding, which
            // would otherwise replace this placeholder once it finishes.
            Glide.with(context).clear(holder.episodeImage);
            holder.episodeImage.setImageResource(R.drawable.no_backdrop);
        } else {
            // The base URL comes from the "tmdb.image.url" system property or the built-in
            // default, then "w500" is appended; a still path "/a.jpg" gives base + "w500/a.jpg".
            String TMDB_IMAGE_SIZE = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "w500";
            String fullUrl = TMDB_IMAGE_SIZE + stillPath;
            Glide.with(context)
                    .load(fullUrl)
                    .placeholder(R.drawable.no_backdrop)
                    .into(holder.episodeImage);
        }

        // Unaired rows hide the download icon and replace play with a toast that names the air
        // date.
        if (isEpisodeUnaired(episode.getAirDate())) {
            holder.playIconOverlay.setImageResource(R.drawable.ic_calendar);
            holder.playIconOverlay.setVisibility(View.VISIBLE);
            holder.downloadIcon.setVisibility(View.GONE);
            holder.rootLayout.setOnClickListener(v -> {
                String message = context.getString(R.string.episode_unaired_message, episode.getAirDate());
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            });
        } else {
            holder.playIconOverlay.setImageResource(R.drawable.player_play);
            holder.playIconOverlay.setVisibility(View.VISIBLE);
            holder.rootLayout.setOnClickListener(v -> listener.onPlayEpisode(episode));
            holder.downloadIcon.setVisibility(View.VISIBLE);

            // Same id format as SeasonsActivity.onDownloadEpisode; tvId "42", season 1, episode 3
            // gives "show_42_s1_e3".
            String episodeId = "show_" + tvId + "_s" + episode.getSeasonNumber() + "_e" + episode.getEpisodeNumber();
            Download download = findDownloadById(episodeId);

            if (download == null) {
                holder.downloadIcon.setImageResource(R.drawable.ic_download);
                holder.downloadIcon.setOnClickListener(v -> listener.onDownloadEpisode(episode));
            } else {
                // Only a failed download can be retried from the icon.
                holder.downloadIcon.setOnClickListener(null);
                // Every state clears the icon's click listener first, because holders are reused;
                // only a failed download sets a listener again.
                switch (download.state) {
                    case Download.STATE_COMPLETED:
                        holder.downloadIcon.setImageResource(R.drawable.ic_downloaded);
                        break;
                    case Download.STATE_FAILED:
                        holder.downloadIcon.setImageResource(R.drawable.ic_download_fail);
                        holder.downloadIcon.setOnClickListener(v -> listener.onDownloadEpisode(episode));
                        break;
                    case Download.STATE_DOWNLOADING:
                        holder.downloadIcon.setImageResource(R.drawable.avd_downloading);
                        Drawable drawable = holder.downloadIcon.getDrawable();
                        // The drawable is checked before start, so the icon still shows if the
                        // resource is not an AnimatedVectorDrawable.
                        if (drawable instanceof AnimatedVectorDrawable) {
                            ((AnimatedVectorDrawable) drawable).start();
                        }
                        break;
                    // Stopped and queued downloads share the paused icon.
                    case Download.STATE_STOPPED:
                    case Download.STATE_QUEUED:
                        holder.downloadIcon.setImageResource(R.drawable.ic_download_paused);
                        break;
                    // Any other state, such as removing or restarting, gets the static downloading
                    // icon.
                    default:
                        holder.downloadIcon.setImageResource(R.drawable.ic_downloading);
                        break;
                }
            }
        }
    }

    /**
     * Linear scan over the tracker's downloads on every bind; returns the first entry with a
     * matching request id, or null.
     */
    private Download findDownloadById(String id) {
        for (Download download : downloadTracker.getDownloads()) {
            if (id.equals(download.request.id)) {
                return download;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * Null, empty or unparseable dates count as aired, so those rows stay playable.
     */
    private static boolean isEpisodeUnaired(String airDateStr) {
        if (airDateStr == null || airDateStr.isEmpty()) return false;
        try {
            // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date airDate = sdf.parse(airDateStr);
            Date today = new Date();
            // The parsed date is midnight local time, so an episode airing today is not after now
            // and counts as aired.
            return airDate != null && airDate.after(today);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rootLayout;
        ImageView episodeImage;
        ImageView playIconOverlay;
        ImageView downloadIcon;
        TextView episodeTitle;
        TextView episodeAirDate;
        TextView episodeOverview;

        public ViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root_layout);
            episodeImage = itemView.findViewById(R.id.episode_image);
            playIconOverlay = itemView.findViewById(R.id.play_icon_overlay);
            downloadIcon = itemView.findViewById(R.id.download_icon);
            episodeTitle = itemView.findViewById(R.id.episode_title);
            episodeAirDate = itemView.findViewById(R.id.episode_air_date);
            episodeOverview = itemView.findViewById(R.id.episode_overview);
        }
    }
}
