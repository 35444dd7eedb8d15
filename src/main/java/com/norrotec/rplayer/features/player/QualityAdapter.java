/*
 * Lists HLS quality options in a RecyclerView and keeps one of them selected. A tap marks that row
 * activated, redraws the old and new rows, and reports the choice to the listener.
 */
package com.norrotec.rplayer.features.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.HlsQuality;

import java.util.List;

public class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.ViewHolder> {

    private final List<HlsQuality> qualities;
    private final OnQualitySelectedListener listener;
    /**
     * NO_POSITION until the first tap, so no row starts activated.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public QualityAdapter(List<HlsQuality> qualities, OnQualitySelectedListener listener) {
        this.qualities = qualities;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_quality, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HlsQuality quality = qualities.get(position);
        holder.qualityLabel.setText(quality.label);
        // Every bind sets the activated state, so a recycled row that showed the old selection is
        // cleared.
        holder.itemView.setActivated(position == selectedPosition);

        holder.itemView.setOnClickListener(v -> {
            // The holder's position is read at click time rather than using the bound position,
            // because rows can move after binding. Tapping the row that is already selected does
            // nothing, and the listener is not called again.
            if (selectedPosition != holder.getAdapterPosition()) {
                // Redraws the previously selected row so that it loses its activated state.
                notifyItemChanged(selectedPosition);
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(selectedPosition);
                listener.onQualitySelected(quality);
            }
        });
    }

    @Override
    public int getItemCount() {
        return qualities.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView qualityLabel;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            qualityLabel = itemView.findViewById(R.id.quality_label);
        }
    }

    public interface OnQualitySelectedListener {
        void onQualitySelected(HlsQuality quality);
    }
}
