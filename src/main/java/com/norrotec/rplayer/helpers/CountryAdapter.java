/*
 * Binds a list of Country objects to item_country rows: onCreateViewHolder inflates a row and
 * keeps its flag and name views in a ViewHolder, onBindViewHolder fills them for the position, and
 * a tap on a row calls the listener given at construction.
 */
package com.norrotec.rplayer.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Country;

import java.util.List;

/**
 * One row per country with its flag and name. A tap hands the row's Country to the listener.
 */
public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.ViewHolder> {

    public interface OnCountryClickListener {
        void onCountryClick(Country country);
    }

    /**
     * Held by reference as passed in, so changes to that list show only after this adapter is
     * notified of them.
     */
    private final List<Country> countries;
    /**
     * Must not be null: a tap calls it without a check.
     */
    private final OnCountryClickListener listener;

    public CountryAdapter(List<Country> countries, OnCountryClickListener listener) {
        this.countries = countries;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Country country = countries.get(position);
        holder.name.setText(country.getName());
        // Glide's request is tied to the ImageView, so a recycled row's earlier flag load is
        // replaced; the placeholder shows until the new flag arrives.
        Glide.with(holder.flag).load(country.getFlagUrl()).placeholder(R.drawable.default_image).into(holder.flag);
        // Set again on every bind so a recycled row reports the country it now shows, not the one
        // it was first bound to.
        holder.itemView.setOnClickListener(v -> listener.onCountryClick(country));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.country_flag);
            name = itemView.findViewById(R.id.country_name);
        }
    }
}
