/*
 * Asks for storage permissions below Android 10 and for notification permission on Android 13 and
 * later; on other versions each request method does nothing. When the system says a rationale is
 * due, a dialog explains the need first, and its Allow button issues the system request; otherwise
 * the request goes out directly. Notification requests go first through the caller's
 * ActivityResultLauncher. Other requests use ActivityCompat, whose results reach the activity with
 * code 1001, 2001 or 3001.
 */
package com.norrotec.rplayer.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    private final Activity activity;
    private final ActivityResultLauncher<String> permissionLauncher;

    public PermissionManager(Activity activity, ActivityResultLauncher<String> launcher) {
        this.activity = activity;
        this.permissionLauncher = launcher;
    }

    public void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Both permissions are requested when either one is missing, but the rationale check
            // looks only at the read permission.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showRationaleDialog(
                            "Storage Access Required",
                            "We need storage permissions to save your downloaded content.",
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
                } else {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            1001
                    );
                }
            }
        }
    }

    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String perm = Manifest.permission.POST_NOTIFICATIONS;
            if (ContextCompat.checkSelfPermission(activity, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request goes straight out only when no rationale is due. If launch throws,
                // the fallback asks through ActivityCompat with code 2001, so the result then
                // comes to the activity instead of the launcher callback.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                    try {
                        permissionLauncher.launch(perm);
                    } catch (Exception e) {
                        ActivityCompat.requestPermissions(activity, new String[]{perm}, 2001);
                    }
                } else {
                    showRationaleDialog(
                            "Enable Notifications",
                            "We use notifications to keep you updated about downloads and new content.",
                            perm
                    );
                }
            }
        }
    }

    /**
     * Requests made from this dialog all use code 3001, whatever permission they are for. Cancel
     * closes the dialog without requesting anything.
     */
    private void showRationaleDialog(String title, String message, String... perms) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        "Allow",
                        (dialog, which) -> ActivityCompat.requestPermissions(activity, perms, 3001)
                )
                .setNegativeButton("Cancel", null)
                .show();
    }
}
