package com.norrotec.rplayer.drama;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;

import java.util.List;

/**
 * Grid of drama entries, each a cover image with its name: the topics of DramaFragment and
 * DramaActivity, and the episodes of a topic in ShowsActivity. A tap passes the entry to the
 * listener.
 */
public class DramaAdapter extends RecyclerView.Adapter<DramaAdapter.ViewHolder> {

    private final List<DramaTopic> topics;
    private final OnTopicClickListener listener;

    public interface OnTopicClickListener {
        void onTopicClick(DramaTopic topic);
    }

    public DramaAdapter(List<DramaTopic> topics, OnTopicClickListener listener) {
        this.topics = topics;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drama_topic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DramaTopic topic = topics.get(position);
        holder.name.setText(topic.getName());

        // An empty image URL loads the placeholder poster instead of issuing a request.
        Object image = topic.getImageUrl().isEmpty() ? (Object) R.drawable.no_poster : topic.getImageUrl();
        Glide.with(holder.itemView)
                .load(image)
                .placeholder(R.drawable.no_poster)
                .error(R.drawable.no_poster)
                .into(holder.image);

        holder.itemView.setOnClickListener(v -> listener.onTopicClick(topic));
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_poster);
            name = itemView.findViewById(R.id.item_title);
        }
    }
}
