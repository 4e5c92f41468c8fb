/*
 * Parses the reply to a playlist request as PlaylistInfo and passes its items, turned into songs,
 * with the next-page token to the caller. PlaylistTokenHandler sends the request and keeps the
 * parameters reused here for a retry through YoutubeApi.fetchPlaylist.
 */
package com.brabefen;

import com.brabefen.info.PlaylistInfo;
import com.crashlytics.android.Crashlytics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.List;

class PlaylistResponseCallback implements Callback {

    final PlaylistTokenHandler handler;

    PlaylistResponseCallback(PlaylistTokenHandler handler) {
        this.handler = handler;
    }

    /**
     * Network failures skip the retry path and report null results straight away.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        handler.callback.onResult(null, null, handler.requestId);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                PlaylistInfo info = YoutubeApi.gson.fromJson(body.string(), PlaylistInfo.class);
                response.close();
                // Skipped entries mean songs can hold fewer items than relatedItems, or none at
                // all.
                List<YoutubeSong> songs = YoutubeApi.toSongs(info.relatedItems);
                handler.callback.onResult(songs, info.nextPageUrl, handler.requestId);
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.code() == 401 && !handler.retry) {
                    YoutubeApi.fetchPlaylist(
                            handler.url,
                            handler.nextPage,
                            handler.callback,
                            handler.requestId,
                            true
                    );
                    return;
                }
                // A 401 is retried only once: the retried request carries retry true, so its own
                // 401 falls through to this exception.
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            handler.callback.onResult(null, null, handler.requestId);
        }
    }
}
