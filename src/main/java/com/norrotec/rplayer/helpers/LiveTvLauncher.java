/*
 * Starts ReeznPlayer in live HLS mode, passes the master URL only when it is non-null and
 * non-empty, and asks the player to load the first channel on its own.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.Intent;

import com.norrotec.rplayer.features.player.ReeznPlayer;

public class LiveTvLauncher {
    public static void launch(Context context, String masterUrl) {
        Intent intent = new Intent(context, ReeznPlayer.class);

        intent.putExtra("MediaType", "LiveHls");
        if (masterUrl != null && !masterUrl.isEmpty()) {
            intent.putExtra("MasterUrl", masterUrl);
        }

        // Ask the player to fetch the first channel itself.
        intent.putExtra("FetchFirstChannel", true);

        context.startActivity(intent);
    }
}
