/*
 * Parses the listPopularVideos reply into songs and reports them with the next page token, caching
 * them after sign-in at the same time. A 401 on the first attempt restarts the request through
 * YoutubeAdapter with retried true and returns without reporting. Any other bad status, a missing
 * body or an unreadable body is logged and reported as null results with the caller's id.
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

class LatestMusicChartResponse implements Callback {

    final LatestMusicChartFetcher fetcher;

    LatestMusicChartResponse(final LatestMusicChartFetcher fetcher){
        this.fetcher = fetcher;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        fetcher.callback.onResult(null, null, fetcher.id);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {

            ResponseBody body = response.body();

            if (!response.isSuccessful() || body == null) {
                // Closing first releases the response on every error path; code() still works on a
                // closed response.
                response.close();
                if (response.code() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getLatestMusicChartYoutube(fetcher.regionCode,
                            fetcher.callback, fetcher.pageToken, fetcher.id, true);
                    // The restarted request reports to the same callback, so nothing is reported
                    // here.
                    return;
                }
                throw new IOException("Unexpected code " + response.code());
            }

            VideoListResponse results = GsonFactory.getDefaultInstance()
                    .createJsonParser(body.string())
                    .parseAndClose(VideoListResponse.class);
            response.close();

            // nextPageToken goes to the callback and is stored in the cache.
            String nextPageToken = results.getNextPageToken();
            List<YoutubeSong> songs = YoutubeAdapter.parseVideosList(results.getItems());

            // The cache write is started before the callback and is not awaited, so the caller is
            // never delayed by it and learns nothing of its outcome.
            FirebaseAuthHelper.signIn(new LatestMusicChartCacheWrite(this, nextPageToken, songs));

            fetcher.callback.onResult(songs, nextPageToken, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
