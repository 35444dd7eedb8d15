/*
 * Wraps an HTTP data source so each open first clears its request headers, then applies referer,
 * user agent and cookie values unpacked from a parcelled Bundle in the DownloadRequest carried as
 * the DataSpec's custom data. Reads, closing, URI, response headers and transfer listeners go
 * straight to the delegate.
 */
package com.norrotec.rplayer.downloader;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@UnstableApi
public class HeaderInjectionDataSource implements DataSource {
    private final HttpDataSource delegate;

    public HeaderInjectionDataSource(HttpDataSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Clearing first stops headers set for an earlier download from carrying over to a request
        // that supplies none.
        delegate.clearAllRequestProperties();

        Object customData = dataSpec.customData;
        // Any other custom data, or none, opens the request with no added headers.
        if (customData instanceof DownloadRequest) {
            byte[] dataBytes = ((DownloadRequest) customData).data;
            Bundle headers = bytesToBundle(dataBytes);

            if (headers != null) {
                String referer = headers.getString("referer");
                String agent = headers.getString("user_agent");
                String cookie = headers.getString("cookie");

                // A missing key reads as null and is skipped, so only headers present in the
                // Bundle are set.
                if (agent != null) delegate.setRequestProperty("User-Agent", agent);
                if (referer != null) delegate.setRequestProperty("Referer", referer);
                if (cookie != null) delegate.setRequestProperty("Cookie", cookie);
            }
        }

        return delegate.open(dataSpec);
    }

    @Nullable
    private Bundle bytesToBundle(@Nullable byte[] bytes) {
        if (bytes == null) return null;
        try {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            // Unmarshalling leaves the position at the end of the data, so it is rewound before
            // reading.
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            parcel.recycle();
            return bundle;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public @Nullable Uri getUri() {
        return delegate.getUri();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        delegate.addTransferListener(transferListener);
    }
}
