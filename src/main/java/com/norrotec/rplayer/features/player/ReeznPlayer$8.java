/*
 * Handles a live playlist load by posting each callback to the player's mainHandler. On success it
 * reopens the channel whose customId was saved under "last_live_channel" in shared preferences, or
 * else the first channel, and starts playback. It then builds the playlist UI: an embedded list on
 * non-TV devices and a fragment on TV. Finally it hides the loading view and checks the tutorial.
 */
package com.norrotec.rplayer.features.player;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.models.Channel;

import java.util.List;

class ReeznPlayer$8 implements PlaylistManager.LoadCallback {
   final ReeznPlayer this$0;

   public ReeznPlayer$8(ReeznPlayer this$0) {
      this.this$0 = this$0;
   }

   @Override
   public void onUpdateStarted() {
      this.this$0.mainHandler.post(new Runnable() {
         @Override
public void run() {
            showUpdatingPlaylist();
         }
      });
   }

   @Override
   public void onSuccess() {
      this.this$0.mainHandler.post(new Runnable() {
         @Override
public void run() {
            onPlaylistLoaded();
         }
      });
   }

   @Override
   public void onError(String errorMessage) {
      final String fError = errorMessage;
      this.this$0.mainHandler.post(new Runnable() {
         @Override
public void run() {
            showLoadError(fError);
         }
      });
   }

   private void onPlaylistLoaded() {
      this.this$0.ui.setLoadingStateText("");
      
      // Get the last opened channel's customId
      android.content.SharedPreferences prefs = this.this$0.getSharedPreferences("last_live_channel", android.content.Context.MODE_PRIVATE);
      // An empty default means no channel was saved, and the customId search is skipped.
      String lastChannelId = prefs.getString("channelId", "");
      
      Channel targetChannel = null;
      List<Channel> allChannels = PlaylistManager.getInstance().getAllChannels();
      
      if (!lastChannelId.isEmpty()) {
          for (Channel c : allChannels) {
              // Only the first channel with a matching customId is used.
              if (lastChannelId.equals(c.getCustomId())) {
                  targetChannel = c;
                  break;
              }
          }
      }
      
      // If no last channel or not found, use first channel
      if (targetChannel == null && !allChannels.isEmpty()) {
          targetChannel = allChannels.get(0);
      }
      
      if (targetChannel != null) {
          // The player's MediaTitle and channelCategory are set to the chosen channel before
          // playback starts and before the playlist UI is built.
          this.this$0.MediaTitle = targetChannel.getName();
          this.this$0.channelCategory = targetChannel.getCategory();
          this.this$0.playNewChannel(targetChannel);
      } else {
          this.this$0.ui.showError("No channels available.");
      }
      
      // The playlist UI is built even when no channel was available to play.
      if(!this.this$0.isTv) {
         this.this$0.setupEmbeddedLiveTvPlaylist();
      } else {
         this.this$0.openLiveTvPlaylistFragment();
      }
      this.this$0.ui.hideLoading();

      // Check and show tutorial
      this.this$0.checkAndShowTutorial();
   }

   private void showUpdatingPlaylist() {
      this.this$0.ui.showLoading(true);
      this.this$0.ui.setLoadingStateText(this.this$0.getString(R.string.updating_playlist));
   }

   /**
    * The loading label is cleared so the error is not shown alongside stale progress text.
    */
   private void showLoadError(String errorMessage) {
      this.this$0.ui.setLoadingStateText("");
      this.this$0.ui.showError(errorMessage);
   }
}
