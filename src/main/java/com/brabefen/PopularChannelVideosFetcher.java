/*
 * Receives the auth token and enqueues the searchPopularChannelVideos request for one channel.
 * PopularChannelVideosResponse handles the reply and reads this object's fields, and no page token
 * is sent. retried marks the second attempt after a 401, after which no further retry follows.
 */
package com.brabefen;

import okhttp3.HttpUrl;
import okhttp3.Request;

final class PopularChannelVideosFetcher implements FirebaseAuthHelper.TokenCallback {

    final YoutubeAdapter.ResultCallback callback;
    final String channelId;
    final int id;
    final boolean retried;

    PopularChannelVideosFetcher(final String channelId, final YoutubeAdapter.ResultCallback callback,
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
        urlBuilder.addQueryParameter("method", "searchPopularChannelVideos");
        urlBuilder.addQueryParameter("channelId", this.channelId);
        urlBuilder.addQueryParameter("token", token);

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder().url(url).build();

        YoutubeAdapter.CLIENT.newCall(request).enqueue(new PopularChannelVideosResponse(this));
    }

    @Override
    public void onFailure() {
        // A token failure ends the request here: the caller gets null results with its id.
        callback.onResult(null, null, id);
    }

}
