/*
 * Returns the "subs" folder under the app's cache directory, creating it first when it is missing.
 */
package com.norrotec.rplayer.helpers;

import android.content.Context;

import java.io.File;

public class SubtitleCache {
    private static final String DIR = "subs";

    public static File get(Context ctx) {
        File f = new File(ctx.getCacheDir(), DIR);
        if (!f.exists()) f.mkdirs();
        return f;
    }
}
