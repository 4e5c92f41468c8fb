/*
 * Holds one search request until FirebaseAuthHelper delivers a token, then builds the search URL
 * and enqueues it with SearchResponseCallback, which uses the same fields to pick the result type
 * and to retry.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class SearchTokenHandler implements FirebaseAuthHelper.TokenCallback {

    /**
     * contentFilters is sent to the server and also decides how SearchResponseCallback converts
     * the reply.
     */
    final String query, contentFilters, nextPage;
    final YoutubeApi.ResultCallback callback;
    final int requestId;
    final boolean retry;

    SearchTokenHandler(String query, String contentFilters, String nextPage,
                       YoutubeApi.ResultCallback callback, int requestId, boolean retry) {
        this.query = query;
        this.contentFilters = contentFilters;
        this.nextPage = nextPage;
        this.callback = callback;
        this.requestId = requestId;
        this.retry = retry;
    }

    @Override
    public void onFailure() {
        callback.onResult(null, null, requestId);
    }

    @Override
    public void onSuccess(String token) {
        // search is a bare query name; query, contentFilters and token are encoded as values, and
        // nextPage follows only when non-empty.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host("yapi-2.appspot.com")
                .addPathSegments("api/v1")
                .addQueryParameter("search", null)
                .addQueryParameter("query", query)
                .addQueryParameter("contentFilters", contentFilters)
                .addQueryParameter("token", token);
        if (nextPage != null && !nextPage.isEmpty()) {
            urlBuilder.addQueryParameter("nextPage", nextPage);
        }
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        YoutubeApi.httpClient.newCall(request).enqueue(new SearchResponseCallback(this));
    }
}
