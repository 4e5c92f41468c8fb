/*
 * Turns the popular-videos reply into songs, stores them in the channel's artist_top_videos
 * document after sign-in, and reports them with a null page token. A 401 on the first attempt
 * restarts the lookup through YoutubeAdapter with retried true and reports nothing itself. Any
 * other bad status, missing body or parse error is logged and reported as null.
 */
package com.brabefen;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.VideoListResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.List;

class PopularChannelVideosResponse implements Callback {

    final PopularChannelVideosFetcher fetcher;

    PopularChannelVideosResponse(final PopularChannelVideosFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        fetcher.callback.onResult(null, null,  fetcher.id);
    }
    @Override
    public void onResponse(Call call, Response response) {
        try {

            ResponseBody body = response.body();

            if (!response.isSuccessful() || body == null) {
                // Closed before branching, so neither the retry nor the exception path leaves an
                // open response.
                response.close();
                if (response.code() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getChannelPopularVideosYoutube(fetcher.channelId,
                            fetcher.callback, fetcher.id, true);
                    return;
                }
                throw new IOException("Unexpected code " + response.code());
            }

            VideoListResponse results = GsonFactory.getDefaultInstance()
                    .createJsonParser(body.string())
                    .parseAndClose(VideoListResponse.class);
            response.close();

            List<YoutubeSong> songs = YoutubeAdapter.parseVideosList(results.getItems());

            // The cache write waits for sign-in and is not awaited here, so the callback below
            // runs without waiting for it.
            FirebaseAuthHelper.signIn(new PopularChannelVideosCacheWrite(this, songs));

            fetcher.callback.onResult(songs, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            fetcher.callback.onResult(null, null,  fetcher.id);
        }
    }
}
