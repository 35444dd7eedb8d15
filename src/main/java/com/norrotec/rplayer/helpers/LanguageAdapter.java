/*
 * Binds Language objects to item_language rows: onCreateViewHolder inflates a row and keeps its
 * title view, onBindViewHolder sets the language name for the position, and a tap goes to
 * whichever listener is set at that moment, since the listener can be swapped or cleared after
 * construction.
 */
package com.norrotec.rplayer.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Language;

import java.util.List;

/**
 * One row per language, showing its name. A tap hands the row's Language to the listener.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    public interface OnLanguageClickListener {
        void onLanguageClick(Language language);
    }

    /**
     * Held by reference as passed in, so changes to that list show only after this adapter is
     * notified of them.
     */
    private final List<Language> languages;
    /**
     * Not final so setListener can replace it; while it is null, taps do nothing.
     */
    private OnLanguageClickListener listener;

    public LanguageAdapter(List<Language> languages, OnLanguageClickListener listener) {
        this.languages = languages;
        this.listener = listener;
    }

    public OnLanguageClickListener getListener() {
        return listener;
    }

    public void setListener(OnLanguageClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Language language = languages.get(position);
        holder.name.setText(language.name);
        // The lambda reads the field when tapped rather than at bind time, so a listener set later
        // also serves rows already on screen.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onLanguageClick(language);
            }
        });
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textview_title);
        }
    }
}
