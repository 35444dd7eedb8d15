package com.norrotec.rplayer.models;

import android.app.Activity;

import com.norrotec.rplayer.helpers.RequestNetworkController;

import java.util.HashMap;

/**
 * One HTTP client handle per screen. RequestNetworkController sends the request and calls the
 * listener back on this activity's UI thread, so the activity must be non-null.
 */
public class RequestNetwork {
    private final HashMap<String, Object> params = new HashMap<>();
    private final HashMap<String, Object> headers = new HashMap<>();
    private final Activity activity;
    private final int requestType = RequestNetworkController.REQUEST_PARAM;

    public interface RequestListener {
        void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

        void onErrorResponse(String tag, String message);
    }

    public RequestNetwork(Activity activity) {
        this.activity = activity;
    }

    public HashMap<String, Object> getParams() { return params; }
    public HashMap<String, Object> getHeaders() { return headers; }
    public Activity getActivity() { return activity; }
    public int getRequestType() { return requestType; }

    /**
     * method is an HTTP method such as "GET"; tag is handed back to the listener unchanged.
     */
    public void startRequestNetwork(String method, String url, String tag, RequestListener requestListener) {
        RequestNetworkController.getInstance().execute(this, method, url, tag, requestListener);
    }
}
