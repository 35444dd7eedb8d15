/*
 * Binds a list of LiveMatch objects to a RecyclerView, with one inflated item_live_match row per
 * match showing its name, and reports taps back through OnMatchClickListener. The adapter keeps
 * the list it was given instead of copying it, so getItemCount and onBindViewHolder always read
 * the caller's current list.
 */
package com.norrotec.rplayer.drama;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;

import java.util.List;

public class LiveMatchAdapter extends RecyclerView.Adapter<LiveMatchAdapter.MatchViewHolder> {

    private final List<LiveMatch> matches;
    private final OnMatchClickListener listener;

    public interface OnMatchClickListener {
        void onMatchClick(LiveMatch match);
    }
    public static class MatchViewHolder extends RecyclerView.ViewHolder {
        final TextView matchName;

        public MatchViewHolder(View view) {
            super(view);
            matchName = view.findViewById(R.id.match_name);
        }
    }
    public LiveMatchAdapter(List<LiveMatch> matches, OnMatchClickListener listener) {
        this.matches = matches;

        this.listener = listener;
    }

    @Override
    public MatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_match, parent, false);
        return new MatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder( MatchViewHolder holder, final int position) {
        // The match is captured when the row is bound, so a tap reports the item that was shown at
        // bind time rather than looking up the position again when clicked.
        final LiveMatch match = matches.get(position);
        holder.matchName.setText(match.getName());
        // Handle click events on the entire item
        holder.itemView.setOnClickListener(v -> listener.onMatchClick(match));
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

}
