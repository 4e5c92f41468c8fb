/*
 * Receives the auth token and enqueues the listChannels request for one channel id. The reply goes
 * to ChannelsInfoResponse, which reads this object's fields. The retried flag travels with the
 * request so that a 401 is retried at most once.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class ChannelsInfoFetcher implements FirebaseAuthHelper.TokenCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String channelId;
    final int id;
    final boolean retried;

    ChannelsInfoFetcher(final String channelId, final YoutubeAdapter.ResultCallback callback,
                        final int id, final boolean retried){
        this.channelId = channelId;
        this.callback = callback;
        this.id = id;
        this.retried = retried;
    }

    @Override
    public void onSuccess(String token) {

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host("music-api.example");
        urlBuilder.addPathSegment("ytapi");
        urlBuilder.addQueryParameter("method", "listChannels");
        urlBuilder.addQueryParameter("channelId", this.channelId);
        urlBuilder.addQueryParameter("token", token);

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder().url(url).build();

        YoutubeAdapter.CLIENT.newCall(request).enqueue(new ChannelsInfoResponse(this));
    }

    @Override
    public void onFailure() {
        // Without a token no request is sent, and the caller gets null results with its own id.
        callback.onResult(null, null, id);
    }

}
