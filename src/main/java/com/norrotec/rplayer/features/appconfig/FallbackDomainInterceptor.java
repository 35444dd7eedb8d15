package com.norrotec.rplayer.features.appconfig;

import com.norrotec.rplayer.helpers.DomainHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request for the primary domain of the app's server again to the fallback domain when
 * the primary cannot be reached or answers with a server error. Requests for other hosts pass
 * through untouched. Only the host changes, so the signature of SecurityInterceptor, which covers
 * the path, stays valid.
 */
public class FallbackDomainInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String primary = DomainHelper.getPrimaryDomainNative();
        String fallback = DomainHelper.getFallbackDomainNative();
        if (primary == null || primary.isEmpty() || fallback == null || fallback.isEmpty()
                || !request.url().host().equalsIgnoreCase(primary)) {
            return chain.proceed(request);
        }

        try {
            Response response = chain.proceed(request);
            if (response.code() < 500) {
                return response;
            }
            response.close();
        } catch (IOException e) {
            // The primary domain is unreachable; the fallback below gets the same request.
        }
        Request retry = request.newBuilder().url(request.url().newBuilder().host(fallback).build()).build();
        return chain.proceed(retry);
    }
}
