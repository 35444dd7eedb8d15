package com.norrotec.rplayer.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norrotec.rplayer.activities.VodInfoActivity;

/**
 * Opens a title's details page from any list of movies or shows.
 */
public final class NavigationHelper {

    private NavigationHelper() {
    }

    /**
     * Starts VodInfoActivity with the "id" and "type" ("movie" or "tv") extras it reads. A context
     * that is not an activity needs a new task to start it.
     */
    public static void launchMedia(Context context, String id, String type) {
        Intent intent = new Intent(context, VodInfoActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
