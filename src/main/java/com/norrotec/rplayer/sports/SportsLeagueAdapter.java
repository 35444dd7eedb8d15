/*
 * Shows a list of leagues, where each row has a title, a logo loaded with Glide, and a nested
 * vertical list of that league's matches. Binding a row builds a new SportsMatchAdapter over the
 * league's matches and gives it the listener received here. A tap on a match in any league
 * therefore reaches the same single caller. The league list is kept by reference, not copied.
 */
package com.norrotec.rplayer.sports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.SportModel;

import java.util.List;

public class SportsLeagueAdapter extends RecyclerView.Adapter<SportsLeagueAdapter.ViewHolder> {
    private final Context context;
    private final List<SportModel.League> leagues;
    private final SportsMatchAdapter.OnMatchClickListener listener;

    public SportsLeagueAdapter(Context context, List<SportModel.League> leagues, SportsMatchAdapter.OnMatchClickListener listener) {
        this.context = context;
        this.leagues = leagues;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_sport_league, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position is always in 0..getItemCount()-1, because getItemCount reads the same
        // leagues list.
        SportModel.League league = leagues.get(position);
        holder.title.setText(league.title);
        Glide.with(context).load(league.logoUrl).into(holder.logo);

        // تمرير الـ listener للـ SportsMatchAdapter الداخلي
        SportsMatchAdapter matchAdapter = new SportsMatchAdapter(context, league.matches, listener);

        // A fresh layout manager and adapter are set on every bind, so a recycled row drops the
        // previous league's matches instead of showing them.
        holder.rvMatches.setLayoutManager(new LinearLayoutManager(context));
        holder.rvMatches.setAdapter(matchAdapter);
    }

    @Override
    public int getItemCount() {
        return leagues.size();
    }

    /**
     * Looks up the row's three views once when the row is inflated, so binding does not call
     * findViewById again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView logo;
        RecyclerView rvMatches;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.league_title);
            logo = itemView.findViewById(R.id.league_logo);
            rvMatches = itemView.findViewById(R.id.rv_matches);
        }
    }
}
