/*
 * Receives subtitle sync results, which may arrive on any thread, and reposts each one to the
 * given Handler. On that handler's thread it closes the progress dialog and shows a toast: a fixed
 * string resource on success, or the exception message on failure.
 */
package com.norrotec.rplayer.features.player;

import android.os.Handler;
import android.widget.Toast;

import com.norrotec.rplayer.R;

import unnamed.Dialog;

class ReeznPlayer$4 implements SubtitleSyncHelper.SyncCallback {
   final Handler val$localHandler;
   final Dialog val$progressDialog;
   final ReeznPlayer this$0;

   public ReeznPlayer$4(ReeznPlayer player, Handler localHandler, Dialog progressDialog) {
      this.this$0 = player;
      this.val$localHandler = localHandler;
      this.val$progressDialog = progressDialog;
   }

   @Override
public void onSuccess(final SubtitleSyncHelper.SyncResult result) {
      // The dialog and the toast are handled only inside the posted Runnable, so they always run
      // on the handler's looper and never on the thread that calls back.
      this.val$localHandler.post(new Runnable() {
         @Override
public void run() {
            ReeznPlayer$4.this.handleSyncSuccess(ReeznPlayer$4.this.val$progressDialog);
         }
      });
   }

   @Override
public void onError(final Exception error) {
      this.val$localHandler.post(new Runnable() {
         @Override
public void run() {
            ReeznPlayer$4.this.handleSyncError(ReeznPlayer$4.this.val$progressDialog, error);
         }
      });
   }

   private void handleSyncSuccess(Dialog progressDialog) {
      // The isShowing check skips dismiss when the dialog has already been closed, for example by
      // the user.
      if(progressDialog.isShowing()) {
         progressDialog.dismiss();
      }

      Toast.makeText(this.this$0, R.string.subtitle_fixed, Toast.LENGTH_SHORT).show();
   }

   private void handleSyncError(Dialog progressDialog, Exception error) {
      if(progressDialog.isShowing()) {
         progressDialog.dismiss();
      }

      // If getMessage returns null, string concatenation makes the toast read "Error: null".
      Toast.makeText(this.this$0, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
   }
}
