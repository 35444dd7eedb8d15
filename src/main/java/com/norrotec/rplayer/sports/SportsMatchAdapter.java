/*
 * Shows one league's matches as rows with team names, a result text and team images, and passes a
 * tap on a row to the OnMatchClickListener given at construction. SportsLeagueAdapter creates one
 * of these for each league row and hands every instance the same listener. The match list is kept
 * by reference, so what is shown follows that list.
 */
package com.norrotec.rplayer.sports;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.SportModel;

import java.util.List;

public class SportsMatchAdapter extends RecyclerView.Adapter<SportsMatchAdapter.ViewHolder> {
    private final Context context;
    private final List<SportModel.Match> matches;
    private final OnMatchClickListener listener;

    // الـ Interface الذي يستقبل به المستدعي حدث الضغط على المباراة
    public interface OnMatchClickListener {
        /**
         * Receives the exact match object bound to the tapped row.
         */
        void onMatchClick(SportModel.Match match);
    }

    public SportsMatchAdapter(Context context, List<SportModel.Match> matches, OnMatchClickListener listener) {
        this.context = context;
        this.matches = matches;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sport_match, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SportModel.Match match = matches.get(position);

        holder.homeName.setText(match.homeName);
        holder.awayName.setText(match.awayName);
        holder.result.setText(match.result);

        // Only the exact, case-sensitive string "Live" turns the result red. Calling equals on the
        // literal means a null status just falls through to white.
        if ("Live".equals(match.status)) {
            holder.result.setTextColor(Color.RED);
        } else {
            // This reset is needed because holders are recycled. Without it, a row that once
            // showed a live match would keep red text for a finished one.
            holder.result.setTextColor(Color.WHITE);
        }

        // Both images are loaded into this holder's views on each bind, so recycled rows get the
        // current teams' pictures.
        Glide.with(context).load(match.homeImg).into(holder.homeImg);
        Glide.with(context).load(match.awayImg).into(holder.awayImg);

        // The lambda captures this bind's match, and each bind replaces the previous click
        // listener. A recycled row therefore reports the match it currently shows.
        holder.itemView.setOnClickListener(v -> listener.onMatchClick(match));
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    /**
     * Holds the five views looked up once per inflated row, so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView homeName, awayName, result;
        ImageView homeImg, awayImg;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            homeName = itemView.findViewById(R.id.tv_home_name);
            awayName = itemView.findViewById(R.id.tv_away_name);
            result = itemView.findViewById(R.id.tv_result);
            homeImg = itemView.findViewById(R.id.img_home);
            awayImg = itemView.findViewById(R.id.img_away);
        }
    }
}
