package com.brabefen;

import com.google.api.services.youtube.model.VideoListResponse;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.List;

/**
 * Parses search results, caches them and reports them. A 401 triggers one retry.
 */
class SearchVideosResponse implements e.g {

    final SearchVideosFetcher fetcher;

    SearchVideosResponse(final SearchVideosFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void a(e.f_2 call, IOException e) {
        e.printStackTrace();
        fetcher.callback.onResult(null, null, fetcher.id);
    }

    @Override
    public void a(e.f_2 call, d0 response) {
        try {

            e0 body = response.a();

            if (!response.r() || body == null) {
                response.close();
                // Retry once with a fresh token. retried true prevents a second retry.
                if (response.n() == 401 && !fetcher.retried) {
                    YoutubeAdapter.searchVideosYoutube(fetcher.query, fetcher.pageToken,
                            fetcher.callback, fetcher.id, true);
                    return;
                }
                throw new IOException("Unexpected code " + response.n());
            }

            VideoListResponse results = com.google.api.client.json.gson.GsonFactory.getDefaultInstance()
                    .createJsonParser(body.n())
                    .parseAndClose(VideoListResponse.class);
            response.close();

            List<YoutubeSong> songs = YoutubeAdapter.parseVideosList(results.getItems());

            // The cache write is not awaited. Empty results are cached as well.
            FirebaseAuthHelper.signIn(new SearchVideosCacheWrite(this, songs));

            fetcher.callback.onResult(songs, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.a_2.a(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
