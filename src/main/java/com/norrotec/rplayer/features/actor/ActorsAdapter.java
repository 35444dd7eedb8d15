/*
 * Binds a list of actors to RecyclerView rows. Each row shows the actor's name and a profile image
 * loaded through Glide. Tapping a row opens ActorPageActivity with the actor's id passed as a
 * string extra. updateData replaces the whole list by reference and redraws every row.
 */
package com.norrotec.rplayer.features.actor;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Actor;

import java.util.ArrayList;
import java.util.List;

public class ActorsAdapter extends RecyclerView.Adapter<ActorsAdapter.ViewHolder> {
    private final Context context;
    private List<Actor> actorList;

    public ActorsAdapter(Context context, List<Actor> actorList) {
        this.context = context;
        this.actorList = actorList;
    }

    public void updateData(List<Actor> newActors) {
        // A null list becomes an empty one, so getItemCount reports zero rather than dereferencing
        // null.
        if (newActors == null) {
            this.actorList = new ArrayList<>();
        } else {
            this.actorList = newActors;
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_actor, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Actor actor = actorList.get(position);
        holder.actorName.setText(actor.getName());

        String profilePath = actor.getProfilePath();
        if (profilePath != null && !profilePath.isEmpty()) {
            // The base URL comes from the system property tmdb.image.url, or the default when that
            // property is unset. The size segment sits between the base and the path, e.g. base +
            // "h632" + "/abc.jpg".
            String imageUrl = System.getProperty("tmdb.image.url", "https://image.tmdb.org/t/p/") + "h632" + profilePath;
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .into(holder.actorImage);
        } else {
            // Clearing cancels any pending Glide load on this recycled view, so a previous actor's
            // image cannot land after the default is set.
            Glide.with(context).clear(holder.actorImage);
            holder.actorImage.setImageResource(R.drawable.default_image);
        }

        // The lambda captures this row's actor, and each rebind replaces the listener.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ActorPageActivity.class);
            intent.putExtra("id", String.valueOf(actor.getId()));
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return actorList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView actorImage;
        TextView actorName;

        /**
         * Child views are looked up once per inflated row, and every later bind reuses them.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            actorImage = itemView.findViewById(R.id.actor_image);
            actorName = itemView.findViewById(R.id.actor_name);
        }
    }
}
