/*
 * Displays home cards in a RecyclerView, drawing each card either as a background image loaded
 * with Glide or, when no image URL is set, as its name in text. The adapter keeps its own copy of
 * the cards. The constructor fills that copy and updateData replaces its contents, and each bound
 * row passes taps to the listener with the card that row shows.
 */
package com.norrotec.rplayer.features.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class HomeCardAdapter extends RecyclerView.Adapter<HomeCardAdapter.ViewHolder> {
    /**
     * The adapter's private copy of the cards, never null; the positions passed to
     * onBindViewHolder index into it.
     */
    private final List<AppConfig.HomeCard> cards;
    private final OnCardClickListener clickListener;
    private final Context context;

    public interface OnCardClickListener {
        void onCardClick(AppConfig.HomeCard card);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        final ShapeableImageView cardImage;
        final TextView cardTitle;

        public ViewHolder(View view) {
            super(view);
            this.cardImage = (ShapeableImageView) view.findViewById(R.id.card_image);
            this.cardTitle = (TextView) view.findViewById(R.id.card_title);
        }
    }

    public HomeCardAdapter(Context context, List<AppConfig.HomeCard> list, OnCardClickListener onCardClickListener) {
        this.context = context;
        // Copying stops later edits to the caller's list from reaching the adapter without a
        // notify call; a null list gives zero cards.
        this.cards = list != null ? new ArrayList(list) : new ArrayList();
        this.clickListener = onCardClickListener;
    }

    private void handleCardClick(AppConfig.HomeCard homeCard, View view) {
        // The listener is called without a null check, so a null listener passed to the
        // constructor makes any tap throw.
        this.clickListener.onCardClick(homeCard);
    }

    @Override
    public int getItemCount() {
        return this.cards.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        AppConfig.HomeCard homeCard = this.cards.get(i);
        String str = homeCard.background;
        if (str == null || str.isEmpty()) {
            // No background image: show the card name instead
            Glide.with(this.context).clear(viewHolder.cardImage);
            // Views are recycled, so both branches set the title's visibility and the image
            // explicitly; otherwise a card could keep the image or title of the card bound there
            // before.
            viewHolder.cardTitle.setVisibility(View.VISIBLE);
            viewHolder.cardTitle.setText(homeCard.name);
        } else {
            viewHolder.cardTitle.setVisibility(View.GONE);
            Glide.with(this.context).load(homeCard.background).into(viewHolder.cardImage);
        }
        // The click listener is set on each bind because a recycled holder would otherwise still
        // report the card it showed before.
        viewHolder.itemView.setOnClickListener(view -> handleCardClick(homeCard, view));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // passed only so the layout params resolve.
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_home_card, viewGroup, false));
    }

    @SuppressLint({"NotifyDataSetChanged"})
    public void updateData(List<AppConfig.HomeCard> list) {
        this.cards.clear();
        if (list != null) {
            this.cards.addAll(list);
        }
        // The list is cleared and refilled in place, so the final field keeps the same list; every
        // row is redrawn because no diff is computed.
        notifyDataSetChanged();
    }
}
