/*
 * Stand-in for the networking library com.androidnetworking, which no registry here serves: the
 * members this app calls, doing the real work through OkHttp 3 and Gson (see ANRequest).
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {

    private static OkHttpClient client = new OkHttpClient();

    private AndroidNetworking() {
    }

    /** Requests made before this call use a default client. */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(ANRequest.Method.GET, url);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(ANRequest.Method.POST, url);
    }

    /**
     * Here upload returns the common builder, not the library's MultiPartBuilder.
     */
    public static ANRequest.Builder upload(String url) {
        return new ANRequest.Builder(ANRequest.Method.UPLOAD, url);
    }
}
