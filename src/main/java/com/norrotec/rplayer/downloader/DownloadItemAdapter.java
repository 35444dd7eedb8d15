package com.norrotec.rplayer.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.player.ReeznPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists download entries with title, thumbnail, status, progress, live speed and an options sheet.
 * submitList rebinds every row, while updateProgressAndSpeed refreshes visible rows in place.
 */
public class DownloadItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final DownloadTracker downloadTracker;
    private List<Download> downloadList;

    public DownloadItemAdapter(Context context, DownloadTracker downloadTracker) {
        this.context = context;
        downloadList = new ArrayList<>();
        this.downloadTracker = downloadTracker;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView statusText;
        final ProgressBar progressBar;
        final ImageButton optionsButton;
        final LinearLayout linear_media_item;
        final ImageView thumbnail;
        final TextView duration;
        final TextView speedText;

        /**
         * Speed reference sample. A lastUpdateTime of 0 means there is no sample yet, so the next
         * refresh only records one.
         */
        long lastUpdateTime = 0;
        long lastDownloadedBytes = 0;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.download_title);
            statusText = itemView.findViewById(R.id.download_status_text);
            progressBar = itemView.findViewById(R.id.download_progress_bar);
            optionsButton = itemView.findViewById(R.id.download_options_button);
            linear_media_item = itemView.findViewById(R.id.linear_media_item);
            thumbnail = itemView.findViewById(R.id.download_thumbnail);
            duration = itemView.findViewById(R.id.download_duration);
            speedText = itemView.findViewById(R.id.download_speed_text);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Forwards to the typed overload. Every holder comes from onCreateViewHolder, so the cast
        // holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    /**
     * Holders are recycled, so each state case sets the row's click listener, clickability and
     * progress mode itself rather than relying on earlier values.
     */
    public void onBindViewHolder(ViewHolder holder, int position) {
        Download entry = downloadList.get(position);
        BaseBundle metadata = DownloadTracker.getMediaMetadata(entry);

        String title = context.getString(R.string.unknown_title);
        String artworkUri = null;
        String durationStr = null;
        if (metadata != null) {
            title = metadata.getString("title", context.getString(R.string.unknown_title));
            artworkUri = metadata.getString("artworkUri");
            durationStr = metadata.getString("duration");
        }

        holder.title.setText(title);

        // Reset speed display
        holder.speedText.setVisibility(View.GONE);
        // A recycled holder may still carry samples from another download. Without clearing them,
        // the first speed would mix bytes from two entries.
        holder.lastUpdateTime = 0;
        holder.lastDownloadedBytes = 0;

        // Load thumbnail, add placeholder/error drawable if needed
        com.bumptech.glide.Glide.with(context)
                .load(artworkUri)
                .placeholder(R.drawable.no_backdrop)
                .error(R.drawable.no_backdrop)
                .into(holder.thumbnail);

        String finalTitle = title;
        // A copy of title is taken because the lambdas need an effectively final value.
        holder.optionsButton.setOnClickListener(v -> showOptionsBottomSheet(entry, finalTitle));
        holder.optionsButton.setEnabled(true);

        // Reset visibility by default
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.duration.setVisibility(View.GONE);

        switch (entry.state) {
            case Download.STATE_COMPLETED:
                holder.linear_media_item.setOnClickListener(v -> playMedia(entry, finalTitle));
                holder.linear_media_item.setClickable(true);
                holder.progressBar.setVisibility(View.GONE);
                // Example: 5242880 bytes / 1048576 gives "5.00". The US locale keeps "." as the
                // decimal separator, and LTR direction keeps the figure's order in right-to-left
                // layouts.
                java.lang.String formattedSize = java.lang.String.format(java.util.Locale.US, "%.2f", (((float) entry.getBytesDownloaded()) / 1048576f));
                holder.statusText.setTextLocale(java.util.Locale.US);
                holder.statusText.setTextDirection(View.TEXT_DIRECTION_LTR);
                holder.statusText.setText(context.getString(R.string.download_status_completed_with_size, formattedSize));
                break;
            case Download.STATE_DOWNLOADING:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);
                holder.progressBar.setIndeterminate(false);
                float progress = entry.getPercentDownloaded();
                if (progress != C.PERCENTAGE_UNSET) {
                    holder.progressBar.setProgress((int) progress);
                    holder.statusText.setTextLocale(java.util.Locale.US);
                    // Rounds to one decimal before formatting, for example 42.37 becomes "42.4"
                    // and then 42.4f.
                    String formattedProgress = java.lang.String.format(java.util.Locale.US, "%.1f", progress);
                    holder.statusText.setText(holder.itemView.getContext().getString(R.string.download_status_downloading_with_percent, java.lang.Float.parseFloat(formattedProgress)));
                } else {
                    holder.progressBar.setIndeterminate(true);
                    holder.statusText.setText(R.string.downloading);
                }
                holder.speedText.setVisibility(View.VISIBLE);
                break;
            case Download.STATE_STOPPED:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);
                holder.progressBar.setIndeterminate(false);
                float paused_progress = entry.getPercentDownloaded();
                if (paused_progress != C.PERCENTAGE_UNSET) { // Check for valid progress
                    holder.progressBar.setProgress((int) paused_progress);
                }

                // Only the user's pause is shown as paused; any other stop reason is shown as stopped.
                holder.statusText.setText(entry.stopReason == DownloadTracker.STOP_REASON_USER_PAUSED
                        ? context.getString(R.string.download_status_paused) // Standard Pause
                        : context.getString(R.string.download_status_stopped)); // Download job Stopped
                break;

            // Queued and restarting entries look the same here: queued, with an indeterminate bar.
            case Download.STATE_QUEUED:
            case Download.STATE_RESTARTING:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);

                holder.progressBar.setIndeterminate(true);
                holder.statusText.setText(R.string.queued);
                break;

            case Download.STATE_REMOVING:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);
                holder.progressBar.setIndeterminate(true);
                holder.statusText.setText(R.string.download_status_removing);
                // The options button is disabled while removing and for unknown states, so no
                // sheet opens for them.
                holder.optionsButton.setEnabled(false);
                break;

            case Download.STATE_FAILED:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusText.setText(R.string.download_status_failed);
                break;

            default:
                holder.linear_media_item.setOnClickListener(null);
                holder.linear_media_item.setClickable(false);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusText.setText(R.string.download_status_unknown);
                holder.optionsButton.setEnabled(false);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    private void showOptionsBottomSheet(Download entry, String title) {
        View options_view = LayoutInflater.from(context).inflate(R.layout.sheet_download_options, null);
        AlertDialog.Builder build = new AlertDialog.Builder(context, 0);
        build.setView(options_view);
        AlertDialog core = build.create();

        final LinearLayout optionPlayResume = options_view.findViewById(R.id.option_play_resume);
        final TextView playResumeText = options_view.findViewById(R.id.option_play_resume_text);
        final ImageView playResumeIcon = options_view.findViewById(R.id.option_play_resume_icon);
        final LinearLayout optionPause = options_view.findViewById(R.id.option_pause);
        final LinearLayout optionRetry = options_view.findViewById(R.id.option_retry);
        final LinearLayout optionCancel = options_view.findViewById(R.id.option_cancel);
        final LinearLayout optionDelete = options_view.findViewById(R.id.option_delete);

        // Every option starts hidden and each state case reveals its own set. States without a
        // case open an empty sheet.
        optionPlayResume.setVisibility(View.GONE);
        optionPause.setVisibility(View.GONE);
        optionRetry.setVisibility(View.GONE);
        optionCancel.setVisibility(View.GONE);
        optionDelete.setVisibility(View.GONE);

        switch (entry.state) {
            case Download.STATE_QUEUED:
                optionPlayResume.setVisibility(View.VISIBLE);
                playResumeText.setText(R.string.resume_download);
                playResumeIcon.setImageResource(android.R.drawable.ic_media_play);
                optionCancel.setVisibility(View.VISIBLE);
                break;
            case Download.STATE_STOPPED:
                optionPlayResume.setVisibility(View.VISIBLE);
                playResumeText.setText(R.string.resume_download);
                playResumeIcon.setImageResource(android.R.drawable.ic_media_play);
                optionCancel.setVisibility(View.VISIBLE);
                break;
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                optionPause.setVisibility(View.VISIBLE);
                optionCancel.setVisibility(View.VISIBLE);
                break;
            case Download.STATE_COMPLETED:
                optionPlayResume.setVisibility(View.VISIBLE);
                playResumeText.setText(R.string.play_video);
                playResumeIcon.setImageResource(android.R.drawable.ic_media_play);
                optionDelete.setVisibility(View.VISIBLE);
                break;
            case Download.STATE_FAILED:
                optionRetry.setVisibility(View.VISIBLE);
                optionCancel.setVisibility(View.VISIBLE);
                break;
        }

        optionPlayResume.setOnClickListener(v -> {
            // This button plays a completed download and otherwise toggles pause or resume. The
            // choice follows the entry's state at click time, not when the sheet was built.
            if (entry.state == Download.STATE_COMPLETED) {
                playMedia(entry, title);
            } else {
                downloadTracker.togglePauseResume(entry);
            }
            core.dismiss();
        });

        optionPause.setOnClickListener(v -> {
            downloadTracker.togglePauseResume(entry);
            core.dismiss();
        });

        optionRetry.setOnClickListener(v -> {
            downloadTracker.retryDownload(entry);
            core.dismiss();
        });

        optionCancel.setOnClickListener(v -> {
            // The sheet closes as the confirmation opens. Cancel and delete both end in
            // removeDownload.
            showCancelConfirmationDialog(entry, title);
            core.dismiss();
        });

        optionDelete.setOnClickListener(v -> {
            showDeleteConfirmationDialog(entry, title);
            core.dismiss();
        });

        if (core.getWindow() != null) {
            core.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        core.show();
    }

    /**
     * Shares its layout and action with the delete dialog; only the texts differ.
     */
    private void showCancelConfirmationDialog(Download entry, String mediaTitle) {
        View DialogView = LayoutInflater.from(context).inflate(R.layout.sheet_deletedownload, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(DialogView);
        AlertDialog dialog = builder.create();

        TextView title = DialogView.findViewById(R.id.textview1);
        TextView msg = DialogView.findViewById(R.id.textview5);
        TextView deleteButtonText = DialogView.findViewById(R.id.textview4);

        title.setText(context.getString(R.string.cancel_download_dialog_title, mediaTitle));
        msg.setText(context.getString(R.string.cancel_download_dialog_message));
        deleteButtonText.setText(context.getString(R.string.cancel_download_dialog_confirm_button));

        // linear12 confirms and removes the download. linear13 only dismisses.
        DialogView.findViewById(R.id.linear12).setOnClickListener(v -> {
            downloadTracker.removeDownload(entry);
            dialog.dismiss();
        });

        DialogView.findViewById(R.id.linear13).setOnClickListener(v -> dialog.dismiss());

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    private void showDeleteConfirmationDialog(Download entry, String mediaTitle) {
        View DialogView = LayoutInflater.from(context).inflate(R.layout.sheet_deletedownload, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setView(DialogView);
        AlertDialog dialog = builder.create();

        TextView title = DialogView.findViewById(R.id.textview1);
        TextView msg = DialogView.findViewById(R.id.textview5);
        TextView deleteButtonText = DialogView.findViewById(R.id.textview4);

        title.setText(context.getString(R.string.delete_download_dialog_title, mediaTitle));
        msg.setText(context.getString(R.string.delete_download_dialog_message));
        deleteButtonText.setText(context.getString(R.string.delete_download_dialog_confirm_button));

        DialogView.findViewById(R.id.linear12).setOnClickListener(v -> {
            downloadTracker.removeDownload(entry);
            dialog.dismiss();
        });

        DialogView.findViewById(R.id.linear13).setOnClickListener(v -> dialog.dismiss());

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    private void playMedia(Download entry, String title) {
        Intent intent = new Intent(context, ReeznPlayer.class);
        intent.putExtra("MediaType", "offline");
        intent.putExtra("contentId", entry.request.id);
        intent.putExtra("Title", title);
        BaseBundle metadata = DownloadTracker.getMediaMetadata(entry);
        if (metadata != null) {
            // The IMDb id and the preferred subtitle language are added only when their source
            // value exists.
            intent.putExtra("Imdb_id", metadata.getString("imdb_id"));
        }
        SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        String defaultSubLang = prefs.getString("default_subtitle_lang", null);
        if (defaultSubLang != null) {
            intent.putExtra("PreferredSubLang", defaultSubLang);
        }
        context.startActivity(intent);
    }

    public void submitList(List<Download> list) {
        // The adapter keeps the caller's list, not a copy, and redraws every row with no diffing.
        this.downloadList = list;
        notifyDataSetChanged();
    }

    /**
     * Updates visible rows without rebinding, so the speed samples stored in holders survive
     * between calls.
     */
    public void updateProgressAndSpeed(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            View childView = recyclerView.getChildAt(i);
            if (childView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                // NO_POSITION is returned for rows that are being removed or not yet laid out.
                int position = (viewHolder != null) ? viewHolder.getAbsoluteAdapterPosition() : RecyclerView.NO_POSITION;

                // The size check covers a list replaced by a shorter one before layout catches up.
                if (position != RecyclerView.NO_POSITION && position < downloadList.size()) {
                    ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(childView);
                    Download entry = downloadList.get(position);

                    if (entry.state == Download.STATE_DOWNLOADING) {
                        float progress = entry.getPercentDownloaded();
                        if (progress != C.PERCENTAGE_UNSET) { // Valid progress value
                            holder.progressBar.setIndeterminate(false);
                            holder.progressBar.setProgress((int) progress);
                            String formattedProgress = String.format(Locale.US, context.getString(R.string.download_status_downloading_with_percent), progress);
                            holder.statusText.setText(formattedProgress);
                        }

                        long currentTime = System.currentTimeMillis();
                        long downloadedBytes = entry.getBytesDownloaded();

                        // A speed needs a previous sample and a clock that moved forward;
                        // wall-clock time can jump backward.
                        if (holder.lastUpdateTime > 0 && currentTime > holder.lastUpdateTime) {
                            long timeInterval = currentTime - holder.lastUpdateTime;
                            // Example: 524288 bytes over 500 ms gives 1048576 B/s, shown as "1.0
                            // MB/s".
                            long bytesDownloaded = downloadedBytes - holder.lastDownloadedBytes;

                            if (timeInterval > 0) {
                                // Calculate speed in bytes per second
                                double speedBytesPerSecond = bytesDownloaded * 1000.0 / timeInterval;
                                String formattedSpeed = formatSpeed(speedBytesPerSecond);
                                holder.speedText.setText(formattedSpeed);
                                holder.speedText.setVisibility(View.VISIBLE);
                            }
                        }

                        holder.lastUpdateTime = currentTime;
                        holder.lastDownloadedBytes = downloadedBytes;
                    } else {
                        // Not downloading, hide speed
                        holder.speedText.setVisibility(View.GONE);
                        // Reset speed calculation reference point
                        holder.lastUpdateTime = 0;
                    }
                }
            }
        }
    }

    private String formatSpeed(double bytesPerSecond) {
        // Speed is negative when the byte count falls below the previous sample. It is then shown
        // as empty text.
        if (bytesPerSecond < 0) return "";

        double kbps = bytesPerSecond / 1024.0;
        if (kbps < 1024) { // Less than 1 MB/s
            return String.format(Locale.US, "%.1f KB/s", kbps);
        } else {
            double mbps = kbps / 1024.0;
            return String.format(Locale.US, "%.1f MB/s", mbps);
        }
    }
}
