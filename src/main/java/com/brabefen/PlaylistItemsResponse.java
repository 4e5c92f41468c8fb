package com.brabefen;

import com.google.api.services.youtube.model.VideoListResponse;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.List;

/**
 * Parses one playlist page. It caches the page only when shouldCache is set, then reports the
 * songs and the next token.
 */
class PlaylistItemsResponse implements e.g {

    final PlaylistItemsFetcher fetcher;

    PlaylistItemsResponse(final PlaylistItemsFetcher fetcher){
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
                // Retry once with a fresh token, keeping the page and the shouldCache choice.
                if (response.n() == 401 && !fetcher.retried) {
                    YoutubeAdapter.getPlaylistItemsYoutube(fetcher.playlistId,
                            fetcher.callback, fetcher.pageToken, fetcher.shouldCache,
                            fetcher.id, true);
                    return;
                }
                throw new IOException("Unexpected code " + response.n());
            }

            VideoListResponse results = com.google.api.client.json.gson.GsonFactory.getDefaultInstance()
                    .createJsonParser(body.n())
                    .parseAndClose(VideoListResponse.class);
            response.close();

            String nPt = results.getNextPageToken();
            List<YoutubeSong> songs = YoutubeAdapter.parseVideosList(results.getItems());

            // The cache write is not awaited, so the callback may run first.
            if (fetcher.shouldCache){
                FirebaseAuthHelper.signIn(new PlaylistItemsCacheWrite(this, nPt, songs));
            }

            fetcher.callback.onResult(songs, nPt, fetcher.id);
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.a_2.a(e);
            fetcher.callback.onResult(null, null, fetcher.id);
        }
    }
}
