/*
 * Parses the listPlaylistVideos reply into songs and reports them with the next page token,
 * starting the cache write first when shouldCache is set. A 401 on the first attempt starts the
 * request again through YoutubeAdapter with retried true and carries shouldCache over. Any other
 * bad status, a missing body or a parse error is logged and reported as null results.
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

class PlaylistItemsResponse implements Callback {

    final PlaylistItemsFetcher fetcher;

    PlaylistItemsResponse(final PlaylistItemsFetcher fetcher){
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
                // The response is closed on every error path before the branch; code() remains
                // readable after close.
                response.close();
                if (response.code() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getPlaylistItemsYoutube(fetcher.playlistId,
                            fetcher.callback, fetcher.pageToken, fetcher.shouldCache,
                            fetcher.id, true);
                    // Returns without reporting, because the restarted request now reports to the
                    // callback.
                    return;
                }
                throw new IOException("Unexpected code " + response.code());
            }

            VideoListResponse results = GsonFactory.getDefaultInstance()
                    .createJsonParser(body.string())
                    .parseAndClose(VideoListResponse.class);
            response.close();

            String nextPageToken = results.getNextPageToken();
            List<YoutubeSong> songs = YoutubeAdapter.parseVideosList(results.getItems());

            // With shouldCache false, the page is returned but not stored, so later cached lookups
            // for it miss.
            if (fetcher.shouldCache){
                FirebaseAuthHelper.signIn(new PlaylistItemsCacheWrite(this, nextPageToken, songs));
            }

            fetcher.callback.onResult(songs, nextPageToken, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
