/*
 * Parses the search reply into songs, caches them after sign-in under the lowercased query and
 * page token, and reports them with a null page token. A 401 on the first attempt restarts the
 * search through YoutubeAdapter with retried true and reports nothing. Any other bad status,
 * missing body or parse error is logged and reported as null results.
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

class SearchVideosResponse implements Callback {

    final SearchVideosFetcher fetcher;

    SearchVideosResponse(final SearchVideosFetcher fetcher){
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
                // Closed on every error path before the branch; code() is still readable
                // afterwards.
                response.close();
                if (response.code() == 401 && !fetcher.retried) {
                    YoutubeAdapter.searchVideosYoutube(fetcher.query, fetcher.pageToken,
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

            // The write waits for sign-in and is not awaited here, so the callback below is
            // reached at once.
            FirebaseAuthHelper.signIn(new SearchVideosCacheWrite(this, songs));

            fetcher.callback.onResult(songs, null, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
