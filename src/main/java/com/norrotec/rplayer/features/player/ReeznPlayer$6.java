/*
 * Builds the embedded category and channel lists once a playlist load succeeds. Each load callback
 * is posted to the player's mainHandler: onUpdateStarted shows an updating label, onError clears
 * the loading state, and onSuccess runs populateCategories with the grouping mode captured at
 * construction. populateCategories puts favorites from a JSON watchlist ahead of PlaylistManager's
 * combined groups. It picks a starting category from the player's channelCategory or MediaTitle,
 * installs a CategoryAdapter that refills embeddedLiveTvAdapter when a category is selected, and
 * scrolls both lists to the chosen positions.
 */
package com.norrotec.rplayer.features.player;

import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ReeznPlayer$6 implements PlaylistManager.LoadCallback {
   /**
    * Passed through unchanged to CategoryAdapter and to every updateChannelsList call.
    */
   final String val$groupingMode;
   final ReeznPlayer this$0;

   public ReeznPlayer$6(ReeznPlayer this$0, String groupingMode) {
      this.this$0 = this$0;
      this.val$groupingMode = groupingMode;
   }

   @Override
   public void onUpdateStarted() {
      this.this$0.mainHandler.post(new Runnable() {
         @Override
public void run() {
            showUpdatingState();
         }
      });
   }

   @Override
   public void onSuccess() {
      Handler handler = this.this$0.mainHandler;
      final String groupingMode = this.val$groupingMode;
      handler.post(new Runnable() {
         @Override
public void run() {
            populateCategories(groupingMode);
         }
      });
   }

   private void showUpdatingState() {
      this.this$0.ui.showLoading(true);
      this.this$0.ui.setLoadingStateText(this.this$0.getString(R.string.updating_playlist));
   }

   private void clearLoadingState() {
      this.this$0.ui.setLoadingStateText("");
      if(this.this$0.ui.lottie_playlist_loading != null) {
         this.this$0.ui.lottie_playlist_loading.setVisibility(View.GONE);
      }

   }

   private void populateCategories(final String groupingMode) {
       // This repeats clearLoadingState before the lists are filled.
       this.this$0.ui.setLoadingStateText("");
       if(this.this$0.ui.lottie_playlist_loading != null) {
           this.this$0.ui.lottie_playlist_loading.setVisibility(View.GONE);
       }

       // 1. Prepare Combined Playlist (Favorites + Categories)
       final Map<String, List<Channel>> fullCategoriesMap = new java.util.LinkedHashMap<>();

       // 1A. Fetch Favorites
       final List<Channel> favoriteChannels = new ArrayList<>();
       // The "{}" default parses to an empty map, which leaves the favorites list empty.
       String json = com.norrotec.rplayer.helpers.ExternalWatchlistHelper.loadWatchlist(this.this$0, "reezn_favorites.json", "{}");

       java.lang.reflect.Type mapType = new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>() {}.getType();
       // Only the keys are used: a channel counts as a favorite when its name is a key, and the
       // values are ignored.
       java.util.Map<String, Object> favoritesMap = new com.google.gson.Gson().fromJson(json, mapType);

       if(favoritesMap != null && !favoritesMap.isEmpty()) {
           List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();
           for (Channel c : allChannels) {
               // Matching is by exact name. Favorites keep getAllChannels order, and every channel
               // that shares a favorited name is included.
               if (favoritesMap.containsKey(c.getName())) {
                   favoriteChannels.add(c);
               }
           }
       }

       // The favorites entry is added even when it is empty, so the tab always exists.
       fullCategoriesMap.put(this.this$0.getString(R.string.mylist_tab) != null ? this.this$0.getString(R.string.mylist_tab) : "Favorites", favoriteChannels);

       // 1B. Add playlist groups
       Map<String, List<Channel>> vodGroups = PlaylistManager.getInstance().getCombinedPlaylist();
       if(vodGroups != null) {
           // A playlist group whose name equals the favorites tab title replaces the favorites
           // list but keeps the first position.
           fullCategoriesMap.putAll(vodGroups);
       }

       if(fullCategoriesMap.isEmpty()) return;

       // 2. Populate categories list from map keys
       java.util.ArrayList<String> categoriesList = new java.util.ArrayList<>(fullCategoriesMap.keySet());

       // 3. Determine Initial Selection
       String parentSelectedCategory = this.this$0.channelCategory;
       // If neither hint matches, index 0 is used, which is the favorites tab.
       int selectedCategoryIndex = 0;
       boolean foundHint = false;

       // A category hint of "Full" is ignored. Otherwise the match trims and ignores case, so a
       // channelCategory of " news " selects the key "News".
       if(parentSelectedCategory != null && !parentSelectedCategory.isEmpty() &&
          !"Full".equalsIgnoreCase(parentSelectedCategory.trim())) {
          for(int i = 0; i < categoriesList.size(); i++) {
             String category = categoriesList.get(i);
             if(category.trim().equalsIgnoreCase(parentSelectedCategory.trim())) {
                selectedCategoryIndex = i;
                foundHint = true;
                break;
             }
          }
       }

       // The fallback picks the first category, in map order, that holds a channel named
       // MediaTitle. Because favorites come first, a favorited current channel opens the favorites
       // tab even if it also sits in another group.
       if(!foundHint && this.this$0.MediaTitle != null) {
          for(int i = 0; i < categoriesList.size(); i++) {
             String category = categoriesList.get(i);
             List<Channel> categoryChannels = fullCategoriesMap.get(category);
             if(categoryChannels != null) {
                for(Channel channel : categoryChannels) {
                   if(this.this$0.MediaTitle.trim().equalsIgnoreCase(channel.getName().trim())) {
                      selectedCategoryIndex = i;
                      foundHint = true;
                      break;
                   }
                }
             }
             if(foundHint) break;
          }
       }

       String initialCategory = categoriesList.get(selectedCategoryIndex);

       // 4. Initialize Adapter
       this.this$0.embeddedCategoryAdapter = new CategoryAdapter(
           this.this$0, categoriesList, fullCategoriesMap, selectedCategoryIndex, groupingMode,
           category -> {
               List<Channel> channels = fullCategoriesMap.get(category);
               if (channels != null) {
                   this.this$0.embeddedLiveTvAdapter.updateChannelsList(channels, this.this$0.masterUrl, category, groupingMode, category);
               }
           }
       );

       this.this$0.ui.recyclerview_categories.setAdapter(this.this$0.embeddedCategoryAdapter);

       // 5. Sync Scrolling for Categories
       final int finalCategoryIndex = selectedCategoryIndex;
       // The scroll is posted so it runs after the new adapter has been attached. It applies only
       // with a LinearLayoutManager, and offset 0 puts the item at the top.
       this.this$0.ui.recyclerview_categories.post(new Runnable() {
           @Override
           public void run() {
               if (this$0.ui.recyclerview_categories.getLayoutManager() instanceof LinearLayoutManager) {
                   LinearLayoutManager llm = (LinearLayoutManager) this$0.ui.recyclerview_categories.getLayoutManager();
                   llm.scrollToPositionWithOffset(finalCategoryIndex, 0);
               }
           }
       });

       // 6. Populate Initial Channel List
       List<Channel> initialChannels = fullCategoriesMap.get(initialCategory);
       if (initialChannels != null) {
           this.this$0.embeddedLiveTvAdapter.updateChannelsList(initialChannels, this.this$0.masterUrl, initialCategory, groupingMode, initialCategory);

           // 7. Scroll the channel list to the current channel
           if (this.this$0.MediaTitle != null) {
               // -1 means MediaTitle was not found in this category, so no channel scroll is
               // posted.
               int matchedChannelIndex = -1;
               for(int i = 0; i < initialChannels.size(); i++) {
                   String name = initialChannels.get(i).getName();
                   if (this.this$0.MediaTitle.trim().equalsIgnoreCase(name.trim())) {
                       matchedChannelIndex = i;
                       break;
                   }
               }

               if (matchedChannelIndex != -1) {
                   final int finalMatchedIndex = matchedChannelIndex;
                   // This uses the same posted scroll as for categories and brings the playing
                   // channel to the top of the list.
                   this.this$0.ui.recyclerview_channels.post(new Runnable() {
                       @Override
                       public void run() {
                           if (this$0.ui.recyclerview_channels.getLayoutManager() instanceof LinearLayoutManager) {
                               LinearLayoutManager llm = (LinearLayoutManager) this$0.ui.recyclerview_channels.getLayoutManager();
                               llm.scrollToPositionWithOffset(finalMatchedIndex, 0);
                           }
                       }
                   });
               }
           }
       }
   }

   @Override
   public void onError(String errorMessage) {
      // The error message is not shown here. Only the loading label and the animation are cleared.
      this.this$0.mainHandler.post(new Runnable() {
         @Override
public void run() {
            clearLoadingState();
         }
      });
   }
}
