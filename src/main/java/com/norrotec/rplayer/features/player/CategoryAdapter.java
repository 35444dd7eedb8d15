/*
 * Binds a list of category strings to RecyclerView rows and picks each row's name and icon in a
 * fixed order. A row gets a country entry from a shared table read from the countries.json asset
 * if its code matches, else the my-list/Favorites entry, else a saved custom playlist, else the
 * first non-empty network logo among its channels. The country table is filled once on a
 * background thread, and the adapter redraws on the main thread when it is ready. One selected
 * position is moved both by clicks and by setSelectedCategory, which redraw the old and new rows;
 * only clicks reach the listener.
 */
package com.norrotec.rplayer.features.player;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final List<String> categories;
    private final Map<String, List<Channel>> categoryMap;
    private final Context context;
    /**
     * Index of the highlighted row; a value that matches no row leaves every row unselected.
     */
    private int selectedPosition;
    private final String groupingMode;
    private final CategoryClickListener listener;
    /**
     * Names of saved custom playlists, read once in the constructor; a category equal to one of
     * them (case-sensitive) gets the live TV icon.
     */
    private final Set<String> customPlaylistNames = new HashSet<>();
    /**
     * Upper-cased country code mapped to {name, flag URL}. Being static, it is shared by every
     * adapter instance; a concurrent map because the loader thread writes it while bindings on the
     * main thread read it.
     */
    private static final Map<String, String[]> countryDataMap = new java.util.concurrent.ConcurrentHashMap<>();

    public interface CategoryClickListener {
        void onCategoryClicked(String category);
    }

    public CategoryAdapter(Context context, List<String> list, Map<String, List<Channel>> map, int selected, String groupingMode, CategoryClickListener listener) {
        this.context = context;
        this.categories = list;
        this.categoryMap = map;
        this.selectedPosition = selected;
        this.groupingMode = groupingMode;
        this.listener = listener;
        // A null result leaves the name set empty.
        List<CustomPlaylist> customPlaylists = CustomPlaylistHelper.getSavedPlaylists(context);
        if (customPlaylists != null) {
            for (CustomPlaylist playlist : customPlaylists) {
                this.customPlaylistNames.add(playlist.name);
            }
        }
        loadCountriesFromAssets();
    }

    private String getTranslatedCountryName(String countryCode, String defaultName) {
        // Looks up a string resource named "country_" plus the lower-cased code, e.g. "US" becomes
        // country_us; an id of 0 means no such resource, so the JSON name is used.
        int id = context.getResources().getIdentifier("country_" + countryCode.toLowerCase(), "string", context.getPackageName());
        return (id != 0) ? context.getString(id) : defaultName;
    }

    private void loadCountriesFromAssets() {
        // Entries put by an earlier adapter's load are reused, so the asset is not read again.
        if (!countryDataMap.isEmpty()) {
             return;
        }
        // Single-use executor: shutdown after execute still runs the queued task and then lets the
        // thread end.
        java.util.concurrent.ExecutorService loader = java.util.concurrent.Executors.newSingleThreadExecutor();
        loader.execute(() -> loadCountriesInBackground());
        loader.shutdown();
    }

    private void loadCountriesInBackground() {
        try {
            InputStream is = context.getAssets().open("countries.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            org.json.JSONArray jsonArray = new org.json.JSONArray(json);

            // Each element needs code, name and flagUrl strings; a missing key throws into the
            // catch, which ends the loop but keeps the entries already put.
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject obj = jsonArray.getJSONObject(i);
                String code = obj.getString("code").toUpperCase();
                String name = obj.getString("name");
                String flagUrl = obj.getString("flagUrl");
                countryDataMap.put(code, new String[]{name, flagUrl});
            }

            // Adapter notifications have to run on the main thread; the full rebind lets rows
            // already on screen switch to country names and flags.
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> notifyDataSetChanged());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public CategoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_playlist_category, parent, false);
        return new CategoryAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryAdapter.ViewHolder holder, int position) {
        String category = this.categories.get(position);
        // Trimmed and upper-cased so a category like " us " matches the key "US".
        String cleanCcde = category.toUpperCase().trim();
        String displayName = category;
        Object logoSource;

        holder.categoryIcon.setVisibility(View.VISIBLE);
        if (countryDataMap.containsKey(cleanCcde)) {
            String[] data = countryDataMap.get(cleanCcde);
            displayName = getTranslatedCountryName(cleanCcde, data[0]);
            logoSource = data[1];
        } else {
            // The localized my-list label or the literal "Favorites" (any case) both show the
            // library icon and always display the localized label.
            if (category.equalsIgnoreCase(this.context.getString(R.string.mylist_tab)) || category.equalsIgnoreCase("Favorites")) {
                logoSource = R.drawable.library_tab;
                displayName = this.context.getString(R.string.mylist_tab);
            } else if (this.customPlaylistNames.contains(category)) {
                logoSource = R.drawable.livetv_tab;
            } else {
                // Scans the category's channels in list order and keeps the first non-empty
                // network logo after decodeStringIfNecessary; no map, no list or no logo leaves
                // logoSource null.
                Map<String, List<Channel>> map = this.categoryMap;
                logoSource = null;
                if (map != null) {
                    List<Channel> channels = map.get(category);
                    if (channels != null) {
                        Iterator<Channel> it = channels.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                Channel channel = it.next();
                                if (channel.getNetworkLogo() != null
                                        && !channel.getNetworkLogo().isEmpty()) {
                                    logoSource =
                                            PlaylistManager.getInstance()
                                                    .decodeStringIfNecessary(
                                                            channel.getNetworkLogo());
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        holder.categoryName.setText(displayName);
        // Null or an empty string falls back to the default drawable, which Glide also shows while
        // loading and on error.
        if (logoSource == null || ((logoSource instanceof String) && ((String) logoSource).isEmpty())) {
            logoSource = R.drawable.default_image;
        }
        Glide.with(context)
                .load(logoSource)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(holder.categoryIcon);

        // -1 is 0xFFFFFFFF, opaque white.
        holder.categoryName.setTextColor(-1);
        // The inner layout gives up focus and clicks so that both land on itemView, whose focus
        // background reflects the focused and selected states.
        holder.categoryLayout.setFocusable(false);
        holder.categoryLayout.setFocusableInTouchMode(false);
        holder.categoryLayout.setClickable(false);

        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(false);
        holder.itemView.setClickable(true);
        holder.itemView.setBackgroundResource(R.drawable.tv_item_focus_bg);
        holder.itemView.setSelected(this.selectedPosition == holder.getAdapterPosition());

        // Keep D-pad focus from leaving the list past its first or last item
        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Returning true consumes the key and stops the focus search; every other key
                    // returns false so normal navigation runs.
                    if (position == categories.size() - 1) {
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                    return true;
                }
            }
            return false;
        });

        holder.itemView.setOnClickListener(v -> onCategoryItemClicked(holder, category, v));
    }

    private void onCategoryItemClicked(CategoryAdapter.ViewHolder holder, String category, View view) {
        int previousPosition = this.selectedPosition;
        // Takes the position at click time from the holder rather than the bind-time position.
        this.selectedPosition = holder.getAdapterPosition();
        // Redrawing both rows turns the old highlight off and the new one on before the listener
        // is told.
        notifyItemChanged(previousPosition);
        notifyItemChanged(this.selectedPosition);
        listener.onCategoryClicked(category);
    }

    @Override
    public int getItemCount() {
        List<String> list = this.categories;
        // A null list counts as zero rows.
        return list != null ? list.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout categoryLayout;
        public ImageView categoryIcon;
        public TextView categoryName;

        public ViewHolder(View view) {
            super(view);
            this.categoryName = view.findViewById(R.id.category_name);
            this.categoryIcon = view.findViewById(R.id.category_icon);
            this.categoryLayout = view.findViewById(R.id.category_layout);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Matching is trimmed and case-insensitive, and the first match wins, so "sports " selects
     * "Sports". No match, or the row already selected, changes nothing, and unlike a click the
     * listener is not called.
     */
    public void setSelectedCategory(String category) {
        int index = -1;
        if (this.categories == null || category == null) {
            return;
        }

        for (int i = 0; i < this.categories.size(); i++) {
            if (category.trim().equalsIgnoreCase(this.categories.get(i).trim())) {
                index = i;
                break;
            }
        }

        if (index != -1 && index != this.selectedPosition) {
            int previousPosition = this.selectedPosition;
            this.selectedPosition = index;
            notifyItemChanged(previousPosition);
            notifyItemChanged(this.selectedPosition);
        }
    }
}
