package com.brabefen;

import com.brabefen.info.PlaylistInfo;

import e.d0;
import e.e0;

import java.io.IOException;
import java.util.List;

/**
 * Turns a playlist response into YoutubeSong results, filtered by toSongs.
 */
class PlaylistResponseCallback implements e.g {

    final PlaylistTokenHandler handler;

    PlaylistResponseCallback(PlaylistTokenHandler handler) {
        this.handler = handler;
    }

    @Override
    public void a(e.f_2 call, IOException e) {
        e.printStackTrace();
        handler.callback.onResult(null, null, handler.requestId);
    }

    @Override
    public void a(e.f_2 call, d0 response) {
        try {
            e0 body = response.a();
            if (response.r() && body != null) {
                PlaylistInfo info = YoutubeApi.gson.fromJson(body.n(), PlaylistInfo.class);
                response.close();
                List<YoutubeSong> songs = YoutubeApi.toSongs(info.relatedItems);
                // nextPageUrl becomes the caller's next page token.
                handler.callback.onResult(songs, info.nextPageUrl, handler.requestId);
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.n() == 401 && !handler.retry) {
                    // Same playlist and page with retry set to true, so a second rejection is not
                    // repeated.
                    YoutubeApi.fetchPlaylist(
                            handler.url,
                            handler.nextPage,
                            handler.callback,
                            handler.requestId,
                            true
                    );
                    return;
                }
                // Caught below, so a second rejection or any other error code reports null
                // results.
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
            handler.callback.onResult(null, null, handler.requestId);
        }
    }
}
