/*
 * Stand-in for Google Cast's CastMediaControlIntent (play-services-cast-framework is not served):
 * the media-route category of a cast receiver application.
 */
package com.google.android.gms.cast;

import java.util.Locale;

public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        if (applicationId == null) throw new IllegalArgumentException("applicationId cannot be null");
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId.toUpperCase(Locale.ROOT);
    }
}
