/*
 * Turns the reply to a search request into songs or playlists, depending on the content filter the
 * search was made with, and passes them with the next-page token to the caller. SearchTokenHandler
 * sends the request and holds the query, filter and retry flag read here. A 401 on the first
 * attempt repeats the search through YoutubeApi.search with a fresh token.
 */
package com.brabefen;

import com.brabefen.info.SearchInfo;
import com.crashlytics.android.Crashlytics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.List;

class SearchResponseCallback implements Callback {

    final SearchTokenHandler handler;

    SearchResponseCallback(SearchTokenHandler handler) {
        this.handler = handler;
    }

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
                SearchInfo info = YoutubeApi.gson.fromJson(body.string(), SearchInfo.class);
                response.close();
                // The filter must match exactly: videos maps items with toSongs, and playlists
                // maps them with toPlaylists, which reads each item's description and stream count
                // instead of duration and views.
                if (handler.contentFilters.equals("videos")) {
                    List<YoutubeSong> results = YoutubeApi.toSongs(info.relatedItems);
                    handler.callback.onResult(results, info.nextPageUrl, handler.requestId);
                } else if (handler.contentFilters.equals("playlists")) {
                    List<YoutubePlaylist> results = YoutubeApi.toPlaylists(info.relatedItems);
                    handler.callback.onResult(results, info.nextPageUrl, handler.requestId);
                }
            } else {
                response.close();
                // On 401, retry once with a freshly fetched token.
                if (response.code() == 401 && !handler.retry) {
                    YoutubeApi.search(
                            handler.query,
                            handler.contentFilters,
                            handler.nextPage,
                            handler.callback,
                            handler.requestId,
                            true
                    );
                    return;
                }
                // Non-401 codes and a 401 on the retried search both end here and in the catch
                // below, which logs and reports null results.
                throw new IOException("Unexpected code " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            handler.callback.onResult(null, null, handler.requestId);
        }
    }
}
