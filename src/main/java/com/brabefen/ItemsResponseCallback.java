/*
 * Handles the reply to an endpoint list request: the JSON is parsed as PlaylistInfo, its items are
 * filtered into songs by YoutubeApi.toSongs and handed to the caller with the next-page token. A
 * 401 on the first attempt reissues the request through YoutubeApi.fetchItems with retry set, so a
 * second 401 ends as a failure.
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

class ItemsResponseCallback implements Callback {

    final ItemsTokenHandler handler;

    ItemsResponseCallback(ItemsTokenHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        handler.callback.onResult(null, null, handler.requestId);
    }

    /**
     * Runs on OkHttp's callback thread, so onResult is called off the main thread.
     */
    @Override
    public void onResponse(Call call, Response response) {
        try {
            ResponseBody body = response.body();
            if (response.isSuccessful() && body != null) {
                PlaylistInfo info = YoutubeApi.gson.fromJson(body.string(), PlaylistInfo.class);
                response.close();
                List<YoutubeSong> songs = YoutubeApi.toSongs(info.relatedItems);
                handler.callback.onResult(songs, info.nextPageUrl, handler.requestId);
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.code() == 401 && !handler.retry) {
                    YoutubeApi.fetchItems(
                            handler.endpoint,
                            handler.callback,
                            handler.nextPage,
                            handler.requestId,
                            true
                    );
                    return;
                }
                // Caught just below, so each error path here ends in Crashlytics logging and a
                // null result for the request id.
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            handler.callback.onResult(null, null, handler.requestId);
        }
    }
}
