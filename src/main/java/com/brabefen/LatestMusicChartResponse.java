package com.brabefen;

import com.google.api.services.youtube.model.VideoListResponse;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.List;

/**
 * Parses one chart page, caches it with its next-page token and reports both. A 401 triggers one
 * retry.
 */
class LatestMusicChartResponse implements e.g {

    final LatestMusicChartFetcher fetcher;

    LatestMusicChartResponse(final LatestMusicChartFetcher fetcher){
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
                // Retry once with a fresh token, keeping the same page.
                if (response.n() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getLatestMusicChartYoutube(fetcher.regionCode,
                            fetcher.callback, fetcher.pageToken, fetcher.id, true);
                    return;
                }
                throw new IOException("Unexpected code " + response.n());
            }

            VideoListResponse results = com.google.api.client.json.gson.GsonFactory.getDefaultInstance()
                    .createJsonParser(body.n())
                    .parseAndClose(VideoListResponse.class);
            response.close();

            // nPt goes to the callback as nextPageToken and is stored in the cache.
            String nPt = results.getNextPageToken();
            List<YoutubeSong> songs = YoutubeAdapter.parseVideosList(results.getItems());

            FirebaseAuthHelper.signIn(new LatestMusicChartCacheWrite(this, nPt, songs));

            fetcher.callback.onResult(songs, nPt, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.a_2.a(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
