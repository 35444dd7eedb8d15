/*
 * Stand-in for Google Cast's RemoteMediaClient (play-services-cast-framework is not served): keeps
 * the last load request, as there is no receiver to send it to.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaLoadRequestData;

public class RemoteMediaClient {
    private MediaLoadRequestData lastRequest;

    public void load(MediaLoadRequestData request) {
        lastRequest = request;
    }
}
